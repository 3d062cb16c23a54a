// Stand-in for Refined Storage: com.refinedmods.refinedstorage.blockentity.ControllerBlockEntity (only what the mod uses).
package com.refinedmods.refinedstorage.blockentity;

import com.refinedmods.refinedstorage.api.network.INetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ControllerBlockEntity extends BlockEntity {
    private final INetwork network;

    public ControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, INetwork network) {
        super(type, pos, state);
        this.network = network;
    }

    public INetwork getNetwork() {
        return this.network;
    }
}
