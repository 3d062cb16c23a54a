/*
 * Shows the reclamation altar screen with its slots, a state description and a confirm button. The
 * label and button text are suppliers, so both follow the live altar state on every render. The
 * button is enabled only while the state is IDLE and the player has an equipped card deck with at
 * least one modifier. Clicking it sends a ReclamationConfirmMessage with the altar's tile
 * position. While the container reports processing, key and mouse input is dropped.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.block.entity.ReclamationAltarTileEntity;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.container.ReclamationAltarContainer;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.network.message.ReclamationConfirmMessage;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ReclamationAltarScreen extends AbstractElementContainerScreen<ReclamationAltarContainer> {

    private final NineSliceButtonElement<?> actionButton;
    private final LabelElement<?> stateLabel;

    public ReclamationAltarScreen(ReclamationAltarContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.setGuiSize(Spatials.size(176, 185));
        // Both styles scale text to 0.9. The info style also wraps and centers text inside the
        // state label's box.
        LabelTextStyle.Builder smallText = LabelTextStyle.scaled(0.9F);
        LabelTextStyle.Builder infoText = LabelTextStyle.scaled(0.9F).wrap().center();

        this.addElement(new NineSliceElement<>(getGuiSpatial(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout((screen, gui, parent, world) -> world.translateXY(gui).size(Spatials.copy(gui))));

        MutableComponent inventoryName = playerInventory.m_5446_().m_6881_();
        inventoryName.m_130948_(Style.f_131099_.m_178520_(-12632257));
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 93), inventoryName, smallText)
            .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 7), title.m_6881_().m_130948_(Style.f_131099_.m_178520_(-12632257)), smallText)
            .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        this.addElement(new SlotsElement(this)
            .layout((screen, gui, parent, world) -> world.positionXY(gui)));

        // The label takes getStateDescription as a supplier, so its text changes with the altar
        // state without being reset. The box is 20 narrower than f_97726_ and starts at x 10,
        // leaving 10 pixels on each side.
        this.stateLabel = this.addElement(new LabelElement<>(Spatials.positionXYZ(10, 18, 1), Spatials.size(this.f_97726_ - 20, 28), this::getStateDescription, infoText)
            .layout(this.translateWorldSpatial()));

        // Half of f_97726_ minus 60 centers the 120-wide button. The z of 200 puts it above the
        // other elements.
        this.actionButton = new NineSliceButtonElement(Spatials.positionXYZ(this.f_97726_ / 2 - 60, 70, 200).width(120).height(20),
            ScreenTextures.BUTTON_EMPTY_TEXTURES, this::onButtonClicked) {
            // The disabled flag is worked out on every query from isButtonEnabled, not stored.
            @Override
            public boolean isDisabled() {
                return !isButtonEnabled();
            }
        };
        this.actionButton.label(this::getButtonText);
        this.actionButton.tint(VaultButtonTint.CONFIRM);
        this.actionButton.layout(this.translateWorldSpatial());
        this.addElement(this.actionButton);
    }

    /**
     * Returns the empty stack constant in three cases: there is no client player, slot 0 of the
     * "deck" curio holds nothing, or the stack fails the m_150930_ match against
     * ModItems.CARD_DECK.
     */
    private ItemStack getEquippedDeck() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return ItemStack.f_41583_;
        }
        ItemStack deckStack = IntegrationCurios.getCurioItemStack(player, "deck", 0);
        if (deckStack.m_41619_() || !deckStack.m_150930_(ModItems.CARD_DECK)) {
            return ItemStack.f_41583_;
        }
        return deckStack;
    }

    /**
     * A deck counts only if CardDeckItem yields a CardDeck and that deck's modifier list is
     * non-empty.
     */
    private boolean hasValidDeck() {
        ItemStack deck = getEquippedDeck();
        if (deck.m_41619_()) return false;
        Optional<CardDeck> deckOpt = CardDeckItem.getCardDeck(deck);
        return deckOpt.isPresent() && !deckOpt.get().getModifiers().isEmpty();
    }

    private boolean isButtonEnabled() {
        ReclamationAltarTileEntity.ReclamationState state = this.m_6262_().getState();
        return state == ReclamationAltarTileEntity.ReclamationState.IDLE && hasValidDeck();
    }

    private boolean isProcessing() {
        return this.m_6262_().isProcessing();
    }

    /**
     * The text follows isProcessing, while isButtonEnabled follows the state enum.
     */
    private Component getButtonText() {
        if (isProcessing()) {
            return new TextComponent("Extracting...").m_130940_(ChatFormatting.YELLOW);
        }
        return new TextComponent("Confirm equipped deck").m_130940_(ChatFormatting.WHITE);
    }

    /**
     * Only IDLE has sub-cases: a usable deck, no deck, or a deck with no modifiers, and the last
     * two share one style value. Because this is a switch expression over the enum, any added
     * ReclamationState constant needs a case here or the code will not compile.
     */
    private Component getStateDescription() {
        ReclamationAltarTileEntity.ReclamationState state = this.m_6262_().getState();
        Style baseStyle = Style.f_131099_.m_178520_(-12632257);
        return switch (state) {
            case IDLE -> {
                if (hasValidDeck()) {
                    yield new TextComponent("Lock in your card deck to remove a random modifier and have a chance to retrieve its core")
                        .m_130948_(baseStyle);
                } else {
                    ItemStack deck = getEquippedDeck();
                    yield deck.m_41619_()
                        ? new TextComponent("No Card Deck equipped").m_130948_(baseStyle.m_178520_(-5225178))
                        : new TextComponent("Your deck has no modifiers to extract").m_130948_(baseStyle.m_178520_(-5225178));
                }
            }
            case PROCESSING -> new TextComponent("Extracting...").m_130948_(baseStyle.m_178520_(-2842601));
            case COMPLETE_SUCCESS -> new TextComponent("Modifier removed! Core extracted successfully")
                .m_130948_(baseStyle.m_178520_(-11887571));
            case COMPLETE_FAILURE -> new TextComponent("Modifier removed, but the core was lost")
                .m_130948_(baseStyle.m_178520_(-5225178));
        };
    }

    /**
     * Repeats the enable check, so a click that arrives after the state has changed sends no
     * message.
     */
    private void onButtonClicked() {
        if (!isButtonEnabled()) return;
        ModNetwork.sendToServer(new ReclamationConfirmMessage(this.m_6262_().getTilePos()));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * While processing, key presses return false before super sees them.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (isProcessing()) return false;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Mouse clicks, including clicks on slots, are dropped the same way while processing.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (isProcessing()) return false;
        return super.m_6375_(mouseX, mouseY, button);
    }
}
