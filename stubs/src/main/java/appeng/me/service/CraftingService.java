// Stand-in for Applied Energistics 2: appeng.me.service.CraftingService (the mixin target: its grid field).
package appeng.me.service;

import appeng.api.networking.IGrid;

public class CraftingService {
    private final IGrid grid;

    public CraftingService(IGrid grid) {
        this.grid = grid;
    }
}
