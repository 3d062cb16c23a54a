// Stand-in for Refined Storage: com.refinedmods.refinedstorage.api.network.INetwork (only what the mod uses).
package com.refinedmods.refinedstorage.api.network;

import com.refinedmods.refinedstorage.api.autocrafting.ICraftingManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface INetwork {
    Level getLevel();

    BlockPos getPosition();

    ICraftingManager getCraftingManager();
}
