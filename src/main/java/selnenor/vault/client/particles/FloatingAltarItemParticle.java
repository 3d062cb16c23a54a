/*
 * Places a mote on a circle by setting its position directly on each m_5989_ call rather than
 * moving it by velocity. Each call, the angle advances a fixed step, a height offset grows, and
 * moveToOrbit recomputes the point around centre(). setEntity switches the centre to an entity and
 * snaps the mote onto that orbit. Once the entity is removed, the mote ends on the next call.
 */
package selnenor.vault.client.particles;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A mote circling a floating altar item. The spawn call passes the orbit radius as the first
 * speed argument and the starting angle in degrees as the second; the mote then circles the
 * centre (the tied entity's position when it has one, else its spawn point) while rising slowly
 * and fading out.
 */
@OnlyIn(Dist.CLIENT)
public class FloatingAltarItemParticle extends TextureSheetParticle {
   /**
    * At 9 degrees per call a full circle takes 40 calls, slightly more than the 30 to 39 call
    * lifetime.
    */
   private static final float DEGREES_PER_TICK = 9.0F;
   private static final double RISE_PER_TICK = 0.015D;

   private final double radius;
   private final Vec3 spawnCentre;
   private float angleDegrees;
   private double rise;
   @Nullable
   private Entity entity;

   protected FloatingAltarItemParticle(ClientLevel level, double x, double y, double z, double radius, double startAngle) {
      super(level, x, y, z);
      this.radius = radius;
      this.angleDegrees = (float) startAngle;
      this.spawnCentre = new Vec3(x, y, z);
      this.f_107226_ = 0.0F;
      this.f_107225_ = 30 + this.f_107223_.nextInt(10);
      this.f_107663_ *= 0.5F;
      this.moveToOrbit();
      // The previous position is set to the orbit point as well, so the first frame does not blend
      // in from the raw spawn point.
      this.f_107209_ = this.f_107212_;
      this.f_107210_ = this.f_107213_;
      this.f_107211_ = this.f_107214_;
   }

   public void setEntity(@Nullable Entity entity) {
      this.entity = entity;
      // Re-placing both the position and the previous position puts the mote on the new orbit
      // without a one-frame slide from the old centre.
      this.moveToOrbit();
      this.f_107209_ = this.f_107212_;
      this.f_107210_ = this.f_107213_;
      this.f_107211_ = this.f_107214_;
   }

   private Vec3 centre() {
      // With an entity, the orbit is centred 0.25 blocks above the entity's position.
      return this.entity == null ? this.spawnCentre : this.entity.m_20182_().m_82520_(0.0D, 0.25D, 0.0D);
   }

   private void moveToOrbit() {
      Vec3 centre = this.centre();
      double radians = Math.toRadians(this.angleDegrees);
      // Angle 0 lies along +x and 90 degrees along +z. For example, radius 1 at 90 degrees places
      // the mote 1 block along z from the centre, raised by the accumulated rise.
      this.m_107264_(centre.f_82479_ + Math.cos(radians) * this.radius, centre.f_82480_ + this.rise, centre.f_82481_ + Math.sin(radians) * this.radius);
   }

   @Override
   public void m_5989_() {
      this.f_107209_ = this.f_107212_;
      this.f_107210_ = this.f_107213_;
      this.f_107211_ = this.f_107214_;
      if (this.f_107224_++ >= this.f_107225_ || (this.entity != null && this.entity.m_146910_())) {
         this.m_107274_();
         return;
      }
      // The modulo keeps the angle within one turn; for example, 355 + 9 gives 4.
      this.angleDegrees = (this.angleDegrees + DEGREES_PER_TICK) % 360.0F;
      this.rise += RISE_PER_TICK;
      this.moveToOrbit();
      this.m_107271_(1.0F - (float) this.f_107224_ / (float) this.f_107225_);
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
         FloatingAltarItemParticle particle = new FloatingAltarItemParticle(level, x, y, z, xSpeed, ySpeed);
         particle.m_108335_(this.sprites);
         return particle;
      }
   }
}
