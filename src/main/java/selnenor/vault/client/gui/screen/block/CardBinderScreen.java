/*
 * Builds and draws a card binder screen over CardBinderContainer: a paged card area with back and
 * next buttons, a search box, a row of filter tabs, a deck panel with per-slot overlays, and a
 * side panel holding the text of the deck in the input slot. The elements are set up once in the
 * constructor. The search box and the tabs write filters straight into the container, and the tabs
 * are rebuilt after each click so that their look follows the container's filter state. Each draw
 * call rescans the container's slots to find the deck stack, size the deck background and place
 * highlights, so the screen caches no deck layout.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.TextureGridElement;
import selnenor.vault.client.gui.framework.element.ThreeSliceVerticalElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.container.CardBinderContainer;
import selnenor.vault.container.inventory.CardDeckContainer;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.CardDeckItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

import static selnenor.vault.client.gui.framework.ScreenTextures.*;
import static selnenor.vault.client.gui.framework.spatial.Spatials.*;
import static selnenor.vault.client.gui.screen.block.CardBinderScreen.FilterItem.Type.*;

public class CardBinderScreen extends AbstractElementContainerScreen<CardBinderContainer> {

    /**
     * Background for deck slots whose isArcaneOnly is true; other deck slots use
     * INSET_CARD_SLOT_BACKGROUND in the draw method.
     */
    private static final TextureAtlasRegion INSET_ARCANE_CARD_SLOT_BACKGROUND = TextureAtlasRegion.of(ModTextureAtlases.SCREEN, VaultMod.id("gui/screen/inset_arcane_card_slot_background"));

    private NineSliceTextInputElement<?> searchBox;
    private SlotsElement<?> deckSlotsElement;
    /**
     * Side panel for the deck text; each draw call fills or clears it and shows or hides it,
     * depending on the deck input slot.
     */
    private CustomTooltipContainerElement tooltipContainer;
    /**
     * The order here is the on-screen tab order, left to right. refreshTabs adds a gap where the
     * type changes and gives the first and last entries the left and right end textures, so
     * reordering changes both.
     */
    public static final List<FilterItem> FILTER_ITEMS = List.of(new FilterItem("Red Card", "red", COLOUR, CARD_RED),
            new FilterItem("Yellow Card", "yellow", COLOUR, CARD_YELLOW),
            new FilterItem("Green Card", "green", COLOUR, CARD_GREEN),
            new FilterItem("Blue Card", "blue", COLOUR, CARD_BLUE),
            new FilterItem("Arcane Card", "arcane", CARD_TYPE, CARD_ARCANE),
            new FilterItem("Resource Card", "resource", CARD_TYPE, CARD_RESOURCE),
            new FilterItem("Stat Card", "stat", CARD_TYPE, CARD_STAT),
            new FilterItem("Evolution Card", "evolution", CARD_TYPE, CARD_EVOLUTION),
            new FilterItem("Foil Card", "foil", FilterItem.Type.GROUP, CARD_FOIL));

    /**
     * The GUI size is set before the elements are built, and building ends with refreshTabs, so
     * the tabs exist from the first draw.
     */
    public CardBinderScreen(CardBinderContainer menu, Inventory inv, Component title) {
        super(menu, inv, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.setGuiSize(size(176, 205));
        this.initializeElements();
    }

    private void initializeElements() {
        this.addElement(new NineSliceElement(positionXY(50, 115).size(176, 90), DEFAULT_WINDOW_BACKGROUND).layout(this.translateWorldSpatial()));
        this.addElement(new NineSliceElement(positionXY(50, 0).size(176, 114), CARD_BINDER_BACKGROUND).layout(this.translateWorldSpatial()));
        this.addElement(new ThreeSliceVerticalElement(positionXY(137, 0).size(2, 114), CARD_BINDER_VERTICAL_SEPARATOR).layout(this.translateWorldSpatial()));
        this.addElement(new LabelElement(positionXY(58, 6), this.m_96636_().m_6881_()
                .m_130948_(Style.f_131099_.m_178520_(-11651813)), LabelTextStyle.defaultStyle()).layout(this.translateWorldSpatial()));
        this.searchBox = this.addElement(new NineSliceTextInputElement(positionXY(147, 4).size(72, 12), CARD_BINDER_SLOT_9, Minecraft.m_91087_().f_91062_)
                .setTextColor(-11651813).layout(this.translateWorldSpatial()));
        // Each text change goes straight to the container's applyFilter; this screen does not
        // delay or batch it.
        this.searchBox.onTextChanged(this.f_97732_::applyFilter);
        // The "?" label has no action of its own; it only carries the search syntax tooltip, which
        // opens to the left.
        this.addElement(new LabelElement(positionXYZ(209, 6, 1).size(9, 9), new TextComponent("?")
                .m_130948_(Style.f_131099_.m_178520_(2135831835)), LabelTextStyle.center())
                .tooltip(Tooltips.multi(TooltipDirection.LEFT, () -> List.of(
                        (new TextComponent("Search for cards using the following syntax:")).m_130940_(ChatFormatting.WHITE),
                        (new TextComponent("  - §2[name]§r to search for Card names")).m_130940_(ChatFormatting.GRAY),
                        (new TextComponent("  - §2colors=red,green,blue,yellow§r to filter by colours of a card"))
                                .m_130940_(ChatFormatting.GRAY),
                        (new TextComponent("  - §2type[=]stat,arcane,evolution,resource§r to filter by the type of a card"))
                                .m_130940_(ChatFormatting.GRAY),
                        (new TextComponent("  - §2groups=foil,utility,defensive,essence,offensive§r to filter by card groups"))
                                .m_130940_(ChatFormatting.GRAY),
                        (new TextComponent("  - §2tier[</>/=][number]§r to filter by a cards tier")).m_130940_(ChatFormatting.GRAY)
                ))).layout(this.translateWorldSpatial()));
        // Back passes f_38840_ and 0 to m_105208_ when both f_96541_ and its f_91072_ are
        // non-null. It then calls previousPage in every case, so the local page changes even when
        // nothing was passed.
        this.addElement((new ButtonElement(positionXY(59, 95).size(13, 8), CARD_BINDER_BACK, () -> {
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
            }
            this.f_97732_.previousPage();
        }) {
            @Override
            public boolean isDisabled() {
                // Disabled on page 0 and on any lower value.
                return CardBinderScreen.this.f_97732_.getCurrentPage() <= 0;
            }
        }).layout(this.translateWorldSpatial()));
        // Next mirrors back, passing 1 and calling nextPage; it is disabled when canGoToPage
        // rejects the page after the current one.
        this.addElement((new ButtonElement(positionXY(204, 95).size(13, 8), CARD_BINDER_NEXT, () -> {
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 1);
            }
            this.f_97732_.nextPage();
        }) {
            @Override
            public boolean isDisabled() {
                return !CardBinderScreen.this.f_97732_.canGoToPage(CardBinderScreen.this.f_97732_.getCurrentPage() + 1);
            }
        }).layout(this.translateWorldSpatial()));
        this.addElement(new TextureGridElement(positionXY(133, 11), CARD_BINDER_BINDER, 1, 11, 6).layout(this.translateWorldSpatial()));
        this.addElement(new NineSliceElement(positionXYZ(221, 13, -5).size(30, 26), CARD_BINDER_BACKGROUND).layout(this.translateWorldSpatial()));
        // Deck slots get a null background here because the draw method paints them itself with
        // the arcane or normal inset. Card slots and deck input slots share the binder slot
        // background, and every other slot gets the inset item background.
        this.addElement(new SlotsElement(Spatials.zero(), this.f_97732_.f_38839_, slot -> {
            if (slot instanceof CardBinderContainer.CardSlot) {
                return CARD_BINDER_SLOT_BACKGROUND;
            } else if (slot instanceof CardBinderContainer.CardDeckInputSlot) {
                return CARD_BINDER_SLOT_BACKGROUND;
            } else if (slot instanceof CardDeckContainerMenu.DeckSlot deckSlot) {
                return null;
            }
            return INSET_ITEM_SLOT_BACKGROUND;
        }).layout(this.translateWorldSpatial()));
        // Sits at a negative x, left of the main panel; it starts hidden, and only the draw method
        // toggles it.
        this.tooltipContainer = this.addElement(new CustomTooltipContainerElement(positionXY(-120, 122).height(76).width(162))
                .layout(this.translateWorldSpatial()));
        this.tooltipContainer.setVisible(false);
        this.refreshTabs();
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Layout runs lazily on the first draw after needsLayout is set, against a zero spatial;
        // clearing the flag makes it run once per request.
        if (this.needsLayout) {
            this.layout(Spatials.zero());
            this.needsLayout = false;
        }

        // Takes the stack from the first CardDeckInputSlot in slot order; if no such slot exists,
        // deckItem keeps the f_41583_ value.
        ItemStack deckItem = ItemStack.f_41583_;
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot instanceof CardBinderContainer.CardDeckInputSlot) {
                deckItem = slot.m_7993_();
                break;
            }
        }


        // Lines come from the deck's addText on a fresh list, starting at index 0, with the
        // current tick from ClientScheduler. A stack that holds no card deck sets an empty list
        // instead of calling clear.
        if (!deckItem.m_41619_()) {
            List<Component> tooltipLines = new ArrayList<>();
            CardDeckItem.getCardDeck(deckItem)
                    .ifPresent(deck -> deck.addText(tooltipLines, tooltipLines.size(), TooltipFlag.Default.NORMAL, ClientScheduler.INSTANCE.getTick()));
            this.tooltipContainer.setText(tooltipLines);
        } else {
            this.tooltipContainer.clear();
        }
        this.renderBackgroundFill(poseStack);

        // The window background is drawn behind the side panel before the elements. Its rectangle
        // is the panel's world spatial moved 7 left, 7 up and 1 back in z, then grown by 14 each
        // way; for example, the 162×76 panel gets a 176×90 frame.
        if (!deckItem.m_41619_()) this.elementRenderer.render(DEFAULT_WINDOW_BACKGROUND, poseStack, Spatials.copy(this.tooltipContainer.getWorldSpatial())
                .translateX(-7).translateY(-7).translateZ(-1).add(Spatials.size(14, 14)));

        this.renderElements(poseStack, mouseX, mouseY, partialTick);

        // Visibility is updated only after renderElements has run for this call.
        if (!deckItem.m_41619_()) {
            if (!this.tooltipContainer.isVisible()) this.tooltipContainer.setVisible(true);
        } else {
            if (this.tooltipContainer.isVisible()) this.tooltipContainer.setVisible(false);
        }

        List<? extends CardDeckContainerMenu.DeckSlot> deckSlots = this.f_97732_.getDeckSlots();

        // Finds the bounding box of the active deck slots, those for which m_6659_ is true. The
        // first active slot seeds both corners, and each later slot lowers the first corner or
        // raises the last. If no slot is active, all four values stay -1 and no background is
        // drawn.
        if (!deckSlots.isEmpty()) {
            int firstSlotX = -1;
            int firstSlotY = -1;
            int lastSlotX = -1;
            int lastSlotY = -1;
            for (CardDeckContainerMenu.DeckSlot slot : deckSlots) {
                if (!slot.m_6659_())
                    continue;

                if (firstSlotX == -1 || firstSlotY == -1) {
                    firstSlotX = slot.f_40220_;
                    firstSlotY = slot.f_40221_;
                }

                if (lastSlotX == -1 || lastSlotY == -1) {
                    lastSlotX = slot.f_40220_;
                    lastSlotY = slot.f_40221_;
                }

                if (slot.f_40220_ < firstSlotX) {
                    firstSlotX = slot.f_40220_;
                }

                if (slot.f_40221_ < firstSlotY) {
                    firstSlotY = slot.f_40221_;
                }

                if (slot.f_40220_ > lastSlotX) {
                    lastSlotX = slot.f_40220_;
                }

                if (slot.f_40221_ > lastSlotY) {
                    lastSlotY = slot.f_40221_;
                }
            }

            if (firstSlotX != -1 && firstSlotY != -1 && lastSlotX != -1 && lastSlotY != -1) {
                // The background starts 7 left of and 7 above the top-left slot. It spans the
                // coordinate range plus one 18-wide slot plus 14 of border across and 13 down; for
                // example, active slots at x 8 and 62 give a width of 62 - 8 + 18 + 14 = 86.
                this.elementRenderer.render(CARD_BINDER_BACKGROUND, poseStack, firstSlotX + this.getGuiSpatial().x() - 7,
                        firstSlotY + this.getGuiSpatial().y() - 7, this.getGuiSpatial().z(), lastSlotX - firstSlotX + 18 + 14,
                        lastSlotY - firstSlotY + 18 + 13);
            }
        }


        // Each active deck slot gets its inset drawn one unit up and left of the slot position, in
        // GUI coordinates at the GUI's z.
        for (CardDeckContainerMenu.DeckSlot slot : deckSlots) {
            if (!slot.m_6659_()) continue;
            this.elementRenderer.render(slot.isArcaneOnly() ? INSET_ARCANE_CARD_SLOT_BACKGROUND : INSET_CARD_SLOT_BACKGROUND,
                    poseStack,
                    slot.f_40220_ + getGuiSpatial().x() - 1,
                    slot.f_40221_ + getGuiSpatial().y() - 1,
                    getGuiSpatial().z());
        }

        CardDeckContainer deckContainer = this.f_97732_.getDeckContainer();

        // Neighbour and inactive-card overlays appear only when a deck container exists, the stack
        // from m_142621_ passes m_41619_, and the slot under the mouse is a deck slot.
        if (deckContainer != null && this.f_97732_.m_142621_().m_41619_() && this.getSlotUnderMouse() instanceof CardDeckContainerMenu.DeckSlot deckSlot) {
            List<CardDeckContainer.SlotColor> matchingNeighbors = deckContainer
                    .getMatchingNeighbors(deckSlot.m_150661_());

            // Between m_85836_ and m_85849_, m_85837_ lifts the neighbour highlights by 500 in z.
            // Each neighbour's slotIndex indexes into getDeckSlots, and its colour is ORed with
            // 0x77000000.
            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.0, 500.0);
            matchingNeighbors.forEach(matchingNeighbor -> {
                Slot slot = this.f_97732_.getDeckSlots().get(matchingNeighbor.slotIndex());
                renderSlotHighlight(poseStack, slot.f_40220_ + this.f_97735_, slot.f_40221_ + this.f_97736_, 0, matchingNeighbor.color() | 0x77000000);
            });
            poseStack.m_85849_();

            // Every deck slot whose index isCardActive rejects gets a fixed-colour overlay lifted
            // by 200, lower than the 500 used for neighbours. This loop walks all container slots,
            // not only getDeckSlots.
            for (Slot slot : this.f_97732_.f_38839_) {
                if (slot instanceof CardDeckContainerMenu.DeckSlot deckkSlot) {
                    if (!deckContainer.isCardActive(deckkSlot.m_150661_())) {

                        poseStack.m_85836_();
                        poseStack.m_85837_(0.0, 0.0, 200.0);

                        renderSlotHighlight(poseStack, slot.f_40220_ + this.f_97735_, slot.f_40221_ + this.f_97736_, 0,
                                1895759872);

                        poseStack.m_85849_();
                    }
                }
            }
        }

        // Slots flagged isDeckModified get one of two overlay colours, depending on whether they
        // hold a stack; these are drawn with no z offset on every call, not only on hover.
        for (Slot slot : this.f_97732_.getDeckSlots().stream()
                .filter(CardDeckContainerMenu.DeckSlot::isDeckModified)
                .toList()) {
            if (slot instanceof CardDeckContainerMenu.DeckSlot deckkSlot) {
                ItemStack stack = deckkSlot.m_7993_();
                if (!stack.m_41619_()) {
                    renderSlotHighlight(poseStack, slot.f_40220_ + this.f_97735_, slot.f_40221_ + this.f_97736_, 0, 1890944759);
                } else {
                    renderSlotHighlight(poseStack, slot.f_40220_ + this.f_97735_, slot.f_40221_ + this.f_97736_, 0, 553582592);
                }
            }
        }


        // Slot items are drawn after all the slot backgrounds and overlays above, with debug
        // output and tooltips last.
        this.renderSlotItems(poseStack, mouseX, mouseY, partialTick);

        this.renderDebug(poseStack);
        this.renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * Returns the position of the first active slot in getDeckSlots order, not the smallest
     * coordinates that the draw method computes. With no active slot it returns a copy of the zero
     * spatial.
     */
    public IMutableSpatial getTopLeftDeckSlot() {
        Slot firstSlot = null;
        for (Slot slot : this.f_97732_.getDeckSlots()) {
            if (!slot.m_6659_() || firstSlot != null) continue;
            firstSlot = slot;
        }

        if (firstSlot == null) return Spatials.copy(Spatials.zero());

        return positionXY(firstSlot.f_40220_, firstSlot.f_40221_);
    }

    /**
     * Same as above for the last active slot in list order, with the same zero fallback.
     */
    public IMutableSpatial getBottomRightDeckSlot() {
        Slot lastSlot = null;
        for (Slot slot : this.f_97732_.getDeckSlots()) {
            if (!slot.m_6659_()) continue;
            lastSlot = slot;
        }

        if (lastSlot == null) return Spatials.copy(Spatials.zero());

        return positionXY(lastSlot.f_40220_, lastSlot.f_40221_);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.searchBox.isFocused()) {
            if (keyCode == 256) {
                this.searchBox.setFocused(false);
            } else {
                return this.searchBox.m_7933_(keyCode, scanCode, modifiers);
            }
        } else {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        return false;
    }

    /**
     * Rebuilds every tab from scratch. Existing TabElements are removed first so repeated calls do
     * not stack duplicates, and each tab's textures, icon offset and tooltip colour are fixed from
     * the filter state at build time.
     */
    private void refreshTabs() {
        this.elementStore.removeElements(TabElement.class);
        int x = 50;
        for (int i = 0; i < FILTER_ITEMS.size(); i++) {
            FilterItem item = FILTER_ITEMS.get(i);
            boolean isFirst = i == 0;
            boolean isLast = i == FILTER_ITEMS.size() - 1;

            boolean isActive = item.type().isActive.apply(this.f_97732_, item.key);
            boolean isFirstOfNewType = i > 0 && FILTER_ITEMS.get(i - 1).type() != item.type();

            // A 6-unit gap goes before the first tab of a new type unless that tab is the last.
            // With the current list, Arcane (index 4) gets the gap, but Foil, which is both a new
            // type and last, does not. Starting at 50, each tab then steps by the middle texture
            // width plus one.
            if (isFirstOfNewType && !isLast) x += 6;

            this.addElement((new TabElement(positionXY(x, -18),

                    new TextureAtlasElement(
                            isActive ?
                                    (isFirst ? CARD_BINDER_TAB_LEFT_SELECTED : isLast ? CARD_BINDER_TAB_RIGHT_SELECTED : CARD_BINDER_TAB_MIDDLE_SELECTED) :
                                    (isFirst ? CARD_BINDER_TAB_LEFT : isLast ? CARD_BINDER_TAB_RIGHT : CARD_BINDER_TAB_MIDDLE)),

                    new TextureAtlasElement(positionXY(4, isActive ? 5 : 7), item.icon()),

                    () -> {
                        // Reads the state again on click instead of reusing the captured isActive,
                        // then makes the add or remove filter call that matches the type.
                        boolean active = item.type().isActive.apply(this.f_97732_, item.key);
                        switch (item.type()) {
                            case CARD_TYPE -> {
                                if (!active) {
                                    this.f_97732_.addTypeFilter(item.key);
                                } else {
                                    this.f_97732_.removeTypeFilter(item.key);
                                }
                            }
                            case GROUP -> {
                                if (!active) {
                                    this.f_97732_.addGroupFilter(item.key);
                                } else {
                                    this.f_97732_.removeGroupFilter(item.key);
                                }
                            }
                            case COLOUR -> {
                                if (!active) {
                                    this.f_97732_.addColorFilter(item.key);
                                } else {
                                    this.f_97732_.removeColorFilter(item.key);
                                }
                            }
                        }

                        // Rebuilding is what updates this tab's textures and tooltip, which
                        // captured the state from before the click.
                        this.refreshTabs();
                    })

                    .tooltip(Tooltips.single(() -> ((new TextComponent(
                            String.valueOf(isActive ? ChatFormatting.GREEN : ChatFormatting.RED) + item.name))))))
                    .layout(this.translateWorldSpatial()));
            x += CARD_BINDER_TAB_MIDDLE.width() + 1;
        }
        ScreenLayout.requestLayout();
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();

        // holding left control over a deck slot suppresses the tooltip
        if (!InputConstants.m_84830_(window, 341) || !(this.getSlotUnderMouse() instanceof CardDeckContainerMenu.DeckSlot))
            super.renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * One filter tab: name is shown in the tooltip, key is passed to the container's filter
     * methods, type selects the state check and the add/remove pair, and icon is drawn on the tab.
     */
    public static record FilterItem(String name, String key, Type type, TextureAtlasRegion icon) {
        public enum Type {
            COLOUR(CardBinderContainer::hasColourFilter),
            CARD_TYPE(CardBinderContainer::hasTypeFilter),
            GROUP(CardBinderContainer::hasGroupFilter);

            /**
             * Reports whether a key is currently filtered in a container; both refreshTabs and
             * each tab's click handler call it.
             */
            public BiFunction<CardBinderContainer, String, Boolean> isActive;

            Type(BiFunction<CardBinderContainer, String, Boolean> isActive) {
                this.isActive = isActive;
            }
        }
    }

}
