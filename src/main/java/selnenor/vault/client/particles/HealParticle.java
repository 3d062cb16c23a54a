/*
 * Builds a sprite-sheet particle with a randomised start. Each of the three speed arguments gets a
 * small random offset, and the middle one is also pushed up by an extra 0.015 to 0.04. The
 * constructor rolls one shared brightness value, a size factor and a lifetime. The nested Provider
 * gives every particle the same SpriteSet, which the particle keeps and applies again after each
 * superclass m_5989_ step.
 */
package selnenor.vault.client.particles;

import javax.annotation.Nonnull;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class HealParticle extends TextureSheetParticle {

    private static final double SIDE_DRIFT_SPEED = .01;
    private static final double MIN_RISE_SPEED = .015;
    private static final double RISE_SPEED_SPREAD = .025;
    private static final int MIN_LIFETIME_TICKS = 14;
    private static final int LIFETIME_SPREAD_TICKS = 10;

    /**
     * Kept so that m_5989_ can call m_108339_ again with the same set, not only once in the
     * constructor.
     */
    private final SpriteSet sprites;

    protected HealParticle(ClientLevel world, double x, double y, double z,
                           double speedN, double speedE, double speedU, SpriteSet sprites) {
        super(world, x, y, z);
        this.f_107226_ = 0F;
        this.f_172258_ = 0.9F;

        this.sprites = sprites;
        // Side offsets are uniform in [-0.01, 0.01), so a zero input speed drifts at most 0.01
        // either way.
        this.f_107215_ = speedN + (Math.random() * 2 - 1) * SIDE_DRIFT_SPEED;
        // Always adds 0.015 plus up to 0.025; for example, Math.random() of 0.4 gives speedE +
        // 0.025.
        this.f_107216_ = speedE + MIN_RISE_SPEED + Math.random() * RISE_SPEED_SPREAD;
        this.f_107217_ = speedU + (Math.random() * 2 - 1) * SIDE_DRIFT_SPEED;

        // One value in [0.7, 1.0) is written to all three fields, so they stay equal.
        float brightness = this.f_107223_.nextFloat() * 0.3F + 0.7F;
        this.f_107227_ = brightness;
        this.f_107228_ = brightness;
        this.f_107229_ = brightness;

        // The product of two uniform floats skews low and gives a result in [0.1, 0.4); for
        // example, 0.5 and 0.5 give 0.1 * 1.75 = 0.175.
        this.f_107663_ = 0.1F * (this.f_107223_.nextFloat() * this.f_107223_.nextFloat() * 3F + 1F);
        // nextInt(11) adds 0 to 10, so the lifetime is 14 to 24 inclusive.
        this.f_107225_ = MIN_LIFETIME_TICKS + this.f_107223_.nextInt(LIFETIME_SPREAD_TICKS + 1);
        this.m_108339_(sprites);
    }

    @Nonnull
    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    @Override
    public void m_5989_() {
        // The superclass step runs first, and then the stored set is applied again on every call.
        super.m_5989_();
        this.m_108339_(this.sprites);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type,
                                ClientLevel world,
                                double x, double y, double z,
                                double speedN, double speedE, double speedU) {
            return new HealParticle(world, x, y, z, speedN, speedE, speedU, this.sprites);
        }

    }

}
