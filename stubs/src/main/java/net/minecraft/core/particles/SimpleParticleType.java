// Stand-in for Minecraft 1.18.2: net.minecraft.core.particles.SimpleParticleType (only what the mod uses).
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.serialization.Codec;
import net.minecraft.network.FriendlyByteBuf;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private static final ParticleOptions.Deserializer<SimpleParticleType> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public SimpleParticleType m_5739_(ParticleType<SimpleParticleType> type, StringReader reader) {
            return (SimpleParticleType) type;
        }

        @Override
        public SimpleParticleType m_6507_(ParticleType<SimpleParticleType> type, FriendlyByteBuf buf) {
            return (SimpleParticleType) type;
        }
    };
    private final Codec<SimpleParticleType> codec = Codec.unit(this::m_6012_);

    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter, DESERIALIZER);
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }

    @Override
    public Codec<SimpleParticleType> m_7652_() {
        return this.codec;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
    }

    @Override
    public String m_5942_() {
        // With no registry name this gives the text null, while the game looks the key up in the
        // particle type registry and would throw.
        return String.valueOf(this.getRegistryName());
    }
}
