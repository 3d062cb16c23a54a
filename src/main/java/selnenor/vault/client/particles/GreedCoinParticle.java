/*
 * Draws a spinning coin sprite that drifts with its given speed, fades and shrinks over a short
 * random life, and glows brighter than the light around it. The nested Factory makes one per spawn
 * request, handing over its sprite set.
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

@OnlyIn(Dist.CLIENT)
public class GreedCoinParticle extends TextureSheetParticle {
    /**
     * Fixed per coin between -0.15 and 0.15 radians per tick, so coins spin either way.
     */
    private final float spinSpeed;

    protected GreedCoinParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet spriteSet) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.m_108335_(spriteSet);

        this.f_107219_ = false;
        this.f_107226_ = 0.02f;
        // Lives 20 to 39 ticks.
        this.f_107225_ = 20 + this.f_107223_.nextInt(20);
        // Base size 0.06 to 0.09 before the shrink in the size method.
        this.f_107663_ = 0.06f + this.f_107223_.nextFloat() * 0.03f;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.spinSpeed = (this.f_107223_.nextFloat() - 0.5f) * 0.3f;
        // Random starting angle over a full turn, so coins spawned together do not line up.
        this.f_107231_ = this.f_107223_.nextFloat() * ((float) Math.PI * 2);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Keeps the previous angle before advancing, so rendering can blend between ticks.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spinSpeed;
        // Alpha falls linearly to zero over the life, 0.5 at the halfway point.
        this.f_107230_ = 1.0f - Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0.0f, 1.0f);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public float m_5902_(float scaleFactor) {
        float f = ((float) this.f_107224_ + scaleFactor) / (float) this.f_107225_;
        // Shrinks along a curve, slow at first and fast near the end: at half life the size is 75%
        // of base, and it reaches zero at the last tick.
        return this.f_107663_ * (1.0f - f * f);
    }

    @Override
    public int m_6355_(float partialTick) {
        int packedLight = super.m_6355_(partialTick);
        // Packed light holds block light in the low byte and sky light from bit 16.
        int block = packedLight & 0xFF;
        int sky = (packedLight >> 16) & 0xFF;
        // Adds 160 to block light, capped at 240, so 50 becomes 210 and 100 becomes 240; sky light
        // is kept as it was.
        block = Math.min(block + 160, 240);
        return block | (sky << 16);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Factory(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new GreedCoinParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }
}
