/*
 * Implements an instant mana ability that, when a server player casts it, traces the player's aim
 * to a living target or, if the player has the anchor etching, to a block face, and places a prism
 * there. From that fixed point it schedules a series of damage pulses. Each pulse fires four
 * horizontal beams, alternating between an axis-aligned pattern and a diagonal pattern, and
 * damages eligible entities lying close to a beam. A split etching can add a second pulse in the
 * opposite pattern at reduced damage. The seven tuning fields come from the constructor or from
 * the read methods, and are written in the same order and under the same keys for bits, NBT and
 * JSON.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModParticles;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.damage.DamageUtil;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ArcanePrismAbility extends InstantManaAbility {
   /**
    * Damage share used when the aim ray hits an entity directly; it is multiplied into every
    * pulse's damage, so 1.0 leaves the configured percentage unchanged.
    */
   private static final float FULL_CAST_DAMAGE_SHARE = 1.0F;
   /**
    * Fraction of the caster's ability power that each beam hit deals per pulse, before any share
    * multiplier.
    */
   private float percentAbilityPowerDealt;
   private float range;
   private float radius;
   /**
    * Together with intervalTicks this sets the pulse count, durationTicks / max(1, intervalTicks),
    * with a minimum of one pulse.
    */
   private int durationTicks;
   private int intervalTicks;
   private float beamWidth;
   /**
    * A value of zero or less means pulses have no hit cap.
    */
   private int maxTargets;

   public ArcanePrismAbility(
      int unlockLevel,
      int learnPointCost,
      int regretPointCost,
      int cooldownTicks,
      float manaCost,
      float percentAbilityPowerDealt,
      float range,
      float radius,
      int durationTicks,
      int intervalTicks,
      float beamWidth,
      int maxTargets
   ) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
      this.percentAbilityPowerDealt = percentAbilityPowerDealt;
      this.range = range;
      this.radius = radius;
      this.durationTicks = durationTicks;
      this.intervalTicks = intervalTicks;
      this.beamWidth = beamWidth;
      this.maxTargets = maxTargets;
   }

   /**
    * Fields keep their zero defaults until readBits, readNbt or readJson assigns them.
    */
   public ArcanePrismAbility() {
   }

   public float getPercentAbilityPowerDealt() {
      return this.percentAbilityPowerDealt;
   }

   public float getRange() {
      return this.range;
   }

   public float getRadius() {
      return this.radius;
   }

   public int getDurationTicks() {
      return this.durationTicks;
   }

   public int getIntervalTicks() {
      return this.intervalTicks;
   }

   public float getBeamWidth() {
      return this.beamWidth;
   }

   public int getMaxTargets() {
      return this.maxTargets;
   }

   @Override
   protected ActionResult doAction(SkillContext context) {
      // Only a ServerPlayer source can cast; any other source yields a failed result with no
      // cooldown.
      return context.getSource().as(ServerPlayer.class).map(player -> {
         PrismTarget target = this.findPrismTarget(player);
         // A cast with no target still plays the fizz effect and starts the cooldown.
         if (target == null) {
            fizz(player);
            return ActionResult.successCooldownImmediate();
         } else {
            this.createPrism(player, target);
            return ActionResult.successCooldownImmediate();
         }
      }).orElse(ActionResult.fail());
   }

   private PrismTarget findPrismTarget(ServerPlayer player) {
      // The ray starts 0.35 blocks below eye height and runs range blocks along the look vector.
      Vec3 eyePos = player.m_146892_().m_82520_(0.0, -0.35, 0.0);
      Vec3 look = player.m_20154_();
      Vec3 rayEnd = eyePos.m_82549_(look.m_82490_(this.range));
      Level level = player.f_19853_;
      HitResult blockHit = level.m_45547_(new ClipContext(eyePos, rayEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      // The entity search is cut off at the block hit distance, so an entity behind a wall cannot
      // be chosen.
      double maxDistance = this.range;
      if (blockHit.m_6662_() != HitResult.Type.MISS) {
         maxDistance = blockHit.m_82450_().m_82554_(eyePos);
      }

      Predicate<Entity> entityFilter = entity -> entity instanceof LivingEntity
         && entity != player
         && entity.m_6087_()
         && entity.m_6084_()
         && !(entity instanceof PetEntity)
         && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, entity);
      // The candidate box is the player's bounding box stretched along the look vector by
      // maxDistance and then inflated by 1 block on every side.
      EntityHitResult entityHit = ProjectileUtil.m_37304_(
         level, player, eyePos, eyePos.m_82549_(look.m_82490_(maxDistance)), player.m_142469_().m_82369_(look.m_82490_(maxDistance)).m_82400_(1.0), entityFilter
      );
      // The beam orientation is taken once here from the caster's facing and stays fixed for every
      // later pulse.
      Vec3 forward = horizontalForward(player);
      if (entityHit != null && entityHit.m_82443_() instanceof LivingEntity target) {
         boolean isPlayer = target instanceof ServerPlayer;
         boolean allowPvP = VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
         // A player who is hit outside a PvP vault is not targeted, and the code falls through to
         // the anchor check below.
         if (!isPlayer || allowPvP) {
            return new PrismTarget(target.m_142469_().m_82399_(), forward, FULL_CAST_DAMAGE_SHARE, false);
         }
      }

      Optional<Float> anchorShareOfDamage = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.PRISM_ANCHOR_DAMAGE);
      // Anchoring needs both the PRISM_ANCHOR_DAMAGE etching and a ray that ended on a block; the
      // etching value becomes the damage share.
      if (anchorShareOfDamage.isPresent() && blockHit.m_6662_() == HitResult.Type.BLOCK) {
         BlockHitResult hit = (BlockHitResult)blockHit;
         // The prism sits 0.25 blocks out from the hit face along its normal, so a hit on a
         // block's top face at y = 64 gives y = 64.25.
         Vec3 anchored = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.25));
         return new PrismTarget(anchored, forward, anchorShareOfDamage.get(), true);
      } else {
         return null;
      }
   }

   private void createPrism(ServerPlayer player, PrismTarget target) {
      Vec3 origin = target.position();
      Vec3 forward = target.forward();
      // Example: durationTicks 40 and intervalTicks 10 give 4 pulses at delays 0, 10, 20 and 30.
      // An interval of 0 is treated as 1, and a duration of 5 with an interval of 10 still gives
      // one pulse.
      int interval = Math.max(1, this.intervalTicks);
      int pulses = Math.max(1, this.durationTicks / interval);
      float shareOfCastDamage = target.shareOfCastDamage();
      EtchingHitShare primaryHitShare = EtchingHitShare.ofCast(AbilityEtchings.damageShare(player, this), target.anchoredAfterMiss());
      // The split etching is read only once, at cast time, so gear changed during the prism does
      // not affect later pulses.
      Optional<Float> splitShareOfDamage = EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.PRISM_SPLIT_DAMAGE);
      spawnPrismBurst(player.m_183503_(), origin, this.radius);
      player.f_19853_.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.7F, 1.65F);

      for (int pulse = 0; pulse < pulses; pulse++) {
         int scheduledPulse = pulse;
         ServerScheduler.INSTANCE.schedule(pulse * interval, () -> {
            // Later pulses run after a delay, so each one rechecks that the caster is still alive
            // and that the level is the server side.
            if (player.m_6084_() && !player.m_183503_().m_5776_()) {
               // Even pulses use CROSS and odd pulses use PLUS, giving CROSS, PLUS, CROSS, PLUS
               // for four pulses.
               Pattern primary = scheduledPulse % 2 == 0 ? Pattern.CROSS : Pattern.PLUS;
               this.pulse(player, origin, forward, primary, shareOfCastDamage, primaryHitShare);
               splitShareOfDamage.ifPresent(splitShare -> {
                  Pattern secondary = primary == Pattern.CROSS ? Pattern.PLUS : Pattern.CROSS;
                  // The split pulse uses the opposite pattern at share times splitShare; with a
                  // share of 1.0 and a split value of 0.4 it deals 40% of the primary pulse.
                  this.pulse(player, origin, forward, secondary, shareOfCastDamage * splitShare, EtchingHitShare.ECHO);
               });
            }
         });
      }
   }

   private void pulse(ServerPlayer player, Vec3 origin, Vec3 forward, Pattern pattern, float shareOfCastDamage, EtchingHitShare hitShare) {
      ServerLevel level = player.m_183503_();
      Vec3[] directions = pattern.directions(forward);
      // Example: ability power 100, percentAbilityPowerDealt 0.5 and share 1.0 give 50 damage to
      // each entity hit in this pulse.
      float unetchedDamage = AbilityPowerHelper.getAbilityPower(player) * this.percentAbilityPowerDealt * shareOfCastDamage;
      // The set is fresh for each call, so a primary pulse and its split pulse can each hit the
      // same entity once.
      Set<Integer> damaged = new HashSet<>();
      spawnPrismCore(level, origin, pattern);

      for (Vec3 direction : directions) {
         spawnBeam(level, origin, direction, this.radius, pattern);
      }

      DamageSource source = DamageSource.m_19344_(player);
      // This coarse box reaches radius + 1.5 blocks horizontally and 2 blocks vertically;
      // isInAnyBeam then applies the exact beam shape.
      AABB area = new AABB(origin, origin).m_82377_(this.radius + 1.5, 2.0, this.radius + 1.5);
      int hits = 0;

      for (LivingEntity target : level.m_6443_(LivingEntity.class, area, entity -> this.canDamage(player, entity, source))) {
         if (!damaged.contains(target.m_142049_()) && this.isInAnyBeam(origin, target.m_142469_().m_82399_(), directions)) {
            damaged.add(target.m_142049_());
            hits++;
            // The damage call is nested inside the three ActiveFlags guards, so all three apply to
            // the shotgun attack, and the etching hit share applies the unetched amount.
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_EFFECT_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> DamageUtil.shotgunAttack(target, victim -> hitShare.hurt(victim, source, unetchedDamage)))));
            // The cap counts entities in this single pulse call, not over the whole prism.
            if (this.maxTargets > 0 && hits >= this.maxTargets) {
               break;
            }
         }
      }

      // The pulse sound plays higher for CROSS (1.8) than for PLUS (1.35).
      level.m_6263_(
         null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_11739_, SoundSource.PLAYERS, 0.55F, pattern == Pattern.CROSS ? 1.8F : 1.35F
      );
   }

   /**
    * Excludes the caster, pets, entities ignored by player attacks, entities immune to this damage
    * source and dead entities. Players are allowed only in a PvP vault, and among the rest only
    * Mob instances are allowed.
    */
   private boolean canDamage(ServerPlayer player, LivingEntity target, DamageSource source) {
      if (target != player && !(target instanceof PetEntity) && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, target) && !target.m_6673_(source) && target.m_6084_()
         )
       {
         if (target instanceof ServerPlayer) {
            return VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
         } else {
            return target instanceof Mob;
         }
      } else {
         return false;
      }
   }

   private boolean isInAnyBeam(Vec3 origin, Vec3 point, Vec3[] directions) {
      // Only the horizontal offset is tested against the beams; the vertical difference is checked
      // separately against 1.75 blocks.
      Vec3 offset = new Vec3(point.f_82479_ - origin.f_82479_, 0.0, point.f_82481_ - origin.f_82481_);
      if (Math.abs(point.f_82480_ - origin.f_82480_) > 1.75) {
         return false;
      } else {
         for (Vec3 direction : directions) {
            // Each beam is a one-sided ray from the origin of length radius, and a negative
            // projection is rejected. Example: radius 6, beamWidth 0.75, offset (3, 0, 0.5),
            // direction (1, 0, 0) give projection 3 and distance 0.5, which is a hit.
            double projection = offset.m_82526_(direction);
            if (!(projection < 0.0) && !(projection > this.radius)) {
               Vec3 closest = direction.m_82490_(projection);
               double distance = offset.m_82546_(closest).m_82553_();
               if (distance <= this.beamWidth) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Treats the vector as having no horizontal direction when both X and Z are below 1e-5.
    */
   private static boolean isHorizontalEmpty(Vec3 vector) {
      return Math.abs(vector.f_82479_) < 1.0E-5 && Math.abs(vector.f_82481_) < 1.0E-5;
   }

   /**
    * Looking straight up or down leaves almost no horizontal look component, so the yaw angle is
    * used instead to build (-sin yaw, 0, cos yaw).
    */
   private static Vec3 horizontalForward(ServerPlayer player) {
      Vec3 look = player.m_20154_();
      Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
      if (isHorizontalEmpty(forward)) {
         float yaw = player.m_146908_() * (float) (Math.PI / 180.0);
         forward = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
      }

      return forward.m_82541_();
   }

   private static Vec3 rightOf(Vec3 forward) {
      // Rotates the forward vector 90 degrees about the vertical axis; forward (0, 0, 1) gives (1,
      // 0, 0).
      return new Vec3(forward.f_82481_, 0.0, -forward.f_82479_).m_82541_();
   }

   private static void spawnPrismBurst(ServerLevel level, Vec3 origin, float radius) {
      level.m_8767_(ParticleTypes.f_123810_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 28, 0.45, 0.65, 0.45, 0.03);
      level.m_8767_(ModParticles.ARCANE.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 48, 0.75, 0.8, 0.75, 0.01);
      // The particle count is radius * 8 clamped to the range 24 to 80, so radius 5 gives 40 and
      // radius 2 gives 24.
      level.m_8767_(
         ParticleTypes.f_123809_,
         origin.f_82479_,
         origin.f_82480_ + 0.25,
         origin.f_82481_,
         (int)Mth.m_14036_(radius * 8.0F, 24.0F, 80.0F),
         0.35,
         0.5,
         0.35,
         0.45
      );
   }

   private static void spawnPrismCore(ServerLevel level, Vec3 origin, Pattern pattern) {
      level.m_8767_(ParticleTypes.f_123810_, origin.f_82479_, origin.f_82480_, origin.f_82481_, 8, 0.25, 0.45, 0.25, 0.02);
      level.m_8767_(
         pattern == Pattern.CROSS ? ParticleTypes.f_123760_ : ModParticles.ARCANE.get(),
         origin.f_82479_,
         origin.f_82480_ + 0.15,
         origin.f_82481_,
         16,
         0.35,
         0.35,
         0.35,
         0.02
      );
   }

   private static void spawnBeam(ServerLevel level, Vec3 origin, Vec3 direction, float radius, Pattern pattern) {
      // Rail particles are placed every 0.35 blocks starting at 0.25, so a radius below 0.25 draws
      // no rail.
      for (double distance = 0.25; distance <= radius; distance += 0.35) {
         Vec3 pos = origin.m_82549_(direction.m_82490_(distance));
         level.m_8767_(ModParticles.ARCANE_RAIL.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
         // An extra accent particle appears only at steps where the distance in whole tenths is a
         // multiple of 7.
         if ((int)(distance * 10.0) % 7 == 0) {
            level.m_8767_(
               pattern == Pattern.CROSS ? ParticleTypes.f_123809_ : ParticleTypes.f_123810_,
               pos.f_82479_,
               pos.f_82480_,
               pos.f_82481_,
               1,
               0.03,
               0.03,
               0.03,
               0.0
            );
         }
      }
   }

   /**
    * Particles appear 1.2 blocks ahead of the eyes along the look vector, while the sound plays at
    * the player's feet.
    */
   private static void fizz(ServerPlayer player) {
      ServerLevel level = player.m_183503_();
      Vec3 pos = player.m_146892_().m_82549_(player.m_20154_().m_82490_(1.2));
      level.m_8767_(ParticleTypes.f_123762_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.08, 0.08, 0.08, 0.01);
      player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.45F, 1.8F);
   }

   @Override
   protected void doParticles(SkillContext context) {
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      // The field order must match readBits exactly, after the superclass fields, or every later
      // value is read into the wrong field.
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.percentAbilityPowerDealt, buffer);
      Adapters.FLOAT.writeBits(this.range, buffer);
      Adapters.FLOAT.writeBits(this.radius, buffer);
      Adapters.INT.writeBits(this.durationTicks, buffer);
      Adapters.INT.writeBits(this.intervalTicks, buffer);
      Adapters.FLOAT.writeBits(this.beamWidth, buffer);
      Adapters.INT.writeBits(this.maxTargets, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // A missing value becomes 0. For maxTargets that means no cap, and for intervalTicks
      // createPrism treats 0 as an interval of 1.
      this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.range = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.durationTicks = Adapters.INT.readBits(buffer).orElse(0);
      this.intervalTicks = Adapters.INT.readBits(buffer).orElse(0);
      this.beamWidth = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.maxTargets = Adapters.INT.readBits(buffer).orElse(0);
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      // The key strings here must match those used in readNbt, or the values are read back as 0.
      return super.writeNbt().map(nbt -> {
         Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealt).ifPresent(v -> nbt.m_128365_("percentAbilityPowerDealt", v));
         Adapters.FLOAT.writeNbt(this.range).ifPresent(v -> nbt.m_128365_("range", v));
         Adapters.FLOAT.writeNbt(this.radius).ifPresent(v -> nbt.m_128365_("radius", v));
         Adapters.INT.writeNbt(this.durationTicks).ifPresent(v -> nbt.m_128365_("durationTicks", v));
         Adapters.INT.writeNbt(this.intervalTicks).ifPresent(v -> nbt.m_128365_("intervalTicks", v));
         Adapters.FLOAT.writeNbt(this.beamWidth).ifPresent(v -> nbt.m_128365_("beamWidth", v));
         Adapters.INT.writeNbt(this.maxTargets).ifPresent(v -> nbt.m_128365_("maxTargets", v));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      // Any absent key falls back to 0, the same default used by readBits.
      this.percentAbilityPowerDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealt")).orElse(0.0F);
      this.range = Adapters.FLOAT.readNbt(nbt.m_128423_("range")).orElse(0.0F);
      this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
      this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
      this.intervalTicks = Adapters.INT.readNbt(nbt.m_128423_("intervalTicks")).orElse(0);
      this.beamWidth = Adapters.FLOAT.readNbt(nbt.m_128423_("beamWidth")).orElse(0.0F);
      this.maxTargets = Adapters.INT.readNbt(nbt.m_128423_("maxTargets")).orElse(0);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      // Uses the same key names as the NBT form, and these keys must match readJson.
      return super.writeJson().map(json -> {
         Adapters.FLOAT.writeJson(this.percentAbilityPowerDealt).ifPresent(v -> json.add("percentAbilityPowerDealt", v));
         Adapters.FLOAT.writeJson(this.range).ifPresent(v -> json.add("range", v));
         Adapters.FLOAT.writeJson(this.radius).ifPresent(v -> json.add("radius", v));
         Adapters.INT.writeJson(this.durationTicks).ifPresent(v -> json.add("durationTicks", v));
         Adapters.INT.writeJson(this.intervalTicks).ifPresent(v -> json.add("intervalTicks", v));
         Adapters.FLOAT.writeJson(this.beamWidth).ifPresent(v -> json.add("beamWidth", v));
         Adapters.INT.writeJson(this.maxTargets).ifPresent(v -> json.add("maxTargets", v));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      // A missing JSON member falls back to 0, as in the other read methods.
      this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0.0F);
      this.range = Adapters.FLOAT.readJson(json.get("range")).orElse(0.0F);
      this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
      this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
      this.intervalTicks = Adapters.INT.readJson(json.get("intervalTicks")).orElse(0);
      this.beamWidth = Adapters.FLOAT.readJson(json.get("beamWidth")).orElse(0.0F);
      this.maxTargets = Adapters.INT.readJson(json.get("maxTargets")).orElse(0);
   }

   /**
    * Each constant turns the horizontal forward vector into four unit beam directions for one
    * pulse.
    */
   private static enum Pattern {
      PLUS {
         @Override
         Vec3[] directions(Vec3 forward) {
            Vec3 right = ArcanePrismAbility.rightOf(forward);
            // PLUS fires forward, backward and along both sides of the perpendicular.
            return new Vec3[]{forward, forward.m_82490_(-1.0), right, right.m_82490_(-1.0)};
         }
      },
      CROSS {
         @Override
         Vec3[] directions(Vec3 forward) {
            Vec3 right = ArcanePrismAbility.rightOf(forward);
            // CROSS fires along the four diagonals normalized to unit length; with forward (0, 0,
            // 1) and right (1, 0, 0) the first beam is (1, 0, 1) divided by the square root of 2,
            // which is 45 degrees off forward.
            return new Vec3[]{
               forward.m_82549_(right).m_82541_(),
               forward.m_82549_(right.m_82490_(-1.0)).m_82541_(),
               forward.m_82490_(-1.0).m_82549_(right).m_82541_(),
               forward.m_82490_(-1.0).m_82549_(right.m_82490_(-1.0)).m_82541_()
            };
         }
      };

      abstract Vec3[] directions(Vec3 forward);
   }

   /**
    * Cast result holding the fixed prism position, the beam orientation, the damage multiplier and
    * whether the prism was placed by anchoring to a block, which is passed to
    * EtchingHitShare.ofCast.
    */
   private static record PrismTarget(Vec3 position, Vec3 forward, float shareOfCastDamage, boolean anchoredAfterMiss) {
   }
}
