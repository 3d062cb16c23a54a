package selnenor.vault.event;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.event.event.VaultGearEquipmentChangeEvent;
import selnenor.vault.event.event.VaultLeaveEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns player happenings into the mod's own events: a change of worn or held gear posts a
 * {@link VaultGearEquipmentChangeEvent}, and leaving a vault posts a {@link VaultLeaveEvent}. Its
 * class is also the owner key of listeners other parts register on the player's behalf.
 */
@Mod.EventBusSubscriber(
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class PlayerEvents {
   static {
      CommonEvents.LISTENER_LEAVE.register(PlayerEvents.class, data -> data.getListener().getPlayer()
            .ifPresent(player -> MinecraftForge.EVENT_BUS.post(new VaultLeaveEvent(player, data.getVault()))));
   }

   /** A change that keeps the same item with the same tag is no gear change. */
   @SubscribeEvent
   public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
      if (!(event.getEntityLiving() instanceof ServerPlayer player)) {
         return;
      }

      if (ItemStack.m_150942_(event.getFrom(), event.getTo())) {
         return;
      }

      MinecraftForge.EVENT_BUS.post(new VaultGearEquipmentChangeEvent(player, event.getSlot(), event.getFrom(), event.getTo()));
   }
}
