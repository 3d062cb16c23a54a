package selnenor.vault.item.bottle;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.util.EntityHelper;

import java.util.function.Consumer;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Equipping and drink-mode control for potion bottles: putting a bottle from the
 * inventory into the curios slot (swapping the previously equipped bottle back
 * into its inventory slot), cycling a bottle's drink mode, and the vault-lock
 * rule — inside a vault the slot is locked while a bottle is slotted.
 */
public final class PotionEquip {

    private PotionEquip() {
    }

    private static final float EQUIP_SOUND_VOLUME = 0.6F;
    private static final float EQUIP_SOUND_PITCH = 1.2F;

    /** Puts the bottle at the given inventory slot into the curios slot, swapping. */
    public static boolean equipFromInventory(ServerPlayer player, int mainSlot) {
        Inventory inventory = player.m_150109_();
        if (mainSlot < 0 || mainSlot >= inventory.f_35974_.size()) {
            return false;
        }
        ItemStack picked = inventory.m_8020_(mainSlot);
        if (!BottleItem.isPotion(picked)) {
            return false;
        }
        return equip(player, picked, previous -> inventory.m_6836_(mainSlot, previous));
    }

    /** Cycles the slotted bottle's drink mode (server-side). */
    public static boolean cycleDrinkMode(ServerPlayer player) {
        return cycleDrinkMode(player, BottleItem.getSlotted(player));
    }

    /** Cycles the given bottle's drink mode (server-side). */
    public static boolean cycleDrinkMode(ServerPlayer player, ItemStack potion) {
        if (!BottleItem.isPotion(potion)) {
            return false;
        }
        DrinkMode next = BottleItem.getDrinkMode(potion).next();
        BottleItem.setDrinkMode(potion, next);
        player.m_5661_(new TranslatableComponent("message.the_vault.potion.drink_mode",
            new TextComponent(next.getDisplayName()).m_6270_(Style.f_131099_.m_178520_(next.getColor()))), true);
        return true;
    }

    /** Whether the potion slot is locked: in a vault level with a bottle slotted. */
    public static boolean isSlotLocked(ServerPlayer player) {
        return VaultUtils.isVaultLevel(player.f_19853_) && !BottleItem.getSlotted(player).m_41619_();
    }

    /** Puts a bottle into the empty potion slot — or gives it to the player. */
    public static void placeNewPotion(ServerPlayer player, ItemStack potion) {
        if (!BottleItem.getSlotted(player).m_41619_()
            || !IntegrationCurios.setCurioItemStack(player, potion, "vault_potion", 0)) {
            EntityHelper.giveItem(player, potion);
        }
    }

    private static boolean equip(ServerPlayer player, ItemStack picked, Consumer<ItemStack> swapBack) {
        if (isSlotLocked(player)) {
            player.m_5661_(new TranslatableComponent("message.the_vault.potion.locked"), true);
            return false;
        }

        ItemStack previouslyEquipped = BottleItem.getSlotted(player).m_41777_();
        ItemStack pickedCopy = picked.m_41777_();

        if (!IntegrationCurios.setCurioItemStack(player, pickedCopy, "vault_potion", 0)) {
            return false;
        }

        // The bottle left its inventory slot for the curio; the previous one
        // takes its place (possibly the empty stack).
        swapBack.accept(previouslyEquipped);

        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11675_, SoundSource.PLAYERS, EQUIP_SOUND_VOLUME, EQUIP_SOUND_PITCH);
        player.m_5661_(new TranslatableComponent("message.the_vault.potion.equipped"), true);
        return true;
    }
}
