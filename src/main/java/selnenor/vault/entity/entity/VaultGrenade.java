/*
 * A thrown grenade that keeps damage, radius, fuse length, stickiness and any entity attachment in
 * synced entity data, so both sides read the same values. On the server it detonates once f_19797_
 * reaches DURATION, or after it has stayed almost still for more than 20 consecutive updates. On
 * impact it either pins itself to a block point or a qualifying living entity, or bounces with
 * damped reflected velocity; a bounce may also scatter mines from an attached ChaosMinefield.
 * Detonation pushes and damages nearby entities, may spawn cascade child grenades, then removes
 * the grenade. The client only follows the stuck position and draws fuse-dependent particles.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.damage.DamageUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class VaultGrenade extends ThrowableItemProjectile {
   /**
    * Synced values; DAMAGE, RADIUS and DURATION are written by the thrower constructor or by
    * m_7378_, and otherwise keep the zero defaults from m_8097_.
    */
   private static final EntityDataAccessor<Float> DAMAGE = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Integer> DURATION = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Boolean> STICKY = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135035_);
   /**
    * Holds -1 while the grenade is not attached to an entity; isStuckToEntity treats any value of
    * 0 or more as attached.
    */
   private static final EntityDataAccessor<Integer> STUCK_ENTITY_ID = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135028_);
   /**
    * Offset from the target's position to the hit point, captured in stickToEntity and re-added in
    * updateStuckPosition on both sides.
    */
   private static final EntityDataAccessor<Float> STUCK_OFFSET_X = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> STUCK_OFFSET_Y = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> STUCK_OFFSET_Z = SynchedEntityData.m_135353_(VaultGrenade.class, EntityDataSerializers.f_135029_);
   private static final float CASCADE_DAMAGE_SHARE = 0.5F;
   private static final int CASCADE_FUSE_TICKS = 40;
   private static final int TAR_PIT_TICKS = 80;
   private static final int MINE_BOUNCE_MIN_TICKS_APART = 4;
   private static final double MINE_BOUNCE_MIN_SPEED = 0.12;
   /**
    * Velocity from before super.m_8119_() runs in the same update, so bounce reflects the speed
    * the grenade arrived with rather than motion changed during that call.
    */
   private Vec3 prevVelocity = Vec3.f_82478_;
   /**
    * roll grows by 20 times the speed on each moving update; oRoll keeps the previous value so
    * getRoll can interpolate between them.
    */
   private float roll;
   private float oRoll;
   /**
    * Children spawned by spawnCascadeCubes set this, which stops them from spawning cascades of
    * their own, so cascading goes only one level deep.
    */
   private boolean clusterChild;
   /**
    * Once true, both hit handlers return early and each update pins the grenade instead of letting
    * it fly.
    */
   private boolean stuckToImpact;
   /**
    * Counts consecutive near-still updates; it resets on movement and when the grenade sticks.
    */
   private int stuckTicks;
   /**
    * Server-side identity of the attached entity; it is saved with the grenade because numeric ids
    * change across reloads.
    */
   private UUID stuckEntityUuid;
   private EtchingHitShare etchingHitShare;
   private ChaosMinefield minefield;
   /**
    * Starts at -4 so a bounce at f_19797_ 0 already passes the four-update gap, since 0 - (-4) =
    * 4.
    */
   private int lastMineBounceTick;

   public VaultGrenade(EntityType<? extends VaultGrenade> type, Level level) {
      super(type, level);
      this.etchingHitShare = EtchingHitShare.NO_ETCHING_SHARE;
      this.lastMineBounceTick = -4;
   }

   /**
    * Used for a real throw: records the thrower as owner and writes the synced values. The
    * level-only constructor leaves them at their defaults until m_7378_ loads them.
    */
   public VaultGrenade(Level level, LivingEntity thrower, float damage, float radius, int duration) {
      super(ModEntities.GRENADE, thrower, level);
      this.etchingHitShare = EtchingHitShare.NO_ETCHING_SHARE;
      this.lastMineBounceTick = -4;
      this.m_5602_(thrower);
      this.f_19804_.m_135381_(DAMAGE, damage);
      this.f_19804_.m_135381_(RADIUS, radius);
      this.f_19804_.m_135381_(DURATION, duration);
   }

   public void setClusterChild(boolean value) {
      this.clusterChild = value;
   }

   public void setEtchingHitShare(EtchingHitShare etchingHitShare) {
      this.etchingHitShare = etchingHitShare;
   }

   public void setMinefield(ChaosMinefield minefield) {
      this.minefield = minefield;
   }

   public void setSticky(boolean value) {
      this.f_19804_.m_135381_(STICKY, value);
   }

   public boolean isSticky() {
      return this.f_19804_.m_135370_(STICKY);
   }

   public boolean isStuckToEntity() {
      return this.f_19804_.m_135370_(STUCK_ENTITY_ID).intValue() >= 0;
   }

   public float getRoll(float partialTicks) {
      return Mth.m_14179_(partialTicks, this.oRoll, this.roll);
   }

   /**
    * Returns f_19797_ plus partialTicks as a fraction of DURATION, clamped to 0..1. For example,
    * duration 40 at f_19797_ 30 and partialTicks 0.5 gives 30.5 / 40 = 0.7625. A duration of zero
    * or less always reads as 0.
    */
   public float getFuseProgress(float partialTicks) {
      int duration = this.f_19804_.m_135370_(DURATION);
      if (duration <= 0) {
         return 0.0F;
      }
      return Mth.m_14036_(((float)this.f_19797_ + partialTicks) / (float)duration, 0.0F, 1.0F);
   }

   protected void m_8097_() {
      super.m_8097_();
      this.f_19804_.m_135372_(DAMAGE, 0.0F);
      this.f_19804_.m_135372_(RADIUS, 0.0F);
      this.f_19804_.m_135372_(DURATION, 0);
      this.f_19804_.m_135372_(STICKY, false);
      // Defaults to -1 so a new grenade does not count as attached.
      this.f_19804_.m_135372_(STUCK_ENTITY_ID, -1);
      this.f_19804_.m_135372_(STUCK_OFFSET_X, 0.0F);
      this.f_19804_.m_135372_(STUCK_OFFSET_Y, 0.0F);
      this.f_19804_.m_135372_(STUCK_OFFSET_Z, 0.0F);
   }

   protected Item m_7881_() {
      return Items.f_41852_;
   }

   public void m_8119_() {
      // The synced id is checked first so the client, which never runs the hit handlers, also sets
      // stuckToImpact. prevVelocity must be captured before super.m_8119_().
      this.oRoll = this.roll;
      if (this.isStuckToEntity()) {
         this.stuckToImpact = true;
      }
      this.prevVelocity = this.m_20184_();
      super.m_8119_();
      Vec3 motion = this.m_20184_();
      // Orientation changes only while moving: yaw comes from x and z, pitch from y over
      // horizontal speed, and 57.2957… converts radians to degrees. A speed of 0.5 adds 10 to
      // roll.
      if (motion.m_82556_() > 1.0E-7) {
         double horizontalSpeed = motion.m_165924_();
         this.m_146922_((float)(Mth.m_14136_(motion.f_82479_, motion.f_82481_) * 57.29577951308232));
         this.m_146926_((float)(Mth.m_14136_(motion.f_82480_, horizontalSpeed) * 57.29577951308232));
         this.roll = (float)(this.roll + motion.m_82553_() * 20.0);
      }
      if (!this.f_19853_.f_46443_) {
         int duration = this.f_19804_.m_135370_(DURATION);
         // A DURATION of zero or less disables the fuse, so only the resting check can detonate an
         // unstuck grenade; a stuck one just follows its anchor.
         if (duration <= 0 || this.f_19797_ < duration) {
            if (this.stuckToImpact) {
               this.updateStuckPosition();
            } else if (motion.m_82556_() < 0.0025) {
               // a grenade that has come to rest detonates after a short delay
               this.stuckTicks++;
               // The limit is on squared length, so 0.0025 means a speed below 0.05; the 21st slow
               // update in a row triggers the explosion.
               if (this.stuckTicks > 20) {
                  this.explode();
               }
            } else {
               this.stuckTicks = 0;
            }
         } else {
            this.explode();
         }
      } else {
         // The client re-applies the synced offset itself, so an attached grenade tracks its
         // target on that side too.
         if (this.stuckToImpact) {
            this.updateStuckPosition();
         }
         this.spawnArmedParticles(motion);
      }
   }

   /**
    * Draws a trail while speed is above 0.035, and every third update otherwise. Pulses speed up
    * as the fuse burns, and a final-stage particle appears every other update past 0.85 progress.
    * An extra particle marks a grenade that is both sticky and stuck.
    */
   private void spawnArmedParticles(Vec3 motion) {
      float fuseProgress = this.getFuseProgress(0.0F);
      double speed = motion.m_82553_();
      double x = this.m_20185_();
      double y = this.m_20186_() + (double)this.m_20206_() * 0.5;
      double z = this.m_20189_();
      if (speed > 0.035 || this.f_19797_ % 3 == 0) {
         double jitterX = (this.f_19796_.nextDouble() - 0.5) * 0.08;
         double jitterY = (this.f_19796_.nextDouble() - 0.5) * 0.08;
         double jitterZ = (this.f_19796_.nextDouble() - 0.5) * 0.08;
         this.f_19853_.m_7106_(ParticleTypes.f_123760_, x, y, z, jitterX, jitterY, jitterZ);
      }
      // Pulses every 7 updates up to 0.45 progress, every 4 up to 0.75, then every 2. At progress
      // 0.5 they fire every 4th update with outward speed 0.06 + 0.5 × 0.12 = 0.12.
      int pulseRate = fuseProgress > 0.75F ? 2 : (fuseProgress > 0.45F ? 4 : 7);
      if (this.f_19797_ % pulseRate == 0) {
         double pulse = 0.06 + (double)fuseProgress * 0.12;
         for (int i = 0; i < 4; i++) {
            double angle = this.f_19796_.nextDouble() * Math.PI * 2.0;
            this.f_19853_
               .m_7106_(
                  ParticleTypes.f_123809_,
                  x + Math.cos(angle) * 0.25,
                  y + (this.f_19796_.nextDouble() - 0.5) * 0.25,
                  z + Math.sin(angle) * 0.25,
                  Math.cos(angle) * pulse,
                  0.01 + (double)fuseProgress * 0.02,
                  Math.sin(angle) * pulse
               );
         }
      }
      if (fuseProgress > 0.85F && this.f_19797_ % 2 == 0) {
         this.f_19853_.m_7106_(ParticleTypes.f_123762_, x, y, z, 0.0, 0.02, 0.0);
      }
      if (this.isSticky() && this.stuckToImpact && this.f_19797_ % 4 == 0) {
         this.f_19853_
            .m_7106_(
               ParticleTypes.f_123753_,
               x + (this.f_19796_.nextDouble() - 0.5) * 0.18,
               y + (this.f_19796_.nextDouble() - 0.5) * 0.18,
               z + (this.f_19796_.nextDouble() - 0.5) * 0.18,
               0.0,
               0.0,
               0.0
            );
      }
   }

   /**
    * Ignored once stuck. A sticky grenade attaches to a valid target, or else pins at the hit
    * point. A plain grenade bounces off a normal pointing from the hit point back to its own
    * position.
    */
   protected void m_5790_(EntityHitResult result) {
      super.m_5790_(result);
      if (this.stuckToImpact) {
         return;
      }
      if (this.isSticky()) {
         Entity target = result.m_82443_();
         if (this.canStickToEntity(target)) {
            this.stickToEntity(target, result.m_82450_());
         } else {
            this.stick(result.m_82450_());
         }
      } else {
         this.bounce(result.m_82450_().m_82546_(this.m_20182_()).m_82541_().m_82490_(-1.0), result.m_82450_());
         this.dropMinesAtBounce();
      }
   }

   protected void m_8060_(BlockHitResult result) {
      super.m_8060_(result);
      if (this.stuckToImpact) {
         return;
      }
      // The hit face as a unit vector, which is the normal both sticking and bouncing need.
      Vec3 normal = new Vec3((double)result.m_82434_().m_122429_(), (double)result.m_82434_().m_122430_(), (double)result.m_82434_().m_122431_());
      if (this.isSticky()) {
         // Pinned 0.04 out along the face normal so it rests just outside the block.
         this.stick(result.m_82450_().m_82549_(normal.m_82490_(0.04)));
      } else {
         this.bounce(normal, result.m_82450_());
         this.dropMinesAtBounce();
      }
   }

   /**
    * Scatters mines only on the server, with a minefield set and an owner that is a ServerPlayer.
    * At least 4 updates must separate scatters, and the pre-hit speed must be at least 0.12. For
    * example, bounces at f_19797_ 10 and 12 scatter only once.
    */
   private void dropMinesAtBounce() {
      if (!this.f_19853_.f_46443_
         && this.minefield != null
         && this.f_19797_ - this.lastMineBounceTick >= 4
         && !(this.prevVelocity.m_82553_() < 0.12)) {
         if (!(this.m_37282_() instanceof ServerPlayer player)) {
            return;
         }
         // Recorded before scattering so a bounce soon after this one is held back by the gap
         // check.
         this.lastMineBounceTick = this.f_19797_;
         this.minefield.scatter(player, this.m_20182_(), 4, this.f_19796_);
      }
   }

   /**
    * Pins the grenade at a fixed point. It drops any entity link, sets m_20242_ and f_19794_,
    * zeroes motion and resets the rest counter; the sound plays only on the server.
    */
   private void stick(Vec3 hitPos) {
      this.stuckToImpact = true;
      this.clearStuckEntity();
      this.m_20242_(true);
      this.f_19794_ = true;
      this.m_20256_(Vec3.f_82478_);
      this.m_6034_(hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_);
      this.f_19812_ = true;
      this.stuckTicks = 0;
      if (!this.f_19853_.f_46443_) {
         this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12392_, SoundSource.PLAYERS, 0.55F, 1.45F);
      }
   }

   /**
    * Stores the offset from the target's position, and writes the id and offset to synced data so
    * clients can follow. The UUID is kept for reloads, and updateStuckPosition places the grenade
    * at once.
    */
   private void stickToEntity(Entity target, Vec3 hitPos) {
      Vec3 offset = hitPos.m_82546_(target.m_20182_());
      this.stuckToImpact = true;
      this.stuckEntityUuid = target.m_142081_();
      this.f_19804_.m_135381_(STUCK_ENTITY_ID, target.m_142049_());
      this.f_19804_.m_135381_(STUCK_OFFSET_X, (float)offset.f_82479_);
      this.f_19804_.m_135381_(STUCK_OFFSET_Y, (float)offset.f_82480_);
      this.f_19804_.m_135381_(STUCK_OFFSET_Z, (float)offset.f_82481_);
      this.m_20242_(true);
      this.f_19794_ = true;
      this.m_20256_(Vec3.f_82478_);
      this.setAttachedRotation(target, hitPos);
      this.updateStuckPosition();
      this.f_19812_ = true;
      this.stuckTicks = 0;
      if (!this.f_19853_.f_46443_) {
         this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12392_, SoundSource.PLAYERS, 0.7F, 1.25F);
      }
   }

   /**
    * Only living targets that pass m_6084_ qualify. The thrower, armor stands, players and
    * PetEntity are excluded. With a Player owner, the target must also pass that player's m_6779_
    * check; any other owner accepts the rest.
    */
   private boolean canStickToEntity(Entity target) {
      if (!(target instanceof LivingEntity living)) {
         return false;
      }
      if (!living.m_6084_()) {
         return false;
      }
      if (target == this.m_37282_()) {
         return false;
      }
      if (target instanceof ArmorStand || target instanceof Player || target instanceof PetEntity) {
         return false;
      }
      Entity owner = this.m_37282_();
      return !(owner instanceof Player player) || player.m_6779_(living);
   }

   /**
    * Runs every update while stuck. A target that still qualifies carries the grenade by the
    * stored offset and passes on its yaw. One that no longer qualifies is released, and the
    * grenade stays where it last was, still pinned, because stuckToImpact remains true.
    */
   private void updateStuckPosition() {
      this.resolveSavedStuckEntity();
      Entity target = this.getStuckEntity();
      if (target != null && this.canStickToEntity(target)) {
         Vec3 offset = this.getStuckOffset();
         this.m_6034_(target.m_20185_() + offset.f_82479_, target.m_20186_() + offset.f_82480_, target.m_20189_() + offset.f_82481_);
         this.m_146922_(target.m_146908_());
      } else if (this.isStuckToEntity()) {
         this.clearStuckEntity();
      }
      this.m_20256_(Vec3.f_82478_);
      this.m_20242_(true);
      this.f_19794_ = true;
   }

   /**
    * Server only: after loading, the UUID is known but the synced id is -1, so the entity is
    * looked up again. If the lookup fails or the target no longer qualifies, the UUID is dropped
    * and the lookup is not retried.
    */
   private void resolveSavedStuckEntity() {
      if (!this.f_19853_.f_46443_
         && this.stuckEntityUuid != null
         && !this.isStuckToEntity()
         && this.f_19853_ instanceof ServerLevel server) {
         Entity target = server.m_8791_(this.stuckEntityUuid);
         if (target == null || !this.canStickToEntity(target)) {
            this.stuckEntityUuid = null;
            return;
         }
         this.f_19804_.m_135381_(STUCK_ENTITY_ID, target.m_142049_());
      }
   }

   private Entity getStuckEntity() {
      int targetId = this.f_19804_.m_135370_(STUCK_ENTITY_ID);
      // A negative id means no attachment; the lookup may still return null once the entity is
      // gone.
      return targetId < 0 ? null : this.f_19853_.m_6815_(targetId);
   }

   private Vec3 getStuckOffset() {
      return new Vec3(
         (double)(this.f_19804_.m_135370_(STUCK_OFFSET_X)).floatValue(),
         (double)(this.f_19804_.m_135370_(STUCK_OFFSET_Y)).floatValue(),
         (double)(this.f_19804_.m_135370_(STUCK_OFFSET_Z)).floatValue()
      );
   }

   private void clearStuckEntity() {
      this.stuckEntityUuid = null;
      this.f_19804_.m_135381_(STUCK_ENTITY_ID, -1);
   }

   /**
    * Aims the grenade along the line from the target's mid-height to the hit point, with pitch
    * negated. The rotation is skipped when the hit point is at that center.
    */
   private void setAttachedRotation(Entity target, Vec3 hitPos) {
      Vec3 fromCenter = hitPos.m_82492_(target.m_20185_(), target.m_20186_() + (double)target.m_20206_() * 0.5, target.m_20189_());
      double horizontal = fromCenter.m_165924_();
      if (fromCenter.m_82556_() > 1.0E-7) {
         this.m_146922_((float)(Mth.m_14136_(fromCenter.f_82479_, fromCenter.f_82481_) * 57.29577951308232));
         this.m_146926_((float)(-Mth.m_14136_(fromCenter.f_82480_, horizontal) * 57.29577951308232));
      }
   }

   /**
    * Reflects the velocity with v - 2(v·n)n and damps it. For example, v = (0.4, -0.5, 0) on an
    * upward normal becomes (0.4, 0.5, 0), then (0.24, 0.1, 0), and finally (0.24, 0.22, 0) after
    * the 0.12 lift. The normal must be unit length.
    */
   private void bounce(Vec3 normal, Vec3 hitPos) {
      Vec3 motion = this.prevVelocity.m_82556_() == 0.0 ? this.m_20184_() : this.prevVelocity;
      double dot = motion.m_82526_(normal);
      Vec3 reflect = motion.m_82546_(normal.m_82490_(2.0 * dot));
      reflect = new Vec3(reflect.f_82479_ * 0.6, reflect.f_82480_ * 0.2, reflect.f_82481_ * 0.6);
      reflect = reflect.m_82520_(0.0, 0.12, 0.0);
      this.m_20256_(reflect);
   }

   private void explode() {
      Entity owner = this.m_37282_();
      // Without a ServerPlayer owner the grenade is simply removed, with no damage, mines,
      // cascades or effects.
      if (!(owner instanceof ServerPlayer player)) {
         this.m_146870_();
      } else {
         float radius = this.f_19804_.m_135370_(RADIUS);
         float damage = this.f_19804_.m_135370_(DAMAGE);
         this.createSafeExplosion(player, this.m_20185_(), this.m_20186_(), this.m_20189_(), radius);
         if (this.minefield != null) {
            // Mines from the same throw id within the radius are set off as well; a sticky grenade
            // also scatters 8 more mines.
            ChaosMineEntity.detonateOlderMinesAround(player, this.f_19853_, this.m_20182_(), radius, this.minefield.throwId());
            if (this.isSticky()) {
               this.minefield.scatter(player, this.m_20182_(), 8, this.f_19796_);
            }
         }
         if (!this.clusterChild) {
            this.spawnCascadeCubes(player, damage, radius);
         }
         this.f_19853_
            .m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.15F, 0.75F);
         this.f_19853_
            .m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12377_, SoundSource.PLAYERS, 0.65F, 1.35F);
         // The blast particle message goes to players tracking the grenade and to the owner;
         // removal comes last, after every step that reads the grenade's position.
         ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(NovaParticleMessage.Kind.CHAOS_CUBE_BLAST, this.m_142469_().m_82399_(), radius), player);
         this.m_146870_();
      }
   }

   /**
    * The number of children is the owner's best CASCADING_CHAOS_CUBE value, or 0 if there is none.
    * Each child starts at the parent's position with half its damage, the same radius and a
    * 40-update fuse. Parent damage 12 gives 6 per child.
    */
   private void spawnCascadeCubes(ServerPlayer player, float damage, float radius) {
      Integer cubeCount = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.CASCADING_CHAOS_CUBE).orElse(0);
      float cubeDamage = damage * 0.5F;
      for (int i = 0; i < cubeCount; i++) {
         VaultGrenade cube = new VaultGrenade(this.f_19853_, player, cubeDamage, radius, 40);
         cube.setClusterChild(true);
         cube.setEtchingHitShare(EtchingHitShare.ECHO);
         cube.setMinefield(this.minefield);
         cube.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
         // Random horizontal direction with an upward part of 0 to 0.5, thrown at speed 0.5.
         cube.m_6686_(this.f_19796_.nextDouble() - 0.5, this.f_19796_.nextDouble() * 0.5, this.f_19796_.nextDouble() - 0.5, 0.5F, 0.0F);
         this.f_19853_.m_7967_(cube);
      }
   }

   private void createSafeExplosion(ServerPlayer player, double x, double y, double z, float radius) {
      // The box grown by radius can include corner entities farther than radius away; the distance
      // check below removes them.
      List<Entity> entities = this.f_19853_.m_45976_(Entity.class, this.m_142469_().m_82400_(radius));
      DamageSource explosionSource = DamageSource.m_19373_(player);
      // Only a sticky grenade applies vulnerability stacks, taking the count from the owner's best
      // STICKY_VULNERABLE value; 0 turns the effect off.
      int tarPitStacks = this.isSticky()
         ? EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.STICKY_VULNERABLE).orElse(0)
         : 0;
      for (Entity entity : entities) {
         // The owner, armor stands, hanging entities, players, PetEntity and item entities get no
         // push and no damage.
         if (entity != player
            && !(entity instanceof ArmorStand)
            && !(entity instanceof HangingEntity)
            && !(entity instanceof Player)
            && !(entity instanceof PetEntity)
            && !(entity instanceof ItemEntity)) {
            double distance = (double)entity.m_20270_(this);
            if (!(distance > (double)radius)) {
               Vec3 direction = entity.m_20182_().m_82492_(x, y, z).m_82541_();
               // Push falls off linearly with distance, with the vertical part halved. For radius
               // 4 at distance 1, strength is (1 - 0.25) × 0.5 = 0.375, so the vertical push is
               // 0.1875.
               double knockbackStrength = (1.0 - distance / (double)radius) * 0.5;
               entity.m_20256_(
                  entity.m_20184_().m_82520_(direction.f_82479_ * knockbackStrength, direction.f_82480_ * knockbackStrength * 0.5, direction.f_82481_ * knockbackStrength)
               );
               // Every living entity that passes the owner's m_6779_ check takes the full DAMAGE,
               // with no distance falloff.
               if (entity instanceof LivingEntity living && player.m_6779_(living)) {
                  float finalEntityDamage = this.f_19804_.m_135370_(DAMAGE).floatValue();
                  float finalExplosionDamage = finalEntityDamage;
                  // The hit runs only when neither ActiveFlags flag is already set; each hit goes
                  // through etchingHitShare, so cascade children deal damage with the ECHO share.
                  ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> {
                     ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> DamageUtil.shotgunAttack(living, target -> this.etchingHitShare.hurt(target, explosionSource, finalExplosionDamage)));
                  });
                  // Applied after the damage and only to a target that still passes m_6084_,
                  // lasting 80 with tarPitStacks stacks.
                  if (tarPitStacks > 0 && living.m_6084_()) {
                     living.m_7292_(VulnerableEffect.withStacks(tarPitStacks, 80));
                  }
               }
            }
         }
      }
   }

   public Packet<?> m_5654_() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   public boolean m_6072_() {
      return false;
   }

   protected void m_20157_() {
   }

   /**
    * Saves all synced values and the stuck flag; the UUID is written only while an entity link
    * exists.
    */
   public void m_7380_(CompoundTag tag) {
      super.m_7380_(tag);
      tag.m_128350_("damage", this.f_19804_.m_135370_(DAMAGE));
      tag.m_128350_("radius", this.f_19804_.m_135370_(RADIUS));
      tag.m_128405_("duration", this.f_19804_.m_135370_(DURATION));
      tag.m_128379_("sticky", this.isSticky());
      tag.m_128379_("stuckToImpact", this.stuckToImpact);
      tag.m_128405_("stuckEntityId", this.f_19804_.m_135370_(STUCK_ENTITY_ID));
      tag.m_128350_("stuckOffsetX", this.f_19804_.m_135370_(STUCK_OFFSET_X));
      tag.m_128350_("stuckOffsetY", this.f_19804_.m_135370_(STUCK_OFFSET_Y));
      tag.m_128350_("stuckOffsetZ", this.f_19804_.m_135370_(STUCK_OFFSET_Z));
      if (this.stuckEntityUuid != null) {
         tag.m_128362_("stuckEntityUuid", this.stuckEntityUuid);
      }
   }

   public void m_7378_(CompoundTag tag) {
      super.m_7378_(tag);
      this.f_19804_.m_135381_(DAMAGE, tag.m_128457_("damage"));
      this.f_19804_.m_135381_(RADIUS, tag.m_128457_("radius"));
      this.f_19804_.m_135381_(DURATION, tag.m_128451_("duration"));
      this.setSticky(tag.m_128471_("sticky"));
      this.stuckToImpact = tag.m_128471_("stuckToImpact");
      this.f_19804_.m_135381_(STUCK_OFFSET_X, tag.m_128457_("stuckOffsetX"));
      this.f_19804_.m_135381_(STUCK_OFFSET_Y, tag.m_128457_("stuckOffsetY"));
      this.f_19804_.m_135381_(STUCK_OFFSET_Z, tag.m_128457_("stuckOffsetZ"));
      if (tag.m_128403_("stuckEntityUuid")) {
         // entity ids are not stable across reloads; the uuid is resolved again on the next tick
         this.stuckEntityUuid = tag.m_128342_("stuckEntityUuid");
         this.f_19804_.m_135381_(STUCK_ENTITY_ID, -1);
      } else {
         // Without a saved UUID, the numeric id is restored as saved, or -1 when absent.
         this.f_19804_.m_135381_(STUCK_ENTITY_ID, tag.m_128441_("stuckEntityId") ? tag.m_128451_("stuckEntityId") : -1);
      }
      // Restores the pinned state to match stuckToImpact, so a loaded stuck grenade does not start
      // falling.
      this.m_20242_(this.stuckToImpact);
      this.f_19794_ = this.stuckToImpact;
   }
}
