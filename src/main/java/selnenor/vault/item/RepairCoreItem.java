/*
 * Lets a repair core be right-clicked onto a piece of vault gear held in an inventory slot, fully
 * restoring its durability in exchange for one repair slot and one core. The click handler rejects
 * anything that is not damageable vault gear in a modifiable slot, then asks canBeRepaired, which
 * combines immortality, the durability fraction from durabilityLeft and the gear's repair-slot
 * counts. On success repairFully zeroes the damage and bumps the used-slot count, and the handler
 * posts an anvil repair event, consumes a core and plays a sound; on refusal the client flashes
 * the slot.
 */
package selnenor.vault.item;

import selnenor.vault.client.gui.helper.SlotRefusal;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.items.ItemHandlerHelper;

public class RepairCoreItem extends BasicItem {
    /**
     * Gear with more durability left than this fraction does not accept a repair core.
     * */
    private static final float HIGHEST_DURABILITY_THAT_ACCEPTS_A_REPAIR = 0.9f;

    private static final float REPAIR_SOUND_VOLUME = 0.5f;
    private static final float REPAIR_SOUND_PITCH = 1f;

    public RepairCoreItem(ResourceLocation id) {
        super(id);
    }

    /**
     * Returns false to let the click fall through for any other action or stack, and true once it
     * has handled the click, whether or not the repair happened.
     */
    public boolean m_142207_(ItemStack repairCore, Slot slot, ClickAction action, Player player) {
        if (action != ClickAction.SECONDARY) {
            return false;
        }

        ItemStack gear = slot.m_7993_();
        if (!(gear.m_41720_() instanceof VaultGearItem gearItem)) {
            return false;
        }

        if (!gear.m_41763_() || !slot.m_150651_(player)) {
            return false;
        }

        if (canBeRepaired(gear, gearItem)) {
            // The copy is taken before repairFully mutates the stack, so the event below receives
            // the damaged state as its "before" item.
            ItemStack gearBeforeRepair = gear.m_41777_();
            repairFully(gear);

            if (!player.f_19853_.m_5776_()) {
                // The event is posted only when the world is not client side, and it gets a
                // one-item copy of the core rather than the whole stack.
                MinecraftForge.EVENT_BUS.post(new AnvilRepairEvent(player, gearBeforeRepair, ItemHandlerHelper.copyStackWithSize(repairCore, 1), gear.m_41777_()));
            }

            repairCore.m_41774_(1);
            slot.m_6654_();
            player.m_5496_(SoundEvents.f_11671_, REPAIR_SOUND_VOLUME, REPAIR_SOUND_PITCH);
        }
        else {
            if (player.f_19853_.m_5776_()) { // Show the refusal on the client only
                // Both values are copied into final locals so the lambda can capture them.
                final int containerId = player.f_36096_.f_38840_;
                final int slotIndex = slot.f_40219_;
                // The nested supplier keeps SlotRefusal from being touched unless the code is
                // running on the client dist.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SlotRefusal.refuse(containerId, slotIndex));
            }
        }

        return true;
    }

    private static boolean canBeRepaired(ItemStack gear, VaultGearItem gearItem) {
        // Immortal gear and gear above 0.9 of its durability are refused before the repair-slot
        // data is read; e.g. damage 5 of 100 gives 0.95 and is refused, while damage 30 of 100
        // gives 0.7 and passes.
        if (gearItem.isImmortal(gear) ||
                durabilityLeft(gear, gearItem) > HIGHEST_DURABILITY_THAT_ACCEPTS_A_REPAIR) {
            return false;
        }

        final var data = GearDataCache.readVaultGear(gear);
        return data.getUsedRepairSlots() < data.getRepairSlots();
    }

    private static float durabilityLeft(ItemStack gear, VaultGearItem gearItem) {

        // Broken gear counts as 0 durability left, so it always passes the durability threshold.
        if (gearItem.isBroken(gear)) {
            return 0;
        }

        return 1.0F - (float)gear.m_41773_() / (float)gear.m_41776_();
    }

    private static void repairFully(ItemStack gear) {
        gear.m_41721_(0);

        // The data is read, changed and written back to the stack; without the write the used-slot
        // increment would be lost.
        final var data = VaultGearData.read(gear);
        data.setUsedRepairSlots(data.getUsedRepairSlots() + 1);
        data.write(gear);
    }
}
