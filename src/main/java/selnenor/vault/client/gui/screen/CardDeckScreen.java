/*
 * Drives the card deck screen by rebuilding a DeckRowsView.Frame on every draw from the menu's
 * deck, layout, carried stack and hovered slot, and handing it to the grid view. Slot clicks are
 * checked first: a carried card aimed at a deck cell goes through refusalText, and a refused one
 * becomes a rising note and a row shake instead of reaching super. Upgrade results queued on the
 * menu are drained each frame into the CardUpgradeBox, which reaches the menu and the server
 * through UpgradeHost. Tooltips for occupied cells go through CardTooltipContext, and the open
 * upgrade box takes over tooltip drawing.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.card.CardUpgradeBox;
import selnenor.vault.client.gui.screen.card.DeckRowsView;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.container.inventory.DeckRowsLayout;
import selnenor.vault.container.spi.CardUpgradeMenu;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardTooltipContext;
import selnenor.vault.core.card.CardUpgradeResult;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.CardItemRenderer;
import selnenor.vault.network.message.ServerboundCardDeckUpgradeMessage;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * The card deck screen: a {@link CanvasContainerScreen} hosting the
 * canvas-drawn {@link DeckRowsView} grid panel next to the player inventory.
 *
 * <p>Placements the grid refuses pop a note over the slot and shake the
 * offended row instead of going through. Right-clicking a deck card with
 * nothing carried opens the {@link CardUpgradeBox} for it.
 */
public class CardDeckScreen extends CanvasContainerScreen<CardDeckContainerMenu> {
    /**
     * Gap in GUI pixels between the grid panel's right edge and deck card tooltips or the upgrade
     * box anchor.
     */
    private static final int CARD_TOOLTIP_GAP = 4;
    /** Vanilla draws item tooltips 12 px right of the anchor; subtracted to pin them to the panel edge. */
    private static final int VANILLA_TOOLTIP_OFFSET = 12;
    /** Ink of a placement refusal (light red). */
    private static final int REFUSED_INK = 0xFF5555;
    /** How far a refusal icon rises before vanishing, GUI pixels. */
    private static final float REFUSAL_RISE = 10f;

    /**
     * Both views draw on the base screen's canvas and read its input; the upgrade box also uses
     * effects, and UpgradeHost gives it access to the menu.
     */
    private final DeckRowsView rows = new DeckRowsView(this.canvas, this.input);
    private final CardUpgradeBox upgradeBox = new CardUpgradeBox(this.canvas, this.input, this.effects, new UpgradeHost());

    /** The carried card + its parsed form, re-parsed only when the carried
     *  stack changes identity. */
    @Nullable
    private ItemStack carriedCardStack;
    @Nullable
    private Card carriedCard;

    public CardDeckScreen(CardDeckContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, menu.getTotalWidth(), menu.getTotalHeight());
        this.f_96546_ = false;
    }

    private CardDeckContainer deck() {
        return this.f_97732_.getContainer();
    }

    private DeckRowsLayout layout() {
        return this.f_97732_.getLayout();
    }

    /**
     * A fresh frame is built on each call, so every pass sees the current deck version and hover.
     * The hovered position is null unless the slot is an active deck slot, and the last flag is
     * whether the carried stack passes CardDeckContainer.takesCore.
     */
    private DeckRowsView.Frame frame() {
        Card carried = carriedCard();
        return new DeckRowsView.Frame(
                this.deck().getDeck(),
                this.deck().getVersion(),
                this.layout(),
                this.f_97732_.getPanelLeft(),
                0f,
                carried,
                null,
                this.positionOf(this.f_97734_),
                this.f_97734_ == this.f_97732_.getCoreSlot(),
                CardDeckContainer.takesCore(this.f_97732_.m_142621_()));
    }

    @Override
    protected void drawWindow(long now) {
        // The grid panel and the fixed 176×93 inventory window are drawn separately. Each player
        // slot gets an inset background one pixel up and left of its position, so the inset
        // surrounds the item.
        this.rows.drawPanel(this.frame());

        // the player inventory surface: window + every main/hotbar cell
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND,
                this.f_97732_.getInventoryLeft(), this.f_97732_.getInventoryTop(),
                176f, 93f);
        for (Slot slot : this.f_97732_.getPlayerSlots()) {
            this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                    slot.f_40220_ - 1, slot.f_40221_ - 1);
        }
    }

    @Override
    protected void drawUnderCarriedItem(long now) {
        // The view's overlay layer is drawn here, beneath the carried item, so a held card stays
        // on top.
        this.rows.drawOverSlots(this.frame());
    }

    @Override
    protected void drawOverSlots(long now) {
        DeckRowsView.Frame frame = this.frame();
        // link badges while a card is carried
        if (frame.carried() != null) {
            this.rows.drawLinkBadges(frame, frame.carried());
        }
        // drain pending upgrade results, then draw the upgrade box
        CardUpgradeResult result;
        // Every queued result is consumed before the box draws, so several results arriving in one
        // frame all reach handle in the order poll returns them.
        while ((result = this.f_97732_.getUpgradeResults().poll()) != null) {
            this.upgradeBox.handle(result, now);
        }
        // The mouse is passed relative to f_97735_ and f_97736_, the same offsets renderTooltips
        // adds back.
        this.upgradeBox.draw(
                (float) this.input.mouseX() - this.f_97735_,
                (float) this.input.mouseY() - this.f_97736_,
                now);
    }

    @Override
    protected void renderSlotItems(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Rainbow side stacks are set on the shared renderer only for this slot pass. The finally
        // clears them even if super throws, so later item draws don't inherit them.
        CardItemRenderer.INSTANCE.showDeckSides(this.rows.rainbowSideStacks(this.frame(),
                pos -> this.deck().m_8020_(DeckShape.gridIndex(pos))));
        try {
            super.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
        } finally {
            CardItemRenderer.INSTANCE.clearDeckSides();
        }
    }

    /** The carried card, parsed once per stack identity. */
    @Nullable
    private Card carriedCard() {
        // A non-card carry returns null without clearing the cache.
        ItemStack carried = this.f_97732_.m_142621_();
        if (!(carried.m_41720_() instanceof CardItem)) {
            return null;
        }
        // A reparse happens only when the carried stack is a different object; changes to the same
        // instance reuse the cached card.
        if (carried != this.carriedCardStack) {
            this.carriedCardStack = carried;
            this.carriedCard = CardItem.getCard(carried);
        }
        return this.carriedCard;
    }

    @Nullable
    private CardPos positionOf(@Nullable Slot slot) {
        // Only deck slots reporting m_6659_ map to a position; the deck converts the slot index,
        // giving null when it has no cell.
        if (slot instanceof CardDeckContainerMenu.DeckSlot deckSlot && deckSlot.m_6659_()) {
            return this.deck().positionOf(deckSlot.m_150661_()).orElse(null);
        }
        return null;
    }

    @Override
    protected void m_6597_(@Nullable Slot slot, int slotId, int button, @NotNull ClickType type) {
        Card carried = this.carriedCard();
        CardPos target = this.positionOf(slot);
        // Only PICKUP clicks that put a carried card on a deck cell are checked; every other click
        // passes straight through.
        if (carried != null && target != null && type == ClickType.PICKUP) {
            // a refused placement pops a note and the click goes no further
            Optional<String> refusal = this.rows.refusalText(this.deck().getDeck(), target, carried);
            if (refusal.isPresent()) {
                long now = this.input.now();
                // the note rises from just above the refused slot; the row shakes
                this.effects.pop(refusal.get(),
                        slot.f_40220_ + 8, slot.f_40221_ - 4,
                        REFUSED_INK, 1f, REFUSAL_RISE, now);
                // The shake key is per row, so target.y picks the whole row rather than one cell.
                this.effects.shake("deckRow:" + target.y, now);
                // Returning here means super never sees the click, so nothing reaches the menu and
                // the card stays carried.
                return;
            }
        }
        super.m_6597_(slot, slotId, button, type);
    }

    /**
     * Right-click on an occupied deck cell with nothing carried opens the
     * upgrade box for the target card.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Right button only, with input.hovered() null, an empty carried stack, and a deck slot
        // that is both m_6659_ and m_6657_.
        if (button == 1 && this.input.hovered() == null && this.f_97732_.m_142621_().m_41619_()
                && this.f_97734_ instanceof CardDeckContainerMenu.DeckSlot deckSlot
                && deckSlot.m_6659_() && deckSlot.m_6657_()) {
            // Anchored right of the grid panel by CARD_TOOLTIP_GAP and level with the slot's top;
            // a panel left of 8 and layout width of 150 gives x 162.
            float[] tooltipTopLeft = {
                    this.f_97732_.getPanelLeft() + this.layout().width() + CARD_TOOLTIP_GAP,
                    deckSlot.f_40221_
            };
            // entryId is -1 because a deck card is addressed by slot index alone, and UpgradeHost
            // ignores entryId.
            this.upgradeBox.open(CardUpgradeBox.Target.DECK_CARD, -1L, deckSlot.m_150661_(),
                    deckSlot.m_7993_(), deckSlot.f_40220_, deckSlot.f_40221_, tooltipTopLeft);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Grid cell items build their tooltip in the context of the deck.
     */
    @Override
    @NotNull
    public List<Component> m_96555_(@NotNull ItemStack stack) {
        // The default tooltip is deferred so it is built only once, either inside
        // CardTooltipContext or by the fallback.
        java.util.function.Supplier<List<Component>> vanilla = () -> super.m_96555_(stack);
        CardPos position = this.positionOf(this.f_97734_);
        if (position != null) {
            Optional<Card> card = this.deck().getDeck().getCard(position);
            if (card.isPresent()) {
                return CardTooltipContext.with(this.deck().getDeck(), position, card.get(), vanilla);
            }
        }
        return vanilla.get();
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        // the upgrade box owns the tooltip lane while open
        if (this.upgradeBox.isOpen()) {
            // Returns right after, so no slot tooltip draws under the box.
            this.upgradeBox.renderTooltip(this, poseStack, this.f_97735_, this.f_97736_, this.input.now());
            return;
        }
        if (this.f_97734_ instanceof CardDeckContainerMenu.DeckSlot deckSlot
                && deckSlot.m_6657_()) {
            // occupied deck cells: tooltip beside the grid panel, and only
            // while nothing is carried
            if (!this.f_97732_.m_142621_().m_41619_()) {
                return;
            }
            // Panel right edge plus the gap, minus 12, so vanilla's +12 lands the tooltip
            // CARD_TOOLTIP_GAP right of the panel, while mouseY keeps it level with the cursor.
            // With f_97735_ 100, panel left 8 and width 150, the anchor is 100+8+150+4-12 = 250
            // and the tooltip is drawn at 262.
            int anchorX = this.f_97735_ + this.f_97732_.getPanelLeft()
                    + this.layout().width() + CARD_TOOLTIP_GAP - VANILLA_TOOLTIP_OFFSET;
            this.m_6057_(poseStack, deckSlot.m_7993_(), anchorX, mouseY);
            return;
        }
        // Non-deck slots and empty deck cells fall back to the default tooltip.
        super.renderTooltips(poseStack, mouseX, mouseY);
    }

    /** The upgrade box's link back onto this deck container's menu. */
    private final class UpgradeHost implements CardUpgradeBox.Host {

        @Override
        public ItemStack cardAt(CardUpgradeBox.Target target, long entryId, int slot) {
            // this screen hosts the DECK flavor only
            if (target != CardUpgradeBox.Target.DECK_CARD
                    || slot < 0 || slot >= CardDeckScreen.this.f_97732_.getCardSlots().size()) {
                return ItemStack.f_41583_;
            }
            return CardDeckScreen.this.f_97732_.getCardSlots().get(slot).m_7993_();
        }

        @Override
        public void requestUpgrade(CardUpgradeBox.Target target, long entryId, int slot) {
            // Only the menu's f_38840_ and the slot are sent; target and entryId stay local.
            ModNetwork.sendToServer(
                    new ServerboundCardDeckUpgradeMessage(CardDeckScreen.this.f_97732_.f_38840_, slot));
        }

        @Override
        public CardUpgradeBox.JuiceStock juiceStock() {
            // With no local player the stock is all zeros; otherwise the menu is cast to
            // CardUpgradeMenu, which throws if it isn't one.
            return Minecraft.m_91087_().f_91074_ == null
                    ? new CardUpgradeBox.JuiceStock(0, 0, 0)
                    : CardUpgradeBox.JuiceStock.of(Minecraft.m_91087_().f_91074_, (CardUpgradeMenu) CardDeckScreen.this.f_97732_);
        }

        @Override
        public java.util.List<net.minecraft.network.chat.Component> inDeckContext(
                CardUpgradeBox.Target target, int slot, java.util.function.Supplier<java.util.List<net.minecraft.network.chat.Component>> lines) {
            // the deck cell's tooltip body in the context of the current deck
            CardPos position = CardDeckScreen.this.deck().positionOf(slot).orElse(null);
            // A slot with no position or an empty cell gets the plain lines, the same rule
            // m_96555_ follows.
            java.util.Optional<Card> card = position == null
                    ? java.util.Optional.empty()
                    : CardDeckScreen.this.deck().getDeck().getCard(position);
            return card.isPresent()
                    ? CardTooltipContext.with(CardDeckScreen.this.deck().getDeck(), position, card.get(), lines)
                    : lines.get();
        }

    }
}
