/*
 * Lists the player's black market offers as a column of buttons, built from the menu's market when
 * the screen is set up. Each offer button sends a ShardTradeTradeMessage carrying only that
 * offer's position in the list. Three fixed buttons follow below the last offer and send the
 * reroll, random trade and omega trade messages. The background method draws nothing, so only the
 * buttons and the inherited screen parts appear.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.container.BlackMarketContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.OmegaShardGlobalTradeMessage;
import selnenor.vault.network.message.ServerboundResetBlackMarketTradesMessage;
import selnenor.vault.network.message.ShardGlobalTradeMessage;
import selnenor.vault.network.message.ShardTradeTradeMessage;
import selnenor.vault.world.data.PlayerBlackMarketData;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

/**
 * The black market: one button per offer (count, item and soul shard price); a click buys it. Sold
 * offers stay listed but can't be clicked. Below them: reroll the offers, and buy a random or an
 * omega trade (priced as it is rolled).
 */
public class BlackMarketScreen extends AbstractContainerScreen<BlackMarketContainer> {
    /**
     * Buttons are 20 px tall, so each row leaves a 4 px gap. Row i sits at top + 20 + 24·i; with
     * three offers the rows sit at +20, +44 and +68.
     */
    private static final int ROW_HEIGHT = 24;

    public BlackMarketScreen(BlackMarketContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        List<PlayerBlackMarketData.Trade> trades = this.f_97732_.getMarket().getTrades();
        for (int i = 0; i < trades.size(); i++) {
            PlayerBlackMarketData.Trade trade = trades.get(i);
            // The loop counter is copied into a local so the lambda can capture it. The message
            // names the offer only by this index, not by its item.
            int index = i;
            Button button = new Button(this.f_97735_ + 8, this.f_97736_ + 20 + i * ROW_HEIGHT, this.f_97726_ - 16, 20,
                    new TextComponent(trade.getStack().m_41613_() + "x ").m_7220_(trade.getStack().m_41786_())
                            .m_130946_(trade.isSold() ? " (sold)" : " for " + trade.getPrice() + " soul shards"),
                    pressed -> ModNetwork.CHANNEL.sendToServer(new ShardTradeTradeMessage(index)));
            // A sold offer keeps its row rather than being dropped, so every later button still
            // sits at, and sends, its own index.
            button.f_93623_ = !trade.isSold();
            this.m_142416_(button);
        }
        // This is the first free row under the offers; with no offers it is top + 20. The three
        // fixed buttons then follow 24 px apart.
        int y = this.f_97736_ + 20 + trades.size() * ROW_HEIGHT;
        this.m_142416_(new Button(this.f_97735_ + 8, y, this.f_97726_ - 16, 20, new TextComponent("Reroll"),
                pressed -> ModNetwork.CHANNEL.sendToServer(ServerboundResetBlackMarketTradesMessage.INSTANCE)));
        this.m_142416_(new Button(this.f_97735_ + 8, y + ROW_HEIGHT, this.f_97726_ - 16, 20, new TextComponent("Random trade"),
                pressed -> ModNetwork.CHANNEL.sendToServer(ShardGlobalTradeMessage.INSTANCE)));
        this.m_142416_(new Button(this.f_97735_ + 8, y + 2 * ROW_HEIGHT, this.f_97726_ - 16, 20, new TextComponent("Omega trade"),
                pressed -> ModNetwork.CHANNEL.sendToServer(OmegaShardGlobalTradeMessage.INSTANCE)));
    }

    /**
     * Intentionally empty: the window gets no panel or texture behind the buttons.
     */
    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
    }
}
