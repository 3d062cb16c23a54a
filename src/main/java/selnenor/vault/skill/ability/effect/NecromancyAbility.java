/*
 * Turns kills of cursed mobs into summoned minions for a player. Casting in doAction fires a
 * NecromancyBolt, and the bolt's hit calls applyCurse, which gives the target the curse effect and
 * stores the owner and kind in the target's persistent data. When that target dies, onLivingDeath
 * looks up the owner's unlocked ability of the same kind and calls summonFromSoul. That method
 * adds the victim's soul value to a per-kind counter in the player's persistent data and spends it
 * on new skeletons, or on stacks of a single golem, placed by placeNearOwner. Minion damage goes
 * through damageTarget, which onLivingAttack also calls for arrows tagged with an owner; every hit
 * stamps a game tick that onLivingDeath reads. The tuning fields are serialized as bits, NBT and
 * JSON, each in one fixed order.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.entity.necromancy.NecromancyGolemEntity;
import selnenor.vault.entity.entity.necromancy.NecromancyScaleHelper;
import selnenor.vault.entity.entity.necromancy.NecromancySkeletonEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.EtchingDamagePool;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public abstract class NecromancyAbility extends InstantManaAbility {
   /**
    * applyCurse, getPlayerNecromancyData and onLivingDeath read and write the literal
    * "the_vault:Necromancy", which has the same value as this key, on both mob and player
    * persistent data.
    */
   public static final String TAG = "the_vault:Necromancy";
   public static final String TAG_OWNER = "Owner";
   public static final String TAG_KIND = "Kind";
   public static final String TAG_SOULS = "Souls";
   /**
    * Holds the game time of the last hurtBySummon call on an entity; onLivingDeath compares it
    * with the tick of death.
    */
   public static final String TAG_MINION_DAMAGE_TICK = "NecromancyMinionDamageTick";
   /**
    * onLivingAttack turns an arrow hit into a minion hit when the arrow carries a compound under
    * this key with an Owner UUID; it also reads Damage, AoeRadius and AoeMultiplier floats from
    * that compound.
    */
   public static final String TAG_ARROW = "the_vault:NecromancyArrow";
   private static final int DEFAULT_SUMMON_LIFETIME_TICKS = 6000;
   private static final int SUMMON_PLACEMENT_VERTICAL_RANGE = 2;
   private static final int SUMMON_EFFECT_REFRESH_TICKS = 80;
   // Checked in order; the first group the killed entity belongs to decides its soul value.
   private static final List<NecromancyAbility.SoulValue> SOUL_VALUES = List.of(
      new NecromancyAbility.SoulValue("@the_vault:elite", 0),
      new NecromancyAbility.SoulValue("@the_vault:bosses", 0),
      new NecromancyAbility.SoulValue("@the_vault:mob_type/dungeon_boss", 0),
      new NecromancyAbility.SoulValue("@the_vault:vessel", 0),
      new NecromancyAbility.SoulValue("@the_vault:minions", 0),
      new NecromancyAbility.SoulValue("@the_vault:tank", 60),
      new NecromancyAbility.SoulValue("@the_vault:guardians", 15),
      new NecromancyAbility.SoulValue("@the_vault:dungeon", 14),
      new NecromancyAbility.SoulValue("@the_vault:fighter", 14),
      new NecromancyAbility.SoulValue("@the_vault:assassin", 8),
      new NecromancyAbility.SoulValue("@the_vault:horde", 2)
   );
   /**
    * Copied into each bolt through the synched CURSE_DURATION value and used as the curse effect
    * duration when the bolt hits.
    */
   private int curseDurationTicks;
   /**
    * Souls spent on each new skeleton, new golem or golem stack; see the loop in summonFromSoul.
    */
   private int soulRequirement;
   /**
    * For golems this is the maximum stack count; for skeletons it is the base count per kind,
    * before the MINION_COUNT etching bonus is added.
    */
   private int summonCap;
   private int summonLifetimeTicks;
   private int attackIntervalTicks;
   /**
    * Synched into each bolt as COLOR and read back through NecromancyBolt.getColor.
    */
   private int projectileColor;
   private float percentAbilityPowerDealt;
   private float throwPower;
   /**
    * Maximum straight-line distance a bolt may travel from its start point before its server tick
    * discards it.
    */
   private float distance;
   private float minionHealthMultiplier;
   private float minionMovementSpeed;
   private float ownerMovementSpeedMultiplier;
   /**
    * Exposed through getters; damageTarget does no splash damage when the radius or multiplier
    * passed to it is zero or below.
    */
   private float aoeRadius;
   private float aoeDamageMultiplier;
   private float minionScale;
   private float golemScalePerStack;

   /**
    * Sets every tuning value directly; the first five go to InstantManaAbility.
    */
   protected NecromancyAbility(
      int unlockLevel,
      int learnPointCost,
      int regretPointCost,
      int cooldownTicks,
      float manaCost,
      int curseDurationTicks,
      int soulRequirement,
      int summonCap,
      int summonLifetimeTicks,
      int attackIntervalTicks,
      int projectileColor,
      float percentAbilityPowerDealt,
      float throwPower,
      float distance,
      float minionHealthMultiplier,
      float minionMovementSpeed,
      float ownerMovementSpeedMultiplier,
      float aoeRadius,
      float aoeDamageMultiplier,
      float minionScale,
      float golemScalePerStack
   ) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
      this.curseDurationTicks = curseDurationTicks;
      this.soulRequirement = soulRequirement;
      this.summonCap = summonCap;
      this.summonLifetimeTicks = summonLifetimeTicks;
      this.attackIntervalTicks = attackIntervalTicks;
      this.projectileColor = projectileColor;
      this.percentAbilityPowerDealt = percentAbilityPowerDealt;
      this.throwPower = throwPower;
      this.distance = distance;
      this.minionHealthMultiplier = minionHealthMultiplier;
      this.minionMovementSpeed = minionMovementSpeed;
      this.ownerMovementSpeedMultiplier = ownerMovementSpeedMultiplier;
      this.aoeRadius = aoeRadius;
      this.aoeDamageMultiplier = aoeDamageMultiplier;
      this.minionScale = minionScale;
      this.golemScalePerStack = golemScalePerStack;
   }

   /**
    * Leaves every tuning field at zero, so readBits, readNbt or readJson must fill it before use;
    * only readBits and readJson fall back to non-zero defaults for absent values.
    */
   protected NecromancyAbility() {
   }

   /**
    * The kind selects the soul counter key, whether a summon is a golem stack or a skeleton, and
    * the KIND value synched into each bolt and later stored on cursed targets.
    */
   public abstract NecromancyAbility.MinionKind getKind();

   @Override
   protected Ability.ActionResult doAction(SkillContext context) {
      // Only a server player source can cast; any other source returns fail and no bolt is
      // spawned.
      return context.getSource()
         .as(ServerPlayer.class)
         .map(player -> {
            // The bolt copies this ability's kind, curse duration, color and range at cast time,
            // so later changes to the ability do not affect bolts already in flight.
            NecromancyAbility.NecromancyBolt bolt = new NecromancyAbility.NecromancyBolt(player.f_19853_, player, this);
            // Aims along the player's pitch and yaw with throwPower as speed and a 0.25 spread.
            bolt.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, this.throwPower, 0.25F);
            player.f_19853_.m_7967_(bolt);
            player.f_19853_.m_6269_(null, player, SoundEvents.f_12404_, SoundSource.PLAYERS, 0.8F, 1.3F);
            // The cooldown starts at the cast, not when the bolt lands; the bolt itself only
            // curses and deals no damage.
            return Ability.ActionResult.successCooldownImmediate();
         })
         .orElse(Ability.ActionResult.fail());
   }

   /**
    * Called when an entity cursed by this player dies: it adds the victim's soul value to this
    * kind's counter, spends whole multiples of soulRequirement on summons, and refreshes the
    * status effects that display the count.
    */
   public void summonFromSoul(ServerPlayer player, LivingEntity killed) {
      NecromancyAbility.MinionKind kind = this.getKind();
      int value = getSoulValue(killed);
      // Entities in no listed group, or whose first matching group is worth 0, return here, so
      // neither the counter nor the effects change.
      if (value <= 0) {
         return;
      }

      CompoundTag data = getPlayerNecromancyData(player);
      String tag = getSoulKey(kind);
      // A missing counter reads as 0, so the first kill starts from the victim's value alone.
      int souls = data.m_128451_(tag) + value;

      // Example with soulRequirement 100: a stored 90 plus a tank kill (60) gives 150; one spawn
      // succeeds and leaves 50, and the loop stops because 50 is below 100. The short-circuit
      // order means nothing spawns unless the cap check passes, and a failed placement keeps the
      // souls.
      while (souls >= this.soulRequirement && this.canReceiveSummon(player, kind) && this.spawnOrGrowMinion(player)) {
         souls -= this.soulRequirement;
      }

      // The remainder is kept and can grow past soulRequirement while the cap is reached or
      // placement keeps failing; the next kill tries to spend it again.
      data.m_128405_(tag, souls);
      refreshPlayerEffects(player, kind, souls, this.soulRequirement);
   }

   private static int getSoulValue(LivingEntity killed) {
      // Walks SOUL_VALUES in list order and returns the value of the first group the victim
      // belongs to.
      for (NecromancyAbility.SoulValue groupValue : SOUL_VALUES) {
         // A group id that the entity group config does not define is skipped as if the victim
         // were not in it.
         if (ModConfigs.ENTITY_GROUP_DEFINITIONS.getGroup(groupValue.groupId()).filter(group -> group.isInGroup(killed)).isPresent()) {
            return groupValue.value();
         }
      }

      return 0;
   }

   /**
    * Golem case: true when no golem exists or its stacks are below summonCap, so with summonCap 3
    * a golem at 3 stacks refuses and the souls are banked.
    */
   private boolean canReceiveSummon(ServerPlayer player, NecromancyAbility.MinionKind kind) {
      if (kind == NecromancyAbility.MinionKind.GOLEM) {
         return this.getExistingGolem(player) == null || this.getExistingGolem(player).getStacks() < this.summonCap;
      } else {
         // Warriors and archers are counted and capped separately, since countSkeletons filters by
         // kind.
         return countSkeletons(player, kind) < this.getSkeletonCap(player);
      }
   }

   private int getSkeletonCap(ServerPlayer player) {
      // For example, summonCap 2 plus a best MINION_COUNT etching of 1 gives a cap of 3; with no
      // such etching the bonus is 0.
      return this.summonCap + EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.MINION_COUNT).orElse(0);
   }

   /**
    * Returns true only when a golem stack was added or a new minion entered the world; false tells
    * the loop in summonFromSoul to stop and keep the souls.
    */
   private boolean spawnOrGrowMinion(ServerPlayer player) {
      if (this.getKind() == NecromancyAbility.MinionKind.GOLEM) {
         NecromancyGolemEntity golem = this.getExistingGolem(player);
         if (golem != null) {
            // An existing golem grows in place, with no placement check; canReceiveSummon has
            // already checked the stack cap.
            golem.addStack(this);
            return true;
         } else {
            // Entity creation can return null, which counts as a failed summon.
            NecromancyGolemEntity newGolem = ModEntities.NECROMANCY_GOLEM.m_20615_(player.f_19853_);
            if (newGolem != null) {
               // A new golem starts at one stack.
               newGolem.initialize(player, this, 1);
               // Placement is tried before the entity is added, so when no spot fits, the golem is
               // never added to the world.
               if (!placeNearOwner(newGolem, player)) {
                  return false;
               }
   
               player.f_19853_.m_7967_(newGolem);
               // The new golem is scaled from minionScale after it is added.
               NecromancyScaleHelper.applyScale(newGolem, this.getMinionScale());
               return true;
            } else {
               return false;
            }
         }
      } else {
         NecromancySkeletonEntity skeleton = ModEntities.NECROMANCY_SKELETON.m_20615_(player.f_19853_);
         if (skeleton != null) {
            skeleton.initialize(player, this);
            // Same rule as for golems: a skeleton with no valid spot is dropped before it is added
            // to the world.
            if (!placeNearOwner(skeleton, player)) {
               return false;
            }

            player.f_19853_.m_7967_(skeleton);
            NecromancyScaleHelper.applyScale(skeleton, this.getMinionScale());
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Uses a ring from 1.5 to 3 blocks around the owner.
    */
   public static boolean placeNearOwner(Mob minion, Player owner) {
      return placeNearOwner(minion, owner, 1.5, 3.0);
   }

   /**
    * Tries a random spot on the ring first, then the nearest free block on the ring, then the
    * owner's own position; returns false without moving the minion when none of these fits.
    */
   public static boolean placeNearOwner(Mob minion, Player owner, double minDistance, double preferredMaxDistance) {
      double angle = owner.m_21187_().nextDouble() * 2.0 * Math.PI;
      // Example: a random draw of 0.5 with the defaults gives a radius of 1.5 + 0.5 * 1.5 = 2.25
      // blocks. Math.max keeps the radius at minDistance when the maximum is below the minimum.
      double radius = minDistance + owner.m_21187_().nextDouble() * Math.max(0.0, preferredMaxDistance - minDistance);
      Vec3 preferredPos = new Vec3(
         owner.m_20185_() + Math.cos(angle) * radius, owner.m_20186_(), owner.m_20189_() + Math.sin(angle) * radius
      );
      Optional<Vec3> validPos = findValidMinionPosition(minion, owner, preferredPos, minDistance, preferredMaxDistance);
      if (validPos.isPresent()) {
         Vec3 pos = validPos.get();
         // The minion faces along the owner's yaw with zero pitch.
         minion.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, owner.m_146908_(), 0.0F);
         return true;
      } else if (canPlaceMinionAt(minion, owner.m_20185_(), owner.m_20186_(), owner.m_20189_())) {
         minion.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.m_146908_(), 0.0F);
         return true;
      } else {
         return false;
      }
   }

   private static Optional<Vec3> findValidMinionPosition(Mob minion, Player owner, Vec3 preferredPos, double minDistance, double preferredMaxDistance) {
      // Rounds up, so a 3.0 maximum searches a 7 by 7 area of block offsets.
      int searchRange = Mth.m_14165_(preferredMaxDistance);
      double minDistanceSqr = minDistance * minDistance;
      double maxDistanceSqr = preferredMaxDistance * preferredMaxDistance;
      BlockPos ownerPos = owner.m_142538_();
      List<BlockPos> candidates = new ArrayList<>();

      for (int x = -searchRange; x <= searchRange; x++) {
         for (int z = -searchRange; z <= searchRange; z++) {
            double distanceSqr = x * x + z * z;
            // Keeps only columns whose offset from the owner's block lies within the ring. With
            // the defaults, (1,1) is excluded (squared distance 2 is below 2.25), (2,0) at 4 and
            // (3,0) at 9 are kept, and (3,1) at 10 is excluded. Distances use whole-block offsets
            // from the owner's block, not the owner's exact position.
            if (!(distanceSqr < minDistanceSqr) && !(distanceSqr > maxDistanceSqr)) {
               // Each kept column adds five candidates, from two blocks below the owner's block to
               // two above.
               for (int y = -2; y <= 2; y++) {
                  candidates.add(ownerPos.m_142082_(x, y, z));
               }
            }
         }
      }

      // Sorts candidates by the distance from each block's center to the random preferred spot, so
      // the free cell nearest that spot wins and placement stays randomized.
      candidates.sort(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(preferredPos)));

      for (BlockPos candidate : candidates) {
         // The minion stands at the horizontal center of the candidate block, on its bottom face.
         double x = candidate.m_123341_() + 0.5;
         double y = candidate.m_123342_();
         double z = candidate.m_123343_() + 0.5;
         if (canPlaceMinionAt(minion, x, y, z)) {
            return Optional.of(new Vec3(x, y, z));
         }
      }

      return Optional.empty();
   }

   /**
    * A spot fits when the block just below it has a collision shape and a box the size of the
    * minion fits there without collision.
    */
   private static boolean canPlaceMinionAt(Mob minion, double x, double y, double z) {
      // The 0.1 offset selects the block whose top face the minion would stand on.
      BlockPos supportPos = new BlockPos(x, y - 0.1, z);
      BlockState supportState = minion.f_19853_.m_8055_(supportPos);
      // An empty collision shape means nothing to stand on, so the spot is rejected.
      if (supportState.m_60812_(minion.f_19853_, supportPos).m_83281_()) {
         return false;
      } else {
         // The half width is kept at 0.1 or more, so even a very thin mob gets a box with some
         // width.
         double halfWidth = Math.max(0.1, minion.m_20205_() / 2.0);
         AABB bounds = new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + minion.m_20206_(), z + halfWidth);
         // The box runs from the feet to the minion's height, so a spot with too little headroom
         // is rejected.
         return minion.f_19853_.m_45772_(bounds);
      }
   }

   @Nullable
   private NecromancyGolemEntity getExistingGolem(ServerPlayer player) {
      // Searches 128 blocks beyond the player's bounding box for living golems owned by this
      // player; if several match, the first one returned is used.
      AABB box = player.m_142469_().m_82400_(128.0);
      List<NecromancyGolemEntity> golems = player.f_19853_
         .m_6443_(NecromancyGolemEntity.class, box, golem -> golem.m_6084_() && player.m_142081_().equals(golem.getOwnerId()));
      return golems.isEmpty() ? null : golems.get(0);
   }

   private static int countSkeletons(ServerPlayer player, NecromancyAbility.MinionKind kind) {
      // Counts only living skeletons of the given kind that this player owns, within the same
      // 128-block box used for golems.
      AABB box = player.m_142469_().m_82400_(128.0);
      return player.f_19853_
         .m_6443_(
            NecromancySkeletonEntity.class,
            box,
            skeleton -> skeleton.m_6084_() && skeleton.getKind() == kind && player.m_142081_().equals(skeleton.getOwnerId())
         )
         .size();
   }

   /**
    * These getters expose the tuning values to minion and bolt code; in the code shown, the fields
    * change only in the constructor and the three read methods.
    */
   public int getSummonLifetimeTicks() {
      return this.summonLifetimeTicks;
   }

   public int getCurseDurationTicks() {
      return this.curseDurationTicks;
   }

   public int getSoulRequirement() {
      return this.soulRequirement;
   }

   public int getSummonCap() {
      return this.summonCap;
   }

   public int getAttackIntervalTicks() {
      return this.attackIntervalTicks;
   }

   public float getPercentAbilityPowerDealt() {
      return this.percentAbilityPowerDealt;
   }

   public float getMinionHealthMultiplier() {
      return this.minionHealthMultiplier;
   }

   public float getMinionMovementSpeed() {
      return this.minionMovementSpeed;
   }

   public float getOwnerMovementSpeedMultiplier() {
      return this.ownerMovementSpeedMultiplier;
   }

   public float getAoeRadius() {
      return this.aoeRadius;
   }

   public float getAoeDamageMultiplier() {
      return this.aoeDamageMultiplier;
   }

   public float getMinionScale() {
      return this.minionScale;
   }

   public float getGolemScalePerStack() {
      return this.golemScalePerStack;
   }

   /**
    * Curses a target for a kind and records who may claim its souls; a second curse overwrites the
    * owner and kind, so the most recent caster wins.
    */
   public static void applyCurse(LivingEntity target, ServerPlayer owner, NecromancyAbility.MinionKind kind, int durationTicks) {
      // The amplifier carries the kind ordinal: WARRIOR 0, ARCHER 1, GOLEM 2.
      target.m_7292_(new MobEffectInstance(ModEffects.NECROMANCY_CURSE, durationTicks, kind.ordinal(), false, false, true));
      CompoundTag data = target.getPersistentData().m_128469_("the_vault:Necromancy");
      data.m_128362_("Owner", owner.m_142081_());
      data.m_128405_("Kind", kind.ordinal());
      // The compound is put back because getCompound returns a new, detached compound when the key
      // is absent, and writes to it would otherwise be lost.
      target.getPersistentData().m_128365_("the_vault:Necromancy", data);
   }

   public static boolean isValidTarget(@Nullable Player owner, LivingEntity target) {
      // A null owner, a dead or invulnerable target, any player, and necromancy minions are all
      // rejected.
      return owner != null
         && target != owner
         && target.m_6084_()
         && !target.m_20147_()
         && !(target instanceof Player)
         && !(target instanceof NecromancySkeletonEntity)
         && !(target instanceof NecromancyGolemEntity);
   }

   /**
    * Hurts one valid target and, when splash is enabled, every other valid living entity within
    * aoeRadius of the target's bounding box.
    */
   public static void damageTarget(ServerPlayer owner, LivingEntity target, float damage, float aoeRadius, float aoeMultiplier) {
      if (isValidTarget(owner, target)) {
         // Both etching shares are read once and reused for the main hit and for every splash hit.
         float boneLegionShare = EtchingHelper.getBestEtchingValue(owner, EtchingGearAttributes.MINION_DAMAGE).orElse(0.0F);
         float deathMarkShare = EtchingHelper.getBestEtchingValue(owner, EtchingGearAttributes.CURSE_VULNERABLE).orElse(0.0F);
         hurtBySummon(owner, target, damage, boneLegionShare, deathMarkShare);
         // Splash damage happens only when both the radius and the multiplier are positive.
         if (!(aoeRadius <= 0.0F) && !(aoeMultiplier <= 0.0F)) {
            AABB aoe = target.m_142469_().m_82400_(aoeRadius);
            List<LivingEntity> nearby = target.f_19853_
               .m_6443_(LivingEntity.class, aoe, entity -> entity != target && isValidTarget(owner, entity));
            // For example, a 10 damage hit with multiplier 0.5 deals 5 to each nearby entity.
            float aoeDamage = damage * aoeMultiplier;
            nearby.forEach(entity -> hurtBySummon(owner, entity, aoeDamage, boneLegionShare, deathMarkShare));
         }
      }
   }

   /**
    * Deals unetched damage attributed to the owner as an ability hit, with a share scaled by
    * etchings, and then stamps the target's last minion-damage tick.
    */
   private static void hurtBySummon(ServerPlayer owner, LivingEntity target, float unetchedDamage, float boneLegionShare, float deathMarkShare) {
      // Cursed targets also get the CURSE_VULNERABLE share: for example 0.2 plus 0.1 gives 0.3,
      // while an uncursed target gets 0.2.
      float etchingShare = target.m_21023_(ModEffects.NECROMANCY_CURSE) ? boneLegionShare + deathMarkShare : boneLegionShare;
      // The hit runs nested inside both ActiveFlags guards, with IS_AP_ATTACKING outermost.
      ActiveFlags.IS_AP_ATTACKING
         .runIfNotSet(
            () -> ActiveFlags.IS_NECROMANCY_MINION_ATTACKING
               .runIfNotSet(() -> EtchingDamagePool.hurtAsAbilityHit(target, DamageSource.m_19344_(owner), unetchedDamage, etchingShare))
         );
      // Stamped on every call, whether the hit landed or not; onLivingDeath withholds souls for
      // deaths within five ticks of this stamp.
      target.getPersistentData().m_128356_("NecromancyMinionDamageTick", target.f_19853_.m_46467_());
   }

   public static float getOwnerAbilityDamage(ServerPlayer owner, float percentAbilityPowerDealt) {
      // For example, 50 ability power times 0.2 gives 10 damage.
      return AbilityPowerHelper.getAbilityPower(owner) * percentAbilityPowerDealt;
   }

   public static CompoundTag getPlayerNecromancyData(ServerPlayer player) {
      CompoundTag persistent = player.getPersistentData();
      CompoundTag necromancy = persistent.m_128469_("the_vault:Necromancy");
      // Putting the compound back makes the returned tag the one stored on the player, so callers'
      // writes persist even the first time it is read.
      persistent.m_128365_("the_vault:Necromancy", necromancy);
      return necromancy;
   }

   private static String getSoulKey(NecromancyAbility.MinionKind kind) {
      // For example, ARCHER gives "archer_souls", so each kind keeps its own counter in the shared
      // compound.
      return kind.name().toLowerCase() + "_souls";
   }

   /**
    * Re-applies two short status effects: one shows progress toward the next summon, the other the
    * current summon count.
    */
   private static void refreshPlayerEffects(ServerPlayer player, NecromancyAbility.MinionKind kind, int souls, int soulRequirement) {
      // The amplifier is the percentage of the requirement held, clamped to 0 through 99. For
      // example, 50 of 100 gives 50 and 250 of 100 clamps to 99; Math.max(1, ...) avoids dividing
      // by zero when the requirement is 0.
      int soulAmplifier = Math.max(0, Math.min(99, (int)Math.floor(souls / (float)Math.max(1, soulRequirement) * 100.0F)));
      // Removing the effect first lets the new amplifier replace the old one even when the new one
      // is lower.
      player.m_21195_(ModEffects.NECROMANCY_SOULS);
      // Lasts 80 ticks, so the display lapses unless another kill refreshes it.
      player.m_7292_(new MobEffectInstance(ModEffects.NECROMANCY_SOULS, 80, soulAmplifier, false, false, true));
      // For golems the count is the highest stack count among owned golems; for skeletons it is
      // the number of skeletons of this kind.
      int summonCount = kind == NecromancyAbility.MinionKind.GOLEM
         ? player.f_19853_
            .m_6443_(
               NecromancyGolemEntity.class,
               player.m_142469_().m_82400_(128.0),
               golem -> golem.m_6084_() && player.m_142081_().equals(golem.getOwnerId())
            )
            .stream()
            .mapToInt(NecromancyGolemEntity::getStacks)
            .max()
            .orElse(0)
         : countSkeletons(player, kind);
      player.m_21195_(ModEffects.NECROMANCY_SUMMONS);
      if (summonCount > 0) {
         // The amplifier is the count minus one, so 3 skeletons give 2; with no summons the effect
         // is only removed.
         player.m_7292_(new MobEffectInstance(ModEffects.NECROMANCY_SUMMONS, 80, summonCount - 1, false, false, true));
      }
   }

   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      if (event.getEntity() instanceof LivingEntity victim) {
         CompoundTag data = victim.getPersistentData().m_128469_("the_vault:Necromancy");
         // Deaths without both an owner UUID and a kind, which means uncursed entities, are
         // ignored.
         if (data.m_128403_("Owner") && data.m_128441_("Kind")) {
            // Kills within 5 ticks of minion damage grant no souls
            if (victim.getPersistentData().m_128454_("NecromancyMinionDamageTick") < victim.f_19853_.m_46467_() - 5L) {
               if (victim.f_19853_ instanceof ServerLevel serverLevel) {
                  // The owner must be online on this server; if not, the kill grants no souls.
                  ServerPlayer owner = serverLevel.m_142572_().m_6846_().m_11259_(data.m_128342_("Owner"));
                  if (owner != null) {
                     // byId clamps the stored ordinal, so any stored value maps to some kind.
                     NecromancyAbility.MinionKind kind = NecromancyAbility.MinionKind.byId(data.m_128451_("Kind"));
                     // Only an unlocked ability of the same kind can claim the souls; if the
                     // player has none, nothing happens.
                     NecromancyAbility.PlayerAbilitiesDataBridge.getUnlocked(owner, kind).ifPresent(ability -> ability.summonFromSoul(owner, victim));
                  }
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void onLivingAttack(LivingAttackEvent event) {
      Entity direct = event.getSource().m_7640_();
      // Applies only when the direct cause is an arrow and the victim is a living entity.
      if (direct instanceof AbstractArrow arrow && event.getEntity() instanceof LivingEntity target) {
         CompoundTag data = arrow.getPersistentData().m_128469_("the_vault:NecromancyArrow");
         // The Owner UUID marks a necromancy arrow; all other arrows fall through to the normal
         // attack.
         if (data.m_128403_("Owner")) {
            if (target.f_19853_ instanceof ServerLevel serverLevel) {
               ServerPlayer owner = serverLevel.m_142572_().m_6846_().m_11259_(data.m_128342_("Owner"));
               if (owner != null) {
                  // The normal arrow attack is canceled and the arrow discarded before minion
                  // damage applies. When the owner is offline, none of this runs and the normal
                  // attack goes ahead.
                  event.setCanceled(true);
                  arrow.m_146870_();
                  // Missing float keys read as 0, and a zero radius or multiplier turns off splash
                  // damage in damageTarget.
                  damageTarget(owner, target, data.m_128457_("Damage"), data.m_128457_("AoeRadius"), data.m_128457_("AoeMultiplier"));
               }
            }
         }
      }
   }

   /**
    * readBits must read the same fields in the same order: the superclass data first, then six
    * ints, then ten floats.
    */
   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      Adapters.INT.writeBits(this.curseDurationTicks, buffer);
      Adapters.INT.writeBits(this.soulRequirement, buffer);
      Adapters.INT.writeBits(this.summonCap, buffer);
      Adapters.INT.writeBits(this.summonLifetimeTicks, buffer);
      Adapters.INT.writeBits(this.attackIntervalTicks, buffer);
      Adapters.INT.writeBits(this.projectileColor, buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.percentAbilityPowerDealt), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.throwPower), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.distance), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.minionHealthMultiplier), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.minionMovementSpeed), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.ownerMovementSpeedMultiplier), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.aoeRadius), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.aoeDamageMultiplier), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.minionScale), buffer);
      Adapters.FLOAT.writeBits(Float.valueOf(this.golemScalePerStack), buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // When the adapter yields nothing for a field, the default given here is used.
      this.curseDurationTicks = Adapters.INT.readBits(buffer).orElse(100);
      this.soulRequirement = Adapters.INT.readBits(buffer).orElse(100);
      this.summonCap = Adapters.INT.readBits(buffer).orElse(1);
      this.summonLifetimeTicks = Adapters.INT.readBits(buffer).orElse(6000);
      this.attackIntervalTicks = Adapters.INT.readBits(buffer).orElse(24);
      this.projectileColor = Adapters.INT.readBits(buffer).orElse(16777215);
      this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.2F);
      this.throwPower = Adapters.FLOAT.readBits(buffer).orElse(1.5F);
      this.distance = Adapters.FLOAT.readBits(buffer).orElse(24.0F);
      this.minionHealthMultiplier = Adapters.FLOAT.readBits(buffer).orElse(3.0F);
      this.minionMovementSpeed = Adapters.FLOAT.readBits(buffer).orElse(0.35F);
      this.ownerMovementSpeedMultiplier = Adapters.FLOAT.readBits(buffer).orElse(1.0F);
      this.aoeRadius = Adapters.FLOAT.readBits(buffer).orElse(1.5F);
      this.aoeDamageMultiplier = Adapters.FLOAT.readBits(buffer).orElse(0.5F);
      this.minionScale = Adapters.FLOAT.readBits(buffer).orElse(0.85F);
      this.golemScalePerStack = Adapters.FLOAT.readBits(buffer).orElse(0.1F);
   }

   /**
    * The extra fields are added only when the superclass produced a tag.
    */
   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         this.writeExtraNbt(nbt);
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.readExtraNbt(nbt);
   }

   /**
    * Keys are the field names; readExtraNbt must use the same spellings.
    */
   private void writeExtraNbt(CompoundTag nbt) {
      nbt.m_128405_("curseDurationTicks", this.curseDurationTicks);
      nbt.m_128405_("soulRequirement", this.soulRequirement);
      nbt.m_128405_("summonCap", this.summonCap);
      nbt.m_128405_("summonLifetimeTicks", this.summonLifetimeTicks);
      nbt.m_128405_("attackIntervalTicks", this.attackIntervalTicks);
      nbt.m_128405_("projectileColor", this.projectileColor);
      nbt.m_128350_("percentAbilityPowerDealt", this.percentAbilityPowerDealt);
      nbt.m_128350_("throwPower", this.throwPower);
      nbt.m_128350_("distance", this.distance);
      nbt.m_128350_("minionHealthMultiplier", this.minionHealthMultiplier);
      nbt.m_128350_("minionMovementSpeed", this.minionMovementSpeed);
      nbt.m_128350_("ownerMovementSpeedMultiplier", this.ownerMovementSpeedMultiplier);
      nbt.m_128350_("aoeRadius", this.aoeRadius);
      nbt.m_128350_("aoeDamageMultiplier", this.aoeDamageMultiplier);
      nbt.m_128350_("minionScale", this.minionScale);
      nbt.m_128350_("golemScalePerStack", this.golemScalePerStack);
   }

   /**
    * Missing keys read as 0, unlike the non-zero defaults used by readBits and readJson.
    */
   private void readExtraNbt(CompoundTag nbt) {
      this.curseDurationTicks = nbt.m_128451_("curseDurationTicks");
      this.soulRequirement = nbt.m_128451_("soulRequirement");
      this.summonCap = nbt.m_128451_("summonCap");
      this.summonLifetimeTicks = nbt.m_128451_("summonLifetimeTicks");
      this.attackIntervalTicks = nbt.m_128451_("attackIntervalTicks");
      this.projectileColor = nbt.m_128451_("projectileColor");
      this.percentAbilityPowerDealt = nbt.m_128457_("percentAbilityPowerDealt");
      this.throwPower = nbt.m_128457_("throwPower");
      this.distance = nbt.m_128457_("distance");
      this.minionHealthMultiplier = nbt.m_128457_("minionHealthMultiplier");
      this.minionMovementSpeed = nbt.m_128457_("minionMovementSpeed");
      this.ownerMovementSpeedMultiplier = nbt.m_128457_("ownerMovementSpeedMultiplier");
      this.aoeRadius = nbt.m_128457_("aoeRadius");
      this.aoeDamageMultiplier = nbt.m_128457_("aoeDamageMultiplier");
      this.minionScale = nbt.m_128457_("minionScale");
      this.golemScalePerStack = nbt.m_128457_("golemScalePerStack");
   }

   @Override
   public Optional<JsonObject> writeJson() {
      // Each field is added only when its adapter produces a JSON element.
      return super.writeJson().map(json -> {
         Adapters.INT.writeJson(this.curseDurationTicks).ifPresent(t -> json.add("curseDurationTicks", t));
         Adapters.INT.writeJson(this.soulRequirement).ifPresent(t -> json.add("soulRequirement", t));
         Adapters.INT.writeJson(this.summonCap).ifPresent(t -> json.add("summonCap", t));
         Adapters.INT.writeJson(this.summonLifetimeTicks).ifPresent(t -> json.add("summonLifetimeTicks", t));
         Adapters.INT.writeJson(this.attackIntervalTicks).ifPresent(t -> json.add("attackIntervalTicks", t));
         Adapters.INT.writeJson(this.projectileColor).ifPresent(t -> json.add("projectileColor", t));
         Adapters.FLOAT.writeJson(this.percentAbilityPowerDealt).ifPresent(t -> json.add("percentAbilityPowerDealt", t));
         Adapters.FLOAT.writeJson(this.throwPower).ifPresent(t -> json.add("throwPower", t));
         Adapters.FLOAT.writeJson(this.distance).ifPresent(t -> json.add("distance", t));
         Adapters.FLOAT.writeJson(this.minionHealthMultiplier).ifPresent(t -> json.add("minionHealthMultiplier", t));
         Adapters.FLOAT.writeJson(this.minionMovementSpeed).ifPresent(t -> json.add("minionMovementSpeed", t));
         Adapters.FLOAT.writeJson(this.ownerMovementSpeedMultiplier).ifPresent(t -> json.add("ownerMovementSpeedMultiplier", t));
         Adapters.FLOAT.writeJson(this.aoeRadius).ifPresent(t -> json.add("aoeRadius", t));
         Adapters.FLOAT.writeJson(this.aoeDamageMultiplier).ifPresent(t -> json.add("aoeDamageMultiplier", t));
         Adapters.FLOAT.writeJson(this.minionScale).ifPresent(t -> json.add("minionScale", t));
         Adapters.FLOAT.writeJson(this.golemScalePerStack).ifPresent(t -> json.add("golemScalePerStack", t));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      // Missing or unreadable entries fall back to the same defaults that readBits uses.
      this.curseDurationTicks = Adapters.INT.readJson(json.get("curseDurationTicks")).orElse(100);
      this.soulRequirement = Adapters.INT.readJson(json.get("soulRequirement")).orElse(100);
      this.summonCap = Adapters.INT.readJson(json.get("summonCap")).orElse(1);
      this.summonLifetimeTicks = Adapters.INT.readJson(json.get("summonLifetimeTicks")).orElse(6000);
      this.attackIntervalTicks = Adapters.INT.readJson(json.get("attackIntervalTicks")).orElse(24);
      this.projectileColor = Adapters.INT.readJson(json.get("projectileColor")).orElse(16777215);
      this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0.2F);
      this.throwPower = Adapters.FLOAT.readJson(json.get("throwPower")).orElse(1.5F);
      this.distance = Adapters.FLOAT.readJson(json.get("distance")).orElse(24.0F);
      this.minionHealthMultiplier = Adapters.FLOAT.readJson(json.get("minionHealthMultiplier")).orElse(3.0F);
      this.minionMovementSpeed = Adapters.FLOAT.readJson(json.get("minionMovementSpeed")).orElse(0.35F);
      this.ownerMovementSpeedMultiplier = Adapters.FLOAT.readJson(json.get("ownerMovementSpeedMultiplier")).orElse(1.0F);
      this.aoeRadius = Adapters.FLOAT.readJson(json.get("aoeRadius")).orElse(1.5F);
      this.aoeDamageMultiplier = Adapters.FLOAT.readJson(json.get("aoeDamageMultiplier")).orElse(0.5F);
      this.minionScale = Adapters.FLOAT.readJson(json.get("minionScale")).orElse(0.85F);
      this.golemScalePerStack = Adapters.FLOAT.readJson(json.get("golemScalePerStack")).orElse(0.1F);
   }

   /**
    * Ordinals are stored in the curse amplifier, the persistent Kind value and the synched bolt
    * KIND, so reordering these constants changes the meaning of stored data.
    */
   public static enum MinionKind {
      WARRIOR,
      ARCHER,
      GOLEM;

      public static NecromancyAbility.MinionKind byId(int id) {
         NecromancyAbility.MinionKind[] values = values();
         // Out-of-range ids are clamped: 5 maps to GOLEM and -1 to WARRIOR.
         return values[Mth.m_14045_(id, 0, values.length - 1)];
      }
   }

   private static class PlayerAbilitiesDataBridge {
      /**
       * Returns the first unlocked necromancy ability of the given kind from the player's
       * abilities data, or empty when there is none.
       */
      private static Optional<NecromancyAbility> getUnlocked(ServerPlayer player, NecromancyAbility.MinionKind kind) {
         return PlayerAbilitiesData.get(player.m_183503_())
            .getAbilities(player)
            .getAll(NecromancyAbility.class, skill -> skill.isUnlocked() && skill.getKind() == kind)
            .stream()
            .findFirst();
      }
   }

   public static class NecromancyBolt extends AbstractArrow {
      /**
       * These values are synched entity data, so the client copy of a bolt knows its kind, color,
       * range, start point, age and shooter.
       */
      private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135028_);
      private static final EntityDataAccessor<Integer> CURSE_DURATION = SynchedEntityData.m_135353_(
         NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135028_
      );
      private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.m_135353_(NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135028_);
      private static final EntityDataAccessor<Float> DISTANCE = SynchedEntityData.m_135353_(NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135029_);
      /**
       * Counts server ticks since spawn; the tick method discards the bolt after 200.
       */
      private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135028_);
      /**
       * The start point is stored as floats for the range check done in the tick method.
       */
      private static final EntityDataAccessor<Float> START_X = SynchedEntityData.m_135353_(
         NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135029_
      );
      private static final EntityDataAccessor<Float> START_Y = SynchedEntityData.m_135353_(
         NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135029_
      );
      private static final EntityDataAccessor<Float> START_Z = SynchedEntityData.m_135353_(
         NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135029_
      );
      private static final EntityDataAccessor<Optional<UUID>> SHOOTER_UUID = SynchedEntityData.m_135353_(
         NecromancyAbility.NecromancyBolt.class, EntityDataSerializers.f_135041_
      );
      /**
       * Holds the shooter between ticks; it is looked up again from SHOOTER_UUID when empty or
       * removed.
       */
      private Player cachedShooter;

      /**
       * Used when a bolt is created from its entity type alone; the synched values keep the
       * defaults from m_8097_ until the server's values arrive.
       */
      public NecromancyBolt(EntityType<? extends AbstractArrow> type, Level level) {
         super(type, level);
         // A landed bolt cannot be picked up.
         this.f_36705_ = Pickup.DISALLOWED;
         this.m_20242_(false);
      }

      public NecromancyBolt(Level level, ServerPlayer shooter, NecromancyAbility ability) {
         super(ModEntities.NECROMANCY_BOLT, shooter, level);
         // Starts 0.8 blocks ahead of the shooter's eyes along the look direction, and that same
         // point is stored as the range origin.
         Vec3 start = shooter.m_146892_().m_82549_(shooter.m_20154_().m_82490_(0.8));
         this.m_146884_(start);
         this.f_36705_ = Pickup.DISALLOWED;
         this.m_20242_(false);
         this.cachedShooter = shooter;
         this.f_19804_.m_135381_(SHOOTER_UUID, Optional.of(shooter.m_142081_()));
         this.f_19804_.m_135381_(KIND, ability.getKind().ordinal());
         this.f_19804_.m_135381_(CURSE_DURATION, ability.curseDurationTicks);
         this.f_19804_.m_135381_(COLOR, ability.projectileColor);
         this.f_19804_.m_135381_(DISTANCE, ability.distance);
         this.f_19804_.m_135381_(START_X, (float)start.f_82479_);
         this.f_19804_.m_135381_(START_Y, (float)start.f_82480_);
         this.f_19804_.m_135381_(START_Z, (float)start.f_82481_);
      }

      @Override
      protected void m_8097_() {
         super.m_8097_();
         this.f_19804_.m_135372_(KIND, 0);
         this.f_19804_.m_135372_(CURSE_DURATION, 100);
         this.f_19804_.m_135372_(COLOR, 16777215);
         this.f_19804_.m_135372_(DISTANCE, 24.0F);
         this.f_19804_.m_135372_(AGE, 0);
         this.f_19804_.m_135372_(START_X, 0.0F);
         this.f_19804_.m_135372_(START_Y, 0.0F);
         this.f_19804_.m_135372_(START_Z, 0.0F);
         this.f_19804_.m_135372_(SHOOTER_UUID, Optional.empty());
      }

      @Nullable
      private Player getShooterPlayer() {
         // Reuses the cached player while it has not been removed; otherwise resolves the UUID
         // among players in this level, which gives null when that player is gone.
         if (this.cachedShooter != null && !this.cachedShooter.m_146910_()) {
            return this.cachedShooter;
         } else {
            this.cachedShooter = this.f_19804_.m_135370_(SHOOTER_UUID).map(uuid -> this.f_19853_.m_46003_(uuid)).orElse(null);
            return this.cachedShooter;
         }
      }

      @Override
      protected void m_6532_(@Nonnull HitResult result) {
         // The curse is applied only on the server.
         if (!this.f_19853_.f_46443_) {
            if (result instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity target) {
               Player shooter = this.getShooterPlayer();
               // The shooter must be a server player and the target must pass isValidTarget;
               // otherwise the bolt just disappears.
               if (shooter instanceof ServerPlayer owner && NecromancyAbility.isValidTarget(owner, target)) {
                  NecromancyAbility.applyCurse(
                     target, owner, NecromancyAbility.MinionKind.byId(this.f_19804_.m_135370_(KIND)), this.f_19804_.m_135370_(CURSE_DURATION)
                  );
                  target.f_19853_.m_6269_(null, target, SoundEvents.f_12558_, SoundSource.PLAYERS, 0.4F, 1.5F);
               }
            }
         }

         // Discarded on any hit, whether entity or block and on either side, so the bolt never
         // deals arrow damage.
         this.m_146870_();
      }

      @Override
      public void m_8119_() {
         Player shooter = this.getShooterPlayer();
         // A bolt whose shooter cannot be found or is dead is discarded at once.
         if (shooter == null || !shooter.m_6084_()) {
            this.m_146870_();
         } else {
            // Age and range are tracked only on the server.
            if (!this.f_19853_.f_46443_) {
               int age = this.f_19804_.m_135370_(AGE) + 1;
               this.f_19804_.m_135381_(AGE, age);
               Vec3 origin = new Vec3(
                  this.f_19804_.m_135370_(START_X).floatValue(),
                  this.f_19804_.m_135370_(START_Y).floatValue(),
                  this.f_19804_.m_135370_(START_Z).floatValue()
               );
               // For example, with the default DISTANCE of 24 a bolt is discarded once it is more
               // than 24 blocks from its start, or after 200 ticks, whichever comes first.
               if (age > 200 || origin.m_82554_(this.m_20182_()) > this.f_19804_.m_135370_(DISTANCE)) {
                  this.m_146870_();
                  return;
               }
            }

            // Normal arrow motion and hit detection run only for a bolt that is kept.
            super.m_8119_();
         }
      }

      protected ItemStack m_7941_() {
         // Returns an empty stack, so there is never an item to pick up.
         return ItemStack.f_41583_;
      }

      @Override
      public Packet<?> m_5654_() {
         // Uses the NetworkHooks spawn packet so the client can create this mod entity.
         return NetworkHooks.getEntitySpawningPacket(this);
      }

      public int getColor() {
         // Returns the synched color; the renderer shown here draws a fixed texture and does not
         // read it.
         return this.f_19804_.m_135370_(COLOR);
      }
   }

   @OnlyIn(Dist.CLIENT)
   public static class NecromancyBoltRenderer extends ArrowRenderer<NecromancyAbility.NecromancyBolt> {
      private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/warp_arrow.png");

      public NecromancyBoltRenderer(EntityRendererProvider.Context context) {
         super(context);
      }

      @Override
      @Nonnull
      public ResourceLocation m_5478_(@Nonnull NecromancyAbility.NecromancyBolt entity) {
         // Every bolt uses the same texture, whatever its kind or color.
         return TEXTURE;
      }

      @Override
      public void m_7392_(
         NecromancyAbility.NecromancyBolt entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight
      ) {
         super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
         // Interpolates between the previous and current tick positions by partialTicks so the
         // particle follows the bolt smoothly.
         double x = Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_());
         double y = Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_());
         double z = Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_());
         // Spawns one motionless particle at that point on each rendered frame.
         entity.f_19853_.m_7106_(ParticleTypes.f_123745_, x, y, z, 0.0, 0.0, 0.0);
      }
   }

   /**
    * Pairs an entity-group id with the souls a kill in that group is worth.
    */
   private record SoulValue(String groupId, int value) {
   }
}
