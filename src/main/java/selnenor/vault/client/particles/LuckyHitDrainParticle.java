/*
 * Sends motes from a point to an entity looked up by id. spawnTowards creates the motes through
 * the particle engine with random offsets and small motion, then stores the target id and tint on
 * those built by this class. On each m_5989_ call, a mote first puffs outward for a few calls.
 * After that it blends its velocity toward a step aimed at the entity's mid-height and is removed
 * on arrival. The id is resolved again on every call, and while it resolves to nothing the mote
 * drifts and fades.
 */
package selnenor.vault.client.particles;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A mote of mana being drained: it puffs out of its source, then flows to the middle of a target
 * entity (looked up by id each tick, so it follows a moving target) and is gone when it gets
 * there. A mote with no target, or whose target is gone, drifts and fades.
 */
@OnlyIn(Dist.CLIENT)
public class LuckyHitDrainParticle extends TextureSheetParticle {
   private static final Random RANDOM = new Random();
   /**
    * The value -1 marks a mote with no target, for which the entity lookup is skipped.
    */
   private static final int NO_TARGET = -1;
   private static final int PUFF_TICKS = 4;
   private static final double ARRIVE_DISTANCE = 0.35D;

   private int targetEntityId = NO_TARGET;

   protected LuckyHitDrainParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
      super(level, x, y, z);
      this.f_107215_ = xSpeed;
      this.f_107216_ = ySpeed;
      this.f_107217_ = zSpeed;
      this.f_107226_ = 0.0F;
      this.f_172258_ = 0.88F;
      this.f_107225_ = 40;
      this.f_107663_ *= 0.5F;
   }

   /**
    * Spawns count motes of the given particle at from, each sent to the entity with targetEntityId
    * and tinted with the packed 0xRRGGBB colour.
    */
   public static void spawnTowards(ParticleOptions options, Vec3 from, int targetEntityId, int rgb, int count) {
      Minecraft mc = Minecraft.m_91087_();
      for (int i = 0; i < count; i++) {
         // Spawn points are spread up to 0.3 blocks either side horizontally and 0.5 to 1.5 blocks
         // above from. Initial motion is -0.05 to 0.05 sideways and 0 to 0.08 upward.
         Particle particle = mc.f_91061_.m_107370_(options,
                 from.f_82479_ + (RANDOM.nextDouble() - 0.5D) * 0.6D,
                 from.f_82480_ + 0.5D + RANDOM.nextDouble(),
                 from.f_82481_ + (RANDOM.nextDouble() - 0.5D) * 0.6D,
                 (RANDOM.nextDouble() - 0.5D) * 0.1D, RANDOM.nextDouble() * 0.08D, (RANDOM.nextDouble() - 0.5D) * 0.1D);
         // The instanceof test also passes over a null result or a particle of another class,
         // which keep their defaults.
         if (particle instanceof LuckyHitDrainParticle drain) {
            drain.targetEntityId = targetEntityId;
            // Unpacks 0xRRGGBB: 0xFF8000 gives red 1.0, green 128/255 (about 0.50) and blue 0, and
            // bits above the low 24 are dropped.
            drain.m_107253_(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
         }
      }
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
      Entity target = this.targetEntityId == NO_TARGET ? null : this.f_107208_.m_6815_(this.targetEntityId);
      if (target != null && this.f_107224_ > PUFF_TICKS) {
         Vec3 to = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
         Vec3 offset = to.m_82492_(this.f_107212_, this.f_107213_, this.f_107214_);
         double distance = offset.m_82553_();
         if (distance < ARRIVE_DISTANCE) {
            this.m_107274_();
            return;
         }
         // The step length is 0.12 plus a tenth of the distance, capped at 0.5. At 2 blocks it is
         // 0.32, and from 3.8 blocks outward it is 0.5.
         Vec3 step = offset.m_82541_().m_82490_(Math.min(0.5D, 0.12D + distance * 0.1D));
         // A fixed blend of 0.35 per call moves the velocity 35 percent of the way toward step, so
         // turns are smoothed rather than instant.
         this.f_107215_ += (step.f_82479_ - this.f_107215_) * 0.35D;
         this.f_107216_ += (step.f_82480_ - this.f_107216_) * 0.35D;
         this.f_107217_ += (step.f_82481_ - this.f_107217_) * 0.35D;
      } else {
         this.f_107215_ *= this.f_172258_;
         this.f_107216_ *= this.f_172258_;
         this.f_107217_ *= this.f_172258_;
         if (target == null) {
            // Only a mote whose target does not resolve fades. One still puffing toward a live
            // target keeps full alpha.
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
         LuckyHitDrainParticle particle = new LuckyHitDrainParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);
         particle.m_108335_(this.sprites);
         return particle;
      }
   }
}
