/*
 * Builds the client screen for the transmogrification table: two background panels, a search box,
 * the container's slots, a gear model preview, a selector of discovered models, and rarity filter
 * tabs around the window edges. Typing in the search box and clicking a tab both write to static
 * fields (lastSearch, filter) and then ask the selector to refresh. The selector gets its
 * predicate from filterSupplier, which reads those fields, so the order is always: write the
 * state, then refresh. Choosing a model updates the container on the client and sends the id to
 * the server. Key presses reach the search box before any other handling.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.DiscoveredModelSelectElement;
import selnenor.vault.client.gui.framework.element.GearModelPreviewElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.OutputSlotElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.container.TransmogTableContainer;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.transmog.SelectDiscoveredModelMessage;
import selnenor.vault.util.function.Memo;
import selnenor.vault.www.Reward;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class TransmogTableScreen extends AbstractElementContainerScreen<TransmogTableContainer> {

    /**
     * Held so the search callback and tab clicks can call refreshElements after they change the
     * filter state.
     */
    protected DiscoveredModelSelectElement<?> discoveredModelSelector;

    /**
     * Static, so the chosen rarity tab outlives this screen instance and is shown again the next
     * time the screen is built. Both refreshTabs and filterSupplier read it.
     */
    protected static Filter filter = Filter.ALL;
    /**
     * Static like filter, so the constructor can seed the search box with the previous text.
     */
    protected static String lastSearch = "";
    protected NineSliceTextInputElement<?> searchInput;

    public TransmogTableScreen(
        TransmogTableContainer container, Inventory inventory, Component title
    ) {
        super(
            container, inventory, title,
            ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create
        );

        // 301 is the left panel (123) plus a 2 px gap plus the right panel (176).
        // computeTabPosition uses the same total as fullWidth.
        this.setGuiSize(Spatials.size(301, 187));

        int leftPanelWidth = 123;
        int leftPanelHeight = 187;
        this.addElement(new NineSliceElement<>(
            Spatials.positionXY(0, 0)
                .size(leftPanelWidth, leftPanelHeight),
            ScreenTextures.DEFAULT_WINDOW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        // The right panel starts at x 125, leaving a 2 px gap after the left panel.
        int rightPanelX = leftPanelWidth + 2;
        int rightPanelWidth = 176;
        this.addElement(new NineSliceElement<>(
            Spatials.positionXY(rightPanelX, 0)
                .size(rightPanelWidth, leftPanelHeight),
            ScreenTextures.DEFAULT_WINDOW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        this.addElement(new LabelElement<>(
            Spatials.positionXY(rightPanelX + 7, 6),
            new TextComponent("Transmogrification Table")
                .m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
            LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        // The height is the font metric plus 3 px. The box is seeded with lastSearch, so a rebuilt
        // screen shows the previous search.
        this.searchInput = this.addElement(new NineSliceTextInputElement<>(
            Spatials.positionXY(8, 4)
                .size(107, TextBorder.DEFAULT_FONT.get().f_92710_ + 3),
            ScreenTextures.INSET_GREY_BACKGROUND,
            TextBorder.DEFAULT_FONT.get()
        )
            .setPlaceholderText("Transmog Name...")
            .setText(lastSearch)
            .setTextColor(0xFF3F3F3F)
            .onTextChanged(text -> {
                lastSearch = text;
                // The selector is only assigned further down the constructor, so it can still be
                // null if this callback fires before then.
                if (this.discoveredModelSelector != null) {
                    this.discoveredModelSelector.refreshElements();
                }
            })
            .layout(this.translateWorldSpatial()));

        // Output slots are split out here so they get the crafting result background instead of
        // the plain slot inset.
        List<Slot> allSlots = this.m_6262_().f_38839_;
        List<Slot> normalSlots = allSlots.stream()
            .filter(slot -> !(slot instanceof RecipeOutputSlot))
            .toList();

        this.addElement(new SlotsElement<>(
            Spatials.zero(),
            normalSlots,
            ScreenTextures.INSET_ITEM_SLOT_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        allSlots.forEach(slot -> {
            // output slots get the crafting result background
            if (slot instanceof RecipeOutputSlot) {
                this.addElement(new OutputSlotElement(
                    Spatials.zero(),
                    slot,
                    ScreenTextures.INSET_CRAFTING_RESULT_SLOT_BACKGROUND
                ).layout(this.translateWorldSpatial()));
            }
        });

        // The label sits 10 px above the first slot in the container's list. get(0) requires the
        // container to have at least one slot.
        this.addElement(new LabelElement<>(
            Spatials.positionXY(allSlots.get(0).f_40220_, allSlots.get(0).f_40221_ - 10),
            inventory.m_7755_().m_6881_()
                .m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
            LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        this.addElement(new TextureAtlasElement<>(
            Spatials.positionXY(226, 44),
            ScreenTextures.PROGRESS_ARROW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        // The preview is driven by Memo.reactive over the container's preview stack, selected
        // model id and gear stack.
        this.addElement(new GearModelPreviewElement(
            Spatials.positionXY(132, 17),
            Spatials.size(51, 74),
            Memo.reactive(container::getPreviewItemStack, container::getSelectedModelId, container::getGearStack)
        ).layout(this.translateWorldSpatial()));

        // The outer supplier takes a snapshot of the active filter each time it is called, while
        // the inner predicate reads lastSearch on every test. A new tab is therefore seen only
        // when the supplier is called again, but a search change is seen even by a predicate that
        // was already handed out.
        Supplier<BiFunction<Item, ResourceLocation, Boolean>> filterSupplier = () -> {
            Filter active = TransmogTableScreen.filter;

            return (item, rl) -> {
                // For ALL, the rarity lookup still runs, but the second operand lets the test
                // pass. For any other tab, a model whose rarity differs is rejected; for example,
                // an EPIC model under the RARE tab returns false.
                if (ModConfigs.GEAR_MODEL_ROLL_RARITIES.getRarityOf(item, rl) != active.rarity && active != Filter.ALL) {
                    return false;
                }

                // A non-empty search keeps a model only if its item has an associated model
                // registry, that registry holds the id, and the display name contains the search
                // text ignoring case. For example, the search "Dragon" matches "Red Dragon Helm".
                // Any missing link yields false.
                if (!lastSearch.isEmpty()) {
                    return ModDynamicModels.REGISTRIES.getAssociatedRegistry(item)
                        .map(reg -> reg.get(rl)
                            .map(model -> {
                                String modelName = model.getDisplayName().toLowerCase();

                                return modelName.contains(lastSearch.toLowerCase());
                            })
                            .orElse(false)
                        )
                        .orElse(false);
                }

                return true;
            };
        };

        // Shows the observer models for the container's gear stack, narrowed by whatever predicate
        // filterSupplier currently produces.
        this.discoveredModelSelector = this.addElement(new DiscoveredModelSelectElement<>(
            Spatials.positionXY(8, 17)
                .height(162),
            5,
            container::getGearStack,
            ClientDiscoveredEntriesData.Models.getObserverModels(),
            filterSupplier,
            selectedModelId -> {
                // The container is updated locally before the message goes out, so the preview,
                // which reads getSelectedModelId, reflects the pick right away.
                container.selectModelId(selectedModelId);
                ModNetwork.sendToServer(new SelectDiscoveredModelMessage(selectedModelId));
            }
        ).layout(this.translateWorldSpatial()));

        // The text is re-derived from container.getGearStack() through the supplier, so it follows
        // whatever gear stack the container currently holds.
        this.addElement(new LabelElement<>(
            Spatials.positionXY(10, 21),
            Spatials.size(103, 40),
            (Supplier<Component>) () -> transmogRefusalText(container.getGearStack()),
            LabelTextStyle.wrap().left()
        ).layout(this.translateWorldSpatial()));

        // Builds the initial tab row. Later rebuilds happen from each tab's click handler.
        this.refreshTabs();
    }

    /**
     * Turns an optional refusal into its message coloured red. With no refusal it returns the
     * constant TextComponent.f_131282_.
     */
    private static Component transmogRefusalText(ItemStack gear) {
        return TransmogTableContainer.transmogRefusal(gear)
                .<Component>map(refusal -> refusal.message().m_130940_(ChatFormatting.RED))
                .orElse(TextComponent.f_131282_);
    }

    private void refreshTabs() {
        // Removes every existing tab before rebuilding, so repeated calls after clicks do not
        // stack duplicate tabs.
        this.elementStore.removeElements(TabElement.class);

        // Create counters for indexing in each direction.
        int idxLeft = 0, idxRight = 0, idxTop = 0, idxBottom = 0;

        // Iterates in enum declaration order, so indices follow that order within each edge. ALL,
        // SCRAPPY, COMMON and RARE take top indices 0 to 3; EPIC, OMEGA and SPECIAL take bottom
        // indices 0 to 2.
        for (Filter f : Filter.values()) {

            Filter.Direction direction = f.direction;

            boolean selected = f == TransmogTableScreen.filter;
            // A selected tab uses its edge's selected texture, and that texture's size is also
            // what computeTabPosition uses for placement.
            TextureAtlasRegion templateDefault = selected ? direction.selectedTexture : direction.defaultTexture;

            // Assign a stable index for this filter in its direction group
            int indexForDir = switch (direction) {
                case LEFT -> idxLeft++;
                case RIGHT -> idxRight++;
                case TOP -> idxTop++;
                case BOTTOM -> idxBottom++;
                default ->  0;
            };

            int[] pos = this.computeTabPosition(direction, indexForDir, templateDefault, selected);
            TextureAtlasRegion filterIcon = f.icon;

            // The icon sits 6 px in from the left. On bottom tabs its y is 3 normally and 9 when
            // selected; tabs on other edges use 6.
            this.addElement(new TabElement(
                Spatials.positionXY(pos[0], pos[1]),
                new TextureAtlasElement<>(Spatials.zero(), templateDefault),
                new TextureAtlasElement<>(
                    Spatials.positionXYZ(
                        6,
                        direction == Filter.Direction.BOTTOM ? (!selected ? 3 : 9) : 6,
                        4
                    ),
                    filterIcon
                ),
                () -> {
                    // Writes the new filter first, then refreshes the selector and rebuilds the
                    // tabs so the highlight moves to this tab.
                    TransmogTableScreen.filter = f;
                    this.discoveredModelSelector.refreshElements();
                    this.refreshTabs();
                }
            )
                .tooltip(f.tooltip)
                .layout(this.translateWorldSpatial()));
        }
    }

    /**
     * Returns {x, y} relative to the window origin for a tab on the given edge. The panel sizes
     * are repeated here and must stay in step with the constructor's layout.
     */
    private int[] computeTabPosition(
        Filter.Direction direction,
        int index,
        TextureAtlasRegion texture,
        boolean selected
    ) {
        int leftPanelWidth = 123;
        int rightPanelX = leftPanelWidth + 2;
        int rightPanelWidth = 176;
        // Evaluates to 301, the full window width set in the constructor.
        int fullWidth = leftPanelWidth + rightPanelWidth + 2;
        int fullHeight = 187;

        int x = 0, y = 0;

        switch (direction) {
            // Left tabs hang off the left edge at negative x. Each further index moves down by the
            // tab height plus 1 px, starting at y 2.
            case LEFT -> {
                // Place to the left of the whole GUI; selected tabs shift inward.
                x = -texture.width() + (selected ? 3 : 0);
                // vertical stacking: 1px spacing per tab
                y = 2 + index * (texture.height() + 1);
            }
            // Right tabs start at x 301, the right edge, or at 298 when selected.
            case RIGHT -> {
                // Place to the right of the whole GUI; selected tabs shift inward.
                x = fullWidth - (selected ? 3 : 0);
                // vertical stacking: 1px spacing per tab
                y = 2 + index * (texture.height() + 1);
            }
            // Top tabs run left to right from x 4. Index 0 is at 4, and index 1 is at 4 plus the
            // texture width plus 1.
            case TOP -> {
                // Place at the top of the whole GUI; selected tabs shift inward.
                x = 4 + index * (texture.width() + 1);
                // A selected top tab moves 4 px down so it overlaps the window edge. Unselected,
                // it sits entirely above y 0.
                y = -texture.height() + (selected ? 4 : 0);
            }
            case BOTTOM -> {
                // Place at the bottom of the whole GUI; selected tabs shift inward.
                x = 4 + index * (texture.width() + 1);
                // Bottom tabs start at y 187, the window's bottom edge, or at 183 when selected.
                y = fullHeight - (selected ? 4 : 0);
            }
            default -> {
            }
        }

        return new int[]{x, y};
    }

    /**
     * Maps six specific gear items to their own piece by identity comparison. Every other item
     * falls back to ARMOR.
     */
    private static Reward.ArmorPiece getRewardTypeForItem(Item item) {
        if (item == ModItems.SWORD) {
            return Reward.ArmorPiece.SWORD;
        } else if (item == ModItems.AXE) {
            return Reward.ArmorPiece.AXE;
        } else if (item == ModItems.WAND) {
            return Reward.ArmorPiece.WAND;
        } else if (item == ModItems.FOCUS) {
            return Reward.ArmorPiece.FOCUS;
        } else if (item == ModItems.SHIELD) {
            return Reward.ArmorPiece.SHIELD;
        } else if (item == ModItems.MAGNET) {
            return Reward.ArmorPiece.MAGNET;
        }

        return Reward.ArmorPiece.ARMOR;
    }

    /**
     * Each constant pairs a tab icon, the rarity it keeps (null for ALL), the edge it sits on and
     * its tooltip. The order of the constants decides the tab order.
     */
    private enum Filter {
        ALL(ScreenTextures.ICON_COMPASS, null, false, Direction.TOP, Tooltips.single(() -> new TextComponent("All"))),
        SCRAPPY(ScreenTextures.ICON_SCRAPPY, VaultGearRarity.SCRAPPY, false, Direction.TOP, Tooltips.single(() -> new TextComponent("Scrappy").m_130948_(Style.f_131099_.m_131148_(VaultGearRarity.SCRAPPY.getColor())))),
        COMMON(ScreenTextures.ICON_COMMON, VaultGearRarity.COMMON, false, Direction.TOP, Tooltips.single(() -> new TextComponent("Common").m_130948_(Style.f_131099_.m_131148_(VaultGearRarity.COMMON.getColor())))),
        RARE(ScreenTextures.ICON_RARE, VaultGearRarity.RARE, false, Direction.TOP, Tooltips.single(() -> new TextComponent("Rare").m_130948_(Style.f_131099_.m_131148_(VaultGearRarity.RARE.getColor())))),
        EPIC(ScreenTextures.ICON_EPIC, VaultGearRarity.EPIC, false, Direction.BOTTOM, Tooltips.single(() -> new TextComponent("Epic").m_130948_(Style.f_131099_.m_131148_(VaultGearRarity.EPIC.getColor())))),
        OMEGA(ScreenTextures.ICON_OMEGA, VaultGearRarity.OMEGA, false, Direction.BOTTOM, Tooltips.single(() -> new TextComponent("Omega").m_130948_(Style.f_131099_.m_131148_(VaultGearRarity.OMEGA.getColor())))),
        SPECIAL(ScreenTextures.ICON_SPECIAL, VaultGearRarity.SPECIAL, false, Direction.BOTTOM, Tooltips.single(() -> new TextComponent("Special").m_130948_(Style.f_131099_.m_131148_(VaultGearRarity.SPECIAL.getColor()))));

        private final TextureAtlasRegion icon;
        private final VaultGearRarity rarity;
        /**
         * Every constant passes false here, so the undiscovered branch of getFilter is never taken
         * with these constants.
         */
        private final boolean undiscovered;
        private final Direction direction;
        private final ITooltipRenderFunction tooltip;

        private Filter(TextureAtlasRegion icon, VaultGearRarity rarity, boolean undiscovered, Direction direction, ITooltipRenderFunction tooltip) {
            this.icon = icon;
            this.rarity = rarity;
            this.undiscovered = undiscovered;
            this.direction = direction;
            this.tooltip = tooltip;
        }

        /**
         * Builds a predicate. undiscovered takes precedence and keeps ids absent from the observer
         * models; otherwise a null rarity keeps everything; otherwise only models whose configured
         * rarity equals this one are kept.
         */
        public BiFunction<Item, ResourceLocation, Boolean> getFilter() {
            if (this.undiscovered) {
                return (item, rl) -> !ClientDiscoveredEntriesData.Models.getObserverModels().get().contains(rl);
            } else if (this.rarity == null) {
                return (item, rl) -> true;
            } else {
                return (item, rl) -> ModConfigs.GEAR_MODEL_ROLL_RARITIES.getRarityOf(item, rl) == this.rarity;
            }
        }

        /**
         * Side indicates which border (edge) the tab is attached to.
         */
        enum Direction {
            /**
             * Each edge carries default, selected and disabled tab backgrounds. refreshTabs picks
             * between the first two.
             */
            TOP(ScreenTextures.TAB_BACKGROUND_TOP, ScreenTextures.TAB_BACKGROUND_TOP_SELECTED, ScreenTextures.TAB_BACKGROUND_TOP_DISABLED),
            BOTTOM(ScreenTextures.TAB_BACKGROUND_BOTTOM, ScreenTextures.TAB_BACKGROUND_BOTTOM_SELECTED, ScreenTextures.TAB_BACKGROUND_BOTTOM_DISABLED),
            LEFT(ScreenTextures.TAB_BACKGROUND_LEFT, ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED, ScreenTextures.TAB_BACKGROUND_LEFT_DISABLED),
            RIGHT(ScreenTextures.TAB_BACKGROUND_RIGHT, ScreenTextures.TAB_BACKGROUND_RIGHT_SELECTED, ScreenTextures.TAB_BACKGROUND_RIGHT_DISABLED)
            ;

            public final TextureAtlasRegion defaultTexture;
            public final TextureAtlasRegion selectedTexture;
            public final TextureAtlasRegion disabledTexture;

            Direction(TextureAtlasRegion defaultTexture, TextureAtlasRegion selectedTexture, TextureAtlasRegion disabledTexture) {
                this.defaultTexture = defaultTexture;
                this.selectedTexture = selectedTexture;
                this.disabledTexture = disabledTexture;
            }
        }
    }

    @Override
    public boolean m_7933_(int pKeyCode, int pScanCode, int pModifiers) {
        // The key object built from the code pair is what the mapping check below compares
        // against.
        InputConstants.Key key = InputConstants.m_84827_(pKeyCode, pScanCode);

        // The search box gets the key first. If it consumes the key, nothing else sees it.
        if (this.searchInput.m_7933_(pKeyCode, pScanCode, pModifiers)) {
            return true;
        }

        // Because && binds tighter than ||, key code 256 always reaches m_7379_, while the mapped
        // key reaches it only when the search box is unfocused.
        if (pKeyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key) && !this.searchInput.isFocused()) {
            this.m_7379_();
            return true;
        } else {
            // While the search box has focus, remaining keys are reported as unhandled and never
            // passed on to super.m_7933_.
            if (this.searchInput.isFocused()) return false;

            return super.m_7933_(pKeyCode, pScanCode, pModifiers);
        }
    }
}
