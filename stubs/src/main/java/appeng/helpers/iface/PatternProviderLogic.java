// Stand-in for Applied Energistics 2: appeng.helpers.iface.PatternProviderLogic (the mixin target: its grid).
package appeng.helpers.iface;

import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;

public class PatternProviderLogic {
    private final IManagedGridNode mainNode;

    public PatternProviderLogic(IManagedGridNode mainNode) {
        this.mainNode = mainNode;
    }

    public IGrid getGrid() {
        return this.mainNode.getGrid();
    }
}
