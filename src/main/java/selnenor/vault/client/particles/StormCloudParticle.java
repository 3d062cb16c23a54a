package selnenor.vault.client.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One puff of a storm cloud: a large, slow, soft puff that swells a little, fades in and out, and
 * lights up while a storm bolt strikes near it (see StormArrowLook.lightShareAt). Its colour is
 * set by the spawner (cap, belly or blizzard tint).
 */
@OnlyIn(Dist.CLIENT)
public class StormCloudParticle extends TextureSheetParticle {
   private static final float FADE_SHARE = 0.2F;
   private static final float MAX_ALPHA = 0.85F;

   private final float startSize;

   protected StormCloudParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
      super(level, x, y, z);
      this.f_107215_ = xSpeed;
      this.f_107216_ = ySpeed;
      this.f_107217_ = zSpeed;
      this.f_107226_ = 0.0F;
      this.f_172258_ = 0.9F;
      this.f_107225_ = 30 + this.f_107223_.nextInt(20);
      this.startSize = 0.6F + this.f_107223_.nextFloat() * 0.4F;
      this.f_107663_ = this.startSize;
      this.m_107253_(0.72F, 0.72F, 0.76F);
      this.m_107271_(0.0F);
   }

   /**
    * How far the point lies from the vertical column through {@code column}: only the horizontal
    * distance counts, so a bolt lights everything along its height alike.
    */
   public static float getDistance(Vec3 column, Vec3 point) {
      double dx = point.f_82479_ - column.f_82479_;
      double dz = point.f_82481_ - column.f_82481_;
      return (float) Math.sqrt(dx * dx + dz * dz);
   }

   @Override
   public void m_5989_() {
      super.m_5989_();
      float life = Mth.m_14036_((float) this.f_107224_ / (float) this.f_107225_, 0.0F, 1.0F);
      float fade = life < FADE_SHARE ? life / FADE_SHARE : life > 1.0F - FADE_SHARE ? (1.0F - life) / FADE_SHARE : 1.0F;
      this.m_107271_(MAX_ALPHA * fade);
      this.f_107663_ = this.startSize * (1.0F + 0.25F * life);
   }

   @Override
   protected int m_6355_(float partialTick) {
      int packed = super.m_6355_(partialTick);
      float lit = StormArrowLook.lightShareAt(this.f_107208_, this.f_107212_, this.f_107213_, this.f_107214_);
      if (lit <= 0.0F) {
         return packed;
      }
      int block = Math.max(packed & 0xFFFF, Math.round(lit * 15.0F) << 4);
      return (packed & 0xFFFF0000) | block;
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
         StormCloudParticle particle = new StormCloudParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
         particle.m_108335_(this.sprites);
         return particle;
      }
   }
}
