/*
 * A camera-facing textured puff drifts from its spawn speed and lasts 20 to 31 ticks. The provider
 * picks its size and starting frame. Each tick then advances its age, frame and spin, and lowers
 * its opacity and size in step with the share of its life already used.
 */
package selnenor.vault.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * An orange, full-bright dragon breath puff that rotates, shrinks and fades
 * out over its short life.
 */
@OnlyIn(Dist.CLIENT)
public class DragonBreathParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float baseScale;
    private final float rotationSpeed;

    protected DragonBreathParticle(ClientLevel world, double x, double y, double z, double xd, double yd, double zd, SpriteSet spriteSet, float scale) {
        super(world, x, y, z, xd, yd, zd);
        this.sprites = spriteSet;
        this.baseScale = scale;
        // nextFloat is in [0, 1), so each puff spins at its own rate between -0.1 and just under
        // 0.1 per tick, in either direction.
        this.rotationSpeed = (this.f_107223_.nextFloat() - 0.5F) * 0.2F;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.96F;
        // nextInt(12) adds 0 to 11, giving lives of 20 to 31 ticks.
        this.f_107225_ = 20 + this.f_107223_.nextInt(12);
        this.f_107663_ = scale;
        this.f_107230_ = 0.9F;
        this.m_108339_(this.sprites);
        // Red stays at 1 while green (0.58 to 0.68) and blue (0.18 to 0.28) vary slightly per
        // puff.
        this.m_107253_(1.0F, 0.58F + this.f_107223_.nextFloat() * 0.1F, 0.18F + this.f_107223_.nextFloat() * 0.1F);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Pick the sprite frame for the current age and keep rotating.
        this.m_108339_(this.sprites);
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.rotationSpeed;

        // The super tick has already aged the puff, so this uses the new age: at age 10 of 20 the
        // progress is 0.5, alpha is 0.425 and the scale is 0.8 of its base. By the end it is at
        // 0.6 of its base.
        float ageProgress = (float)this.f_107224_ / (float)this.f_107225_;
        // Shrink and fade out linearly over its life.
        float fade = 1.0F - ageProgress;
        this.f_107230_ = Mth.m_14036_(fade * 0.85F, 0.0F, 0.85F);
        this.f_107663_ = this.baseScale * (0.6F + 0.4F * fade);
    }

    @Override
    public int m_6355_(float partialTick) {
        // Full-bright.
        return 15728880;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet spriteSet) {
            this.sprites = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // Sizes range from 2.5 up to 4.0.
            float scale = 2.5F + worldIn.f_46441_.nextFloat() * 1.5F;
            DragonBreathParticle particle = new DragonBreathParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, sprites, scale);
            // Start on a random frame of the set.
            particle.m_108335_(sprites);
            // The random frame lasts only until the first tick, when the frame is chosen by age
            // instead.
            return particle;
        }
    }
}
