/*
 * Client screen for the imbuement altar, which shows per-player altar state and sends the player's
 * choices to the server. Every query goes through the container's tile entity, keyed by the local
 * player's UUID, so each player sees only their own options, state and outcome. In the READY state
 * up to three option buttons list modifiers with success chances. Picking one sends an
 * ImbuementSelectionMessage and activates the gear slot. In AWAITING_CONFIRMATION a confirm button
 * sends an ImbuementConfirmMessage and deactivates the slot. Many labels take suppliers and are
 * re-evaluated at render time, while updateVisibility re-derives element visibility on
 * construction and on every m_181908_ call.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.ImbuementAltarTileEntity;
import selnenor.vault.block.entity.ImbuementAltarTileEntity.ImbuementOutcome;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.ToolItemSlotElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextAlign;
import selnenor.vault.client.gui.framework.text.TextBorder;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.container.ImbuementAltarContainer;
import selnenor.vault.gear.attribute.ability.AbilityCooldownFlatAttribute;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceListGearAttribute;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.greed.GreedNodeHelper;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ImbuementConfirmMessage;
import selnenor.vault.network.message.ImbuementSelectionMessage;
import selnenor.vault.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.NotNull;

public class ImbuementAltarScreen extends AbstractElementContainerScreen<ImbuementAltarContainer> {

    /**
     * Pattern "#" has no fraction digits, so percentages round to whole numbers under
     * DecimalFormat's default HALF_EVEN mode. For example, 0.425 * 100 = 42.5 prints "42".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#");
    /**
     * Key for every per-player lookup on the tile entity (state, options, outcome, personal item,
     * imbued flag). It is captured once here, so it stays fixed for the screen's lifetime.
     */
    private final UUID playerId;
    /**
     * Holds exactly three buttons after construction, and list position equals the option index
     * they select.
     */
    private final List<ImbuementOptionButton> optionButtons = new ArrayList<>();
    private final NineSliceButtonElement<?> confirmButton;
    private final LabelElement<?> descriptionLeft;
    private final LabelElement<?> enterItem;
    private final NineSliceElement<?> descriptionBg;
    private final NineSliceElement<?> successBg;
    private final TextureAtlasElement<?> slotOrnament;

    public ImbuementAltarScreen(ImbuementAltarContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        // Takes the UUID of the player that owns the opening inventory.
        this.playerId = playerInventory.f_35978_.m_142081_();
        this.setGuiSize(Spatials.size(176, 185));

        LabelTextStyle.Builder smallText = LabelTextStyle.scaled(0.9F);
        LabelTextStyle.Builder infoText = LabelTextStyle.scaled(0.9F).wrap().center();

        this.addElement(
                (NineSliceElement<?>) new NineSliceElement<>(this.getGuiSpatial(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                        .layout((screen, gui, parent, world) -> world.translateXY(gui).size(Spatials.copy(gui)))
        );

        MutableComponent inventoryName = playerInventory.m_5446_().m_6881_();
        inventoryName.m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F));
        this.addElement(
                (LabelElement<?>) new LabelElement<>(
                        Spatials.positionXY(8, 93),
                        inventoryName,
                        smallText
                ).layout((screen, gui, parent, world) -> world.translateXY(gui))
        );
        // The text is re-evaluated on each render. It reads "Select a modifier:" only while the
        // gear slot's m_6659_ is false and the state is READY, and otherwise falls back to the
        // screen title.
        this.addElement(
                (LabelElement<?>) new LabelElement<>(
                        Spatials.positionXY(8, 7),
                        () -> !this.m_6262_().getGearSlotSlot().m_6659_() && this.m_6262_().getTileEntity().getState(playerId) == ImbuementAltarTileEntity.ImbuementState.READY
                                ? new TextComponent("Select a modifier:").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F))
                                : title.m_6881_().m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                        smallText
                ).layout((screen, gui, parent, world) -> world.translateXY(gui))
        );

        this.addElement(
                (SlotsElement<?>) new SlotsElement<>(this)
                        .layout((screen, gui, parent, world) -> world.positionXY(gui))
        );

        // Status or error line, 20 px in from each side (width is f_97726_ minus 40). Its text
        // comes from stateDescription on every render.
        this.addElement(
                (LabelElement<?>) new LabelElement<>(
                        Spatials.positionXYZ(20, 65, 1),
                        Spatials.size(this.f_97726_ - 40, 28),
                        this::stateDescription,
                        infoText
                ).layout(this.translateWorldSpatial())
        );

        // Header placed above the option area. It shows text only on a SUCCESS outcome, per
        // headerDescription.
        this.addElement(
                (LabelElement<?>) new LabelElement<>(
                        Spatials.positionXYZ(20, 28, 1),
                        Spatials.size(this.f_97726_ - 40, 28),
                        this::headerDescription,
                        LabelTextStyle.scaled(0.9F).center().shadow(TextColor.m_131266_(3621940))
                ).layout(this.translateWorldSpatial())
        );

        // The confirm button is horizontally centred: x is half the GUI width minus half of its 80
        // px width. isDisabled is overridden so the button also greys out when the tile holds no
        // personal item for this player.
        this.confirmButton = new NineSliceButtonElement(Spatials.positionXYZ((this.f_97726_ / 2) - 40, 70, 200).width(80).height(20), ScreenTextures.BUTTON_EMPTY_TEXTURES, this::confirmSelection) {
            @Override
            public boolean isDisabled() {
                return !ImbuementAltarScreen.this.canConfirmItem();
            }
        }.label(() -> new TextComponent("Confirm Gear"))
                .layout(this.translateWorldSpatial());
        // Visibility is given as a supplier, so it tracks the state live. The setEnabled call
        // below only seeds the initial value, and m_181908_ refreshes it.
        this.confirmButton.setVisible(this::isAwaitingConfirmation);
        this.confirmButton.tint(VaultButtonTint.CONFIRM);
        this.confirmButton.setEnabled(isAwaitingConfirmation());
        this.addElement(this.confirmButton);

        // Side panel hanging left of the window at x = -90, with height equal to the GUI height
        // minus 55. It shows the configured help text.
        this.descriptionLeft = (LabelElement<?>) new LabelElement<>(
                Spatials.positionXYZ(-90, 10, 1),
                Spatials.size(85, this.getGuiSpatial().height() - 55),
                new TextComponent(ModConfigs.IMBUEMENT_ALTAR.getScreenDescription()).m_130940_(ChatFormatting.BLACK),
                LabelTextStyle.defaultStyle().wrap().align(TextAlign.LEFT).scale(0.75F)
        ).layout(this.translateWorldSpatial());
        this.descriptionLeft.setVisible(isAwaitingConfirmation());
        this.addElement(this.descriptionLeft);

        // Background height is derived from the label's height scaled by 0.6 plus 5. With a 185 px
        // GUI the label is 130 tall, giving 83 px. The negative z keeps it behind the label at z
        // 1.
        this.descriptionBg = (NineSliceElement<?>) new NineSliceElement<>(Spatials.positionXYZ(-95, 5, -4).size(100, (int) ((float) this.descriptionLeft.height() * 0.6F + 5)), ScreenTextures.INSET_GREY_BACKGROUND).layout(this.translateWorldSpatial());
        this.descriptionBg.setVisible(isAwaitingConfirmation());
        this.addElement(this.descriptionBg);

        // Three option rows stacked 24 px apart at y = 20, 44 and 68. Each is 22 tall, which
        // leaves a 2 px gap.
        for (int index = 0; index < 3; index++) {
            // Copied to a final local so each lambda captures its own index rather than the loop
            // variable.
            final int optionIndex = index;
            ImbuementOptionButton button = new ImbuementOptionButton(
                    Spatials.positionXYZ(7, 20 + index * 24, 150).width(163).height(22),
                    optionIndex,
                    () -> optionDisplay(optionIndex),
                    () -> this.chooseOption(optionIndex)
            ).layout((screen, gui, parent, world) -> world.translateXY(gui));
            // Rows beyond the size of the tile's option list stay hidden, so fewer than three
            // options simply shows fewer buttons.
            button.setVisible(() -> isReadyStage() && isOptionAvailable(optionIndex));
            button.setEnabled(isReadyStage());
            this.optionButtons.add(button);
            this.addElement(button);
        }

        final ToolItemSlotElement<?> slotElement;
        // Preview of the gear item on the left. Its third supplier is the inverse of awaiting
        // confirmation. The tooltip shows normal lines and, with shift, advanced lines. When
        // m_41619_ is true on the gear stack, it yields an empty list instead of calling m_41651_.
        this.addElement(slotElement = (ToolItemSlotElement<?>) new ToolItemSlotElement<>(Spatials.positionXYZ(-80, 10, 10), container::getGearSlot, () -> !isAwaitingConfirmation(), 80, 80).tooltip(
                        Tooltips.shift(
                                Tooltips.multi(() -> container.getGearSlot().m_41619_() ? List.of() : container.getGearSlot().m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.NORMAL)),
                                Tooltips.multi(() -> container.getGearSlot().m_41619_() ? List.of() : container.getGearSlot().m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.ADVANCED))
                        )
                )
                .layout(this.translateWorldSpatial())
                .setVisible(this::isReadyStage));
        // The slot is both hidden and disabled outside the READY state.
        slotElement.setDisabled(() -> !isReadyStage());

        // The ornament sits behind the slot area at z 0. updateVisibility shows it only while the
        // gear slot reports m_6659_ and no outcome exists yet.
        this.addElement(
                slotOrnament = (TextureAtlasElement<?>) new TextureAtlasElement<>(
                        Spatials.positionXYZ(62, 23, 0),
                        ScreenTextures.SOUL_SHARD_TRADE_ORNAMENT
                ).layout(this.translateWorldSpatial())
        );

        MutableComponent text = new TextComponent("Lock in a vault gear item to display your imbuement choices").m_130940_(ChatFormatting.DARK_GRAY);

        // Prompt shown while the gear slot is active, holds nothing, and no outcome has been
        // recorded.
        this.addElement(enterItem = (LabelElement<?>) new LabelElement<>(
                Spatials.positionXYZ(0, 75, 1),
                Spatials.size(this.f_97726_, 20),
                text,
                LabelTextStyle.defaultStyle().wrap().center().scale(0.75F)
        ).layout(this.translateWorldSpatial()));

        // The initial 100 px width is a placeholder. updateVisibility resizes and re-centres this
        // background to fit the success text each time it runs.
        this.addElement(
                successBg = (NineSliceElement<?>) new NineSliceElement<>(
                        Spatials.positionXY(this.f_97726_ / 2 - 50, 60).size(100, 24),
                        ScreenTextures.INSET_DARK_BG
                ).layout(this.translateWorldSpatial())
        );

        // Runs after every element field is assigned, so the first frame already has correct
        // visibility.
        this.updateVisibility();
    }

    /**
     * Checks run in order: a missing tile or local player, a state other than READY, or an
     * already-imbued player each return false before the index is compared. For example, index 2
     * with two options gives 2 < 2, which is false. Both button clicks and button disabled state
     * depend on this.
     */
    private boolean isOptionAvailable(int index) {
        ImbuementAltarTileEntity tile = this.m_6262_().getTileEntity();
        if (tile == null || Minecraft.m_91087_().f_91074_ == null) {
            return false;
        }
        if (!isReadyStage()) {
            return false;
        }
        if (tile.hasImbued(playerId)) {
            return false;
        }

        return index < tile.getOptions(playerId).size();
    }

    /**
     * Returns false when the container has no tile entity, so callers never need their own null
     * check.
     */
    private boolean isAwaitingConfirmation() {
        ImbuementAltarTileEntity tile = this.m_6262_().getTileEntity();

        return tile != null && tile.getState(playerId) == ImbuementAltarTileEntity.ImbuementState.AWAITING_CONFIRMATION;
    }

    private boolean isReadyStage() {
        ImbuementAltarTileEntity tile = this.m_6262_().getTileEntity();

        return tile != null && tile.getState(playerId) == ImbuementAltarTileEntity.ImbuementState.READY;
    }

    /**
     * Confirmation also requires a personal item for this player; m_41619_ on that stack must be
     * false.
     */
    private boolean canConfirmItem() {
        ImbuementAltarTileEntity tile = this.m_6262_().getTileEntity();

        return tile != null && isAwaitingConfirmation() && !tile.getPersonalItem(playerId).m_41619_();
    }

    /**
     * Pattern "0.#" keeps at most one decimal digit for cooldown seconds. For example, 30 ticks /
     * 20 = 1.5 prints "1.5", and 25 ticks gives 1.25, which prints "1.2" under HALF_EVEN.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.#");



    /**
     * Builds the two text lines for one option button. It returns blank components when the tile,
     * the option or usable gear data is missing, so rendering never sees null. The description
     * defaults to the modifier's name in its reader style, and is replaced for ability-level,
     * flat-cooldown and effect-avoidance values.
     */
    private OptionDisplay optionDisplay(int index) {
        ImbuementAltarTileEntity tile = this.m_6262_().getTileEntity();

        if (tile == null) {
            return OptionDisplay.empty();
        }

        List<ImbuementAltarTileEntity.ImbuementOption> options = tile.getOptions(playerId);
        if (index >= options.size()) {
            return OptionDisplay.empty();
        }

        ImbuementAltarTileEntity.ImbuementOption option = options.get(index);

        // The personal item must carry vault gear data. Otherwise the option is shown blank even
        // if the options list has an entry.
        ItemStack gear = tile.getPersonalItem(this.playerId);
        if (gear.m_41619_() || !VaultGearData.hasData(gear)) {
            return OptionDisplay.empty();
        }

        MutableComponent description = new TextComponent(option.modifier().getAttribute().getReader().getModifierName()).m_130948_(option.modifier().getAttribute().getReader().getColoredTextStyle());

        Object value = option.modifier().getValue();
        AbilityLevelAttribute attribute;
        // Ability levels render as "+N level(s) to <ability>", with the ability name in yellow.
        // For example, a level change of 2 gives "+2 levels to " followed by the name.
        if (value instanceof AbilityLevelAttribute) {
            attribute = (AbilityLevelAttribute) value;

            String name = this.formatAbilityName(attribute.getAbility());
            description = new TextComponent(
                    "+" + attribute.getLevelChange() + " " + StringUtils.pluralise("level", attribute.getLevelChange()) + " to "
            ).m_7220_(new TextComponent(name).m_130940_(ChatFormatting.YELLOW)).m_130948_(option.modifier().getAttribute().getReader().getColoredTextStyle());
        } else if (option.modifier().getValue() instanceof AbilityCooldownFlatAttribute abilityCooldownFlatAttribute) {
            // Flat cooldowns are stored in ticks and shown in seconds by dividing by 20. The
            // result is followed by "s to Cooldown of <ability>".
            MutableComponent cooldownCmp = new TextComponent("Cooldown")
                    .m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("cooldown")));
            description = new TextComponent("")
                    .m_7220_(new TextComponent(FORMAT.format(abilityCooldownFlatAttribute.getAmount() / 20.0F))
                            .m_130948_(Style.f_131099_.m_178520_(6082075)))
                    .m_130946_("s")
                    .m_130948_(Style.f_131099_.m_178520_(6082075))
                    .m_130946_(" to ")
                    .m_7220_(cooldownCmp)
                    .m_130946_(" of ")
                    .m_130946_(this.formatAbilityName(abilityCooldownFlatAttribute.getAbilityKey())).m_6270_(Style.f_131099_.m_178520_(11842740));
        } else if(option.modifier().getValue() instanceof EffectAvoidanceListGearAttribute listGearAttribute) {
            description = new TextComponent("Effect Avoidance").m_130948_(option.modifier().getAttribute().getReader().getColoredTextStyle());
        }

        // Without a local player, the option's raw successChance is shown and the bonus counts as
        // zero, so the greed suffix is omitted.
        Player player = Minecraft.m_91087_().f_91074_;
        float bonus = player == null ? 0.0F : GreedNodeHelper.getImbuementChanceBonus(player);
        float successChance = player == null
                ? option.successChance()
                : GreedNodeHelper.getImbuementSuccessChance(player, option.successChance());
        // The chance is a 0–1 fraction turned into a whole percent. For example, if the helper
        // returns 0.6 and the bonus is 0.1, the line reads "60% Success Chance (+10% greed
        // nodes)".
        MutableComponent chance = new TextComponent(DECIMAL_FORMAT.format(successChance * 100) + "%")
                .m_130940_(ChatFormatting.WHITE)
                .m_7220_(new TextComponent(" Success Chance").m_130940_(ChatFormatting.GRAY));
        // The greed-node suffix is appended only for a strictly positive bonus, so a zero or
        // negative bonus adds nothing.
        if (bonus > 0.0f) {
            chance.m_7220_(new TextComponent(" (+" + DECIMAL_FORMAT.format(bonus * 100.0F) + "% greed nodes)").m_130940_(ChatFormatting.GOLD));
        }

        return new OptionDisplay(
                description.m_6881_(), chance
        );
    }

    private String formatAbilityName(String ability) {
        return AbilityLevelAttribute.targetNameOf(ability);
    }

    /**
     * Supplies the header label: styled success text for a SUCCESS outcome, and the shared empty
     * component otherwise.
     */
    private Component headerDescription() {
        ImbuementAltarTileEntity tile = this.m_6262_().getTileEntity();

        if (tile == null) {
            return TextComponent.f_131282_;
        }

        ImbuementOutcome outcome = tile.getOutcome(playerId);
        if (outcome == ImbuementOutcome.SUCCESS) {
            return new TextComponent("Imbuement Successful!").m_130948_(Style.f_131099_.m_178520_(0xA1FF67));
        }
        return TextComponent.f_131282_;
    }

    /**
     * Priority order: a success outcome, then a failure outcome, then the already-imbued flag, and
     * only then the per-state messages. An outcome therefore hides any state message. A switch
     * expression must be exhaustive, so every ImbuementState constant is listed here.
     */
    private Component stateDescription() {
        ImbuementAltarTileEntity tile = this.m_6262_().getTileEntity();

        if (tile == null) {
            return TextComponent.f_131282_;
        }

        Style baseStyle = Style.f_131099_.m_178520_(0xFF3F3F3F);

        ImbuementOutcome outcome = tile.getOutcome(playerId);
        if (outcome == ImbuementOutcome.SUCCESS) {
            MutableComponent header = tile.getSuccessHeader(playerId).m_6881_();
            MutableComponent change = tile.getSuccessChange(playerId).m_6881_();

            // Falls back to a fixed success message when the tile's header text is empty. The
            // change line is appended on a new line only if it has text.
            MutableComponent message =
                    header.getString().isEmpty() ? new TextComponent("Imbuement Successful!") : header;

            if (!change.getString().isEmpty()) {
                message.m_7220_(new TextComponent("\n")).m_7220_(change.m_130940_(ChatFormatting.WHITE));
            }

            return message;
        }

        if (outcome == ImbuementAltarTileEntity.ImbuementOutcome.FAILURE) {
            return new TextComponent("Imbuement Failed").m_130948_(baseStyle.m_178520_(0xFFB04526));
        }

        if (tile.hasImbued(playerId)) {
            return new TextComponent("You may not use this imbuement altar again").m_130948_(baseStyle.m_178520_(0xFFB04526));
        }

        return switch (tile.getState(playerId)) {
            case READY, AWAITING_CONFIRMATION, EMPTY -> TextComponent.f_131282_;
            case NOT_ENOUGH_TARGETS -> new TranslatableComponent("screen.the_vault.imbuement.not_enough_targets").m_130948_(baseStyle.m_178520_(0xFFB04526));
            case ALREADY_IMBUED -> new TextComponent("You may not use this imbuement altar again").m_130948_(baseStyle.m_178520_(0xFFB04526));
            case UNMODIFIABLE -> new TranslatableComponent("screen.the_vault.imbuement.unmodifiable").m_130948_(baseStyle.m_178520_(0xFFB04526));
            case BOUND_MISMATCH -> new TranslatableComponent("screen.the_vault.imbuement.bound_mismatch").m_130948_(baseStyle.m_178520_(0xFFB04526));
            case MISSING_AFFIXES -> new TranslatableComponent("screen.the_vault.imbuement.missing_affixes").m_130948_(baseStyle.m_178520_(0xFFB04526));
        };
    }

    /**
     * Re-checks the condition because a click can arrive after the state has changed. Only the
     * tile position is sent; the server applies the confirmation.
     */
    private void confirmSelection() {
        if (!this.canConfirmItem()) {
            return;
        }

        ModNetwork.CHANNEL.sendToServer(new ImbuementConfirmMessage(this.m_6262_().getTilePos()));
        // The gear slot is deactivated after the confirm message is sent, so the gear cannot be
        // swapped once confirmation is submitted.
        this.m_6262_().getGearSlotSlot().setActive(false);
    }

    /**
     * Sends the chosen index together with the tile position, then activates the gear slot. The
     * guard rejects stale or out-of-range indices before anything is sent.
     */
    private void chooseOption(int index) {
        if (!this.isOptionAvailable(index)) {
            return;
        }

        ModNetwork.CHANNEL.sendToServer(
                new ImbuementSelectionMessage(this.m_6262_().getTilePos(), index)
        );

        this.m_6262_().getGearSlotSlot().setActive(true);
    }

    /**
     * Refreshes the visibility flags and the confirm button's enabled state, then asks the
     * container to refresh its gear slot state.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        this.updateVisibility();
        this.confirmButton.setEnabled(this.isAwaitingConfirmation());
        this.m_6262_().refreshGearSlotState();
    }

    private void updateVisibility() {
        this.isReadyStage();
        // Each button's enabled and visible flags are set from isOptionAvailable for its own
        // index.
        for (int index = 0; index < this.optionButtons.size(); index++) {
            ImbuementOptionButton button = this.optionButtons.get(index);
            boolean available = this.isOptionAvailable(index);
            button.setEnabled(available);
            button.setVisible(available);
        }
        // The help panel and its background share one rule: shown when awaiting confirmation or
        // when the gear slot reports m_6659_, but only while the outcome is NONE.
        if (this.descriptionBg != null) {
            this.descriptionBg.setVisible(
                    (this.isAwaitingConfirmation() || this.m_6262_().getGearSlotSlot().m_6659_()) && this.m_6262_().getTileEntity().getOutcome(playerId) == ImbuementOutcome.NONE
            );
        }

        if (this.descriptionLeft != null) {
            this.descriptionLeft.setVisible(
                    (this.isAwaitingConfirmation() || this.m_6262_().getGearSlotSlot().m_6659_()) && this.m_6262_().getTileEntity().getOutcome(playerId) == ImbuementOutcome.NONE
            );
        }

        if (this.slotOrnament != null) {
            this.slotOrnament.setVisible(
                    this.m_6262_().getGearSlotSlot().m_6659_() && this.m_6262_().getTileEntity().getOutcome(playerId) == ImbuementOutcome.NONE
            );
        }

        if (this.enterItem != null) {
            this.enterItem.setVisible(
                    this.m_6262_().getGearSlotSlot().m_6659_()
                    && this.m_6262_().getGearSlotSlot().m_7993_().m_41619_()
                    && this.m_6262_().getTileEntity().getOutcome(playerId) == ImbuementOutcome.NONE
            );
        }

        // Width is the font width of the current state text scaled by 0.9, plus 20 px padding, and
        // x centres it. For example, a 100 px text gives 110 width at x = 88 - 55 = 33 in a 176 px
        // GUI.
        if (this.successBg != null) {
            this.successBg.setVisible(this.m_6262_().getTileEntity().getOutcome(playerId) == ImbuementOutcome.SUCCESS);
            this.successBg.setWidth((int) ((float)TextBorder.DEFAULT_FONT.get().m_92852_(this.stateDescription()) * 0.9F + 20));
            this.successBg.setX(this.f_97726_ / 2 - this.successBg.width() / 2);
        }
    }

    public boolean m_7043_() {
        return false;
    }

    /**
     * Button that draws a two-line label for one option: a description and a chance line. The
     * description scrolls horizontally when it is wider than the button.
     */
    private class ImbuementOptionButton extends NineSliceButtonElement<ImbuementOptionButton> {

        private final Supplier<OptionDisplay> displaySupplier;
        private final int optionIndex;
        /**
         * Both styles are identical: left-aligned at half scale.
         */
        private final LabelTextStyle descriptionStyle = LabelTextStyle.left().scale(0.5F).build();
        private final LabelTextStyle chanceStyle = LabelTextStyle.left().scale(0.5F).build();

        private ImbuementOptionButton(ISpatial spatial, int optionIndex, Supplier<OptionDisplay> displaySupplier, Runnable onClick) {
            super(spatial, ScreenTextures.BUTTON_EMPTY_DARK_GRAY_TEXTURES, onClick);
            this.displaySupplier = displaySupplier;
            this.optionIndex = optionIndex;
        }

        /**
         * Disabled state is recomputed from the screen on every query, so it follows state changes
         * without a refresh call.
         */
        @Override
        public boolean isDisabled() {
            return !ImbuementAltarScreen.this.isOptionAvailable(this.optionIndex);
        }

        @Override
        protected void renderLabel(IElementRenderer renderer, PoseStack poseStack, int absoluteX, int absoluteY, int absoluteZ, int width) {
            poseStack.m_85836_();
            poseStack.m_85841_(0.75F, 0.75F, 0.75F);
            poseStack.m_85837_(0, 0, 200.0F);

            OptionDisplay display = this.displaySupplier.get();

            final int descriptionWidth = TextBorder.DEFAULT_FONT.get().m_92852_(display.description);

            final boolean isOverWidth = descriptionWidth > width;
            if (isOverWidth) {
                int positionX = absoluteX + 8;

                // Scroll overlong descriptions over a 60-tick cycle
                final float clientTicks = ClientScheduler.INSTANCE.getTick();
                // The scroll area is negative when the text is wider, so the offset moves left as
                // the cycle advances. For example, width 163 and text 200 give -53, and at tick 30
                // the text shifts by (30 % 60 / 60) * -53 ≈ -26 px.
                int scrollableArea = width - 16 - descriptionWidth;
                positionX += (int) ((clientTicks % 60.0f / 60.0f) * scrollableArea);

                // Clips to the button's world bounds inset by 1 px on each side, so scrolled text
                // cannot spill over the border.
                renderer.beginClipRegion(Spatials.copy(this.getWorldSpatial()).add(Spatials.size(-2, -2).translateXY(1, 1)));
                descriptionStyle.textBorder().render(renderer, poseStack, display.description, descriptionStyle.textWrap(), descriptionStyle.textAlign(), (int) ((positionX / 0.75)), absoluteY + 3, absoluteZ + 5, width - 8);
                renderer.endClipRegion();
            } else {
                descriptionStyle.textBorder().render(renderer, poseStack, display.description, descriptionStyle.textWrap(), descriptionStyle.textAlign(), (int) ((absoluteX + 4) / 0.75F), (int) (((absoluteY + 5) / 0.75)), absoluteZ + 5, width - 8);
            }

            final int chanceWidth = (int) (TextBorder.DEFAULT_FONT.get().m_92852_(display.chance) * 0.9F);
            // The chance line sits 8 px below the non-scrolling description (y + 13 versus y + 5).
            // It never scrolls, and it is allowed the full button width.
            this.chanceStyle.textBorder().render(renderer, poseStack, display.chance, chanceStyle.textWrap(), chanceStyle.textAlign(), (int) ((absoluteX + 4) / 0.75), (int) (((absoluteY + 13) / 0.75)), absoluteZ + 5, this.worldSpatial.width());

            poseStack.m_85849_();
        }

        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            drawButton(renderer, poseStack, this.currentState(mouseX, mouseY));
            this.renderLabel(renderer, poseStack, this.getWorldSpatial().x(), this.getWorldSpatial().y(), this.getWorldSpatial().z() + 5, this.getWorldSpatial().width());
        }

    }

    /**
     * Pairs the description and chance components that one button renders.
     */
    private record OptionDisplay(MutableComponent description, MutableComponent chance) {
        /**
         * Blank components let renderLabel measure and draw without null checks when an option
         * cannot be shown.
         */
        private static OptionDisplay empty() {
            return new OptionDisplay(new TextComponent(""), new TextComponent(""));
        }
    }
}
