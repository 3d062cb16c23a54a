/*
 * Warns about worn gear running low, with one instance per Kind: durability and uses. refresh()
 * scans the HudWornGear slots of the instance's kind, counts the items under the threshold of the
 * current show choice, keeps the one with the lowest share, and caches its label and widths. It
 * recomputes at most once per player tick, and appliesNow(), width() and render() all call it
 * first. render() draws a tinted, partly filled icon for the worst item, an optional count and a
 * percent or uses label, with a pulse that speeds up when very low. In the editor, with nothing
 * low, a sample with a fixed share and fixed numbers is drawn instead. The whole piece is excluded
 * when the style option is EVERY_ITEM.
 */
package selnenor.vault.client.hud.piece;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudEntries;
import selnenor.vault.client.hud.HudEntry;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.hud.HudShowChoice;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A HUD piece warning about worn gear running low: one piece for durability, one for uses.
 *
 * <p>It shows a single icon for the worst low item, optionally with its percent or uses left and
 * the number of low items.
 */

public final class GearWarningPiece implements HudPiece {
    /**
     * Each constant carries the piece id, title and description, the gear kind matched against
     * worn slots, the distance above the bottom used for its home spot, and its show choices. Both
     * kinds reuse the DURABILITY_LOW and DURABILITY_VERY_LOW shows under different labels. The
     * bottoms 41 and 59 are negated in homeSpot() and place the two pieces 18 pixels apart.
     */
    public enum Kind {
        DURABILITY("low_durability", "Low Durability", "The worst piece of gear when it is about to break.", HudWornGear.Kind.DURABILITY, 41, List.of(HudShowChoice.of(HudShow.DURABILITY_LOW, "Under 25%"), HudShowChoice.of(HudShow.DURABILITY_VERY_LOW, "Under 10%"), HudShowChoice.of(HudShow.OFF))),
        USES("low_uses", "Low Uses", "The trinket or charm with the fewest uses left.", HudWornGear.Kind.USES, 59, List.of(HudShowChoice.of(HudShow.DURABILITY_LOW, "Last uses"), HudShowChoice.of(HudShow.DURABILITY_VERY_LOW, "Last use"), HudShowChoice.of(HudShow.OFF)));

        private final String pieceId, title, description;
        private final HudWornGear.Kind gearKind;
        private final int hotbarBottom;
        private final List<HudShowChoice> showChoices;

        Kind(String pieceId, String title, String description, HudWornGear.Kind gearKind, int hotbarBottom, List<HudShowChoice> showChoices) {
            this.pieceId = pieceId;
            this.title = title;
            this.description = description;
            this.gearKind = gearKind;
            this.hotbarBottom = hotbarBottom;
            this.showChoices = showChoices;
        }
    }

    private static final int ICON_SIZE = 16;
    private static final int TEXT_LEFT = 18;
    private static final int TEXT_TOP = 4;

    /**
     * Horizontal offset of both home spots from the bottom-right anchor.
     */
    private static final int HOTBAR_RIGHT_OFFSET = -96;
    private static final int LOW_RGB = 0xFFD23C;
    private static final int VERY_LOW_RGB = 0xFF4A3A;
    private static final int COUNT_RGB = 0xFFFFFF;

    /** Where the affected-item count sits on the icon: its bottom-right corner. */
    private static final int COUNT_RIGHT = 17;
    private static final int COUNT_TOP = 9;
    private static final int MINIMUM_FILL = 2;

    private static final ResourceLocation DURABILITY_BASE = VaultMod.id("textures/gui/inventory_hud/chestplate_base.png");
    private static final ResourceLocation DURABILITY_OVERLAY = VaultMod.id("textures/gui/inventory_hud/chestplate_overlay.png");
    private static final ResourceLocation USES_BASE = VaultMod.id("textures/gui/inventory_hud/god_charm_base.png");
    private static final ResourceLocation USES_OVERLAY = VaultMod.id("textures/gui/inventory_hud/god_charm_overlay.png");

    /** Pulse period; very low items pulse twice as fast. */
    private static final long PULSE_MS = 1_400L;

    /**
     * The pulse factor is 0.75 plus 0.25 times GuiMotion.pulse, so a pulse value of 0 leaves three
     * quarters of the base alpha.
     */
    private static final float PULSE_FLOOR = 0.75F;
    /**
     * The editor sample is drawn at 18% fill with the label "18%", or "2 uses" for the uses kind.
     */
    private static final float SAMPLE_SHARE = 0.18F;
    private static final int SAMPLE_USES_LEFT = 2;

    private final Kind kind;
    private final Component title;

    /**
     * The player, tick and number option together form the cache key checked by refresh(). The
     * show choice is not part of it, so a new choice takes effect on the next tick.
     */
    @Nullable
    private Player refreshedFor;

    /**
     * Also the tick value used when there is no player, so repeated calls with no player hit the
     * cache.
     */
    private int refreshedAtTick = Integer.MIN_VALUE;
    private boolean refreshedNumber;

    private ItemStack worst = ItemStack.f_41583_;
    private boolean worstVeryLow;
    /**
     * Fill share of the worst item, reset to 1 (full) whenever nothing is low.
     */
    private float worstShare = 1F;
    private int lowCount;
    private String label = "";
    private int labelWidth;
    private String sampleLabel = "";
    private int sampleLabelWidth;

    private GearWarningPiece(Kind kind) {
        this.kind = kind;
        this.title = new TextComponent(this.kind.title);
    }

    public static void register() {
        for (Kind kind : Kind.values()) {
            VaultHud.register(new GearWarningPiece(kind));
        }
    }

    @Override
    public String id() {
        return this.kind.pieceId;
    }

    @Override
    public Component title() {
        return this.title;
    }

    @Override
    public HudGroup group() {
        return HudGroup.GEAR;
    }

    @Override
    public String description() {
        return this.kind.description;
    }

    @Override
    public HudSpot homeSpot() {
        return HudSpot.aboveHotbar(HudAnchor.BOTTOM_RIGHT, HOTBAR_RIGHT_OFFSET, -this.kind.hotbarBottom);
    }

    @Override
    public List<HudShowChoice> showChoices() {
        return this.kind.showChoices;
    }

    @Override
    public boolean scalable() {
        return true;
    }

    @Override
    public boolean excluded() {
        return ModOptions.HUD_GEAR_WARNING_STYLE.getValue() == GearWarningStyle.EVERY_ITEM;
    }

    @Override
    public boolean appliesNow() {
        this.refresh();

        // The piece applies only while at least one matching item is low.
        return this.lowCount > 0;
    }

    @Override
    public String conditionLabel() {
        return "nothing is low";
    }

    @Override
    public List<OptionEntry> lookOptions() {
        return List.of(OptionBindings.cycle(ModOptions.HUD_GEAR_WARNING_STYLE, OptionsMenuTab.HUD, "", "Style", "Every item brings back one icon per item.", List.of(CycleEntry.Choice.of(GearWarningStyle.ONE_WARNING, "One warning"), CycleEntry.Choice.of(GearWarningStyle.EVERY_ITEM, "Every item (today)"))), OptionBindings.toggle(ModOptions.HUD_GEAR_WARNING_NUMBER, OptionsMenuTab.HUD, "", this.kind == Kind.USES ? "Uses left" : "Percent", ""), OptionBindings.toggle(ModOptions.HUD_GEAR_WARNING_COUNT, OptionsMenuTab.HUD, "", "Show items affected", "A small number on the icon when more than one item is low."), OptionBindings.toggle(ModOptions.HUD_GEAR_WARNING_PULSE, OptionsMenuTab.HUD, "", "Pulse", ""));
    }

    @Override
    public int width() {
        this.refresh();

        /**
         * Without a real warning the sample label sets the width; with no text at all the piece is
         * just the icon.
         */
        int textWidth = this.lowCount > 0 ? this.labelWidth : this.sampleLabelWidth;

        return textWidth == 0 ? ICON_SIZE : TEXT_LEFT + textWidth;
    }

    @Override
    public int height() {
        return ICON_SIZE;
    }

    private HudShow currentShow() {
        HudEntry entry = HudEntries.byId(this.id());

        // With no saved entry the piece acts as DURABILITY_LOW, so any low item counts.
        return entry == null ? HudShow.DURABILITY_LOW : entry.show();
    }

    /**
     * The affected-item count and the worst item are recomputed only when the player, the tick or
     * the number option changes.
     */
    private void refresh() {
        Player player = VaultHudPlayer.get();
        boolean number = ModOptions.HUD_GEAR_WARNING_NUMBER.getValue();

        int tick = player == null ? Integer.MIN_VALUE : player.f_19797_;

        if (player == this.refreshedFor && tick == this.refreshedAtTick && number == this.refreshedNumber) {
            return;
        }

        this.refreshedFor = player;
        this.refreshedAtTick = tick;
        this.refreshedNumber = number;

        /**
         * At the very-low show only very-low items count; otherwise any low item does.
         */
        boolean veryLowOnly = this.currentShow() == HudShow.DURABILITY_VERY_LOW;

        ItemStack worst = ItemStack.f_41583_;
        boolean worstVeryLow = false;
        int lowCount = 0;
        // The local minimum starts at Float.MAX_VALUE so the first low item always becomes the
        // worst. The field is reset to 1 so a stale share never survives a scan that finds
        // nothing.
        float worstShare = Float.MAX_VALUE;
        this.worstShare = 1F;

        for (HudWornGear.Slot slot : HudWornGear.Slot.values()) {
            // With no player every slot is skipped, leaving a count of zero and an empty label.
            if (slot.kind() != this.kind.gearKind || player == null) {
                continue;
            }

            ItemStack stack = HudWornGear.stack(slot);

            if (stack.m_41619_()) {
                continue;
            }

            // Broken items are given a share of 0, so they always rank as the worst.
            float share = HudWornGear.isBroken(stack) ? 0F : HudWornGear.share(stack);
            boolean veryLow = this.isVeryLow(stack, share);
            // An item is low at 25% or less. For the uses kind, very low depends on uses left
            // while low still uses the share: a durability item at 20% is low but not very low,
            // while one at 8% is both.
            boolean low = veryLow || share <= 0.25F;

            if (!(veryLowOnly ? veryLow : low)) {
                continue;
            }

            lowCount++;

            // The comparison is strict, so on equal shares the first slot in Slot order stays the
            // worst.
            if (share < worstShare) {
                worstShare = share;
                this.worstShare = share;
                worst = stack;
                worstVeryLow = veryLow;
            }
        }

        this.worst = worst;
        this.worstVeryLow = worstVeryLow;
        this.lowCount = lowCount;
        // The label is empty when nothing is low; width() then uses the sample width.
        this.label = lowCount == 0 ? "" : this.labelFor(worst, worstShare, number);
        this.labelWidth = Minecraft.m_91087_().f_91062_.m_92895_(this.label);

        /**
         * The editor sample uses fixed numbers, so its width does not depend on what is worn.
         */
        this.sampleLabel = number ? (this.kind == Kind.USES ? usesText(SAMPLE_USES_LEFT) : Math.round(SAMPLE_SHARE * 100F) + "%") : "";
        this.sampleLabelWidth = Minecraft.m_91087_().f_91062_.m_92895_(this.sampleLabel);
    }

    /**
     * Uses count as very low at one use or fewer; durability at a tenth of the maximum or less.
     */
    private boolean isVeryLow(ItemStack stack, float share) {
        if (this.kind == Kind.USES) {
            int usesLeft = HudWornGear.usesLeft(stack);

            // A negative uses count never counts as very low.
            return usesLeft >= 0 && usesLeft <= 1;
        }

        return share <= 0.1F;
    }

    private String labelFor(ItemStack stack, float share, boolean number) {
        // With the number option off the label is empty and the width falls back to the icon
        // alone.
        String amount = !number ? "" : this.kind == Kind.USES ? usesText(HudWornGear.usesLeft(stack)) : Math.round(share * 100F) + "%";

        return amount;
    }

    private static String usesText(int usesLeft) {
        // Exactly one use reads "1 use"; negative counts are clamped to "0 uses".
        return usesLeft == 1 ? "1 use" : Math.max(0, usesLeft) + " uses";
    }

    @Override
    public void render(HudPieceContext context) {
        this.refresh();

        /**
         * Without a real warning, only the editor draws a sample.
         */
        boolean real = this.lowCount > 0;

        if (!real && !context.editing()) {
            return;
        }

        // The sample is always drawn in the low colour and pulses at the slower rate.
        boolean veryLow = real && this.worstVeryLow;
        int rgb = veryLow ? VERY_LOW_RGB : LOW_RGB;
        float baseAlpha = RenderSystem.m_157197_()[3];
        float pulse = 1F;

        if (ModOptions.HUD_GEAR_WARNING_PULSE.getValue()) {
            // Very low items use half the period, 700 ms instead of 1,400 ms.
            pulse = PULSE_FLOOR + (1F - PULSE_FLOOR) * GuiMotion.pulse((long) context.nowMs(), veryLow ? PULSE_MS / 2 : PULSE_MS);
        }

        // The pulse dims both the icon and the text; the colour reset after the icon uses the
        // unpulsed base alpha.
        float alpha = baseAlpha * pulse;
        PoseStack poseStack = context.poseStack();
        boolean uses = this.kind == Kind.USES;

        /**
         * The sample is drawn at a fixed share.
         */
        InventoryHudHelper.renderTintedOverlayItem(poseStack, 0, 0, real ? this.worstShare : SAMPLE_SHARE, 1.0F, uses ? USES_BASE : DURABILITY_BASE, uses ? USES_OVERLAY : DURABILITY_OVERLAY, rgb, alpha, MINIMUM_FILL);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, baseAlpha);

        Font font = Minecraft.m_91087_().f_91062_;

        /**
         * Text is raised in Z so it draws over the icon.
         */
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, 0.0D, 100.0D);

        // The count appears only for a real warning with more than one low item. It is
        // right-aligned at x = 17: a string w pixels wide starts at 17 - w.
        if (real && this.lowCount > 1 && ModOptions.HUD_GEAR_WARNING_COUNT.getValue()) {
            String count = String.valueOf(this.lowCount);
            font.m_92750_(poseStack, count, COUNT_RIGHT - font.m_92895_(count), COUNT_TOP, ColorUtil.withAlpha(COUNT_RGB, alpha));
        }

        String text = real ? this.label : this.sampleLabel;

        // An empty label, when the number option is off, skips the draw.
        if (!text.isEmpty()) {
            font.m_92750_(poseStack, text, TEXT_LEFT, TEXT_TOP, ColorUtil.withAlpha(rgb, alpha));
        }

        // Restores the pose saved before the Z raise, so later pieces are not drawn raised.
        poseStack.m_85849_();
    }
}
