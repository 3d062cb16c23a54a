/*
 * Defines a client particle whose colour fades, whose horizontal push dies off fast while a
 * vertical push against ydStart builds, and whose light climbs toward full block light as its
 * counter f_107224_ rises. Provider passes one shared SpriteSet to every particle. The constructor
 * randomises per-particle values. m_5989_ rebuilds motion from the stored start velocities on each
 * call instead of accumulating it.
 */
package selnenor.vault.client.particles;

import java.util.Random;

import javax.annotation.Nonnull;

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

public class LuckyHitSweepingParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    /**
     * Start velocities, kept so m_5989_ can derive motion from them on each call.
     */
    protected double xdStart;
    protected double ydStart;
    protected double zdStart;

    protected LuckyHitSweepingParticle(ClientLevel level, double x, double y, double z, double xdStart, double ydStart, double zdStart, SpriteSet sprites)
    {
        super(level, x, y, z, 0f, 0f, 0f);
        // Yields 18 to 23, since nextInt(6) returns 0 to 5; every ratio below divides by this.
        this.f_107225_ = 18 + f_107223_.nextInt(6);
        // One value of 0.3 to 0.6 feeds both f_107228_ and f_107229_, while f_107227_ gets 0.7 to
        // 1.0.
        float shade = this.f_107223_.nextFloat() * 0.3F + 0.3F;
        this.f_107228_ = shade;
        this.f_107227_ = this.f_107223_.nextFloat() * 0.3F + 0.7F;
        this.f_107229_ = shade;

        // A single factor of 0.8 to 1.6 scales all three axes, so the start direction is kept.
        float speedRandom = this.f_107223_.nextFloat();
        this.xdStart = xdStart * (0.8F + 0.8F * speedRandom);
        this.ydStart = ydStart * (0.8F + 0.8F * speedRandom);
        this.zdStart = zdStart * (0.8F + 0.8F * speedRandom);

        this.f_107663_ *= 0.75F;
        this.sprites = sprites;
        this.m_108337_(sprites.m_7102_(new Random()));
    }

    @Override
    public void m_5989_() {
        this.f_107228_ *= 0.96F;
        this.f_107229_ *= 0.93F;
        this.f_107227_ *= 0.93F;

        this.f_107230_ = Mth.m_14036_(((float)(this.f_107225_ - this.f_107224_) / (float)this.f_107225_), 0f, 1f);

        // Falls from 1 toward 0 and is raised to the fourth power, e.g. halfway through it is 0.5
        // and x motion is 0.0625 of xdStart.
        float remaining = Math.min(1, ((float)(this.f_107225_ - this.f_107224_) / (float)this.f_107225_));
        this.f_107215_ = remaining * remaining * remaining * remaining * this.xdStart;
        // Grows with the counter and points opposite to ydStart.
        this.f_107216_ = -this.ydStart * Math.min(1, 1 * ((float)this.f_107224_ / (float)this.f_107225_));
        this.f_107217_ = remaining * remaining * remaining * remaining * this.zdStart;

        // The post-increment compares the old count, so the first branch runs on the call where it
        // has already reached f_107225_.
        if (this.f_107224_++ >= this.f_107225_)
            this.m_107274_();
        else
            this.m_108339_(this.sprites);

        super.m_5989_();
    }

    @Override
    public float m_5902_(float scaleFactor)
    {
        // Progress is multiplied by 32, so with f_107225_ of 20 the argument is already 1.6 one
        // tick in.
        return this.f_107663_ * Mth.m_14036_(((float)this.f_107224_ + scaleFactor) / (float)this.f_107225_ * 32.0F, 0f, 1f);
    }

    @Override
    public @Nonnull ParticleRenderType m_7556_()
    {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float partialTick)
    {
        float progress = ((float)this.f_107224_ + partialTick) / (float)this.f_107225_;
        progress = Mth.m_14036_(progress, 0F, 1F);
        int packedLight = super.m_6355_(partialTick);
        // The low byte gains up to 240 (15 * 16), e.g. progress 0.5 adds 120, while the sky byte
        // at bits 16-23 passes through unchanged.
        int blockLight = packedLight & 255;
        int skyLight = packedLight >> 16 & 255;
        blockLight += (int)(progress * 15.0F * 16.0F);
        if (blockLight > 240) {
            blockLight = 240;
        }

        return blockLight | skyLight << 16;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprite) {
            this.sprites = sprite;
        }

        @Override
        public Particle m_6966_(SimpleParticleType particleType, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // The speeds become start velocities, which the constructor then rescales.
            return new LuckyHitSweepingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
