// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.BlockState (only what the mod uses).
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;
import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    /**
     * The codec is ignored here; Minecraft passes it to the superclass.
     */
    public BlockState(Block owner, ImmutableMap<Property<?>, Comparable<?>> values, MapCodec<BlockState> codec) {
        super(owner, values);
    }

    @Override
    protected BlockState m_7160_() {
        return this;
    }
}
