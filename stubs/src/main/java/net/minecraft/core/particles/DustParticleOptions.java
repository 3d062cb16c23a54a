// Stand-in for Minecraft 1.18.2: net.minecraft.core.particles.DustParticleOptions (only what the mod uses).
package net.minecraft.core.particles;

import com.mojang.math.Vector3f;
import net.minecraft.network.FriendlyByteBuf;

public class DustParticleOptions implements ParticleOptions {
    // The mod reads these options by neither command, network nor codec: the type carries none here.
    public static final ParticleType<DustParticleOptions> TYPE = new ParticleType<>(false, null) {
        @Override
        public com.mojang.serialization.Codec<DustParticleOptions> m_7652_() {
            return null;
        }
    };

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        // The game returns its registered dust type here, not a separate one.
        return TYPE;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(this.color.m_122239_());
        buf.writeFloat(this.color.m_122260_());
        buf.writeFloat(this.color.m_122269_());
        buf.writeFloat(this.scale);
    }

    @Override
    public String m_5942_() {
        // The game writes the type's registry name, such as minecraft:dust, where this stub writes
        // plain dust.
        return String.format(java.util.Locale.ROOT, "dust %.2f %.2f %.2f %.2f", this.color.m_122239_(), this.color.m_122260_(), this.color.m_122269_(), this.scale);
    }
}
