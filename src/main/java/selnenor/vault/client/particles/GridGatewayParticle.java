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

/**
 * A small glowing speck of the grid gateway: it drifts along its given motion with no gravity,
 * slowing down, and shrinks and fades over its life. Its colour is set from a packed 0xRRGGBB
 * value by whoever spawns it.
 */
@OnlyIn(Dist.CLIENT)
public class GridGatewayParticle extends TextureSheetParticle {
   private final float startSize;

   protected GridGatewayParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
      super(level, x, y, z);
      this.f_107215_ = xSpeed;
      this.f_107216_ = ySpeed;
      this.f_107217_ = zSpeed;
      this.f_107226_ = 0.0F;
      this.f_172258_ = 0.92F;
      this.f_107225_ = 20 + this.f_107223_.nextInt(20);
      this.f_107663_ *= 0.75F;
      this.startSize = this.f_107663_;
   }

   /** Sets the colour from a packed 0xRRGGBB value; bits above the low 24 are ignored. */
   public void setColor(int color) {
      this.m_107253_(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F);
   }

   @Override
   public void m_5989_() {
      super.m_5989_();
      float life = (float) this.f_107224_ / (float) this.f_107225_;
      this.f_107663_ = this.startSize * (1.0F - life * 0.5F);
      this.m_107271_(1.0F - life * life);
   }

   @Override
   protected int m_6355_(float partialTick) {
      return 0xF000F0;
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
         GridGatewayParticle particle = new GridGatewayParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
         particle.m_108335_(this.sprites);
         return particle;
      }
   }
}
