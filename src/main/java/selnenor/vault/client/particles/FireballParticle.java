/*
 * Runs the superclass motion for a trail puff, then derives a life fraction from
 * f_107224_/f_107225_ on each m_5989_ call. That fraction blends the colour from start to end,
 * grows the size and lowers the alpha. setStartColor applies its colour immediately, while
 * setEndColor only stores a target. Set both right after spawning so the blend begins from the
 * intended colours.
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
 * A puff of a fireball's trail. It drifts along its motion, swells, and shifts from its start
 * colour to its end colour over its life (a bright flame cooling to grey smoke), fading out at the
 * end. Both colours default to white until the spawner sets them.
 */
@OnlyIn(Dist.CLIENT)
public class FireballParticle extends TextureSheetParticle {
   private final SpriteSet sprites;
   /**
    * This is the size after the 1.5 scaling in the constructor. Growth in m_5989_ is measured from
    * it rather than from the current f_107663_, so it does not compound from call to call.
    */
   private final float startSize;
   private float startRed = 1.0F;
   private float startGreen = 1.0F;
   private float startBlue = 1.0F;
   private float endRed = 1.0F;
   private float endGreen = 1.0F;
   private float endBlue = 1.0F;

   protected FireballParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
      super(level, x, y, z);
      this.sprites = sprites;
      this.f_107215_ = xSpeed;
      this.f_107216_ = ySpeed;
      this.f_107217_ = zSpeed;
      this.f_107226_ = -0.02F;
      this.f_172258_ = 0.96F;
      // The lifetime is 16 to 23 calls, since nextInt(8) returns 0 to 7.
      this.f_107225_ = 16 + this.f_107223_.nextInt(8);
      this.startSize = this.f_107663_ * 1.5F;
      this.f_107663_ = this.startSize;
      this.m_108339_(sprites);
   }

   public void setStartColor(float red, float green, float blue) {
      this.startRed = red;
      this.startGreen = green;
      this.startBlue = blue;
      this.m_107253_(red, green, blue);
   }

   public void setEndColor(float red, float green, float blue) {
      this.endRed = red;
      this.endGreen = green;
      this.endBlue = blue;
   }

   @Override
   public void m_5989_() {
      super.m_5989_();
      float life = Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0.0F, 1.0F);
      this.m_107253_(Mth.m_14179_(life, this.startRed, this.endRed),
              Mth.m_14179_(life, this.startGreen, this.endGreen),
              Mth.m_14179_(life, this.startBlue, this.endBlue));
      // The size runs from startSize up to twice startSize; at life 0.5 it is 1.5 times startSize.
      this.f_107663_ = this.startSize * (1.0F + life);
      // Alpha falls with the square of life, giving 0.75 at half life and 0 at the end, so most of
      // the fading happens late.
      this.m_107271_(1.0F - life * life);
      // The sprite is re-chosen from the set on every call, as in the constructor, so it can
      // change while the puff lives.
      this.m_108339_(this.sprites);
   }

   @Override
   public ParticleRenderType m_7556_() {
      return ParticleRenderType.f_107431_;
   }

   @OnlyIn(Dist.CLIENT)
   public static class Provider implements ParticleProvider<SimpleParticleType> {
      private final SpriteSet sprites;

      public Provider(SpriteSet sprites) {
         this.sprites = sprites;
      }

      @Override
      public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
         return new FireballParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
      }
   }
}
