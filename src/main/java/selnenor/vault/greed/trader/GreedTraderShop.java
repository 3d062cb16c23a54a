package selnenor.vault.greed.trader;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.container.EtchingApplicationTableContainer;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.greed.house.HouseItems;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ClientboundGreedTraderSyncMessage;
import selnenor.vault.world.data.PlayerGreedTreeData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Server-side rules for the Trader's shop: which etchings he sells and for how many Greed Coins.
 * A purchase is checked here against the etching config, the buyer's current Greed tier, and
 * their Greed Coin balance.
 */
public final class GreedTraderShop {

    private GreedTraderShop() {
    }

    /** What an etching costs this buyer: the base Greed Coin price adjusted by the greed tree. */
    public static int etchingPriceFor(Player buyer, int greedTier) {
        // The tier picks the base price from the trader config, and the greed tree then adjusts it
        // for this buyer. Two buyers at the same tier may therefore pay different amounts.
        return GreedTreeMechanics.getTraderPrice(buyer, ModConfigs.GREED_TRADER.getEtchingPrice(greedTier));
    }

    /** The buyer's current Greed tier all sales are gated on. */
    public static int greedTierOf(ServerPlayer player) {
        return PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player);
    }

    /**
     * Buy the codex offer at {@code offerIndex} from the etching table menu. Validates that the
     * player's open menu is this exact session's codex at the current Greed tier, that the offer
     * index is in range, that the etching itself is sold (not retired, gate met), and that the
     * buyer can pay. The bought offer is marked and delivered to the tile's etching input slot,
     * with inventory delivery as a fallback if that slot is taken.
     */
    public static void buyEtching(ServerPlayer player, int containerId, int revision, int offerIndex) {
        if (!(player.f_36096_ instanceof EtchingApplicationTableContainer table)) {
            return;
        }
        // Anti-stale: the buy must target the table this player has open, with the offer list as
        // shown (same session, same greed tier).
        if (table.getTileEntity() == null
            || table.f_38840_ != containerId
            || table.getCodexRevision() != revision
            || offerIndex < 0
            || offerIndex >= table.getCodexOffers().size()
            || !table.m_6875_(player)) {
            return;
        }
        // The range check above keeps offerIndex inside the offer list, so this lookup cannot
        // fail.
        ItemStack offered = table.getCodexOffers().get(offerIndex).m_41777_();
        ResourceLocation etchingId = GearDataCache.readVaultGear(offered)
            .getFirstValue(ModGearAttributes.ETCHING)
            .orElse(null);
        // An offer carrying no etching is dropped silently, with no message and no coins taken.
        if (etchingId == null) {
            return;
        }
        VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
        if (entry == null || entry.isRetired()) {
            refuse(player, "That etching isn't sold");
            return;
        }
        int greedTier = greedTierOf(player);
        // The etching's own gate is tested before the session-tier match, so a buyer below the
        // gate gets a reason rather than a silent return.
        if (entry.getMinGreedTier() > greedTier) {
            refuse(player, entry.getName() + " opens at greed tier " + entry.getMinGreedTier());
            return;
        }
        // The sale is gated on the tier the offers were shown at.
        if (greedTier != table.getGreedTier()) {
            // The offers were built at another tier and are stale, so the sale is dropped without
            // charging.
            return;
        }
        int price = etchingPriceFor(player, greedTier);
        // Every refusing check comes before this line, so no coins are taken unless the sale goes
        // through. On refusal the balance is resent so the client shows the server's count.
        if (!GreedTraderData.consumeGreedCoins(player, price)) {
            refuse(player, "You need " + price + " Greed Coins for " + entry.getName());
            syncCoins(player);
            return;
        }
        // The mark is set before choosing where the etching goes, so both delivery paths carry it.
        HouseItems.markBoughtEtching(offered);
        SimpleContainer etchingInput = table.getTileEntity().getEtchingInput();
        // Slot 0 is filled only when empty, so an etching already sitting there is never replaced.
        // Otherwise the buyer's inventory receives it.
        if (etchingInput.m_8020_(0).m_41619_()) {
            etchingInput.m_6836_(0, offered);
            deliveredSound(player);
            // deliveredSound does not resend the balance, so the spent coins are synced here.
            syncCoins(player);
        } else {
            deliver(player, offered);
        }
    }

    /** Give a sold item to the player, play the purchase sound, and refresh their coin count. */
    public static void deliver(ServerPlayer player, ItemStack stack) {
        ItemHandlerHelper.giveItemToPlayer(player, stack);
        deliveredSound(player);
        syncCoins(player);
    }

    /** Play the Trader's purchase sound and broadcast the inventory menu's changes. */
    private static void deliveredSound(ServerPlayer player) {
        player.f_19853_.m_5594_(null, player.m_142538_(), ModSounds.GREED_TRADER_PURCHASE,
            SoundSource.MASTER, 0.4f, 1.0f);
        player.f_36095_.m_38946_();
    }

    public static void syncCoins(ServerPlayer player) {
        ModNetwork.sendTo(new ClientboundGreedTraderSyncMessage(
            GreedTraderData.getGreedCoinCount(player)), player);
    }

    public static void refuse(ServerPlayer player, String reason) {
        player.m_5661_(new TextComponent(reason).m_130940_(ChatFormatting.RED), true);
    }
}
