package selnenor.vault.client.particles;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A crackling spark on a shocked creature. Once tied to an entity it is carried along with it, so
 * the sparks stay on a creature that moves; it jitters around its own motion, flickers between
 * sprites and dies young. A spark whose entity dies or is removed goes out at once.
 */
@OnlyIn(Dist.CLIENT)
public class ShockedParticle extends TextureSheetParticle {
   private final SpriteSet sprites;
   @Nullable
   private LivingEntity livingEntity;
   @Nullable
   private Vec3 lastEntityPos;

   protected ShockedParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
      super(level, x, y, z);
      this.sprites = sprites;
      this.f_107215_ = xSpeed;
      this.f_107216_ = ySpeed;
      this.f_107217_ = zSpeed;
      this.f_107226_ = 0.0F;
      this.f_172258_ = 0.6F;
      this.f_107225_ = 6 + this.f_107223_.nextInt(6);
      this.m_107253_(0.55F + this.f_107223_.nextFloat() * 0.2F, 0.85F, 1.0F);
      this.m_108339_(sprites);
   }

   public void setLivingEntity(@Nullable LivingEntity livingEntity) {
      this.livingEntity = livingEntity;
      this.lastEntityPos = livingEntity == null ? null : livingEntity.m_20182_();
   }

   @Override
   public void m_5989_() {
      if (this.livingEntity != null) {
         if (!this.livingEntity.m_6084_()) {
            this.m_107274_();
            return;
         }
         Vec3 now = this.livingEntity.m_20182_();
         if (this.lastEntityPos != null) {
            // Carried along with the entity by however far it moved this tick.
            Vec3 moved = now.m_82546_(this.lastEntityPos);
            this.m_107259_(this.m_107277_().m_82383_(moved));
            this.m_107275_();
         }
         this.lastEntityPos = now;
      }
      this.f_107215_ += (this.f_107223_.nextDouble() - 0.5D) * 0.1D;
      this.f_107217_ += (this.f_107223_.nextDouble() - 0.5D) * 0.1D;
      super.m_5989_();
      this.m_108339_(this.sprites);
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
         return new ShockedParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
      }
   }
}
