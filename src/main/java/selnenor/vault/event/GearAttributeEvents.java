package selnenor.vault.event;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.event.event.VaultGearEquipmentChangeEvent;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.cloud.GearClouds;
import selnenor.vault.gear.unique.Blindside;
import selnenor.vault.gear.unique.BoneStorm;
import selnenor.vault.gear.unique.PlagueBearer;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.talent.TalentDamageIncrease;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.calc.BlockChanceHelper;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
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

   /** A direct melee hit gains the attacker's gear and talent damage increase, plus Blindside's from behind. */
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void increaseMeleeDamage(LivingHurtEvent event) {
      if (RampageAbility.isDirectMeleeHit(event) && event.getSource().m_7639_() instanceof ServerPlayer player) {
         AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
         float increase = snapshot.getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum())
               + TalentDamageIncrease.sum(player, PlayerTalentsData.get(player.m_183503_()).getTalents(player).getAll(TieredSkill.class, Skill::isUnlocked))
               + Blindside.damageIncreaseFromBehind(event.getSource(), player, event.getEntityLiving(), snapshot);
         event.setAmount(event.getAmount() * (1.0F + increase));
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % PERIODIC_REFRESH_TICKS == 0) {
         AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
      }
   }
}
