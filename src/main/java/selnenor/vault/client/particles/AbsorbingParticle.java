/*
 * Moves a client-side mote toward a point that may itself move. The optional target supplier is
 * read on each m_5989_ call, so setTarget can be called at any time after construction. After the
 * free-flight calls, the velocity is blended toward a capped step aimed at that point, and the
 * mote is removed once it is within ARRIVE_DISTANCE. The Provider builds each mote and gives it a
 * single sprite from its set.
 */
package selnenor.vault.client.particles;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A mote that is drawn into a target: it first flies off along its spawn motion, then steers ever
 * harder toward the point its target supplier gives (read each tick, so a moving target is
 * followed) and vanishes when it arrives. Without a target it simply drifts and fades.
 */
@OnlyIn(Dist.CLIENT)
public class AbsorbingParticle extends TextureSheetParticle {
   private static final double ARRIVE_DISTANCE = 0.3D;
   /**
    * Steering starts on the seventh m_5989_ call, the first one where the post-incremented
    * f_107224_ exceeds 6; until then a targeted mote only damps its spawn motion.
    */
   private static final int FREE_FLIGHT_TICKS = 6;
   private static final double MAX_SPEED = 0.6D;

   @Nullable
   private Supplier<Vec3> target;

   protected AbsorbingParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
      super(level, x, y, z);
      this.f_107215_ = xSpeed;
      this.f_107216_ = ySpeed;
      this.f_107217_ = zSpeed;
      this.f_107226_ = 0.0F;
      this.f_172258_ = 0.9F;
      // The check compares the value f_107224_ had before its increment, so a mote is moved at
      // most 60 times (old values 0 to 59) before it is removed.
      this.f_107225_ = 60;
      this.f_107663_ *= 0.6F;
   }

   /**
    * Passing null here, or a supplier that later returns null, makes the mote drift and fade,
    * because the supplier is queried afresh on every call.
    */
   public void setTarget(@Nullable Supplier<Vec3> target) {
      this.target = target;
   }

   @Override
   public void m_5989_() {
      this.f_107209_ = this.f_107212_;
      this.f_107210_ = this.f_107213_;
      this.f_107211_ = this.f_107214_;
      if (this.f_107224_++ >= this.f_107225_) {
         this.m_107274_();
         return;
      }
      Vec3 to = this.target == null ? null : this.target.get();
      if (to != null && this.f_107224_ > FREE_FLIGHT_TICKS) {
         Vec3 offset = to.m_82492_(this.f_107212_, this.f_107213_, this.f_107214_);
         double distance = offset.m_82553_();
         if (distance < ARRIVE_DISTANCE) {
            this.m_107274_();
            return;
         }
         // The pull grows with time since the free flight ended.
         double pull = Math.min(1.0D, 0.05D * (this.f_107224_ - FREE_FLIGHT_TICKS));
         Vec3 steer = offset.m_82541_().m_82490_(Math.min(MAX_SPEED, distance));
         // The velocity moves the fraction pull of the way toward steer, and steer has length
         // min(0.6, distance). For example, at f_107224_ 16 pull is 0.5, so the velocity goes
         // halfway. From f_107224_ 26 on, pull is 1 and the velocity equals steer, which then
         // lands exactly on a target nearer than 0.6.
         this.f_107215_ += (steer.f_82479_ - this.f_107215_) * pull;
         this.f_107216_ += (steer.f_82480_ - this.f_107216_) * pull;
         this.f_107217_ += (steer.f_82481_ - this.f_107217_) * pull;
      } else {
         this.f_107215_ *= this.f_172258_;
         this.f_107216_ *= this.f_172258_;
         this.f_107217_ *= this.f_172258_;
         // Only a mote with no target fades: alpha 1 - f_107224_/60 is 0.5 at 30. A targeted mote
         // that is still in free flight keeps full alpha.
         if (to == null) {
            this.m_107271_(1.0F - (float) this.f_107224_ / (float) this.f_107225_);
         }
      }
      this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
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
         AbsorbingParticle particle = new AbsorbingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
         particle.m_108335_(this.sprites);
         return particle;
      }
   }
}
