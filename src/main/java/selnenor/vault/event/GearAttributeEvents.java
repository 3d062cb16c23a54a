package selnenor.vault.event;

import selnenor.vault.event.event.VaultGearEquipmentChangeEvent;
import selnenor.vault.gear.cloud.GearClouds;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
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

   /** Gear clouds proc on a direct melee hit (as the unique on-hit modifiers count one) and when hit directly by a player or mob. */
   @SubscribeEvent
   public static void rollGearClouds(LivingHurtEvent event) {
      DamageSource source = event.getSource();
      if (RampageAbility.isDirectMeleeHit(event)) {
         GearClouds.rollOnHit((LivingEntity) source.m_7639_(), event.getEntityLiving(), event.getAmount());
      }
      if (source.m_7640_() instanceof LivingEntity attacker && source.m_7639_() == attacker && !source.m_19360_() && !source.m_19387_()
            && ("player".equals(source.m_19385_()) || "mob".equals(source.m_19385_()))) {
         GearClouds.rollWhenHit(event.getEntityLiving(), event.getAmount());
      }
   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % PERIODIC_REFRESH_TICKS == 0) {
         AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
      }
   }
}
