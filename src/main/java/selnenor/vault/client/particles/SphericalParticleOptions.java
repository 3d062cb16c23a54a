package selnenor.vault.client.particles;

import com.mojang.math.Vector3f;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A particle effect spread over a sphere: its radius in blocks and an RGB colour (each channel
 * 0..1).
 */
public record SphericalParticleOptions(ParticleType<SphericalParticleOptions> type, float radius, Vector3f color) implements ParticleOptions {

    @Override
    public ParticleType<?> m_6012_() {
        return this.type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(this.radius);
        buf.writeFloat(this.color.m_122239_());
        buf.writeFloat(this.color.m_122260_());
        buf.writeFloat(this.color.m_122269_());
    }

    public static SphericalParticleOptions read(ParticleType<SphericalParticleOptions> type, FriendlyByteBuf buf) {
        return new SphericalParticleOptions(type, buf.readFloat(), new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    @Override
    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f", Registry.f_122829_.m_7981_(this.type), this.radius, this.color.m_122239_(), this.color.m_122260_(), this.color.m_122269_());
    }

}
