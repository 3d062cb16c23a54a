// Stand-in for Curios: top.theillusivec4.curios.common.event.CuriosEventHandler (gives players their curios inventory and ticks the curios they wear).
package top.theillusivec4.curios.common.event;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.capability.CurioInventoryCapability;
import top.theillusivec4.curios.common.inventory.CurioStacksHandler;

/**
 * Registered on the Forge event bus by the host. Every player gets a curios inventory when it is
 * created (saved with the player's other capabilities). Each living tick of a player, every curio slot
 * whose stack changed swaps the old stack's attribute modifiers for the new one's (keyed by a UUID
 * named from the slot id and index) and reports the change through onUnequip (old item) and
 * onEquip (new item); then the stack it holds ticks through curioTick.
 */
public final class CuriosEventHandler {
    private CuriosEventHandler() {
    }

    @SubscribeEvent
    public static void attachEntitiesCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            event.addCapability(CuriosCapability.ID_INVENTORY, CurioInventoryCapability.createProvider(player));
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        if (!(entity instanceof Player)) {
            return;
        }
        CuriosApi.getCuriosHelper().getCuriosHandler(entity).ifPresent(handler -> {
            for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                if (entry.getValue() instanceof CurioStacksHandler stacksHandler) {
                    tickSlots(entity, entry.getKey(), stacksHandler);
                }
            }
        });
    }

    private static void tickSlots(LivingEntity entity, String identifier, CurioStacksHandler stacksHandler) {
        NonNullList<ItemStack> previousStacks = stacksHandler.getPreviousStacks();
        for (int index = 0; index < stacksHandler.getSlots(); index++) {
            ItemStack stack = stacksHandler.getStacks().getStackInSlot(index);
            ItemStack previous = previousStacks.get(index);
            boolean visible = index >= stacksHandler.getRenders().size() || stacksHandler.getRenders().get(index);
            SlotContext slotContext = new SlotContext(identifier, entity, index, false, visible);
            if (!ItemStack.m_41728_(stack, previous)) {
                UUID uuid = UUID.nameUUIDFromBytes((identifier + index).getBytes(StandardCharsets.UTF_8));
                if (!previous.m_41619_()) {
                    entity.m_21204_().m_22161_(CuriosApi.getCuriosHelper().getAttributeModifiers(slotContext, uuid, previous));
                }
                if (!stack.m_41619_()) {
                    entity.m_21204_().m_22178_(CuriosApi.getCuriosHelper().getAttributeModifiers(slotContext, uuid, stack));
                }
                if (previous.m_41720_() instanceof ICurioItem previousCurio && !previous.m_41619_()) {
                    previousCurio.onUnequip(slotContext, stack, previous);
                }
                if (stack.m_41720_() instanceof ICurioItem curio && !stack.m_41619_()) {
                    curio.onEquip(slotContext, previous, stack);
                }
                previousStacks.set(index, stack.m_41777_());
            }
            if (stack.m_41720_() instanceof ICurioItem curio && !stack.m_41619_()) {
                curio.curioTick(slotContext, stack);
            }
        }
    }
}
