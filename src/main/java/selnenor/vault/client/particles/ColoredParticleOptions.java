/*
 * Carries an RGB tint alongside a particle type through three forms. DESERIALIZER parses command
 * text, m_7711_ writes a network buffer that read parses back, and the codec works over a list of
 * three floats. All three keep the channel order red, green, blue, so changing the order in one
 * place breaks round trips with the others.
 */
package selnenor.vault.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.math.Vector3f;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A particle of the given type tinted with an RGB colour (each channel 0..1).
 */
public record ColoredParticleOptions(ParticleType<ColoredParticleOptions> type, Vector3f color) implements ParticleOptions {

    /** Reads the options as m_5942_ writes them after the type (" r g b") and as m_7711_ sends them. */
    public static final ParticleOptions.Deserializer<ColoredParticleOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public ColoredParticleOptions m_5739_(ParticleType<ColoredParticleOptions> type, StringReader reader) throws CommandSyntaxException {
            // Each channel must be preceded by a single space. Input such as " 1 0.5 0" gives red
            // 1, green 0.5 and blue 0, while a missing space or a non-numeric value throws
            // CommandSyntaxException.
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            return new ColoredParticleOptions(type, new Vector3f(red, green, blue));
        }

        @Override
        public ColoredParticleOptions m_6507_(ParticleType<ColoredParticleOptions> type, FriendlyByteBuf buf) {
            return read(type, buf);
        }
    };

    /** The options of the type as the list of the colour's three channels. */
    public static Codec<ColoredParticleOptions> codec(ParticleType<ColoredParticleOptions> type) {
        // Decoding fails for any list whose length is not 3; for example, [1, 0] gives "Expected 3
        // colour channels, got 2". Encoding always yields the three channels in order.
        return Codec.FLOAT.listOf().comapFlatMap(
                rgb -> rgb.size() == 3
                        ? DataResult.success(new ColoredParticleOptions(type, new Vector3f(rgb.get(0), rgb.get(1), rgb.get(2))))
                        : DataResult.error("Expected 3 colour channels, got " + rgb.size()),
                options -> List.of(options.color.m_122239_(), options.color.m_122260_(), options.color.m_122269_()));
    }

    @Override
    public ParticleType<?> m_6012_() {
        return this.type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        // The write order must match read below: red, then green, then blue, each as a float.
        buf.writeFloat(this.color.m_122239_());
        buf.writeFloat(this.color.m_122260_());
        buf.writeFloat(this.color.m_122269_());
    }

    public static ColoredParticleOptions read(ParticleType<ColoredParticleOptions> type, FriendlyByteBuf buf) {
        return new ColoredParticleOptions(type, new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    @Override
    public String m_5942_() {
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale, matching what
        // readFloat parses. Each channel is rounded to two decimals, so 0.125 is written as 0.13.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", this.type, this.color.m_122239_(), this.color.m_122260_(), this.color.m_122269_());
    }

}
