// Stand-in for Refined Storage: com.refinedmods.refinedstorage.apiimpl.autocrafting.CraftingManager (the mixin target: its network field).
package com.refinedmods.refinedstorage.apiimpl.autocrafting;

import com.refinedmods.refinedstorage.api.network.INetwork;

public class CraftingManager {
    private final INetwork network;

    public CraftingManager(INetwork network) {
        this.network = network;
    }
}
