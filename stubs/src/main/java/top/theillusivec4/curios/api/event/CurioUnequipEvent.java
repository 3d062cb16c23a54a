// Stand-in for the Curios API: top.theillusivec4.curios.api.event.CurioUnequipEvent (only what the mod uses).
package top.theillusivec4.curios.api.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.HasResult;

import top.theillusivec4.curios.api.SlotContext;

/** Posted before a stack is taken from a curio slot; ALLOW or DENY overrides the slot's own checks. */
@HasResult
public class CurioUnequipEvent extends LivingEvent {
    private final SlotContext slotContext;
    private final ItemStack stack;

    public CurioUnequipEvent(ItemStack stack, SlotContext slotContext) {
        super(slotContext.entity());
        this.slotContext = slotContext;
        this.stack = stack;
    }
}
