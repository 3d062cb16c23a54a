// Stand-in for Refined Storage: com.refinedmods.refinedstorage.api.autocrafting.ICraftingManager (only what the mod uses).
package com.refinedmods.refinedstorage.api.autocrafting;

public interface ICraftingManager {
    void invalidate();
}
