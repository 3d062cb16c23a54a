/*
 * Item that restores uses to vault-use gear when a player right-clicks it onto the gear in an
 * inventory slot. The click handler checks the action, the slot item and slot access, then either
 * recharges or refuses. canBeRecharged and recharge are static so other code can apply the same
 * rule to any IVaultUsesItem. A successful recharge consumes one core and, server side, posts an
 * AnvilRepairEvent.
 */
package selnenor.vault.item;

import selnenor.vault.client.gui.helper.SlotRefusal;
import selnenor.vault.item.gear.IVaultUsesItem;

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

public class RechargeCoreItem extends BasicItem {

    // How much of the max uses to be restored when recharged
    private static final float FRACTION_OF_MAX_USES_RESTORED = 0.3F;
    private static final float RECHARGE_SOUND_VOLUME = 0.5F;
    private static final float RECHARGE_SOUND_PITCH = 1.0F;

    public RechargeCoreItem(ResourceLocation id) {
        super(id);
    }

    @Override
    public boolean m_142207_(ItemStack rechargeCore, Slot slot, ClickAction clickAction, Player player) {
        // Only the secondary click action is handled; anything else returns false and the click is
        // handled normally.
        if(clickAction != ClickAction.SECONDARY) {
            return false;
        }

        ItemStack usesStack = slot.m_7993_();
        // The slot must hold an IVaultUsesItem and pass m_150651_ for this player, otherwise the
        // click is left to default handling.
        if(!(usesStack.m_41720_() instanceof IVaultUsesItem usesItem) || !slot.m_150651_(player)) {
            return false;
        }

        if(canBeRecharged(usesStack, usesItem)) {
            // The copy taken before recharging keeps the old state for the event.
            ItemStack stackBeforeRecharge = usesStack.m_41777_();
            recharge(usesStack, usesItem);
            if(!player.f_19853_.m_5776_()) {
                // post an AnvilRepairEvent for the recharge
                MinecraftForge.EVENT_BUS.post(new AnvilRepairEvent(player, stackBeforeRecharge, ItemHandlerHelper.copyStackWithSize(rechargeCore, 1), usesStack.m_41777_()));
            }

            // Consumed on both sides so the client's view matches the server's.
            rechargeCore.m_41774_(1);
            slot.m_6654_();
            player.m_5496_(SoundEvents.f_11671_, RECHARGE_SOUND_VOLUME, RECHARGE_SOUND_PITCH);
        } else if(player.f_19853_.m_5776_()) {
            // Client
            final int containerId = player.f_36096_.f_38840_;
            final int slotIndex = slot.f_40219_;
            // DistExecutor runs the refusal only on the client dist, so SlotRefusal is never
            // reached on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SlotRefusal.refuse(containerId, slotIndex));
        }
        // Returning true even after a refusal keeps the click from falling through to normal slot
        // handling.
        return true;
    }

    /**
     * Whether the uses stack item can recharge with this recharge core item. This method does not prevent users from
     * right-clicking on the usesStack item; it just affects how recharging is handled while right-clicking such items.
     *
     * @param usesStack the usesStack item to check the recharge core item with
     * @param usesItem  {@code usesStack}'s {@link IVaultUsesItem}
     * @return whether {@code usesStack} can be recharged
     */
    public static boolean canBeRecharged(ItemStack usesStack, IVaultUsesItem usesItem) {
        return !usesItem.getUsedVaults(usesStack).isEmpty();
    }

    public static void recharge(ItemStack usesStack, IVaultUsesItem usesItem) {
        int maxUses = usesItem.getUses(usesStack);
        int usedCount = usesItem.getUsedVaults(usesStack).size();

        // A third of max uses is restored, rounded up, but never more than has been used: with 5
        // uses, 5 * 0.3 gives 1.5 and ceil gives 2, so 4 used drops to 2 while 1 used drops to 0.
        int restoreAmount = Math.min((int) Math.ceil(maxUses * FRACTION_OF_MAX_USES_RESTORED), usedCount);
        usesItem.removeUsedVaults(usesStack, restoreAmount);
    }
}
