package selnenor.vault.event;

import selnenor.vault.VaultMod;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.event.event.VaultGearEquipmentChangeEvent;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.cloud.GearClouds;
import selnenor.vault.gear.etching.AttackAbilityEtchings;
import selnenor.vault.gear.etching.LuckyHitEtchings;
import selnenor.vault.gear.unique.Blindside;
import selnenor.vault.gear.unique.BoneStorm;
import selnenor.vault.gear.unique.JestersCoin;
import selnenor.vault.gear.unique.PlagueBearer;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.LuckyHitDamageParticleMessage;
import selnenor.vault.network.message.LuckyHitParticleMessage;
import selnenor.vault.network.message.MobCritParticleMessage;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.talent.type.AxeSpecialisationTalent;
import selnenor.vault.skill.talent.TalentDamageIncrease;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.PlayerRecoveryHelper;
import selnenor.vault.util.VaultDamageHelper;
import selnenor.vault.util.calc.BlockChanceHelper;
import selnenor.vault.util.calc.LuckyHitHelper;
import selnenor.vault.util.calc.PlayerHeadlineStats;
import selnenor.vault.util.calc.PlayerStat;
import selnenor.vault.util.calc.ResistanceHelper;
import selnenor.vault.util.calc.ThornsHelper;
import selnenor.vault.util.damage.ThornsReflectDamageSource;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the players' attribute snapshots in step with what they wear, and lets others act on a snapshot.
 */
@Mod.EventBusSubscriber(
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class GearAttributeEvents {
   /** Curios, charm reputation and uses change without an equipment event, so snapshots are also rebuilt this often. */
   private static final int PERIODIC_REFRESH_TICKS = 20;

   static {
      // A blocked hit adds a Bone Storm bone and stores a Plague Bearer block, from the blocker's snapshot.
      CommonEvents.ENTITY_DAMAGE_BLOCK.blockSucceeded().register(GearAttributeEvents.class, data -> withSnapshot(data.getAttacked(), true, (blocker, snapshot) -> {
         if (blocker instanceof ServerPlayer player && data.getSource().m_7639_() instanceof LivingEntity attacker) {
            BoneStorm.addBoneOnBlock(player, snapshot);
            PlagueBearer.storeOnBlock(player, snapshot, attacker);
         }
      }));
      // A player mines faster by his mining speed percent.
      CommonEvents.BLOCK_BREAK_SPEED.register(GearAttributeEvents.class, data -> withSnapshot(data.getPlayer(), false, (player, snapshot) ->
         data.setSpeed(data.getSpeed() * (1.0F + snapshot.getAttributeValue(ModGearAttributes.MINING_SPEED_PERCENT, VaultGearAttributeTypeMerger.floatSum())))));
      // A player heals more by his healing effectiveness: 0.2 makes a heal of 5 one of 6.
      CommonEvents.PLAYER_STAT.of(PlayerStat.HEALING_EFFECTIVENESS).register(GearAttributeEvents.class, data -> withSnapshot(data.getEntity(), false, (player, snapshot) ->
         data.setValue(data.getValue() * (1.0F + snapshot.getAttributeValue(ModGearAttributes.HEALING_EFFECTIVENESS, VaultGearAttributeTypeMerger.floatSum())))));
   }

   /**
    * Runs the action with the entity's snapshot if the entity can have one; with {@code serverOnly} only for an
    * entity on the server.
    */
   public static void withSnapshot(LivingEntity entity, boolean serverOnly, BiConsumer<LivingEntity, AttributeSnapshot> action) {
      if (!AttributeSnapshotHelper.canHaveSnapshot(entity)) {
         return;
      }

      if (serverOnly && entity.f_19853_.f_46443_) {
         return;
      }

      action.accept(entity, AttributeSnapshotHelper.getInstance().getSnapshot(entity));
   }

   @SubscribeEvent
   public static void onGearChange(VaultGearEquipmentChangeEvent event) {
      AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(event.getPlayer());
   }

   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getPlayer() instanceof ServerPlayer player) {
         AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
      }
   }

   @SubscribeEvent
   public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getPlayer() instanceof ServerPlayer player) {
         AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
      }
   }

   @SubscribeEvent
   public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getPlayer() instanceof ServerPlayer player) {
         AttributeSnapshotHelper.getInstance().refreshSnapshot(player);
      }
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      AttributeSnapshotHelper.getInstance().removeSnapshot(event.getPlayer());
   }

   /** Gear clouds proc on a hit that sets off on-hit effects (RampageAbility.isOnHit, as for the unique on-hit modifiers) and when hit directly by a player or mob. */
   @SubscribeEvent
   public static void rollGearClouds(LivingHurtEvent event) {
      DamageSource source = event.getSource();
      if (RampageAbility.isOnHit(event)) {
         GearClouds.rollOnHit((LivingEntity) source.m_7639_(), event.getEntityLiving(), event.getAmount());
      }
      if (source.m_7640_() instanceof LivingEntity attacker && source.m_7639_() == attacker && !source.m_19360_() && !source.m_19387_()
            && ("player".equals(source.m_19385_()) || "mob".equals(source.m_19385_()))) {
         GearClouds.rollWhenHit(event.getEntityLiving(), event.getAmount());
      }
   }

   /** A hit from a living attacker is blocked by the gear's block chance and lands nothing; each roll fires the block event. */
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void rollBlock(LivingHurtEvent event) {
      LivingEntity attacked = event.getEntityLiving();
      float chance = BlockChanceHelper.getBlockChance(attacked);
      if (chance > 0.0F && !attacked.f_19853_.f_46443_ && event.getSource().m_7639_() instanceof LivingEntity
            && !GreedTreeMechanics.isTickOrReflected(event.getSource(), attacked)) {
         boolean blocked = attacked.m_21187_().nextFloat() < chance;
         CommonEvents.ENTITY_DAMAGE_BLOCK.invoke(attacked, event.getSource(), event.getAmount(), blocked);
         event.setCanceled(blocked);
      }
   }

   /** A hit on a player is cut by his resistance against the attacker, and a magic hit also by his magic resistance. */
   @SubscribeEvent
   public static void applyResistance(LivingHurtEvent event) {
      if (event.getEntityLiving() instanceof ServerPlayer player) {
         LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
         float taken = (1.0F - ResistanceHelper.getResistance(player, attacker)) * (event.getSource().m_19387_() ? ResistanceHelper.getMagicDamageTakenShare(player) : 1.0F);
         event.setAmount(event.getAmount() * taken);
      }
   }

   /** A mob's direct hit is critical by its crit chance: raised by its crit multiplier share, less the target's crit mitigation, with crit sparks at the target. */
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void rollMobCriticalHit(LivingHurtEvent event) {
      LivingEntity target = event.getEntityLiving();
      if (event.getSource().m_7640_() instanceof Mob mob && event.getSource().m_7639_() == mob && mob.m_21051_(ModAttributes.CRIT_CHANCE) != null
            && mob.m_21133_(ModAttributes.CRIT_CHANCE) > 0.0D && mob.m_21187_().nextDouble() < mob.m_21133_(ModAttributes.CRIT_CHANCE)) {
         event.setAmount(event.getAmount() * (1.0F + (float) mob.m_21133_(ModAttributes.CRIT_MULTIPLIER) * (1.0F - ResistanceHelper.getCritDamageReduction(target))));
         ModNetwork.sendTrackingAndSelf(new MobCritParticleMessage(target.m_146892_()), target);
      }
   }

   /** A mob's melee hit on a player is, on the player's thorns chance, reflected: the mob takes the thorns damage share of the hit. */
   @SubscribeEvent
   public static void reflectThorns(LivingHurtEvent event) {
      DamageSource source = event.getSource();
      if (event.getEntityLiving() instanceof ServerPlayer player && source.m_7640_() instanceof Mob attacker && source.m_7639_() == attacker
            && "mob".equals(source.m_19385_()) && !GreedTreeMechanics.isTickOrReflected(source, player)
            && player.m_21187_().nextFloat() < AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.THORNS_CHANCE, VaultGearAttributeTypeMerger.floatSum())) {
         float damage = event.getAmount() * ThornsHelper.getThornsDamageMultiplier(player) + ThornsHelper.getAdditionalThornsFlatDamage(player);
         if (damage > 0.0F) {
            ActiveFlags.IS_THORNS_REFLECTING.runIfNotSet(() -> attacker.m_6469_(new ThornsReflectDamageSource(player), damage));
         }
      }
   }

   /**
    * A direct melee swing (no hit made by another hit or an ability: none under a lucky-hit flag, an ability power or a
    * boost-skipping one) gains the attacker's gear and talent damage increase, the increase against the target's kind, plus
    * Blindside's from behind, is a lucky hit by the attacker's lucky hit chance, and lands again on a Fatal Strike or a double hit.
    */
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void increaseMeleeDamage(LivingHurtEvent event) {
      if (RampageAbility.isDirectMeleeHit(event) && !ActiveFlagsCheck.isAnyFlagActiveLuckyHit() && !ActiveFlags.IS_AP_ATTACKING.isSet()
            && !ActiveFlagsCheck.skipsDamageBoosts() && event.getSource().m_7639_() instanceof ServerPlayer player) {
         AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
         List<TieredSkill> talents = PlayerTalentsData.get(player.m_183503_()).getTalents(player).getAll(TieredSkill.class, Skill::isUnlocked);
         float increase = snapshot.getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum())
               + TalentDamageIncrease.sum(player, talents)
               + Blindside.damageIncreaseFromBehind(event.getSource(), player, event.getEntityLiving(), snapshot)
               + mobKindDamageIncrease(snapshot, event.getEntityLiving());
         event.setAmount(event.getAmount() * (1.0F + increase));
         // A lucky hit deals its talents' multiplier, raised by the Lucky Hit etchings' share, cuts a cooldown by its
         // etching, shows as a crit with its sparks, and clears the Unlucky charges that each other hit adds.
         boolean lucky = player.m_21187_().nextFloat() < LuckyHitHelper.getLuckyHitChance(player);
         if (lucky) {
            event.setAmount(event.getAmount() * PlayerHeadlineStats.luckyHitMultiplier(talents) * (1.0F + LuckyHitEtchings.damageShare(player)));
            LuckyHitEtchings.reduceRandomCooldown(player);
            VaultDamageHelper.markCriticalHit(event.getEntityLiving());
            ModNetwork.sendTrackingAndSelf(new LuckyHitParticleMessage(event.getEntityLiving().m_146892_()), event.getEntityLiving());
            ModNetwork.sendTrackingAndSelf(new LuckyHitDamageParticleMessage(event.getEntityLiving().m_146892_()), event.getEntityLiving());
         }
         AttackAbilityEtchings.recordMeleeHit(player, lucky);
         // A Fatal Strike lands the hit a second time, raised by the axe talents, through Jester's Coin.
         if (player.m_21187_().nextFloat() < snapshot.getAttributeValue(ModGearAttributes.FATAL_STRIKE_CHANCE, VaultGearAttributeTypeMerger.floatSum())) {
            float fatalDamage = event.getAmount() * (1.0F + AxeSpecialisationTalent.getFatalStrikeDamageIncrease(player));
            event.setAmount(event.getAmount() + JestersCoin.flipFatalStrike(player, event.getEntityLiving(), fatalDamage));
         }
         // A double hit lands the hit a second time, raised by the same axe talents.
         if (player.m_21187_().nextFloat() < snapshot.getAttributeValue(ModGearAttributes.DOUBLE_HIT_CHANCE, VaultGearAttributeTypeMerger.floatSum())) {
            event.setAmount(event.getAmount() * (2.0F + AxeSpecialisationTalent.getDoubleHitDamageIncrease(player)));
         }
      }
   }

   private static float mobKindDamageIncrease(AttributeSnapshot snapshot, LivingEntity target) {
      float increase = ChampionLogic.isChampion(target) ? snapshot.getAttributeValue(ModGearAttributes.DAMAGE_CHAMPION, VaultGearAttributeTypeMerger.floatSum()) : 0.0F;
      increase += mobKindDamageIncrease(snapshot, target, "assassin", ModGearAttributes.DAMAGE_ASSASSIN);
      increase += mobKindDamageIncrease(snapshot, target, "mob_type/dungeon", ModGearAttributes.DAMAGE_DUNGEON);
      increase += mobKindDamageIncrease(snapshot, target, "fighter", ModGearAttributes.DAMAGE_DWELLER);
      increase += mobKindDamageIncrease(snapshot, target, "horde", ModGearAttributes.DAMAGE_HORDE);
      return increase + mobKindDamageIncrease(snapshot, target, "tank", ModGearAttributes.DAMAGE_TANK);
   }

   private static float mobKindDamageIncrease(AttributeSnapshot snapshot, LivingEntity target, String group, VaultGearAttribute<Float> attribute) {
      return ModConfigs.ENTITY_GROUPS.isInGroup(VaultMod.id(group), target) ? snapshot.getAttributeValue(attribute, VaultGearAttributeTypeMerger.floatSum()) : 0.0F;
   }

   /**
    * A melee swing (no ability hit: none under a lucky-hit flag, as ActiveFlagsCheck lists them, nor an ability power one)
    * heals its striker by his leech share of the damage, and by their chances stuns its mob as abilities do (Shield Bash's
    * second), sweeps half its damage over the mobs around, or shocks its mob, knocked back hard as Shield Bash does, into others.
    */
   @SubscribeEvent(priority = EventPriority.LOW)
   public static void rollMeleeHitStats(LivingHurtEvent event) {
      if (RampageAbility.isDirectMeleeHit(event) && !ActiveFlagsCheck.isAnyFlagActiveLuckyHit() && !ActiveFlags.IS_AP_ATTACKING.isSet()
            && event.getSource().m_7639_() instanceof ServerPlayer player) {
         AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
         LivingEntity target = event.getEntityLiving();
         player.m_5634_(event.getAmount() * snapshot.getAttributeValue(ModGearAttributes.LEECH, VaultGearAttributeTypeMerger.floatSum()) * (1.0F + PlayerRecoveryHelper.getHealingEfficiency(player)));
         if (rolls(player, snapshot, ModGearAttributes.ON_HIT_STUN)) {
            target.m_7292_(EffectInstances.stunning(20, 0));
            CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(player, target));
         }
         if (rolls(player, snapshot, ModGearAttributes.SWEEPING_HIT_CHANCE)) {
            CleaveSweep.sweep(player, event, 2.0F, 0.5F, 0.4F);
         }
         if (target instanceof Mob mob && rolls(player, snapshot, ModGearAttributes.SHOCKING_HIT_CHANCE)) {
            EntityHelper.knockbackWithStrength(mob, player, 1.0F);
            ShockedMobTracker.register(mob, player, event.getAmount(), ShockedMobTracker.collisionRadius(player));
         }
      }
   }

   private static boolean rolls(ServerPlayer player, AttributeSnapshot snapshot, VaultGearAttribute<Float> chance) {
      return player.m_21187_().nextFloat() < snapshot.getAttributeValue(chance, VaultGearAttributeTypeMerger.floatSum());
   }

   /**
    * A melee hit that is no critical one of itself is made critical by the attacker's critical hit chance; every critical
    * hit of the attacker, its own or so made, hits harder by the attacker's critical hit multiplier.
    */
   @SubscribeEvent
   public static void rollCriticalHit(CriticalHitEvent event) {
      if (event.getPlayer() instanceof ServerPlayer player && !event.isVanillaCritical() && event.getResult() == Event.Result.DEFAULT) {
         float chance = AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.CRITICAL_HIT_CHANCE, VaultGearAttributeTypeMerger.floatSum());
         if (chance > 0.0F && player.m_21187_().nextFloat() < chance) {
            event.setResult(Event.Result.ALLOW);
            event.setDamageModifier(1.5F);
         }
      }
      if (event.getPlayer() instanceof ServerPlayer player && (event.getResult() == Event.Result.ALLOW || event.isVanillaCritical() && event.getResult() == Event.Result.DEFAULT)) {
         event.setDamageModifier(event.getDamageModifier() + AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.CRITICAL_HIT_MULTIPLIER, VaultGearAttributeTypeMerger.floatSum()));
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % PERIODIC_REFRESH_TICKS == 0) {
         AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
      }
   }
}
