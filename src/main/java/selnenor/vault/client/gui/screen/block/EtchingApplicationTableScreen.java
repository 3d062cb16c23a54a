/*
 * Builds the client window for an etching table. The left side reads the table's input and output
 * stacks and its compatibility each frame to draw slots, a progress arrow, a glowing result and a
 * status label. The right side lists codex offers that can be searched, filtered by an ability
 * picker and bought. collectRows turns the container's offers into rows, grouping offers that
 * share an etching id, and drawWindow reruns it whenever the container's codex revision changes.
 * While the picker is open it takes every mouse, key and character event, and the base screen gets
 * Integer.MIN_VALUE pointer coordinates so nothing beneath reacts to hover.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;

import selnenor.vault.block.entity.EtchingApplicationTableTileEntity;
import selnenor.vault.client.gui.button.VaultButtonMotion;
import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.block.etching.EtchingAbilityPicker;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.greed.GreedCanvasContainerScreen;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.render.drip.DripSlotDecorations;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.container.EtchingApplicationTableContainer;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.etching.EtchingRoll;
import selnenor.vault.gear.etching.EtchingTooltipLines;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundEtchingBuyMessage;
import selnenor.vault.skill.base.Skill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class EtchingApplicationTableScreen
        extends GreedCanvasContainerScreen<EtchingApplicationTableContainer> {
    private static final int WINDOW_WIDTH = 368;

    private static final int WINDOW_HEIGHT = 178;
    private static final int ABILITY_PICKER_Z = 300;
    private static final int TITLE_RGB = 4144959; // 0x3F3F3F
    private static final int DARK_GRAY_RGB = 5592405; // 0x555555
    private static final int HIGHLIGHT_RGB = 16770442; // 0xFFE58A
    private static final int FIELD_TEXT_RGB = 14737632; // 0xE0E0E0
    private static final int PLACEHOLDER_RGB = 7368816; // 0x707070
    private static final int GOOD_STATUS_RGB = 8387615; // 0x7FFC1F
    private static final int BAD_STATUS_RGB = 16539487; // 0xFC5F5F
    private static final int REPLACE_STATUS_RGB = 16763210; // 0xFFC94A
    /**
     * Two tones placed on either side of the result's base color in the burst shown when a
     * replacing etch is taken, as {ASH[0], base, ASH[1]}.
     */
    private static final int[] ASH = new int[]{7237230, 5913130};
    /**
     * Colors of the burst fired once a purchase's coin spend animation completes.
     */
    private static final int[] GOLD_BURST = new int[]{16562691, 16775392, 16777215};
    /**
     * Result effects are placed relative to this x: ARROW_X - 36 = 46 lies over the input slots,
     * and ARROW_X + 44 = 126 is the centre of the 32-wide glow box that starts at x 110.
     */
    private static final int ARROW_X = 82;
    private static final int RESULT_SLOT_INSET = 5;
    private static final int STATUS_RIGHT = 168;
    private static final int STATUS_Y = 53;
    private static final int INVENTORY_LABEL_Y = 84;
    private static final int SWEEP_X = 30;
    private static final int SWEEP_WIDTH = 112;
    private static final int SWEEP_HEIGHT = 26;
    private static final double RESULT_BREATHE_MS = 260.0;
    private static final float RESULT_GLOW_ALPHA = 0.35f;
    private static final int AVAILABLE_X = 175;
    private static final int AVAILABLE_WIDTH = 186;
    private static final int SEARCH_Y = 17;
    private static final int SEARCH_HEIGHT = 14;
    private static final int SEARCH_WIDTH = 140;
    private static final int ABILITY_BUTTON_X = 317;
    private static final int ABILITY_BUTTON_WIDTH = 44;
    private static final int LIST_Y = 34;
    private static final int LIST_HEIGHT = 137;
    private static final int CARD_HEIGHT = 26;
    private static final int CARD_GAP = 1;
    private static final int CARD_TEXT_X = 27;
    private static final int SEARCH_MAX_LENGTH = 40;
    /**
     * Starts at -1 so a mismatch with the container's revision forces collectRows. If configs are
     * not yet initialized, collectRows returns without updating it, so drawWindow retries every
     * frame until rows can be built.
     */
    private int codexRevision = -1;
    /**
     * Starts at 0, so a container whose learned revision is already non-zero shows the popup on
     * the first frame.
     */
    private int learnedRevision;
    /**
     * Pointer and partial tick cached in m_6305_ so the picker overlay and its tooltips get the
     * real mouse position even when super received Integer.MIN_VALUE.
     */
    private int pointerX;
    private int pointerY;
    private float framePartialTick;
    /**
     * Hover and press animation state for the ability button, advanced once per frame in
     * drawAbilityButton.
     */
    private final VaultButtonMotion abilityButtonMotion = new VaultButtonMotion();

    /**
     * Shares the base screen's canvas, input, effects and hover tooltips, so list hit regions and
     * effects go through the same per-frame systems as the rest of the window.
     */
    private final GreedBuyList availableList = new GreedBuyList(this.canvas, this.input, this.effects, this.hoverTooltips, "available", 6
    );
    /**
     * Each edit of the query resets the list scroll, so a shorter filtered list never opens
     * scrolled past its end.
     */
    private final OptionsTextField search = new OptionsTextField("", 40, text -> this.availableList.resetScroll());
    /**
     * One row per distinct etching id, in first-offer order, with repeat offers held in that row's
     * variants.
     */
    private final List<AvailableRow> allRows = new ArrayList<>();
    private final EtchingAbilityPicker abilityPicker;
    /**
     * Copy of the previous frame's output stack, compared against the current one to notice when
     * the player takes the result.
     */
    private ItemStack lastResult = ItemStack.f_41583_;
    /**
     * Previous frame's compatibility. Once the result is taken, the table has already moved on, so
     * this is the only way to know the take replaced an etching.
     */
    private EtchingApplicationTableTileEntity.EtchingCompatibility lastCompatibility = EtchingApplicationTableTileEntity.EtchingCompatibility.NONE;

    public EtchingApplicationTableScreen(
        EtchingApplicationTableContainer container,
        Inventory playerInventory,
        Component title) {
        super(container, playerInventory, title, WINDOW_WIDTH, WINDOW_HEIGHT
        );
        // The callback resets scroll and replays the list entrance animation from the current
        // input time, so a changed ability filter reads as a fresh list.
        this.abilityPicker = new EtchingAbilityPicker(this, () -> {
            this.availableList.resetScroll();
            this.availableList.restartEnter(this.input.now());
        });
        // The first entrance animation is timed from when the screen opened.
        this.availableList.restartEnter(this.openedAtMs);
        // Runs after the field initializers, so availableList and search already exist.
        collectRows();
    }

    /**
     * Rebuilds allRows from the container's codex offers. Offers without an etching attribute,
     * without a config entry, or whose entry is retired are skipped, but the loop index still
     * advances. Each row's offerIndex therefore stays its position in the offer list, which is
     * what the buy message sends.
     */
    private void collectRows() {
        Map<ResourceLocation, AvailableRow> groupedRows = new LinkedHashMap<>();
        // Cleared before the config check so stale rows never outlive a failed rebuild.
        this.allRows.clear();
        if (!ModConfigs.isInitialized())
            return;
        List<ItemStack> offers = this.f_97732_.getCodexOffers();
        for (int index = 0; index < offers.size(); index++) {
            ItemStack stack = offers.get(index);
            ResourceLocation etchingId = GearDataCache.readVaultGear(stack)
                    .getFirstValue(ModGearAttributes.ETCHING)
                    .orElse(null);

            VaultEtchingConfig.EtchingEntry entry = etchingId == null ? null :
                    ModConfigs.ETCHINGS.getEtchingConfig(etchingId);

            if (entry == null)
                continue;
            if (entry.isRetired())
                continue;

            AvailableRow row = new AvailableRow(index, etchingId, entry, stack);
            // Example: offers [A, B, A] at indexes 0, 1 and 2. Index 2 finds the row for index 0,
            // whose variants are empty, so a copy of it is added and then the new row, giving
            // variants [A@0, A@2]. allRows ends as [A group, B]. A third A would only append
            // itself.
            AvailableRow group = groupedRows.putIfAbsent(etchingId, row);

            // A second offer of the same etching turns the first row into a group holding all variants
            if (group != null) {
                if (group.variants.isEmpty()) {
                    group.variants.add(new AvailableRow(group.offerIndex, etchingId,
                            entry, group.displayStack));
                }
                group.variants.add(row);
            }
        }
        this.allRows.addAll(groupedRows.values());
        // Recording the revision here makes drawWindow rebuild only when the codex actually
        // changes.
        this.codexRevision = this.f_97732_.getCodexRevision();
    }

    /**
     * Looked up on every call, so each draw reads the table's current stacks and compatibility.
     */
    private EtchingApplicationTableTileEntity table() {
        return this.f_97732_.getTileEntity();
    }

    @Override
    public void m_6305_(
        @NotNull PoseStack matrices,
        int mouseX,
        int mouseY,
        float partialTicks) {
        // Stored before super runs so the later overlay and tooltip passes of this frame use the
        // same coordinates.
        this.pointerX = mouseX;
        this.pointerY = mouseY;
        this.framePartialTick = partialTicks;
        boolean covered = this.abilityPicker.isOpen();
        // With the picker open, MIN_VALUE coordinates keep slots, list cards and buttons under the
        // picker from showing hover states.
        super.m_6305_(matrices,
                covered ? Integer.MIN_VALUE : mouseX,
                covered ? Integer.MIN_VALUE : mouseY,
                partialTicks
        );
    }

    @Override
    protected void drawWindow(long now) {
        // Checked before any drawing so the list drawn this frame already reflects new offers.
        if (this.codexRevision != this.f_97732_.getCodexRevision())
            collectRows();

        if (this.learnedRevision != this.f_97732_.getLearnedRevision()) {
            this.learnedRevision = this.f_97732_.getLearnedRevision();
            // Shows a rising popup each time the container's learned revision changes, then
            // remembers the new revision so it fires once per change.
            this.effects.pop("Etching learned!", 85.0F, 25.0F,
                    HIGHLIGHT_RGB, 0.8F,
                    1.0F, 12.0F, 1800L, now);
        }

        // Runs before the window is drawn so a take detected this frame starts its effects in the
        // same frame.
        noticeTakenResult(now);
        this.purse.draw(WINDOW_WIDTH - 2.0F, 0.0F);
        this.canvas.nineSlice(
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0.0F, 0.0F, WINDOW_WIDTH,
                WINDOW_HEIGHT
        );
        this.canvas.text("Etching Table", 7.0F, 7.0F, TITLE_RGB, false);
        drawTableSlots();
        drawArrowAndResult(now);
        drawStatus();
        drawInventory();
        drawAvailable(now);
    }

    private void drawTableSlots() {
        // Both input slots sit at y 29, at x 37 and 55, 18 pixels apart.
        int slotY = LIST_Y - 5;

        this.canvas.sprite(
                ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 20 + 17.0F, slotY
        );
        this.canvas.sprite(
                ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 38 + 17.0F, slotY
        );
    }

    private void drawArrowAndResult(long now) {
        ItemStack result = table().getOutputStack();

        EtchingApplicationTableTileEntity.EtchingCompatibility compatibility =
                table().getCompatibility();

        // The arrow sits at y 30; the output slot background is drawn 5 pixels up and left of the
        // output position (118, 30), at (113, 25).
        int arrowY = LIST_Y - 4;

        this.canvas.sprite(
                ScreenTextures.PROGRESS_ARROW_BACKGROUND, 82.0F, arrowY
        );

        // A full arrow means there is a result. An error arrow is drawn only when there is no
        // result and the compatibility is anything other than NONE.
        if (!result.m_41619_())
            this.canvas.sprite(
                    ScreenTextures.PROGRESS_ARROW_FOREGROUND, 82.0F, arrowY
            );
        else if (compatibility != EtchingApplicationTableTileEntity.EtchingCompatibility.NONE)
            this.canvas.sprite(
                    ScreenTextures.PROGRESS_ARROW_ERROR, 82.0F, arrowY
            );

        int outputX = 82 + 36;
        this.canvas.sprite(
                ScreenTextures.INSET_CRAFTING_RESULT_SLOT_BACKGROUND,
                outputX - 5,
                arrowY - 5
        );
        if (!result.m_41619_()) {
            // Oscillates between 0.2 and 1.0 with a period of 2π × 260 ≈ 1634 ms. At full canvas
            // opacity the glow alpha therefore runs from 0.07 to 0.35.
            float breathe = (float) (
                    0.6 + 0.4 * Math.sin((double) now / 260.0));

            // The glow takes the result's etching name color, so each etching glows in its own
            // hue.
            int glowRgb = EtchingRoll.nameColorsOf(result)
                    .baseRgb();
            DripSlotDecorations.renderGlow(
                    this.canvas.pose(),
                    outputX - 8,
                    arrowY - 8,
                    0.0F,
                    32.0F,
                    glowRgb,
                    0.35F * breathe * this.canvas.opacity()
            );
        }
    }

    private void drawStatus() {
        Component label = statusLabel(
                table().getCompatibility());

        // A null label, returned only for NONE, means nothing is drawn, not even the backing box.
        if (label == null)
            return;

        int width = this.canvas.font()
                .m_92852_(label);

        // Right-aligned to x 168: for a label 50 pixels wide the box spans x 105 to 163 and the
        // text x 108 to 158. The box keeps 3 pixels of padding on the left and 5 on the right of
        // the text.
        this.canvas.fill(

                168 - width - 13, 51.0F,
                width + 8, 15.0F, 0,
                0.31F
        );
        this.canvas.text(
                label,
                168 - width - 10, 53 + 2.0F,
                16777215, true
        );
    }

    @Nullable
    private Component statusLabel(
            EtchingApplicationTableTileEntity.EtchingCompatibility compatibility) {
        // A switch expression over the enum with no default, so a new compatibility constant
        // without a case fails to compile.
        return switch (compatibility) {
            case NONE -> null;
            case COMPATIBLE -> status("Compatible", GOOD_STATUS_RGB);
            case UPGRADE -> status("Upgrade", GOOD_STATUS_RGB);
            case NOT_A_BETTER_ROLL -> status("Not a better roll", BAD_STATUS_RGB);
            case ALREADY_ETCHED -> status("Already etched", BAD_STATUS_RGB);
            case UNMODIFIABLE -> status("Unmodifiable gear", BAD_STATUS_RGB);
            case REFUSED_BY_MARK -> status("Corrupted gear", BAD_STATUS_RGB);
            case WRONG_GEAR_TYPE -> status("Incompatible gear type", BAD_STATUS_RGB);
            case INVALID_ITEMS -> status("Invalid items", BAD_STATUS_RGB);

            case REPLACE ->
                    status("Replaces "

                            + replacedEtchingName(), REPLACE_STATUS_RGB);
        };
    }

    /**
     * Plain text colored with the given RGB on an otherwise empty style.
     */
    private static Component status(String text, int rgb) {
        return new TextComponent(text)
                .m_130948_(
                        Style.f_131099_.m_178520_(rgb)
                );
    }

    /**
     * Falls back to "its etching" when the table reports no replaced etching or the config has no
     * entry for its id. Mapping to null empties the Optional.
     */
    private String replacedEtchingName() {
        return table().getReplacedEtching()
                .map(
                        etchingId -> ModConfigs.ETCHINGS.getEtchingConfig(
                                etchingId)

                )
                .map(VaultEtchingConfig.EtchingEntry::getName)
                .orElse("its etching");
    }

    private void drawInventory() {
        int inventoryX = 8;
        this.canvas.text("Inventory", inventoryX - 1,
                INVENTORY_LABEL_Y, TITLE_RGB, false);

        // The 3×9 main grid starts at x 7, with rows at y 94, 112 and 130. The hotbar below is
        // placed at 94 + 54 + 4 = 152, leaving a 4-pixel gap.
        for (int row = 0;
                row < 3;
                row++) {
            for (int column = 0;
                    column < 9;
                    column++) {
                this.canvas.sprite(
                        ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                        inventoryX - 1 + column * 18,
                        94 + row * 18
                );
            }
        }

        for (int column = 0;
                column < 9;
                column++) {
            this.canvas.sprite(
                    ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                    inventoryX - 1 + column * 18,
                    94 + 3 * 18 + 4.0F
            );
        }
    }

    private void noticeTakenResult(long now) {
        EtchingApplicationTableTileEntity table = table();
        ItemStack result = table.getOutputStack();

        // The result counts as taken once it and both inputs are gone
        boolean taken = !this.lastResult.m_41619_()
                && result.m_41619_()
                && table.getGearStack()
                .m_41619_()
                && table.getEtchingStack()
                .m_41619_();

        if (taken) {
            EtchingRoll.NameColors colors = EtchingRoll.nameColorsOf(this.lastResult);

            int slotsCenterY = LIST_Y + 4;
            // The ash burst over the input slots plays only when the take replaced an existing
            // etching.
            if (this.lastCompatibility == EtchingApplicationTableTileEntity.EtchingCompatibility.REPLACE)
                this.effects.burst(ARROW_X - 36.0F, slotsCenterY, 18,
                        new int[] { ASH[0], colors.baseRgb(), ASH[1] },
                        30.0F, 900L, 110.0F, true
                );
            // Burst over the output slot in the result's own base and bright colors plus white.
            this.effects.burst(ARROW_X + 44.0F, slotsCenterY, 22,
                    new int[] {
                            colors.baseRgb(), colors.brightRgb(),
                            16777215
                    }, 60.0F,
                    700L, 40.0F, false
            );

            // The sweep covers x 30 to 142 at y 26, spanning both input slots and the output.
            this.effects.sweep(30.0F, LIST_Y - 8, SWEEP_WIDTH, 26.0F, now
            );
        }

        // A copy is kept only when the stacks differ, so the reference can't change under the
        // comparison on a later frame.
        if (!ItemStack.m_41728_(result, this.lastResult))
            this.lastResult =
                    result.m_41777_();

        // Updated every frame, after the take check, so the check always sees the compatibility
        // from before the take.
        this.lastCompatibility = table.getCompatibility();
    }

    private void drawAvailable(long now) {
        this.canvas.text("Available", AVAILABLE_X,
                SEARCH_Y - 10, TITLE_RGB, false);

        // Right-aligned to the list's right edge, 175 + 186 = 361.
        this.canvas.textRight("Tier " + this.f_97732_.getGreedTier(),
                AVAILABLE_X + AVAILABLE_WIDTH, SEARCH_Y - 10, TITLE_RGB,
                false
        );
        drawSearch(now);
        drawAbilityButton();
        // Rows are re-filtered every frame from the current query and picker selection.
        List<AvailableRow> rows = visibleRows();

        this.availableList.draw(175.0F, LIST_Y, AVAILABLE_WIDTH,
                LIST_HEIGHT, rows, CARD_HEIGHT, CARD_GAP);
        // The empty message is centered at x 268, the middle of the list area.
        if (rows.isEmpty())
            this.canvas.textCentered("No etching matches",
                    175.0F + 186.0F / 2.0F, LIST_Y + 26.0F,
                    DARK_GRAY_RGB, false
            );
    }

    private void drawSearch(long now) {
        this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND,
                AVAILABLE_X, SEARCH_Y, SEARCH_WIDTH, SEARCH_HEIGHT);
        // Blinks with 530 ms on and 530 ms off, and only while the field has focus.
        boolean caretShown = this.search.isFocused() && now / 530L % 2L == 0L;
        String value = this.search.value();
        if (value.isEmpty()) {
            // An empty field shows the placeholder when unfocused. When focused it shows only the
            // blinking caret, or nothing.
            this.canvas.text(this.search.isFocused() ? caretShown ? "_" : "" :
                            "Search", AVAILABLE_X + 4, SEARCH_Y + 3, PLACEHOLDER_RGB,
                    false
            );
        } else {
            // The value is fitted to 130 pixels, the field width minus room for padding and caret.
            String shown = this.canvas.fitText(value, SEARCH_WIDTH - 10);

            // The selection highlight covers only the fitted visible text, not the full value.
            if (this.search.isAllSelected())
                this.canvas.fill(AVAILABLE_X + 4, SEARCH_Y + 2,
                        this.canvas.textWidth(shown), 10.0F, 3890085);

            this.canvas.text(shown + (caretShown ? "_" : ""), AVAILABLE_X + 4,
                    SEARCH_Y + 3, FIELD_TEXT_RGB, true
            );
        }

        // Focus is gained through this hit region; m_6375_ drops focus on any click outside it.
        this.input.hit(this.canvas, "search", AVAILABLE_X, SEARCH_Y, SEARCH_WIDTH, SEARCH_HEIGHT).onClick(() -> this.search.setFocused(true));
    }

    private void drawAbilityButton() {
        boolean hovered = this.input.isHovered("abilities");

        // Counts as pressed only while the pointer is still over the button.
        boolean pressed = hovered && this.input.isPressed("abilities");
        VaultButtonState state = VaultButtonState.of(false, hovered, pressed);
        this.abilityButtonMotion.frame(hovered);
        VaultButtons.draw(this.canvas.pose(), ABILITY_BUTTON_X, SEARCH_Y,
                0.0F, ABILITY_BUTTON_WIDTH, SEARCH_HEIGHT,
                VaultButtonTint.NEUTRAL, state, this.abilityButtonMotion, this.canvas.opacity()
        );
        // The label is fitted to 40 pixels, so the tooltip carries the full selected name.
        String label = this.canvas.fitText(this.abilityPicker.selectedName(),
                ABILITY_BUTTON_WIDTH - 4);
        this.canvas.textCentered(label, ABILITY_BUTTON_X + ABILITY_BUTTON_WIDTH / 2.0F,
                SEARCH_Y + 3 + this.abilityButtonMotion.labelOffsetY(pressed),
                VaultButtons.labelRgb(state), true);
        this.input.hit(this.canvas, "abilities", ABILITY_BUTTON_X, SEARCH_Y, ABILITY_BUTTON_WIDTH, SEARCH_HEIGHT)
                .onClick(() -> {
                            this.abilityButtonMotion.clicked();

                            // Drops search focus and cancels the press before opening, so neither
                            // the caret nor a held press carries over beneath the picker.
                            this.search.setFocused(false);
                            this.input.cancelPress();
                            this.abilityPicker.open();
                        })
                .tooltip(() -> List.of(new TextComponent(this.abilityPicker.selectedName())));
    }

    private List<AvailableRow> visibleRows() {
        // An empty or all-space query matches every row in AvailableRow.matches.
        String query = this.search.value().trim()
                .toLowerCase(Locale.ROOT);
        // The ability filter is applied by etching id, which a group shares with its variants.
        // When an expanded group matches, all its variants follow it directly, even those that
        // don't match the query on their own.
        return this.allRows.stream()
                .filter(row -> this.abilityPicker.matches(row.etchingId) && row.matches(query))
                .flatMap(row -> row.expanded
                        ? Stream.concat(Stream.of(row), row.variants.stream())
                        : Stream.of(row))
                .toList();
    }

    @Override
    protected void renderTooltips(
            @NotNull PoseStack matrices,
            int mouseX,
            int mouseY) {
        // The picker's tooltips use the cached pointer, because the base pass may have received
        // Integer.MIN_VALUE.
        if (this.abilityPicker.isOpen()) {
            this.abilityPicker.renderModernTooltips(matrices, this.pointerX,
                    this.pointerY);

            return;
        }
        Slot slot = this.f_97734_;

        // Applies only when the m_142621_ stack reports m_41619_, the hovered slot's f_40219_ is
        // 38, the slot reports m_6657_, and the table is in REPLACE. Any other case falls through
        // to the base tooltips.
        if (this.f_97732_.m_142621_()
                .m_41619_()
                && slot != null
                && slot.f_40219_ == 38
                && slot.m_6657_()
                && table().getCompatibility() == EtchingApplicationTableTileEntity.EtchingCompatibility.REPLACE) {
            ItemStack result = slot.m_7993_();
            // The item's own tooltip lines, then a blank line, a red warning naming the etching
            // that will be replaced, and a gray hint.
            List<Component> lines = new ArrayList<>(m_96555_(result));

            lines.add(TextComponent.f_131282_);
            lines.add(

                    new TextComponent("Replaces "

                            + replacedEtchingName())
                            .m_130940_(
                                    ChatFormatting.RED));

            lines.add(new TextComponent("Take it to etch").m_130948_(
                    Style.f_131099_.m_178520_(DARK_GRAY_RGB)));
            renderTooltip(
                    matrices, lines, result.m_150921_(),
                    mouseX, mouseY, result
            );
            return;
        }

        super.renderTooltips(matrices, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the picker is open it receives every click and the window beneath receives none.
        if (this.abilityPicker.isOpen())
            return this.abilityPicker.mouseClicked(mouseX, mouseY,
                    button);

        // The hover state comes from the last drawn frame. Any click not on the search region,
        // including one with nothing hovered, unfocuses the field before super handles it.
        if (this.input.hovered() == null || !"search".equals(this.input.hovered()
                .id()))
            this.search.setFocused(false);

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the picker is open every key is consumed, but only keyCode 256 or a key matching
        // the f_92092_ mapping dismisses it.
        if (this.abilityPicker.isOpen()) {
            if (keyCode == 256
                    || this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode))
                this.abilityPicker.dismiss();

            return true;
        }

        // The search field sees keys first, so a key it handles never reaches the base screen.
        return
                this.search.keyPressed(keyCode) || super.m_7933_(keyCode, scanCode,
                        modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // With the picker open, characters are reported as handled without going anywhere.
        return this.abilityPicker.isOpen() || this.search.charTyped(character) || super.m_5534_(character, modifiers);
    }

    @Override
    protected void drawScreenOverlay(long now) {
        this.canvas.pose()
                .m_85836_();
        // The picker is drawn with the pose translated 300 along z, so it lands in front of the
        // window, its items and the list.
        this.canvas.pose()
                .m_85837_(0.0, 0.0, 300.0);
        this.abilityPicker.render(this.canvas.pose(), this.pointerX,
                this.pointerY, this.framePartialTick);
        this.canvas.pose()
                .m_85849_();
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releases go to the picker while it is open, so a press that began before it opened isn't
        // completed underneath.
        if (this.abilityPicker.isOpen())
            return this.abilityPicker.mouseReleased(mouseX, mouseY, button);

        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(
            double mouseX,
            double mouseY,
            int button,
            double dragX,
            double dragY) {
        // Drags while the picker is open are forwarded only as pointer moves and are always
        // consumed.
        if (this.abilityPicker.isOpen()) {
            this.abilityPicker.mouseMoved(mouseX, mouseY);

            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (this.abilityPicker.isOpen())
            this.abilityPicker.mouseMoved(mouseX, mouseY);
        else
            super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling goes to the picker while it is open, and otherwise to the base screen and the
        // list.
        return this.abilityPicker.isOpen() ? this.abilityPicker.mouseScrolled(mouseX, mouseY, delta) : super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7861_() {
        // The picker is closed before the base screen tears down.
        this.abilityPicker.close();
        super.m_7861_();
    }

    /**
     * One card in the buy list, for a single offer or for a group of offers that share an etching.
     * A group row only expands or collapses; buying happens on its variant rows.
     */
    private final class AvailableRow
            implements GreedBuyList.Row {
        private final ResourceLocation etchingId;
        private final VaultEtchingConfig.EtchingEntry entry;
        private final ItemStack displayStack;
        private final int offerIndex;
        /**
         * The codex revision at construction time, sent with a purchase and built into id() so
         * rows from different rebuilds never share ids.
         */
        private final int revision;
        /**
         * True when the displayed stack's etching roll is above its minimum. Stacks without a roll
         * count as false.
         */
        private final boolean improved;
        private final List<AvailableRow> variants = new ArrayList<>();
        private boolean expanded;
        @Nullable
        private String searchableText;

        private AvailableRow(
                int offerIndex,
                ResourceLocation etchingId,
                VaultEtchingConfig.EtchingEntry entry,
                ItemStack displayStack) {
            this.etchingId = etchingId;
            this.entry = entry;

            this.offerIndex = offerIndex;
            this.revision = EtchingApplicationTableScreen.this.f_97732_.getCodexRevision();
            this.displayStack = displayStack;
            this.improved = EtchingRoll.of(displayStack)
                    .map(EtchingRoll::isAboveMinimum)
                    .orElse(Boolean.valueOf(false));
        }

        @Override
        public String id() { return "available:" + this.revision + ":" + this.offerIndex + (this.variants.isEmpty() ? "" : ":variants"); }

        @Override
        public boolean confirmsOnFirstClick() { return !this.variants.isEmpty(); }

        @Override
        public boolean isPressedIn() { return this.expanded; }

        @Override
        public boolean isOpen() {
            return EtchingApplicationTableScreen.this.f_97732_.getGreedTier() >= this.entry.getMinGreedTier();
        }

        private ItemStack displayStack() { return this.displayStack; }

        private boolean matches(String lowerCaseQuery) {
            if (lowerCaseQuery.isEmpty()) {
                return true;
            }

            // Built lazily on the first non-empty query
            if (this.searchableText == null) {
                StringBuilder text = (new StringBuilder(this.entry.getName())).append(' ').append(this.entry.getBuild());

                EtchingTooltipLines.description(this.entry, displayStack(), false)
                        .forEach(line -> text.append(' ').append(line.getString()));
                this.searchableText = text.toString().toLowerCase(Locale.ROOT);
            }

            // A group also matches when any of its variants does, so a query hitting only one
            // variant's description still keeps the group visible.
            return (this.searchableText.contains(lowerCaseQuery) || this.variants.stream().anyMatch(row -> row.matches(lowerCaseQuery)));
        }

        @Override
        public void drawContent(GreedBuyList.Frame frame) {
            EtchingApplicationTableScreen screen = EtchingApplicationTableScreen.this;

            boolean open = isOpen();
            screen.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, frame.x() + 4.0F, frame.y() + 4.0F
            );

            float popProgress = screen.input.pulseProgress("pop:" + id(), 280L);
            // Scale peaks at 1.4 halfway through the 280 ms pulse and returns to 1.0 at its end. A
            // negative progress means no pulse is running, and the scale stays 1.0.
            float scale = (popProgress >= 0.0F) ? (1.0F + 0.4F * Mth.m_14031_(popProgress * 3.1415927F)) : 1.0F;
            screen.availableList.drawIcon(displayStack(), frame.x() + 13.0F, frame.y() + 13.0F - frame.lift(), scale, 1.0F, !open
            );

            // Leaves 44 pixels for the price when open and 56 for the tier text when locked. For a
            // 186-wide card the name gets 115 or 103 pixels.
            int nameWidth = Math.round(frame.width()) - 27 - (open ? 44 : 56);
            screen.canvas.text(screen.canvas.fitText(this.entry.getName(), nameWidth), frame.x() + 27.0F, frame.y() + 4.0F, open ? 16777215 : 11773578, open);

            String secondLine;
            if (!this.variants.isEmpty()) {
                // Example: a collapsed group with three variants reads "+ 3 variants", and "- 3
                // variants" once expanded.
                secondLine = (this.expanded ? "- " : "+ ") + this.variants.size() + " variants";
            }
            else {
                // Ability-bound rolls show the ability name, others the build
                String variant = EtchingRoll.of(this.displayStack).map(EtchingRoll::getModifier).map(modifier -> {
                    // Only a Pair modifier value whose first element is a String is taken as an
                    // ability id. Unknown ids and other values fall back to the entry's build.
                    if (modifier.getValue() instanceof Pair) {
                        Pair<?, ?> pair = (Pair) modifier.getValue();
                        if (pair.getFirst() instanceof String)
                            return (String) pair.getFirst();
                    }
                    return null;
                }).flatMap(id -> ModConfigs.ABILITIES.getAbilityById(id)).map(Skill::getName).orElse(this.entry.getBuild());

                secondLine = frame.armed() ? "Click again to buy" : variant;
            }

            // A group shows the arrow when any of its variants is improved, even if its own
            // displayed roll isn't.
            if (this.improved || this.variants.stream().anyMatch(row -> row.improved)) {
                screen.canvas.text("↑", frame.x() + 17.0F, frame.y() + 16.0F, 16755200, true);
            }

            screen.canvas.text(screen.canvas.fitText(secondLine, nameWidth), frame.x() + 27.0F, frame.y() + 15.0F, frame.armed() ? 7024128 : 8155226, false);

            // Every row shows the same container-wide etching price.
            int price = screen.f_97732_.getEtchingPrice();

            if (open) {
                screen.availableList.drawPrice(price, frame.x() + frame.width() - 4.0F, frame.y() + 5.0F, screen.purse.canAfford(price
                ), frame.armed(), frame.now());
            } else {
                screen.canvas.textRight("Greed tier " + this.entry.getMinGreedTier(), frame.x() + frame.width() - 5.0F, frame.y() + 9.0F, 11773578, false
                );
            }
        }

        @Override
        public void buy(boolean tenAtOnce, GreedBuyList.Frame frame) {
            EtchingApplicationTableScreen screen = EtchingApplicationTableScreen.this;

            // A group row only toggles its variants
            if (!this.variants.isEmpty()) {
                this.expanded = !this.expanded;
                return;
            }
            int price = screen.f_97732_.getEtchingPrice();
            // When the purse can't cover the price, the card shakes and nothing is sent.
            if (!screen.purse.canAfford(price)) {
                screen.effects.shake(id(), screen.input.now());

                return;
            }

            // The message carries the container id, this row's codex revision and its offer
            // position.
            ModNetwork.sendToServer(new ServerboundEtchingBuyMessage(screen.f_97732_
                    .f_38840_, this.revision, this.offerIndex));

            screen.popWhereItLands(displayStack());

            float iconX = frame.x() + 5.0F;
            float iconY = frame.y() + 5.0F;

            // The icon pulse and the gold burst wait until the spend animation finishes. The burst
            // is centred at frame.x + 13, the same point the icon is drawn around.
            screen.purse.spend(price, frame.x() + frame.width() - 12.0F, frame.y() + 13.0F, () -> { screen.input.pulse("pop:" + id()); screen.effects.burst(iconX + 8.0F, iconY + 8.0F, 10, GOLD_BURST, 50.0F, 500L, 90.0F, false); });
        }

        @Override
        public void refuseLocked(GreedBuyList.Frame frame) {}

        @Override
        public List<Component> tooltip(boolean armed) {
            EtchingApplicationTableScreen screen = EtchingApplicationTableScreen.this;
            List<Component> lines = new ArrayList<>();
            // The first line is blank, separating these lines from the item tooltip they follow.
            lines.add(TextComponent.f_131282_);

            // Only this row's own roll is checked here, unlike the arrow in drawContent, which
            // also looks at variants.
            if (this.improved)
                lines.add((new TextComponent("↑ Improved roll")).m_130940_(ChatFormatting.GOLD));
            if (isOpen()) {
                lines.add((new TextComponent("Greed tier " + screen.f_97732_.getGreedTier() + ": " +
                        GreedBuyList.formatCoins(screen.f_97732_.getEtchingPrice()) + " coins")).m_130948_(Style.f_131099_.m_178520_(5592405)));

                lines.add(armed ? (new TextComponent("Click again to buy")).m_130948_(Style.f_131099_.m_178520_(16770442)) : (new TextComponent("Click to pick it, click again to buy")).m_130948_(Style.f_131099_.m_178520_(5592405)));
                return lines;
            }
            // Locked rows show only the tier requirement and no price.
            lines.add((new TextComponent("Opens at greed tier " + this.entry.getMinGreedTier())).m_130940_(ChatFormatting.RED));
            return lines;
        }

        @Override
        public ItemStack tooltipStack() { return displayStack(); }
    }
}
