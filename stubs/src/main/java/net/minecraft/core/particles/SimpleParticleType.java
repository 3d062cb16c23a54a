// Stand-in for Minecraft 1.18.2: net.minecraft.core.particles.SimpleParticleType (only what the mod uses).
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
    }

    @Override
    public String m_5942_() {
        return String.valueOf(this.getRegistryName());
    }
}
