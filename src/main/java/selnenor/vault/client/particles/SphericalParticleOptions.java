/*
 * Carries a particle type with a radius and an RGB tint across three forms. DESERIALIZER parses
 * the text that m_5942_ writes, m_7711_ writes a network buffer that read parses back, and the
 * codec works over a list of four floats. All three use the order radius, red, green, blue.
 */
package selnenor.vault.client.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.math.Vector3f;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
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

    /**
     * Reads the options as m_5942_ writes them after the type (" radius r g b") and as m_7711_
     * sends them.
     */
    public static final ParticleOptions.Deserializer<SphericalParticleOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public SphericalParticleOptions m_5739_(ParticleType<SphericalParticleOptions> type, StringReader reader) throws CommandSyntaxException {
            // Expects four floats, each preceded by a single space. Input such as " 2 1 0 0" gives
            // radius 2 and pure red, while a missing space or number throws
            // CommandSyntaxException.
            reader.expect(' ');
            float radius = reader.readFloat();
            reader.expect(' ');
            float red = reader.readFloat();
            reader.expect(' ');
            float green = reader.readFloat();
            reader.expect(' ');
            float blue = reader.readFloat();
            return new SphericalParticleOptions(type, radius, new Vector3f(red, green, blue));
        }

        @Override
        public SphericalParticleOptions m_6507_(ParticleType<SphericalParticleOptions> type, FriendlyByteBuf buf) {
            return read(type, buf);
        }
    };

    /** The options of the type as the list of the radius and the colour's three channels. */
    public static Codec<SphericalParticleOptions> codec(ParticleType<SphericalParticleOptions> type) {
        // Decoding rejects any list whose length is not 4, with an error naming the count. Values
        // are passed through as given, with no clamping of the radius or the channels.
        return Codec.FLOAT.listOf().comapFlatMap(
                values -> values.size() == 4
                        ? DataResult.success(new SphericalParticleOptions(type, values.get(0), new Vector3f(values.get(1), values.get(2), values.get(3))))
                        : DataResult.error("Expected a radius and 3 colour channels, got " + values.size() + " values"),
                options -> List.of(options.radius, options.color.m_122239_(), options.color.m_122260_(), options.color.m_122269_()));
    }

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
        // Java evaluates arguments left to right, so the first float read becomes the radius and
        // the next three fill red, green and blue, in the order m_7711_ wrote them.
        return new SphericalParticleOptions(type, buf.readFloat(), new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    @Override
    public String m_5942_() {
        // The type is written as its registry key. Each value is rounded to two decimals under
        // Locale.ROOT, so the separator is always the dot that readFloat accepts.
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f", Registry.f_122829_.m_7981_(this.type), this.radius, this.color.m_122239_(), this.color.m_122260_(), this.color.m_122269_());
    }

}
