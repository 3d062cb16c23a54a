/*
 * Runs the client screen of a vault storage chest. The constructor adds window elements according
 * to the chest kind's traits, and the sort, deposit-all, slot-filter and pipes controls send
 * serverbound messages. For searchable kinds, each foreground pass rebuilds rarity and item-type
 * filter chips from the chest's current stacks, then dims every chest slot that fails the search
 * text or the active chips. A per-slot SlotDescription cache holds each stack's rarity key and its
 * lowercased search text, and reuses them while the slot keeps the same or an equal stack. Left
 * clicks on chips toggle the active sets, and keys reach the search box before the screen.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.storage.VaultStorageChestKind;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.GlyphButtonElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.NineSliceTextInputElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.ToggleSwitchElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.PixelGlyph;
import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.tool.JewelItem;
import selnenor.vault.network.message.ServerboundStorageChestOrganiseMessage;
import selnenor.vault.network.message.ServerboundStorageChestPipesMessage;
import selnenor.vault.network.message.ServerboundStorageChestSlotFilterMessage;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class VaultStorageChestScreen extends AbstractElementContainerScreen<VaultStorageChestContainer>
{
    /**
     * Opaque ARGB colour shared by the title label, the inventory label and the search text.
     */
    private static final int LABEL_COLOR = 0xFF3F3F3F;

    /**
     * ARGB with an alpha of 0xC8 rather than 0xFF, so dimmed items stay faintly visible under the
     * overlay.
     */
    private static final int NON_MATCHING_SLOT_COLOR = 0xC81E1E1E;

    /**
     * Button and switch positions below are in GUI-local pixels, relative to the window's top-left
     * corner.
     */
    private static final int SLOT_FILTER_BUTTON_X = 157;
    private static final int SLOT_FILTER_BUTTON_Y = 3;

    private static final int PIPES_SWITCH_X = 150;
    /**
     * Used when the slot filter button at x 157 exists, moving the switch left so the two do not
     * overlap.
     */
    private static final int PIPES_SWITCH_NEXT_TO_SLOT_FILTER_X = 137;
    private static final int PIPES_SWITCH_Y = 5;

    private static final int SORT_BUTTON_X = 77;
    private static final int SORT_BUTTON_Y = 4;

    private static final int DEPOSIT_BUTTON_X = 158;
    /**
     * The deposit button sits this many pixels above the player inventory top, so it moves with
     * the chest kind's layout.
     */
    private static final int DEPOSIT_BUTTON_ABOVE_INVENTORY = 13;

    private static final int CHIP_SIZE = 18;
    /**
     * Width of a chip column's background: one 18-pixel chip plus 3 pixels of padding on each
     * side, 18 + 2 * 3 = 24.
     */
    private static final int CHIP_STRIP_WIDTH = 24;
    private static final int CHIP_STRIP_GAP = 1;
    private static final int CHIP_STRIP_PADDING = 3;

    /**
     * Offset and size of the coloured square drawn inside a rarity chip.
     */
    private static final int CHIP_SWATCH_INSET = 4;
    private static final int CHIP_SWATCH_SIZE = 10;
    private static final int CHIP_SWATCH_BORDER_RGB = 0x1E1E1E;
    /**
     * Full ARGB values, used as they are for the active outline and the translucent hover fill.
     */
    private static final int CHIP_ACTIVE_RGB = 0xFFFFFF55;
    private static final int CHIP_HOVER_RGB = 0x80FFFFFF;

    /**
     * Plain RGB without alpha, like the values rarityRgb returns; alpha is added where the swatch
     * is drawn.
     */
    private static final int UNIDENTIFIED_RGB = 0x8B8B8B;
    /**
     * Marker rarity key for vault gear that is not identified; it never collides with a rarity
     * enum name, so rarityRank and rarityRgb test for it before calling valueOf.
     */
    private static final String UNIDENTIFIED_KEY = "unidentified";

    /**
     * Picks the column a chip is drawn in and the active set a click on it toggles.
     */
    private enum ChipKind
    {
        RARITY,
        ITEM_TYPE
    }

    /**
     * A clickable filter chip. Rarity chips sit in a column left of the chest, item-type chips in a column right of it.
     */
    private record FilterChip(ChipKind kind, String rarityKey, @Nullable Item itemType, ItemStack icon, int rgb, Component name, int x, int y)
    {
        /**
         * Hit test in GUI-local coordinates over a half-open square; a chip at x -22 covers -22 up
         * to but not including -4.
         */
        boolean contains(double localX, double localY)
        {
            return localX >= this.x && localX < this.x + CHIP_SIZE && localY >= this.y && localY < this.y + CHIP_SIZE;
        }
    }

    /**
     * The player whose tooltips feed the search text and who is passed when the pipes setting
     * changes.
     */
    private final Player viewer;
    /**
     * Null when the kind lacks SEARCHABLE; the render and key handlers check for null before using
     * it.
     */
    @Nullable
    private final NineSliceTextInputElement<?> searchInput;

    /** Cached search text and rarity per slot index. */
    private final Map<Integer, SlotDescription> descriptionBySlot = new HashMap<>();
    /**
     * Selected rarity keys; empty means no rarity filtering, and several keys match a slot whose
     * key is any one of them.
     */
    private final Set<String> activeRarities = new HashSet<>();
    /**
     * Selected item types, combined the same way: empty means no filtering, and any member
     * matches.
     */
    private final Set<Item> activeItemTypes = new HashSet<>();
    /**
     * Layout from the latest foreground pass; clicks and tooltips hit-test against it, and it
     * starts empty so input before the first draw falls through to the parent screen.
     */
    private List<FilterChip> chips = List.of();

    public VaultStorageChestScreen(VaultStorageChestContainer menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        // Kept from the inventory so search text is built with this player's tooltips.
        this.viewer = inventory.f_35978_;

        VaultStorageChestKind kind = menu.getKind();
        int playerTop = VaultStorageChestContainer.getPlayerInventoryTop(kind);
        // The window ends 83 pixels below the player inventory top, so its height follows each
        // kind's chest rows.
        this.setGuiSize(Spatials.size(176, playerTop + 83));

        // The background element is resized to the GUI's own size in every layout pass.
        this.addElement(new NineSliceElement(this.getGuiSpatial(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout((screen, gui, parent, world) -> world.translateXY(gui).size(Spatials.copy(gui))));

        this.addElement(new LabelElement(Spatials.positionXY(8, 6), title.m_6881_().m_130948_(Style.f_131099_.m_178520_(LABEL_COLOR)), LabelTextStyle.defaultStyle())
            .layout((screen, gui, parent, world) -> world.translateXY(gui)));

        // The inventory label sits 11 pixels above the player inventory top.
        this.addElement(new LabelElement(Spatials.positionXY(8, playerTop - 11), inventory.m_5446_().m_6881_().m_130948_(Style.f_131099_.m_178520_(LABEL_COLOR)), LabelTextStyle.defaultStyle())
            .layout((screen, gui, parent, world) -> world.translateXY(gui)));

        this.addElement(new SlotsElement(this)
            .layout((screen, gui, parent, world) -> world.positionXY(gui)));

        // The same SEARCHABLE trait also turns on the filter chips in m_7027_, so the chips only
        // exist alongside the search box.
        if(kind.has(VaultStorageChestKind.Trait.SEARCHABLE))
        {
            this.searchInput = this.addElement(new NineSliceTextInputElement(Spatials.positionXY(91, 4).size(78, 12),
                ScreenTextures.INSET_GREY_BACKGROUND, Minecraft.m_91087_().f_91062_)
                .setTextColor(LABEL_COLOR)
                .tooltip(() -> new TranslatableComponent("screen.the_vault.storage_chest.search"))
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        }
        else
        {
            this.searchInput = null;
        }

        if(kind.has(VaultStorageChestKind.Trait.SORTABLE))
        {
            // Sorting happens on the server; the second tooltip line only names the order used for
            // GILDED chests or for other kinds.
            this.addElement(new GlyphButtonElement(SORT_BUTTON_X, SORT_BUTTON_Y, PixelGlyph.SORT_CATEGORY,
                () -> ServerboundStorageChestOrganiseMessage.send(ServerboundStorageChestOrganiseMessage.Action.SORT))
                .tooltip(Tooltips.multi(() -> List.of(
                    new TextComponent("Sort"),
                    new TextComponent(kind == VaultStorageChestKind.GILDED
                        ? "By affix, then value and size" : "By gear type, then rarity and level").m_130940_(ChatFormatting.GRAY))))
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        }

        if(kind.has(VaultStorageChestKind.Trait.DEPOSIT_ALL))
        {
            // The disabled state and the tooltip count are suppliers, read from the container's
            // deposit preview each time they are asked for.
            this.addElement(new GlyphButtonElement(DEPOSIT_BUTTON_X, playerTop - DEPOSIT_BUTTON_ABOVE_INVENTORY, PixelGlyph.DEPOSIT_ALL,
                () -> ServerboundStorageChestOrganiseMessage.send(ServerboundStorageChestOrganiseMessage.Action.DEPOSIT_ALL))
                .idleGlyphRgb(() -> 0x55FF55)
                .setDisabled(() -> !menu.getDepositPreview().hasAnything())
                .tooltip(Tooltips.multi(() -> this.depositTooltip(kind, menu.getDepositPreview().count())))
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        }

        boolean hasSlotFilter = kind.has(VaultStorageChestKind.Trait.SLOT_FILTER);
        if(hasSlotFilter)
        {
            // The tooltip is drawn to the right and reports the current filter state through
            // describeSlotFilter.
            this.addElement(new GlyphButtonElement(SLOT_FILTER_BUTTON_X, SLOT_FILTER_BUTTON_Y, PixelGlyph.SLOT_FILTER, ServerboundStorageChestSlotFilterMessage::toggleSlotFilters)
                .tooltip((tooltipRenderer, matrixStack, tooltipX, tooltipY, tooltipFlag) ->
                {
                    tooltipRenderer.renderComponentTooltip(matrixStack, this.describeSlotFilter(), tooltipX, tooltipY, TooltipDirection.RIGHT);
                    return true;
                })
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        }
        // The pipes switch is shown only when the chest is linked to a player and the container
        // says the viewer owns it.
        if(kind.has(VaultStorageChestKind.Trait.LINKED_TO_PLAYER) && menu.doesViewerOwnChest())
        {
            // Shifts the switch left from 150 to 137 when the slot filter button is also present.
            int pipesSwitchX = hasSlotFilter ? PIPES_SWITCH_NEXT_TO_SLOT_FILTER_X : PIPES_SWITCH_X;
            // The switch reads its state from the container on every query, so it reflects
            // whatever togglePipesTakeOut last set.
            this.addElement(ToggleSwitchElement.landscape(Spatials.positionXY(pipesSwitchX, PIPES_SWITCH_Y), menu::doPipesTakeOut, this::togglePipesTakeOut)
                .tooltip((tooltipRenderer, matrixStack, tooltipX, tooltipY, tooltipFlag) ->
                {
                    tooltipRenderer.renderComponentTooltip(matrixStack, this.describePipesTakeOut(), tooltipX, tooltipY, TooltipDirection.RIGHT);
                    return true;
                })
                .layout((screen, gui, parent, world) -> world.translateXY(gui)));
        }
    }

    private List<Component> describePipesTakeOut()
    {
        // Builds an on/off heading in green or red, then a grey explanation line.
        boolean pipesCanTakeOut = this.m_6262_().doPipesTakeOut();
        Component state = new TranslatableComponent(pipesCanTakeOut ? "options.on" : "options.off")
            .m_130940_(pipesCanTakeOut ? ChatFormatting.GREEN : ChatFormatting.RED);

        return List.of(
            new TranslatableComponent("screen.the_vault.storage_chest.pipes_take_out").m_130946_(": ").m_7220_(state),
            new TranslatableComponent("screen.the_vault.storage_chest.pipes_take_out.tooltip").m_130940_(ChatFormatting.GRAY)
        );
    }

    private List<Component> describeSlotFilter()
    {
        // Same layout as the pipes tooltip, but the grey line changes with the filter state.
        boolean filtered = this.m_6262_().hasSlotFilters();
        Component state = new TranslatableComponent(filtered ? "options.on" : "options.off")
            .m_130940_(filtered ? ChatFormatting.GREEN : ChatFormatting.RED);

        return List.of(
            new TranslatableComponent("screen.the_vault.storage_chest.slot_filter").m_130946_(": ").m_7220_(state),
            new TranslatableComponent(filtered ? "screen.the_vault.storage_chest.slot_filter.tooltip_on"
                : "screen.the_vault.storage_chest.slot_filter.tooltip_off").m_130940_(ChatFormatting.GRAY)
        );
    }

    private void togglePipesTakeOut()
    {
        // The flipped value is computed once so the container and the server message get the same
        // value.
        boolean pipesCanTakeOut = !this.m_6262_().doPipesTakeOut();
        this.m_6262_().setPipesCanTakeOut(this.viewer, pipesCanTakeOut);
        ServerboundStorageChestPipesMessage.setPipesCanTakeOut(pipesCanTakeOut);
    }

    @Override
    protected void m_7027_(@Nonnull PoseStack matrixStack, int x, int y)
    {
        // Coordinates here are GUI-local, which is why slot and chip positions are used without
        // adding the window offset.
        VaultStorageChestKind kind = this.m_6262_().getKind();
        if(kind.has(VaultStorageChestKind.Trait.SEARCHABLE))
        {
            // Rebuilt on every pass so the chips follow items added to or taken from the chest.
            this.chips = this.buildChips();
            this.drawChips(matrixStack, x, y);
        }

        // Trimmed and lowercased the same way as the cached search text, so matching ignores case
        // and surrounding spaces.
        String query = this.searchInput == null ? "" : this.searchInput.getText().trim().toLowerCase(Locale.ROOT);
        // With no text and no active chip, nothing is dimmed.
        if(query.isEmpty() && this.activeRarities.isEmpty() && this.activeItemTypes.isEmpty())
        {
            return;
        }

        // Darken every chest slot that the search or the chips filter out, drawn above the item icons
        RenderSystem.m_69465_();
        matrixStack.m_85836_();
        matrixStack.m_85837_(0, 0, 300);
        // Only indices below getSlotCount are checked, so player inventory slots are never dimmed.
        for(int slotIndex = 0; slotIndex < kind.getSlotCount(); slotIndex++)
        {
            Slot slot = this.m_6262_().f_38839_.get(slotIndex);
            // An empty slot has rarity key "", which is never in activeRarities, so any active
            // rarity chip dims empty slots as well.
            if(slot.m_6657_() && !this.matches(slotIndex, slot.m_7993_(), query))
            {
                // Covers the 16 by 16 item area at the slot's position.
                m_93172_(matrixStack, slot.f_40220_, slot.f_40221_, slot.f_40220_ + 16, slot.f_40221_ + 16, NON_MATCHING_SLOT_COLOR);
            }
        }
        matrixStack.m_85849_();
        RenderSystem.m_69482_();
    }

    private List<Component> depositTooltip(VaultStorageChestKind kind, int depositable)
    {
        // GILDED chests name jewels and other kinds name gear; the third line shows the count, or
        // "Nothing to deposit" when depositable is 0.
        String what = kind == VaultStorageChestKind.GILDED ? "jewels" : "gear";
        return List.of(
            new TextComponent("Deposit all " + what),
            new TextComponent("From your inventory and backpacks").m_130940_(ChatFormatting.GRAY),
            depositable > 0
                ? new TextComponent("To deposit: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(TextUtil.fullNumber(depositable)).m_130940_(ChatFormatting.WHITE))
                : new TextComponent("Nothing to deposit").m_130940_(ChatFormatting.GRAY),
            new TextComponent("Your hotbar and what you wear stay").m_130940_(ChatFormatting.DARK_GRAY)
        );
    }

    private SlotDescription describedSlot(int slotIndex, ItemStack stack)
    {
        // Three cases: the same stack instance, a different but equal stack, or a new description.
        SlotDescription cached = this.descriptionBySlot.get(slotIndex);
        if(cached != null && cached.seenStack == stack)
        {
            return cached; // Same stack instance, nothing to recompute
        }
        // Recording the new instance lets the next frame take the cheaper identity check.
        if(cached != null && ItemStack.m_41728_(cached.stackCopy, stack))
        {
            cached.seenStack = stack; // A different but equal stack, text and rarity stay valid
            return cached;
        }

        // A changed or first-seen stack gets a fresh description; its search text is only built
        // when a query needs it.
        cached = new SlotDescription(stack, rarityKeyOf(stack));
        this.descriptionBySlot.put(slotIndex, cached);
        return cached;
    }

    private boolean matches(int slotIndex, ItemStack stack, String query)
    {
        // Search text, rarity set and item-type set must all pass; for example, query "sword" with
        // rarity chip A active keeps only slots whose text contains "sword" and whose rarity key
        // is A.
        SlotDescription described = this.describedSlot(slotIndex, stack);

        // Search text is only requested when there is a query, so its first build is delayed until
        // the player types.
        if(!query.isEmpty() && !described.searchText(this::describeForSearch).contains(query))
        {
            return false;
        }
        if(!this.activeRarities.isEmpty() && !this.activeRarities.contains(described.rarityKey))
        {
            return false;
        }

        return this.activeItemTypes.isEmpty() || this.activeItemTypes.contains(stack.m_41720_());
    }

    /** Lower-cased tooltip text plus the rarity's name, so searching a rarity also finds its items. */
    private String describeForSearch(ItemStack stack)
    {
        // Tooltip lines are joined with newlines so the end of one line and the start of the next
        // do not run together into a false match.
        String tooltipText = stack.m_41651_(this.viewer, TooltipFlag.Default.NORMAL).stream()
            .map(Component::getString)
            .collect(Collectors.joining("\n"));

        String rarityKey = rarityKeyOf(stack);
        // Non-gear and unidentified stacks add no rarity name; jewels use the jewel wording when
        // it has a translation.
        String rarityName = rarityKey.isEmpty() || rarityKey.equals(UNIDENTIFIED_KEY)
            ? ""
            : rarityName(rarityKey, stack.m_41720_() instanceof JewelItem).getString();

        return (tooltipText + "\n" + rarityName).toLowerCase(Locale.ROOT);
    }

    private List<FilterChip> buildChips()
    {
        // LinkedHashMap keeps slot order; the rank value is used only to sort the rarity column
        // below.
        Map<String, Integer> rarities = new LinkedHashMap<>(); // rarity key -> rank, seen order
        Map<Item, ItemStack> itemTypes = new LinkedHashMap<>();

        VaultStorageChestKind kind = this.m_6262_().getKind();
        for(int slotIndex = 0; slotIndex < kind.getSlotCount(); slotIndex++)
        {
            ItemStack stack = this.m_6262_().f_38839_.get(slotIndex).m_7993_();
            if(stack.m_41619_())
            {
                continue;
            }
            // Reads the rarity from the slot cache, so the rebuild on every frame does not read
            // gear data again for unchanged stacks.
            String rarityKey = this.describedSlot(slotIndex, stack).rarityKey;
            if(!rarityKey.isEmpty())
            {
                rarities.put(rarityKey, rarityRank(rarityKey));
            }
            // The first stack of each item becomes that type's chip icon, and the column follows
            // first-seen slot order.
            itemTypes.putIfAbsent(stack.m_41720_(), stack);
        }

        // Active filters whose items left the chest are dropped
        this.activeRarities.retainAll(rarities.keySet());
        // Without this pruning, a filter whose chip disappeared could not be clicked off and would
        // keep dimming slots.
        this.activeItemTypes.retainAll(itemTypes.keySet());

        List<FilterChip> built = new ArrayList<>();

        // Left column: rarity chips, highest rarity first
        int top = VaultStorageChestContainer.getChestSlotsTop(kind);
        // Sorted by descending rank, so the highest rarity ordinal comes first and unidentified,
        // at rank -1, comes last.
        List<String> orderedRarities = rarities.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .map(Map.Entry::getKey)
            .toList();
        // -18 - 1 - 3 = -22, so the strip spans -25 to -1 and leaves a 1-pixel gap before the
        // window's left edge at 0.
        int chipX = -CHIP_SIZE - CHIP_STRIP_GAP - CHIP_STRIP_PADDING;
        for(int i = 0; i < orderedRarities.size(); i++)
        {
            String rarityKey = orderedRarities.get(i);
            // Rarity chips draw a swatch instead of an icon; in GILDED chests their names use the
            // jewel wording.
            built.add(new FilterChip(ChipKind.RARITY, rarityKey, null, ItemStack.f_41583_,
                rarityRgb(rarityKey), rarityName(rarityKey, kind == VaultStorageChestKind.GILDED), chipX, top + i * CHIP_SIZE));
        }

        // Right column: item-type chips, only when the chest holds more than one item type
        if(itemTypes.size() > 1)
        {
            // Mirrors the left column: the strip starts 1 pixel to the right of x = f_97726_, with
            // chips 3 pixels further in.
            int typeX = this.f_97726_ + CHIP_STRIP_GAP + CHIP_STRIP_PADDING;
            int i = 0;
            for(Map.Entry<Item, ItemStack> type : itemTypes.entrySet())
            {
                // Item-type chips carry an empty rarity key and colour 0; the name comes from a
                // fresh stack of the item, not from the sample stack in the chest.
                built.add(new FilterChip(ChipKind.ITEM_TYPE, "", type.getKey(), type.getValue(),
                    0, new ItemStack(type.getKey()).m_41786_(), typeX, top + i * CHIP_SIZE));
                i++;
            }
        }

        return built;
    }

    private void drawChips(PoseStack matrixStack, int mouseX, int mouseY)
    {
        // Strips are drawn before the chips so the chips sit on top of their backgrounds.
        this.drawChipStrip(matrixStack, ChipKind.RARITY);
        this.drawChipStrip(matrixStack, ChipKind.ITEM_TYPE);

        // Converts the mouse position into the same GUI-local space as the chip coordinates.
        double localX = mouseX - this.f_97735_;
        double localY = mouseY - this.f_97736_;

        for(FilterChip chip : this.chips)
        {
            // Slot background behind each chip
            ScreenTextures.INSET_ITEM_SLOT_BACKGROUND.blit(matrixStack, chip.x(), chip.y(), 0, CHIP_SIZE, CHIP_SIZE);

            // The inner area starts 1 pixel inside the slot background's border.
            int innerX = chip.x() + 1;
            int innerY = chip.y() + 1;

            if(chip.kind() == ChipKind.RARITY)
            {
                // The swatch starts 1 + 4 - 1 = 4 pixels into the chip; a dark square 1 pixel
                // larger on each side is drawn first to form its border.
                int swatchX = innerX + CHIP_SWATCH_INSET - 1;
                int swatchY = innerY + CHIP_SWATCH_INSET - 1;
                m_93172_(matrixStack, swatchX - 1, swatchY - 1, swatchX + CHIP_SWATCH_SIZE + 1, swatchY + CHIP_SWATCH_SIZE + 1, 0xFF1E1E1E);
                // ORing in 0xFF000000 makes the RGB-only rarity colour opaque.
                m_93172_(matrixStack, swatchX, swatchY, swatchX + CHIP_SWATCH_SIZE, swatchY + CHIP_SWATCH_SIZE, 0xFF000000 | chip.rgb());
            }
            else
            {
                this.f_96542_.m_115123_(chip.icon(), innerX, innerY);
            }

            // Four 1-pixel fills outline the active chip's 18-pixel square.
            if(this.isChipActive(chip))
            {
                m_93172_(matrixStack, chip.x(), chip.y(), chip.x() + CHIP_SIZE, chip.y() + 1, CHIP_ACTIVE_RGB);
                m_93172_(matrixStack, chip.x(), chip.y() + CHIP_SIZE - 1, chip.x() + CHIP_SIZE, chip.y() + CHIP_SIZE, CHIP_ACTIVE_RGB);
                m_93172_(matrixStack, chip.x(), chip.y(), chip.x() + 1, chip.y() + CHIP_SIZE, CHIP_ACTIVE_RGB);
                m_93172_(matrixStack, chip.x() + CHIP_SIZE - 1, chip.y(), chip.x() + CHIP_SIZE, chip.y() + CHIP_SIZE, CHIP_ACTIVE_RGB);
            }

            if(chip.contains(localX, localY))
            {
                // The hover fill covers the 16 by 16 inner area.
                m_93172_(matrixStack, innerX, innerY, innerX + CHIP_SIZE - 2, innerY + CHIP_SIZE - 2, CHIP_HOVER_RGB);
            }
        }
    }

    /** Draws the window background behind one column of chips. */
    private void drawChipStrip(PoseStack matrixStack, ChipKind kind)
    {
        // Uses the first chip of the column as its origin; for example, 3 chips give a strip 3 *
        // 18 + 6 = 60 pixels tall.
        List<FilterChip> chipsOfKind = this.chips.stream().filter(chip -> chip.kind() == kind).toList();
        if(chipsOfKind.isEmpty())
        {
            return;
        }

        int stripX = chipsOfKind.get(0).x() - CHIP_STRIP_PADDING;
        int stripY = chipsOfKind.get(0).y() - CHIP_STRIP_PADDING;
        ScreenTextures.DEFAULT_WINDOW_BACKGROUND.blit(matrixStack, stripX, stripY, 0, CHIP_STRIP_WIDTH, chipsOfKind.size() * CHIP_SIZE + CHIP_STRIP_PADDING * 2);
    }

    private boolean isChipActive(FilterChip chip)
    {
        // Item-type chips are looked up by their Item, rarity chips by their rarity key.
        return chip.kind() == ChipKind.RARITY ? this.activeRarities.contains(chip.rarityKey()) : this.activeItemTypes.contains(chip.itemType());
    }

    @Nullable
    private FilterChip chipAt(double mouseX, double mouseY)
    {
        // Returns the first hit; the two columns lie on opposite sides of the window, so at most
        // one chip can contain a point.
        double localX = mouseX - this.f_97735_;
        double localY = mouseY - this.f_97736_;
        for(FilterChip chip : this.chips)
        {
            if(chip.contains(localX, localY))
            {
                return chip;
            }
        }

        return null;
    }

    /** Screen areas covered by the chip strips. */
    public List<Rect2i> getChipStripAreas()
    {
        // Same rectangles drawChipStrip fills, moved to screen space by adding the window offsets
        // and taken from the chips of the latest pass; empty columns add no rectangle.
        List<Rect2i> areas = new ArrayList<>();
        for(ChipKind kind : ChipKind.values())
        {
            List<FilterChip> chipsOfKind = this.chips.stream().filter(chip -> chip.kind() == kind).toList();
            if(!chipsOfKind.isEmpty())
            {
                areas.add(new Rect2i(this.f_97735_ + chipsOfKind.get(0).x() - CHIP_STRIP_PADDING,
                    this.f_97736_ + chipsOfKind.get(0).y() - CHIP_STRIP_PADDING,
                    CHIP_STRIP_WIDTH, chipsOfKind.size() * CHIP_SIZE + CHIP_STRIP_PADDING * 2));
            }
        }

        return areas;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        // Only a left click (button 0) on a chip toggles it and is consumed; anything else goes to
        // the parent screen.
        FilterChip chip = this.chipAt(mouseX, mouseY);
        if(chip != null && button == 0)
        {
            boolean nowActive = chip.kind() == ChipKind.RARITY
                ? toggle(this.activeRarities, chip.rarityKey())
                : toggle(this.activeItemTypes, chip.itemType());

            // Plays a higher pitch (1.2) when the chip turns on and a lower one (0.9) when it
            // turns off.
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, nowActive ? 1.2F : 0.9F));
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    private static <T> boolean toggle(Set<T> active, T value)
    {
        // Returns the new state: false if the value was there and is removed, true if it is added.
        if(active.remove(value))
        {
            return false;
        }
        active.add(value);
        return true;
    }

    @Override
    protected void renderTooltips(@Nonnull PoseStack matrixStack, int mouseX, int mouseY)
    {
        // Off the chips, the parent screen's tooltips are shown as usual.
        FilterChip chip = this.chipAt(mouseX, mouseY);
        if(chip == null)
        {
            super.renderTooltips(matrixStack, mouseX, mouseY);
            return;
        }

        this.m_96597_(matrixStack, List.of(
            chip.name().m_6881_().m_130938_(style -> chip.kind() == ChipKind.RARITY ? style.m_178520_(chip.rgb()) : style),
            new TextComponent(this.isChipActive(chip) ? "Click: show everything again" : "Click: only show these").m_130940_(ChatFormatting.GRAY),
            new TextComponent("Chips of one colour add up, search narrows them").m_130940_(ChatFormatting.DARK_GRAY)
        ), mouseX, mouseY);
    }

    // --- Rarity readout ---

    private static String rarityKeyOf(ItemStack stack)
    {
        // Returns "" for items that are not vault gear, the rarity enum name for identified gear,
        // and UNIDENTIFIED_KEY for any other gear state.
        if(!(stack.m_41720_() instanceof VaultGearItem))
        {
            return "";
        }
        ReadOnlyVaultGearData data = GearDataCache.readVaultGear(stack);
        return data.getState() == VaultGearState.IDENTIFIED ? data.getRarity().name() : UNIDENTIFIED_KEY;
    }

    private static int rarityRank(String rarityKey)
    {
        // valueOf is only reached with enum names, because rarityKeyOf produces nothing else
        // besides the marker key and "".
        return rarityKey.equals(UNIDENTIFIED_KEY) ? -1 : VaultGearRarity.valueOf(rarityKey).ordinal();
    }

    private static int rarityRgb(String rarityKey)
    {
        if(rarityKey.equals(UNIDENTIFIED_KEY))
        {
            return UNIDENTIFIED_RGB;
        }
        // Falls back to the unidentified grey when the rarity has no colour.
        TextColor color = VaultGearRarity.valueOf(rarityKey).getColor();
        return color == null ? UNIDENTIFIED_RGB : color.m_131265_();
    }

    private static Component rarityName(String rarityKey, boolean jewelWords)
    {
        if(rarityKey.equals(UNIDENTIFIED_KEY))
        {
            return new TextComponent("Unidentified");
        }

        VaultGearRarity rarity = VaultGearRarity.valueOf(rarityKey);
        String jewelWordKey = ModItems.JEWEL.rarityWordKey(rarity);
        // The jewel word is used only if asked for and a translation exists for its key; otherwise
        // the rarity's own display name is returned.
        if(jewelWords && I18n.m_118936_(jewelWordKey))
        {
            return new TextComponent(I18n.m_118938_(jewelWordKey).trim());
        }
        return rarity.getDisplayName();
    }

    /**
     * The search box gets keys first. While it is focused, every key but escape is swallowed so
     * typing does not close the screen or act on the hovered slot.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        if(this.searchInput != null)
        {
            // The search box handles keys first; a key it consumes goes no further.
            if(this.searchInput.m_7933_(keyCode, scanCode, modifiers))
            {
                return true;
            }
            // Escape still reaches the screen unless it also matches the key mapping f_92092_, in
            // which case it is swallowed like any other key.
            if(this.searchInput.isFocused()
                && (keyCode != GLFW.GLFW_KEY_ESCAPE
                    || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode))))
            {
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers)
    {
        // Typed characters also go to the search box first and reach the parent screen only if the
        // box rejects them.
        if(this.searchInput != null && this.searchInput.m_5534_(codePoint, modifiers))
        {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /** Per-slot cache of a stack copy, its rarity key and its lazily built search text. */
    private static final class SlotDescription
    {
        /**
         * The last slot stack this description was checked against; it is not final so an equal
         * replacement stack can take its place.
         */
        private ItemStack seenStack;
        /**
         * Snapshot taken when the description is created; the equality check and the search text
         * use it rather than the live slot stack.
         */
        private final ItemStack stackCopy;
        private final String rarityKey;
        /**
         * Null until the first query asks for it.
         */
        @Nullable
        private String searchText;

        private SlotDescription(ItemStack stack, String rarityKey)
        {
            this.seenStack = stack;
            this.stackCopy = stack.m_41777_();
            this.rarityKey = rarityKey;
        }

        /**
         * The describe function is passed in so this static class can use the screen's viewer; the
         * result is built once and then reused until the slot gets an unequal stack.
         */
        private String searchText(Function<ItemStack, String> describe)
        {
            if(this.searchText == null)
            {
                this.searchText = describe.apply(this.stackCopy);
            }
            return this.searchText;
        }
    }
}
