/*
 * Defines a RisingParticle variant whose size shrinks and whose packed light value rises as it
 * ages. Its Factory applies a fixed scale, lifetime and sprite set. Both overrides measure
 * progress as (f_107224_ + partial tick) / f_107225_.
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
public class LightningOrbParticle extends RisingParticle {
   public LightningOrbParticle(ClientLevel world, double x, double y, double z, double motionX, double motionY, double motionZ) {
      super(world, x, y, z, motionX, motionY, motionZ);
   }

   public ParticleRenderType m_7556_() {
      return ParticleRenderType.f_107431_;
   }

   public void m_6257_(double pX, double pY, double pZ) {
      // Shifts the box by the offset and then calls m_107275_, with no other step in between.
      this.m_107259_(this.m_107277_().m_82386_(pX, pY, pZ));
      this.m_107275_();
   }

   public float m_5902_(float scaleFactor) {
      float progress = ((float)this.f_107224_ + scaleFactor) / (float)this.f_107225_;
      // The quadratic term halves the size by the end; for example, progress 0.5 gives 0.4 * 0.875
      // = 0.35 times f_107663_.
      return 0.4F * this.f_107663_ * (1.0F - progress * progress * 0.5F);
   }

   public int m_6355_(float partialTick) {
      float progress = ((float)this.f_107224_ + partialTick) / (float)this.f_107225_;
      // Clamping keeps the added amount between 0 and 240.
      float clamped = Mth.m_14036_(progress, 0.0F, 1.0F);
      int packed = super.m_6355_(partialTick);
      // Only bits 0–7 and 16–23 of the superclass value are kept and put back together.
      int low = packed & 255;
      int high = packed >> 16 & 255;
      // At full progress this adds 15 * 16 = 240. For example, low 100 at progress 0.5 becomes
      // 220, and anything above 240 is capped.
      low += (int)(clamped * 15.0F * 16.0F);
      if (low > 240) {
         low = 240;
      }

      return low | high << 16;
   }

   @OnlyIn(Dist.CLIENT)
   public static class Factory implements ParticleProvider<SimpleParticleType> {
      private final SpriteSet spriteSet;
      private final float scale;
      private final int lifetime;

      public Factory(SpriteSet set) {
         // The default factory uses scale 1.0 and lifetime 14.
         this(set, 1.0F, 14);
      }

      public Factory(SpriteSet set, float scale, int lifetime) {
         this.spriteSet = set;
         this.scale = scale;
         this.lifetime = lifetime;
      }

      public Particle m_6966_(SimpleParticleType data, ClientLevel world, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
         LightningOrbParticle rising = new LightningOrbParticle(world, x, y, z, xSpeed, ySpeed, zSpeed);
         rising.m_6569_(this.scale);
         rising.m_107257_(this.lifetime);
         rising.m_108335_(this.spriteSet);
         return rising;
      }
   }
}
