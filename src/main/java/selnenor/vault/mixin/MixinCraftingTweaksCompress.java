/*
 * Guards the compress action of CompressMessage in another mod, and applies only when that class
 * is present, through @Pseudo. The shrink redirect refuses to take more items than the stack holds
 * and sets a thread-local flag instead. The add redirect then reads that flag, clears it and adds
 * nothing. The shrink must therefore run before the add on the same thread.
 */
package selnenor.vault.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.blay09.mods.craftingtweaks.network.CompressMessage", remap = false)
public class MixinCraftingTweaksCompress {

    @Unique
    private static final ThreadLocal<Boolean> vault_hunters$compressInsufficient = ThreadLocal.withInitial(() -> false);

    @Redirect(
            method = "compressMouseSlot",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V", remap = true),
            remap = false
    )
    private static void vault_hunters$validatedShrink(ItemStack stack, int amount) {
        // A shrink of 4 on a stack of 3 is refused whole and leaves the stack unchanged, instead
        // of shrinking it partway.
        if (stack.m_41613_() < amount) {
            vault_hunters$compressInsufficient.set(true);
            return;
        }
        stack.m_41774_(amount);
    }

    @Redirect(
            method = "compressMouseSlot",
            at = @At(value = "INVOKE", target = "Lnet/blay09/mods/craftingtweaks/network/CompressMessage;addCraftedItemsToInventory(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;I)V"),
            remap = false
    )
    private static void vault_hunters$skipAddIfInsufficient(Player player, ItemStack result, int count) {
        if (vault_hunters$compressInsufficient.get()) {
            // Cleared here so that the next compression on this thread starts unflagged.
            vault_hunters$compressInsufficient.set(false);
            return;
        }

        // The total handed out is the result's count times count, given in chunks capped by
        // result.m_41741_(); a count of 1 times 100 with a cap of 64 gives chunks of 64 and 36.
        int remaining = result.m_41613_() * count;
        while (remaining > 0) {
            ItemStack chunk = result.m_41777_();
            chunk.m_41764_(Math.min(remaining, result.m_41741_()));
            remaining -= chunk.m_41613_();
            // A chunk that the inventory call does not accept is passed to m_36176_ instead, so
            // the loop never retries a chunk.
            if (!player.m_150109_().m_36054_(chunk)) {
                player.m_36176_(chunk, true);
            }
        }
    }
}
