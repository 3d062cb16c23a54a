package selnenor.vault.container;

import selnenor.vault.init.ModContainers;
import selnenor.vault.world.data.PlayerBlackMarketData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The black market's menu: the player's current offers (item, soul shard price, sold), sent to the
 * client as the menu opens. It holds no slots; an offer is bought with ShardTradeTradeMessage.
 */
public class BlackMarketContainer extends AbstractContainerMenu {
    private final PlayerBlackMarketData.BlackMarket market;

    public BlackMarketContainer(int id, PlayerBlackMarketData.BlackMarket market) {
        super(ModContainers.BLACK_MARKET_CONTAINER, id);
        this.market = market;
    }

    /** The client's menu, on the offers the server wrote. */
    public static BlackMarketContainer read(int id, FriendlyByteBuf buffer) {
        PlayerBlackMarketData.BlackMarket market = new PlayerBlackMarketData.BlackMarket();
        market.read(buffer.m_130260_());
        return new BlackMarketContainer(id, market);
    }

    public PlayerBlackMarketData.BlackMarket getMarket() {
        return this.market;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
