/*
 * Client-side rising flame particle. The nested factory builds one per spawn, passing in a shared
 * sprite set. The constructor randomises lifetime and base size, and each tick picks the sprite
 * again while the particle is alive. Size and brightness both follow the same age-over-lifetime
 * progress, so the flame shrinks as it gets brighter.
 */
package selnenor.vault.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.RisingParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GreedFlameParticle extends RisingParticle {
    private final SpriteSet spriteSet;

    protected GreedFlameParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            SpriteSet spriteSet
    ) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.spriteSet = spriteSet;

        // Lifetime is 10 to 15 ticks, because nextInt(6) returns 0 to 5.
        this.f_107225_ = 10 + this.f_107223_.nextInt(6);

        // Base size falls between 0.08 and 0.10, and the size method scales it down from there.
        this.f_107663_ = 0.08f + this.f_107223_.nextFloat() * 0.02f;

        this.m_108339_(spriteSet);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();

        if (this.m_107276_()) {
            this.m_108339_(this.spriteSet);
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    @Override
    public float m_5902_(float scaleFactor) {
        // The size loses progress² × 0.5, so it drops slowly at first and ends at half the base.
        // At progress 0.5 it is 0.875 × base.
        float progress = ((float) this.f_107224_ + scaleFactor) / (float) this.f_107225_;
        return this.f_107663_ * (1.0f - progress * progress * 0.5f);
    }

    @Override
    public int m_6355_(float partialTick) {
        float progress = ((float) this.f_107224_ + partialTick) / (float) this.f_107225_;
        progress = Mth.m_14036_(progress, 0.0f, 1.0f);

        int light = super.m_6355_(partialTick);

        // The packed light keeps block light in the low byte and sky light from bit 16 up.
        int block = light & 0xFF;
        int sky = (light >> 16) & 0xFF;

        // Block light gains up to 240 over the lifetime. Halfway through, 120 is added.
        block += (int) (progress * 15.0f * 16.0f);

        // The cap at 240 keeps the boost inside the block-light byte.
        if (block > 240) {
            block = 240;
        }

        return block | (sky << 16);
    }

    @Override
    public void m_6257_(double x, double y, double z) {
        // The movement step is overridden without calling the base version. The offset is applied
        // straight to the box, and the position is then set again from it.
        this.m_107259_(this.m_107277_().m_82386_(x, y, z));
        this.m_107275_();
    }

    @OnlyIn(Dist.CLIENT)
    public static class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Factory(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed
        ) {
            return new GreedFlameParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }
}
