// Stand-in for Minecraft 1.18.2: net.minecraft.core.particles.BlockParticleOption (only what the mod uses).
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;
    private net.minecraft.core.BlockPos pos;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    /** Forge: the position the particle takes its block model data from. */
    public BlockParticleOption setPos(net.minecraft.core.BlockPos pos) {
        this.pos = pos;
        return this;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return this.type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
    }

    @Override
    public String m_5942_() {
        return this.type.getRegistryName() + " " + this.state;
    }
}
