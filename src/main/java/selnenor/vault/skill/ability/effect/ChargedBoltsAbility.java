/*
 * Fires a fan of straight lightning bolts from a server player and damages the first valid target
 * each one reaches. doAction checks for a nearby ability suppressor, then castBolts plans every
 * bolt up front by queuing one step per tick on ServerScheduler. Each queued step moves its bolt
 * one segment, stops it at a block or at the nearest hittable entity, and otherwise leaves a
 * particle trail. All bolts of one cast share a hit-count map, so hitTarget can reduce damage for
 * repeated hits on the same entity. The four extra settings travel through bits, NBT and JSON
 * after the parent's fields.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.gear.etching.LightningEtchings;
import selnenor.vault.init.ModParticles;
import selnenor.vault.skill.ability.effect.spi.AbstractChainLightningAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.talent.type.LightningDamageTalent;
import selnenor.vault.skill.talent.type.LightningStunTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ChargedBoltsAbility extends AbstractChainLightningAbility {
   /**
    * Base number of bolts per cast, before count etchings; values below 1 still fire one bolt.
    */
   private int boltCount;
   /**
    * Total fan width in degrees, split evenly from -spreadDegrees/2 to +spreadDegrees/2.
    */
   private float spreadDegrees;
   /**
    * How many hits one entity can take at full damage from a single cast before the reduction
    * applies.
    */
   private int fullDamageHitsPerTarget;
   /**
    * Damage factor for hits past the full-damage limit, unless a larger static build-up etching
    * value replaces it.
    */
   private float repeatHitDamageMultiplier;

   public ChargedBoltsAbility(
      int unlockLevel,
      int learnPointCost,
      int regretPointCost,
      int cooldownTicks,
      float manaCost,
      float percentAbilityPowerDealtMin,
      float percentAbilityPowerDealtMax,
      float throwPower,
      float distance,
      float chainRange,
      int boltCount,
      float spreadDegrees,
      int fullDamageHitsPerTarget,
      float repeatHitDamageMultiplier
   ) {
      super(
         unlockLevel,
         learnPointCost,
         regretPointCost,
         cooldownTicks,
         manaCost,
         percentAbilityPowerDealtMin,
         percentAbilityPowerDealtMax,
         throwPower,
         distance,
         chainRange
      );
      this.boltCount = boltCount;
      this.spreadDegrees = spreadDegrees;
      this.fullDamageHitsPerTarget = fullDamageHitsPerTarget;
      this.repeatHitDamageMultiplier = repeatHitDamageMultiplier;
   }

   public ChargedBoltsAbility() {
   }

   public int getBoltCount() {
      return this.boltCount;
   }

   public float getSpreadDegrees() {
      return this.spreadDegrees;
   }

   public int getFullDamageHitsPerTarget() {
      return this.fullDamageHitsPerTarget;
   }

   public float getRepeatHitDamageMultiplier() {
      return this.repeatHitDamageMultiplier;
   }

   @Override
   protected ActionResult doAction(SkillContext context) {
      // A source that is not a ServerPlayer yields fail, so nothing is cast and no cooldown
      // starts.
      return context.getSource()
         .<ServerPlayer>as(ServerPlayer.class)
         .<ActionResult>map(player -> {
            if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
               player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
               return ActionResult.fail();
            } else {
               // Only the schedule is set up here, so the cooldown starts right away and the bolts
               // travel during the following ticks.
               this.castBolts(player);
               return ActionResult.successCooldownImmediate();
            }
         })
         .orElse(ActionResult.fail());
   }

   private void castBolts(ServerPlayer player) {
      // The start point is moved 0.25 down on Y and 0.75 along the normalised look vector.
      Vec3 start = player.m_146892_().m_82520_(0.0, -0.25, 0.0).m_82549_(player.m_20154_().m_82541_().m_82490_(0.75));
      Vec3 look = player.m_20154_().m_82541_();
      // Etchings can add or remove bolts, but at least one is always fired.
      int bolts = Math.max(1, this.boltCount + AbilityEtchings.extraCount(player, AbilityEtchings.specIdOf(this)));
      // The base bolts sit in the middle of the fan; etching-added bolts are on the outer edges.
      int boltsWithoutCountEtching = Math.min(bolts, Math.max(1, this.boltCount));
      // Example: boltCount 3 with 2 etching bolts gives bolts 5, boltsWithoutCountEtching 3 and
      // first index 1, so indices 0 and 4 are etching bolts. With an etching of -1, bolts is 2 and
      // neither bolt counts as an etching bolt.
      int firstBoltWithoutCountEtching = (bolts - boltsWithoutCountEtching) / 2;
      // The 0.05 floor keeps the division below finite; with distance 12 and speed 1.5, maxTicks
      // is 8, giving 9 steps (ticks 0 to 8).
      double speed = Math.max(0.05, this.getThrowPower());
      int maxTicks = Math.max(1, Mth.m_14165_(this.getDistance() / speed));
      // Keyed by entity id and shared by every bolt in this cast, so hits from sibling bolts count
      // toward the repeat-hit limit.
      Map<Integer, Integer> targetHitCounts = new HashMap<>();
      player.f_19853_.m_6269_(null, player, SoundEvents.f_12521_, SoundSource.PLAYERS, 0.55F, 1.65F);

      for (int index = 0; index < bolts; index++) {
         // This flag lets EtchingHitShare treat edge bolts differently from base bolts.
         boolean extraBoltFromCountEtching = index < firstBoltWithoutCountEtching || index >= firstBoltWithoutCountEtching + boltsWithoutCountEtching;
         double spread = this.getSpreadOffset(index, bolts);
         Vec3 direction = rotateY(look, Math.toRadians(spread)).m_82541_();
         // Each bolt has its own flag; once it is cleared, the remaining queued steps of that bolt
         // still run but do nothing.
         AtomicBoolean active = new AtomicBoolean(true);

         // Every step is queued now, at the tick when it should run, instead of each step queuing
         // the next.
         for (int tick = 0; tick <= maxTicks; tick++) {
            int scheduledTick = tick;
            ServerScheduler.INSTANCE.schedule(scheduledTick, () -> {
               if (active.get() && player.m_6084_() && !player.m_183503_().m_5776_()) {
                  // At tick 0, previous and current are the same point, so the first step checks a
                  // zero-length segment, which distanceToSegment handles.
                  Vec3 previous = start.m_82549_(direction.m_82490_(Math.max(0, scheduledTick - 1) * speed));
                  Vec3 current = start.m_82549_(direction.m_82490_(scheduledTick * speed));
                  // Blocks are tested before entities, so a target behind a wall in the same
                  // segment is never hit.
                  if (isBlocked(player, previous, current)) {
                     active.set(false);
                     spark(player.m_183503_(), current, 0.35F);
                     return;
                  }

                  LivingEntity target = findHitTarget(player, previous, current);
                  if (target != null) {
                     hitTarget(player, target, targetHitCounts, extraBoltFromCountEtching);
                     // A bolt stops at its first hit and does not pierce.
                     active.set(false);
                     spark(player.m_183503_(), target.m_142469_().m_82399_(), 0.55F);
                  } else {
                     trail(player.m_183503_(), current, direction);
                  }
               }
            });
         }
      }
   }

   private double getSpreadOffset(int index, int bolts) {
      if (bolts <= 1) {
         return 0.0;
      } else {
         // Example: 30 degrees with 5 bolts gives step 7.5 and offsets -15, -7.5, 0, 7.5, 15. A
         // single bolt always flies straight ahead.
         double step = this.spreadDegrees / (bolts - 1);
         return -this.spreadDegrees / 2.0 + step * index;
      }
   }

   private void hitTarget(ServerPlayer player, LivingEntity target, Map<Integer, Integer> targetHitCounts, boolean extraBoltFromCountEtching) {
      // The count is read before it is increased, so previousHits is 0 on the first hit.
      int previousHits = targetHitCounts.getOrDefault(target.m_142049_(), Integer.valueOf(0));
      targetHitCounts.put(target.m_142049_(), previousHits + 1);
      float damagePercent = LightningDamageTalent.rollDamagePercent(player, this.getPercentAbilityPowerDealtMin(), this.getPercentAbilityPowerDealtMax());
      // The base damage is ability power times a percent rolled between the min and max.
      float unetchedDamage = AbilityPowerHelper.getAbilityPower(player) * damagePercent;
      EtchingHitShare hitShare = EtchingHitShare.ofCast(AbilityEtchings.damageShare(player, this), extraBoltFromCountEtching);
      // Hits beyond the full-damage limit on the same target are reduced.
      if (previousHits >= this.fullDamageHitsPerTarget) {
         Optional<Float> staticBuildUpShare = this.staticBuildUpShareAboveRepeatHitShare(player);
         if (staticBuildUpShare.isPresent()) {
            unetchedDamage *= staticBuildUpShare.get();
            // Damage scaled by the etching value is sent with the ECHO share in place of the
            // cast's share.
            hitShare = EtchingHitShare.ECHO;
         } else {
            unetchedDamage *= this.repeatHitDamageMultiplier;
         }
      }

      applyLightningDamage(target, unetchedDamage, player, hitShare);
      target.f_19853_.m_6269_(null, target, SoundEvents.f_11937_, SoundSource.PLAYERS, 0.25F, 1.8F);
   }

   private Optional<Float> staticBuildUpShareAboveRepeatHitShare(ServerPlayer player) {
      // Empty when no such etching exists or its value is not above repeatHitDamageMultiplier, so
      // the etching can only raise repeat-hit damage.
      return EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.CHARGED_BOLTS_REPEAT)
         .filter(staticBuildUpShare -> staticBuildUpShare > this.repeatHitDamageMultiplier);
   }

   private static boolean isBlocked(ServerPlayer player, Vec3 previous, Vec3 current) {
      // Traces from previous to current against block colliders and ignores fluids; any hit other
      // than MISS stops the bolt.
      HitResult result = player.f_19853_
         .m_45547_(new ClipContext(previous, current, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
      return result.m_6662_() != HitResult.Type.MISS;
   }

   private static LivingEntity findHitTarget(ServerPlayer player, Vec3 previous, Vec3 current) {
      // The box is a quick broad filter; the 0.85 distance test below decides the actual hits.
      AABB area = new AABB(previous, current).m_82400_(0.75);
      LivingEntity closest = null;
      double closestDistance = Double.MAX_VALUE;

      for (LivingEntity entity : player.f_19853_
         .m_6443_(LivingEntity.class, area, candidate -> canHit(player, candidate))) {
         double distance = distanceToSegment(entity.m_142469_().m_82399_(), previous, current);
         // Candidates whose box centre lies farther than 0.85 from the bolt segment are skipped.
         if (!(distance > 0.85)) {
            // Among the candidates left, the one nearest the segment's start point wins, so the
            // bolt strikes the first thing along its path.
            double fromStart = previous.m_82557_(entity.m_20182_());
            if (fromStart < closestDistance) {
               closestDistance = fromStart;
               closest = entity;
            }
         }
      }

      return closest;
   }

   private static boolean canHit(ServerPlayer player, LivingEntity entity) {
      if (entity == player) {
         return false;
      } else if (entity instanceof PetEntity) {
         return false;
      } else if (IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, entity)) {
         return false;
      } else if (!entity.m_6084_()) {
         return false;
      } else if (entity instanceof ServerPlayer) {
         // Other players can be hit only inside a vault marked PvP; outside any vault, the
         // orElse(false) excludes them.
         return VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
      } else {
         // Anything left must be a Mob, so living entities that are not mobs are skipped.
         return entity instanceof Mob;
      }
   }

   private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
      Vec3 segment = end.m_82546_(start);
      double lengthSqr = segment.m_82556_();
      // A segment this short, such as the tick-0 step, falls back to plain distance from the
      // start.
      if (lengthSqr < 1.0E-6) {
         return point.m_82554_(start);
      } else {
         // t is the point's projection onto the segment, clamped to 0..1. Example: start (0,0,0),
         // end (2,0,0), point (3,1,0) gives 6/4 = 1.5, clamped to 1, so the closest point is
         // (2,0,0) and the distance is about 1.41.
         double t = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / lengthSqr, 0.0, 1.0);
         Vec3 closest = start.m_82549_(segment.m_82490_(t));
         return point.m_82554_(closest);
      }
   }

   private static void applyLightningDamage(LivingEntity target, float unetchedDamage, ServerPlayer player, EtchingHitShare hitShare) {
      // The damage runs only when neither flag is already set, and the flags are set during the
      // attack, so damage handlers reached from it do not start another AP or AoE attack.
      ActiveFlags.IS_AP_ATTACKING.runIfNotSet(
         () -> ActiveFlags.IS_AOE_ATTACKING
            .runIfNotSet(
               () -> DamageUtil.shotgunAttack(
                  target,
                  entity -> hitShare
                     .plus(LightningEtchings.stormbreakerShare(player, target))
                     .plus(LightningEtchings.oneWithTheStormShare(player))
                     .hurt(entity, DamageSource.m_19344_(player), unetchedDamage)
               )
            )
      );
      TalentTree talents = PlayerTalentsData.get(player.m_183503_()).getTalents(player);

      // Each unlocked stun talent rolls on its own, so several talents can each stun the same
      // target.
      for (LightningStunTalent talent : talents.getAll(LightningStunTalent.class, Skill::isUnlocked)) {
         if (player.f_19853_.f_46441_.nextFloat() < talent.getStunChance()) {
            // The duration is in seconds and is turned into ticks at 20 per second.
            target.m_7292_(EffectInstances.stunning((int)(talent.getStunDuration() * 20.0F), 0));
            CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(player, target));
         }
      }
   }

   private static Vec3 rotateY(Vec3 vector, double radians) {
      double cos = Math.cos(radians);
      double sin = Math.sin(radians);
      // Rotates about the Y axis and keeps Y as it is, so the fan spreads sideways and each bolt
      // keeps the vertical slope of the look vector. Example: 90 degrees turns (0,0,1) into
      // (-1,0,0).
      return new Vec3(vector.f_82479_ * cos - vector.f_82481_ * sin, vector.f_82480_, vector.f_82479_ * sin + vector.f_82481_ * cos);
   }

   private static void trail(ServerLevel level, Vec3 pos, Vec3 direction) {
      level.m_8767_(ModParticles.CHARGED_BOLT.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.04, 0.04, 0.04, 0.0);
      // About 35% of steps also add a second particle 0.35 behind the bolt head.
      if (level.f_46441_.nextFloat() < 0.35F) {
         Vec3 tail = pos.m_82546_(direction.m_82490_(0.35));
         level.m_8767_(ParticleTypes.f_175830_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 1, 0.03, 0.03, 0.03, 0.0);
      }
   }

   /**
    * size sets the particle spread: 0.35 when a bolt hits a block and 0.55 when it hits an entity.
    */
   private static void spark(ServerLevel level, Vec3 pos, float size) {
      level.m_8767_(ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, size, size * 0.5, size, 0.03);
      level.m_8767_(
         ModParticles.CHARGED_BOLT.get(),
         pos.f_82479_,
         pos.f_82480_,
         pos.f_82481_,
         4,
         size * 0.5,
         size * 0.35,
         size * 0.5,
         0.0
      );
   }

   @Override
   protected void doParticles(SkillContext context) {
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      // The read order in readBits must match this write order exactly, after the parent's fields.
      Adapters.INT.writeBits(this.boltCount, buffer);
      Adapters.FLOAT.writeBits(this.spreadDegrees, buffer);
      Adapters.INT.writeBits(this.fullDamageHitsPerTarget, buffer);
      Adapters.FLOAT.writeBits(this.repeatHitDamageMultiplier, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // A missing value becomes 0 here and in readNbt and readJson. A boltCount of 0 still fires
      // one bolt, and a multiplier of 0 makes repeat hits deal no damage unless the etching
      // applies.
      this.boltCount = Adapters.INT.readBits(buffer).orElse(0);
      this.spreadDegrees = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.fullDamageHitsPerTarget = Adapters.INT.readBits(buffer).orElse(0);
      this.repeatHitDamageMultiplier = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         Adapters.INT.writeNbt(this.boltCount).ifPresent(tag -> nbt.m_128365_("boltCount", tag));
         Adapters.FLOAT.writeNbt(this.spreadDegrees).ifPresent(tag -> nbt.m_128365_("spreadDegrees", tag));
         Adapters.INT.writeNbt(this.fullDamageHitsPerTarget).ifPresent(tag -> nbt.m_128365_("fullDamageHitsPerTarget", tag));
         Adapters.FLOAT.writeNbt(this.repeatHitDamageMultiplier).ifPresent(tag -> nbt.m_128365_("repeatHitDamageMultiplier", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.boltCount = Adapters.INT.readNbt(nbt.m_128423_("boltCount")).orElse(0);
      this.spreadDegrees = Adapters.FLOAT.readNbt(nbt.m_128423_("spreadDegrees")).orElse(0.0F);
      this.fullDamageHitsPerTarget = Adapters.INT.readNbt(nbt.m_128423_("fullDamageHitsPerTarget")).orElse(0);
      this.repeatHitDamageMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("repeatHitDamageMultiplier")).orElse(0.0F);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.INT.writeJson(this.boltCount).ifPresent(element -> json.add("boltCount", element));
         Adapters.FLOAT.writeJson(this.spreadDegrees).ifPresent(element -> json.add("spreadDegrees", element));
         Adapters.INT.writeJson(this.fullDamageHitsPerTarget).ifPresent(element -> json.add("fullDamageHitsPerTarget", element));
         Adapters.FLOAT.writeJson(this.repeatHitDamageMultiplier).ifPresent(element -> json.add("repeatHitDamageMultiplier", element));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      this.boltCount = Adapters.INT.readJson(json.get("boltCount")).orElse(0);
      this.spreadDegrees = Adapters.FLOAT.readJson(json.get("spreadDegrees")).orElse(0.0F);
      this.fullDamageHitsPerTarget = Adapters.INT.readJson(json.get("fullDamageHitsPerTarget")).orElse(0);
      this.repeatHitDamageMultiplier = Adapters.FLOAT.readJson(json.get("repeatHitDamageMultiplier")).orElse(0.0F);
   }
}
