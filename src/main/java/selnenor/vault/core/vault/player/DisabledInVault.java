/*
 * Static checks of items and block states against the vault general blacklist, plus the shared
 * dark-red message for them. The class is registered as a Forge event subscriber, so its annotated
 * static handler sees every PlayerInteractEvent and cancels the blacklisted ones.
 */
package selnenor.vault.core.vault.player;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModConfigs;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared predicates and default chat message for items / blocks that the Vault General
 * config blacklists inside a Vault.
 */
@Mod.EventBusSubscriber
public final class DisabledInVault {

    /**
     * Translation key, so the text shown depends on the client's language files.
     */
    private static final String DISABLED_TEXT_KEY = "tooltip.the_vault.disabled_in_vault";

    /**
     * The private constructor stops instantiation; all members are static.
     */
    private DisabledInVault() {}

    /**
     * Whether the player action under {@code event} would touch something that is
     * currently disabled inside a Vault (either the item in hand or the target block).
     */
    public static boolean blocksInteraction(PlayerInteractEvent event) {
        // The held stack is checked first; if it is blacklisted, the block at the event position
        // is never looked up.
        return ModConfigs.VAULT_GENERAL.isBlacklisted(event.getItemStack())
                || ModConfigs.VAULT_GENERAL.isBlacklisted(event.getWorld().m_8055_(event.getPos()));
    }

    /**
     * Whether the given block state is blacklisted inside a Vault.
     */
    public static boolean blocksPlacing(BlockState placed) {
        return ModConfigs.VAULT_GENERAL.isBlacklisted(placed);
    }

    /**
     * Whether the given stack is currently disabled inside a Vault (either blacklisted
     * directly or a {@link BlockItem} that resolves to a blacklisted block).
     */
    public static boolean isDisabled(ItemStack stack) {
        // The stack is checked first; for a BlockItem its block is checked as well.
        return ModConfigs.VAULT_GENERAL.isBlacklisted(stack)
                || stack.m_41720_() instanceof BlockItem blockItem
                && ModConfigs.VAULT_GENERAL.isBlacklisted(blockItem.m_40614_());
    }

    /**
     * The "disabled in a Vault" message, in dark red.
     */
    public static MutableComponent disabledText() {
        return new TranslatableComponent(DISABLED_TEXT_KEY).m_130940_(ChatFormatting.DARK_RED);
    }

    /** Sends {@link #disabledText()} to the given player as an action-bar message. */
    public static void tellPlayer(Player player) {
        player.m_5661_(disabledText(), /* actionBar */ true);
    }

    /**
     * Client-side: cancels interactions of non-creative players in a Vault that touch a
     * disabled item or block, and tells the player.
     */
    @SubscribeEvent
    public static void stopOnClientBeforeItStarts(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Any failed guard leaves the event untouched. The cancelable check comes before
        // setCanceled, which Forge rejects on events that can't be cancelled.
        if (!player.f_19853_.f_46443_ || !event.isCancelable() || player.m_7500_() || !VaultUtils.isVaultLevel(player.f_19853_)) {
            return;
        }
        if (!DisabledInVault.blocksInteraction(event)) {
            return;
        }
        // The event is cancelled before the message is sent, so the interaction is blocked even if
        // telling the player fails.
        event.setCanceled(true);
        tellPlayer(player);
    }
}
