/*
 * Draws one HUD entry per currency: its item icon, a count that eases toward the live count, a
 * short size pop when the count changes, and an optional signed change that floats up and fades.
 * register() builds one instance per currency value. width() and render() both call
 * refreshTarget(), which reads the live count and the short-number option and re-measures the
 * formatted target only when one of them changes. render() then calls roll() to move the shown
 * value and rebuild its label, draws the label scaled about its centre, and finally draws the
 * floating change. The pop and the float are both timed from the same changed-at timestamp.
 */
package selnenor.vault.client.hud.piece;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudShow;
import selnenor.vault.client.hud.HudShowChoice;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.render.hud.modern.HudBarMotion;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.TextUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

/**
 * One HUD piece per vault currency, all built by this class.
 *
 * <p>The shown number rolls toward the current count, pops in size when it changes, and the change
 * itself floats up as a green or red "+/-" number that fades out.
 */
public final class CurrencyPiece implements HudPiece {
    /**
     * Shared by every currency piece; List.of makes it immutable, so all instances can return the
     * same list.
     */
    private static final List<HudShowChoice> SHOW_CHOICES = List.of(HudShowChoice.of(HudShow.WHEN_CHANGED), HudShowChoice.of(HudShow.ALWAYS), HudShowChoice.of(HudShow.TOGGLE_KEY), HudShowChoice.of(HudShow.OFF));
    private static final int ICON_SIZE = 16;
    /**
     * 18 is the 16-pixel icon plus a 2-pixel gap; width() adds the text width to it.
     */
    private static final int TEXT_LEFT = 18;
    private static final int TEXT_TOP = 4;

    /** Left offset of the home spot from the top-left corner. */
    private static final int HOME_LEFT = 62;

    private static final float DEFAULT_SCALE = 0.75F;
    /**
     * Passed with the frame's elapsed seconds to GuiMotion.springShare to get the share of the
     * remaining gap covered this frame.
     */
    private static final float ROLL_RATE = 9.0F;

    /** Pop length in milliseconds, and how much bigger the number gets. */
    private static final double POP_MS = 260.0D;

    private static final float POP_STRENGTH = 0.35F;

    /** How long the +/- number floats up for, in milliseconds, and how far. */
    private static final double FLOAT_MS = 900.0D;

    private static final int FLOAT_RISE = 8;
    /**
     * The change starts 6 pixels above the piece and rises by up to FLOAT_RISE from there, so it
     * approaches y = -14.
     */
    private static final int FLOAT_TOP = -6;
    private static final int TEXT_RGB = 0xFFFFFF;
    private static final int GAIN_RGB = 0x9CFF3A;
    private static final int LOSS_RGB = 0xFF6B5B;
    /**
     * A floating change faded below this alpha is not drawn at all.
     */
    private static final float MIN_TEXT_ALPHA = 0.03F;

    private final HudCurrencies.Currency currency;
    private final Component title;

    /**
     * NaN marks "never rolled", so the first roll() snaps to the target instead of rolling up from
     * zero.
     */
    private float shownValue = Float.NaN;
    /**
     * The Integer.MIN_VALUE start differs from any ordinary count, so the first roll() and
     * refreshTarget() always build and measure.
     */
    private int labelValue = Integer.MIN_VALUE;
    private boolean labelShort;
    private String label = "";
    private int labelWidth;
    private int targetValue = Integer.MIN_VALUE;
    private boolean targetShort;
    private int targetWidth;
    private int deltaValue;
    /**
     * An empty label forces the first build even when the first change equals the initial
     * deltaValue of 0.
     */
    private String deltaLabel = "";

    private CurrencyPiece(HudCurrencies.Currency currency) {
        this.currency = currency;
        this.title = new TextComponent(currency.title());
    }

    public static void register() {
        for (HudCurrencies.Currency currency : HudCurrencies.Currency.values()) {
            VaultHud.register(new CurrencyPiece(currency));
        }
    }

    @Override
    public String id() {
        return currency.pieceId();
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public HudGroup group() {
        return HudGroup.CURRENCY;
    }

    @Override
    public HudSpot homeSpot() {
        return HudSpot.at(HudAnchor.TOP_LEFT, HOME_LEFT, currency.homeTop());
    }

    @Override
    public ItemStack icon() {
        return currency.icon();
    }

    @Override
    public List<HudShowChoice> showChoices() {
        return SHOW_CHOICES;
    }

    @Override
    public boolean scalable() {
        return true;
    }

    @Override
    public float defaultScale() {
        return DEFAULT_SCALE;
    }

    @Override
    public double lastChangedMs() {
        // The same timestamp drives the pop in render() and the floating change in
        // drawDeltaFloat().
        return HudCurrencies.changedAtMs(currency);
    }

    @Override
    public List<OptionEntry> lookOptions() {
        return List.of(
                OptionBindings.toggle(ModOptions.HUD_CURRENCY_POPS, OptionsMenuTab.HUD, "", "Show +/- pops", "A green or red number floats up when it changes."),
                OptionBindings.toggle(ModOptions.HUD_CURRENCY_SHORT, OptionsMenuTab.HUD, "", "Short numbers", "1.2k instead of 1,234."));
    }

    @Override
    public int width() {
        refreshTarget();
        // Takes the wider of the final number and the label on screen, so the piece fits both
        // while the count rolls, e.g. while a 999 label rolls toward a 1,000 target.
        return TEXT_LEFT + Math.max(targetWidth, labelWidth);
    }

    @Override
    public int height() {
        return ICON_SIZE;
    }

    private void refreshTarget() {
        int value = HudCurrencies.count(currency);
        boolean shortNumbers = ModOptions.HUD_CURRENCY_SHORT.getValue();
        if (value != targetValue || shortNumbers != targetShort) {
            targetValue = value;
            targetShort = shortNumbers;
            targetWidth = Minecraft.m_91087_().f_91062_.m_92895_(format(value, shortNumbers));
        }
    }

    private static String format(int value, boolean shortNumbers) {
        return shortNumbers ? TextUtil.compactNumber(value) : TextUtil.fullNumber(value);
    }

    @Override
    public void render(HudPieceContext context) {
        refreshTarget();
        roll(context.deltaSeconds());

        PoseStack poseStack = context.poseStack();
        float alpha = RenderSystem.m_157197_()[3];

        InventoryHudHelper.renderScaledGuiItem(poseStack, currency.icon(), 0, 0, false, alpha);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);

        Font font = Minecraft.m_91087_().f_91062_;
        double changedAt = HudCurrencies.changedAtMs(currency);
        float pop = HudBarMotion.popScale(changedAt, POP_MS, POP_STRENGTH, context.nowMs());
        float textCentreX = TEXT_LEFT + labelWidth / 2.0F;
        // Translate, scale, translate back scales the label about the point (label centre x, 8);
        // with a 20-pixel label that point is x = 28.
        poseStack.m_85836_();
        poseStack.m_85837_(textCentreX, ICON_SIZE / 2.0D, 0.0D);
        poseStack.m_85841_(pop, pop, 1.0F);
        poseStack.m_85837_(-textCentreX, -(ICON_SIZE / 2.0D), 0.0D);
        font.m_92750_(poseStack, label, TEXT_LEFT, TEXT_TOP, ColorUtil.withAlpha(TEXT_RGB, alpha));
        poseStack.m_85849_();

        // Drawn after the pose is restored, so the floating change is not scaled by the pop.
        drawDeltaFloat(poseStack, font, changedAt, context.nowMs(), alpha);
    }

    private void roll(float deltaSeconds) {
        if (Float.isNaN(shownValue)) {
            shownValue = targetValue;
        } else {
            // Moves the shown value by the spring share of the remaining gap; with target 100,
            // shown 90 and share s, it becomes 90 + 10s.
            shownValue += (targetValue - shownValue) * GuiMotion.springShare(deltaSeconds, ROLL_RATE);
            // Ends the approach: once within half a unit the value is set exactly to the target,
            // so the rounded label stops changing.
            if (Math.abs(targetValue - shownValue) < 0.5F) {
                shownValue = targetValue;
            }
        }
        int rounded = Math.round(shownValue);
        // Uses targetShort, set by refreshTarget(), so toggling short numbers rebuilds the label
        // even while the value is still.
        if (rounded != labelValue || targetShort != labelShort) {
            labelValue = rounded;
            labelShort = targetShort;
            label = format(rounded, targetShort);
            labelWidth = Minecraft.m_91087_().f_91062_.m_92895_(label);
        }
    }

    private void drawDeltaFloat(PoseStack poseStack, Font font, double changedAt, double nowMs, float alpha) {
        if (!ModOptions.HUD_CURRENCY_POPS.getValue()) {
            return;
        }
        // t is the fraction of the float window that has passed; 450 ms after a change it is 0.5.
        float t = (float) ((nowMs - changedAt) / FLOAT_MS);
        // Before the change time or after the 900 ms window nothing is drawn.
        if (t < 0.0F || t >= 1.0F) {
            return;
        }
        int delta = HudCurrencies.lastDelta(currency);
        if (delta != deltaValue || deltaLabel.isEmpty()) {
            deltaValue = delta;
            // Only a positive change gets a "+" added here; zero and negative values get none.
            deltaLabel = (delta > 0 ? "+" : "") + TextUtil.fullNumber(delta);
        }
        // The fade is quadratic: at t = 0.5 the alpha is three quarters of the base. With
        // GuiMotion off there is no fade and, below, no rise.
        float driftAlpha = GuiMotion.isOff() ? alpha : alpha * (1.0F - t * t);
        if (driftAlpha < MIN_TEXT_ALPHA) {
            return;
        }
        float rise = GuiMotion.isOff() ? 0.0F : FLOAT_RISE * Easing.EASE_OUT_CUBIC.calc(t);
        // Any change that is not positive, zero included, is drawn in the loss colour.
        int rgb = delta > 0 ? GAIN_RGB : LOSS_RGB;
        font.m_92750_(poseStack, deltaLabel, TEXT_LEFT, FLOAT_TOP - Math.round(rise), ColorUtil.withAlpha(rgb, driftAlpha));
    }
}
