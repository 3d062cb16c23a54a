/*
 * Handles a client's request to buy one greed trader offer by its index. It acts only while the
 * sender has a GreedTraderContainer open. It rebuilds the offer list from the player's UUID, greed
 * tier and vault level, then checks the index and the sold-out state. After that it takes the coin
 * cost, marks the offer sold out, gives the item, plays a purchase sound and syncs the trader data
 * to the client.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.init.ModSounds;
import selnenor.vault.world.data.PlayerGreedTraderData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundGreedTraderBuyMessage {

    private final int tradeIndex;

    public ServerboundGreedTraderBuyMessage(int tradeIndex) {
        this.tradeIndex = tradeIndex;
    }

    public static void encode(ServerboundGreedTraderBuyMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.tradeIndex);
    }

    public static ServerboundGreedTraderBuyMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundGreedTraderBuyMessage(buffer.readInt());
    }

    public static void handle(ServerboundGreedTraderBuyMessage message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // The open-menu check means a purchase goes through only while the trader screen is
            // open on the server when the task runs.
            if (sender == null || !(sender.f_36096_ instanceof GreedTraderContainer)) {
                return;
            }

            PlayerGreedTraderData traderData = PlayerGreedTraderData.get(sender.m_183503_());
            int greedTier = PlayerGreedTreeData.get(sender.m_183503_()).getGreedTier(sender);
            int playerVaultLevel = PlayerVaultStatsData.get(sender.m_183503_()).getVaultStats(sender).getVaultLevel();
            // The offers are computed on the server from tier and vault level, so the client's
            // index is looked up in the server's own list.
            List<PlayerGreedTraderData.TradeOffer> offers = traderData.getOffers(
                    sender.m_142081_(), greedTier, playerVaultLevel);

            // For example, with 4 offers, indexes 0 to 3 pass, while 4 or any negative index stops
            // here before the lookup.
            if (message.tradeIndex < 0 || message.tradeIndex >= offers.size()) {
                return;
            }

            // Sold-out state is kept per player UUID and offer index.
            if (traderData.isSoldOut(sender.m_142081_(), message.tradeIndex)) {
                return;
            }

            PlayerGreedTraderData.TradeOffer offer = offers.get(message.tradeIndex);

            int coins = GreedTraderData.getGreedCoinCount(sender);
            if (coins < offer.coinCost()) {
                return;
            }

            // consumeGreedCoins can still return false after the count check, and the purchase
            // then stops with nothing marked or given.
            if (!GreedTraderData.consumeGreedCoins(sender, offer.coinCost())) {
                return;
            }

            // The offer is marked sold out before the item is created, so a later request for the
            // same index fails the sold-out check.
            traderData.markSoldOut(sender.m_142081_(), message.tradeIndex);

            ItemStack purchasedItem = offer.createItemStack();
            ItemHandlerHelper.giveItemToPlayer(sender, purchasedItem);

            // The purchase sound plays on SoundSource.MASTER at 0.4 volume and 1.0 pitch.
            sender.f_19853_.m_5594_(null, sender.m_142538_(),
                    ModSounds.GREED_TRADER_PURCHASE, SoundSource.MASTER, 0.4f, 1.0f);

            sender.f_36095_.m_38946_();

            // The trader data is synced last, so the client receives the new sold-out mark.
            traderData.syncToClient(sender);
        });
        context.setPacketHandled(true);
    }
}
