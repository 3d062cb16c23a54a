package selnenor.vault.client.particles;

import com.mojang.math.Vector3f;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A particle of the given type tinted with an RGB colour (each channel 0..1).
 */
public record ColoredParticleOptions(ParticleType<ColoredParticleOptions> type, Vector3f color) implements ParticleOptions {

    @Override
    public ParticleType<?> m_6012_() {
        return this.type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(this.color.m_122239_());
        buf.writeFloat(this.color.m_122260_());
        buf.writeFloat(this.color.m_122269_());
    }

    public static ColoredParticleOptions read(ParticleType<ColoredParticleOptions> type, FriendlyByteBuf buf) {
        return new ColoredParticleOptions(type, new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    @Override
    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", this.type, this.color.m_122239_(), this.color.m_122260_(), this.color.m_122269_());
    }

}
