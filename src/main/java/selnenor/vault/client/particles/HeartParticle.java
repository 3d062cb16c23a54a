/*
 * Defines a sprite-sheet particle whose three constructor speed parameters carry 0-to-1 values,
 * which are stored in f_107227_, f_107228_ and f_107229_, while its own motion is fixed. A second
 * constructor unpacks a 0xRRGGBB int into those three fractions. The Provider passes its r, g and
 * b arguments straight through.
 */
package selnenor.vault.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class HeartParticle extends TextureSheetParticle {

    private final SpriteSet spriteSet;

    public HeartParticle(ClientLevel pLevel, double pX, double pY, double pZ, double pXSpeed, double pYSpeed,
            double pZSpeed, SpriteSet pSpriteSet) {
        // The 0.01 middle speed given to super is overwritten below with 0.05, and the side speeds
        // are set to 0.
        super(pLevel, pX, pY, pZ, 0.0D, 0.01D, 0.0D);
        spriteSet = pSpriteSet;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        // nextInt(10) yields 0 to 9, so the lifetime is 10 to 19.
        this.f_107225_ = pLevel.f_46441_.nextInt(10) + 10;
        this.f_107663_ = 0.04F;
        // Despite their names, these three arguments are not used as motion here.
        this.f_107227_ = (float) pXSpeed;
        this.f_107228_ = (float) pYSpeed;
        this.f_107229_ = (float) pZSpeed;
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.05;
        this.f_107217_ = 0.0;
        this.m_108339_(pSpriteSet);
    }

    public HeartParticle(ClientLevel pLevel, double pX, double pY, double pZ, int hex, SpriteSet pSpriteSet) {
        // Each byte is divided by 255; for example, 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and 0.0.
        this(pLevel, pX, pY, pZ, (double) ((hex >> 16) & 0xFF) / 255, (double) ((hex >> 8) & 0xFF) / 255,
                (double) (hex & 0xFF) / 255, pSpriteSet);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(spriteSet);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprite;

        public Provider(SpriteSet pSprite) {
            this.sprite = pSprite;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x,
                double y, double z, double r, double g, double b) {
            HeartParticle particle = new HeartParticle(level, x, y, z, r, g,
                    b, this.sprite);
            // m_108335_ is called here on top of the m_108339_ call the constructor already made.
            particle.m_108335_(sprite);
            return particle;
        }
    }
}
