/*
 * Builds a client-side particle that climbs one coordinate by a fixed step each tick and, on each
 * render, derives size and alpha from how far its age counter has run, plus a provider that
 * creates it from colored options. The provider checks a mod option, then sets sprites, color, a
 * random base scale, the value 40, a random climb step and one of two roll angles. Rendering
 * always starts from the stored base scale, so per-frame resizing never compounds.
 */
package selnenor.vault.client.particles;

import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.init.ModOptions;

import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class TotemFountainParticle extends TextureSheetParticle {
    /**
     * Base scale kept from the last m_6569_ call on this class; render reads it every frame.
     */
    private float scale;

    protected TotemFountainParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.f_107219_ = false;
    }

    public void setYSpeed(float ySpeed) {
        this.f_107216_ = ySpeed;
    }

    public void setRoll(float rollRadians) {
        this.f_107204_ = rollRadians;
        // Nothing in this class changes either field later, so the roll angle stays fixed.
        this.f_107231_ = rollRadians;
    }

    @Override
    public void m_5989_() {
        // Compares before incrementing, so the else branch runs while f_107224_ is still below
        // f_107225_.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            // Current coordinates are copied into the other fields before the move.
            this.f_107209_ = this.f_107212_;
            this.f_107210_ = this.f_107213_;
            this.f_107211_ = this.f_107214_;
            // Only the second coordinate changes, by f_107216_ per tick.
            this.m_107264_(this.f_107212_, this.f_107213_ + this.f_107216_, this.f_107214_);
        }
    }

    @Override
    @ParametersAreNonnullByDefault
    public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
        // Example: age 20, partialTicks 0.5, f_107225_ 40 gives delta 0.5125 and alpha 0.4875.
        float delta = (this.f_107224_ + partialTicks) / this.f_107225_;
        this.f_107663_ = 0.1F;
        // Calls super so this.scale keeps the base value instead of being overwritten each frame.
        super.m_6569_(Mth.m_14179_(delta, this.scale, 0.0F));
        float alpha = 1.0F - delta;
        this.m_107271_(Mth.m_14036_(alpha, 0.0F, 1.0F));
        super.m_5744_(vertexConsumer, camera, partialTicks);
    }

    @Override
    @Nonnull
    public Particle m_6569_(float scale) {
        this.scale = scale;
        return super.m_6569_(scale);
    }

    @Nonnull
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float pPartialTick) {
        // Constant 240 regardless of the partial tick.
        return 240;
    }

    public static class Provider implements ParticleProvider<ColoredParticleOptions> {
        /**
         * One generator shared by every provider instance.
         */
        private static final Random RANDOM = new Random();
        private final SpriteSet sprites;

        public Provider(SpriteSet pSprites) {
            this.sprites = pSprites;
        }

        @Override
        @Nullable
        public Particle m_6966_(
                @Nonnull ColoredParticleOptions data,
                @Nonnull ClientLevel level,
                double xOrigin,
                double yOrigin,
                double zOrigin,
                double xSpeed,
                double ySpeed,
                double zSpeed
        ) {
            // When the option is off, null is returned instead of a particle.
            if (!ModOptions.TOTEM_PARTICLES.getValue()) {
                return null;
            } else {
                TotemFountainParticle particle = new TotemFountainParticle(level, xOrigin, yOrigin, zOrigin);
                particle.m_108335_(this.sprites);
                particle.m_107253_(data.color().m_122239_(), data.color().m_122260_(), data.color().m_122269_());
                particle.m_6569_(Mth.m_144924_(RANDOM, 0.5F, 1.0F));
                particle.m_107257_(40);
                particle.setYSpeed(Mth.m_144924_(RANDOM, 0.025F, 0.0625F));
                // Roll is either 0 or a quarter of pi (45 degrees).
                particle.setRoll(RANDOM.nextBoolean() ? 0.0f : 0.785398185f);
                return particle;
            }
        }
    }
}
