/*
 * Draws a pile of greed crate icons right-aligned to a HUD slot, with the crate count and an
 * optional bet line below it. render first updates static tracking of the last crate count; a rise
 * starts a pop animation and a pixel burst. Those statics last across frames and are shared by
 * every caller. The pile has one to three offset layers, drawn back to front and scaled together
 * between paired pose calls. The sparkle and bet line are drawn after that pair closes, so the pop
 * never scales them. The pile is greyed when unclaimed, when waiting for a bet, or when the greed
 * tier is below the bet target.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.render.hud.HudCenteredText;
import selnenor.vault.client.render.hud.HudPixelBurst;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.gear.etching.EtchingRoll;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the greed crate pile with its count, and below it the bet line: the tier a bet needs, or a
 * shimmering x2 once it is reached.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedCrateHoard {
    /**
     * CRATE_SIZE / ITEM_SIZE = 0.75, which is the scale applied to the 16-pixel item icon.
     */
    private static final float CRATE_SIZE = 12f;
    private static final float ITEM_SIZE = 16f;
    /**
     * Each back layer is shifted 2 pixels left and 2 up. Three layers make the stack 12 + 2 * 2 =
     * 16 pixels wide.
     */
    private static final float LAYER_OFFSET_X = 2f;
    private static final float LAYER_OFFSET_Y = 2f;
    /** Crate counts from which the pile shows two and three layers. */
    private static final int STACK_FROM_CRATES = 2;
    /**
     * For example, 1 crate gives one layer, 2 to 4 give two, and 5 or more give three.
     */
    private static final int PILE_FROM_CRATES = 5;
    /**
     * Colour of the back layers; only the front crate takes the tier tint.
     */
    private static final int BACK_LAYER_TINT_RGB = 0x8C8C8C;
    private static final float TIER_TINT_TOWARD_WHITE = 0.45f;
    /** Brightness of greyed front and back layers, and the pile's alpha while waiting for a bet. */
    private static final float UNCLAIMED_BRIGHTNESS = 0.85f;
    private static final float UNCLAIMED_BACK_BRIGHTNESS = 0.55f;
    private static final float WAITING_FOR_BET_ALPHA = 0.35f;
    /** A newly gained crate pops in, overshooting in scale. */
    private static final double POP_MS = 300.0;
    /**
     * A new crate starts the stack at up to 1.25 times its size, and the easing brings it back to
     * 1.
     */
    private static final float POP_SCALE = 0.25f;
    /** Pixel burst when a crate is gained. */
    private static final int SPARKLE_PIXELS = 12;
    private static final float SPARKLE_SPEED_PIXELS = 26f;
    private static final double SPARKLE_MS = 520.0;
    private static final int SPARKLE_RGB = 0xFFD34E;
    private static final int COUNT_RGB = 0xFFFFFF;
    private static final int UNCLAIMED_COUNT_RGB = 0x9A948A;
    private static final float COUNT_RIGHT_PAST_CRATE = 1f;
    private static final float COUNT_TOP_IN_ITEM = 9f;
    private static final float TEXT_ABOVE_ITEMS_Z = 200f;
    private static final float BET_SCALE = 0.75f;
    private static final float BET_GAP_BELOW_STACK = 1f;
    private static final int BET_TARGET_RGB = 0xFFD34E;
    /** Bright shimmer colour of the reached bet line. */
    private static final int BET_REACHED_BRIGHT_RGB = 0xFFFFFF;
    private static final String BET_REACHED_TEXT = "x2";
    /**
     * Lies far in the past, so the pop is already finished before any crate has been gained.
     */
    private static final double NEVER = -1e9;
    private static final Random RANDOM = new Random();

    /**
     * -1 means no count has been seen yet, so the first render records the count without popping.
     */
    private static int seenCrates = -1;
    private static double poppedAtMs = NEVER;
    @Nullable
    private static HudPixelBurst sparkle;
    @Nullable
    private static ItemStack crateIcon;

    private GreedCrateHoard() {
    }

    /**
     * @param rightEdgeX   right edge of the hoard slot
     * @param centreY      vertical centre of the slot
     * @param crates       number of crates to show
     * @param unclaimed    greys out the pile
     * @param greedTier    greed tier, tints the top crate and is checked against the bet target
     * @param betTargetTier tier a bet needs, or 0 when there is no bet
     */
    public static void render(PoseStack pose, float rightEdgeX, float centreY, int crates, boolean unclaimed,
                              int greedTier, int betTargetTier) {
        double now = Util.m_137550_();
        // Tracking runs before the early return. A drop to zero is therefore recorded, and a later
        // rise still pops.
        trackLanding(crates, now);
        // Nothing is drawn when there are no crates and no bet. A bet with zero crates still draws
        // a faded single crate.
        if (crates <= 0 && betTargetTier <= 0) {
            return;
        }

        int layers = crates >= PILE_FROM_CRATES ? 3 : crates >= STACK_FROM_CRATES ? 2 : 1;
        // For example, three layers give a stack width of 16, so left = rightEdgeX - 16.
        float stackWidth = CRATE_SIZE + (layers - 1) * LAYER_OFFSET_X;
        float left = rightEdgeX - stackWidth;
        float top = centreY - CRATE_SIZE / 2f;
        float popCentreX = left + stackWidth / 2f;

        // The pop scales the whole stack about its centre.
        float landing = GuiMotion.progress(now - poppedAtMs, POP_MS);
        // At or past the end of the pop the scale is exactly 1, so a finished pop leaves no
        // scaling behind.
        float popScale = landing >= 1f ? 1f : 1f + POP_SCALE * (1f - Easing.EASE_OUT_BACK.calc(landing));
        pose.m_85836_();
        // Moves to the stack centre, scales, and moves back, so the stack grows about its own
        // middle.
        pose.m_85837_(popCentreX, centreY, 0.0);
        pose.m_85841_(popScale, popScale, 1f);
        pose.m_85837_(-popCentreX, -centreY, 0.0);
        // waitingForBet only draws here when a bet target exists, because the no-crate, no-bet
        // case has already returned.
        boolean waitingForBet = crates <= 0;
        boolean betUnreached = betTargetTier > 0 && greedTier < betTargetTier;
        boolean grey = unclaimed || waitingForBet || betUnreached;
        // The top crate takes the greed tier colour, lightened toward white.
        int topTintRgb = ColorUtil.mixRgb(EtchingRoll.bracketBaseRgbOfGreedTier(greedTier), COUNT_RGB,
                TIER_TINT_TOWARD_WHITE);
        // Layers are drawn from back to front, so the untinted back copies sit up and to the left
        // behind the front crate.
        for (int layer = layers - 1; layer >= 0; layer--) {
            boolean back = layer > 0;
            // Each crate's x is rightEdgeX - 12 - layer * 2, and its y moves up by 2 per layer.
            drawCrate(pose, rightEdgeX - CRATE_SIZE - layer * LAYER_OFFSET_X, top - layer * LAYER_OFFSET_Y,
                    waitingForBet ? WAITING_FOR_BET_ALPHA : 1f, grey,
                    back ? UNCLAIMED_BACK_BRIGHTNESS : UNCLAIMED_BRIGHTNESS, back ? BACK_LAYER_TINT_RGB : topTintRgb);
        }
        // The count is hidden at zero, which leaves the faded crate as the only sign of a pending
        // bet.
        if (crates > 0) {
            drawCount(pose, String.valueOf(crates), rightEdgeX, top, grey ? UNCLAIMED_COUNT_RGB : COUNT_RGB);
        }
        pose.m_85849_();
        // The burst is centred on the stack, drawn without the pop scale, and dropped once it is
        // done.
        if (sparkle != null) {
            sparkle.draw(pose, popCentreX, centreY, now);
            if (sparkle.isDone(now)) {
                sparkle = null;
            }
        }
        if (betTargetTier > 0) {
            // The bet line's centre sits below the crate's bottom edge: top + 12 + 1 + 2.625.
            drawBetLine(pose, rightEdgeX, top + CRATE_SIZE + BET_GAP_BELOW_STACK + 2.625f,
                    betUnreached, betTargetTier);
        }
    }

    private static void trackLanding(int crates, double now) {
        // Only a rise after the first seen value pops. With motion turned off, the pop time is
        // still set but no burst is made.
        if (seenCrates >= 0 && crates > seenCrates) {
            poppedAtMs = now;
            sparkle = GuiMotion.isOff() ? null
                    : HudPixelBurst.roll(RANDOM, SPARKLE_PIXELS, SPARKLE_SPEED_PIXELS, SPARKLE_RGB, now, SPARKLE_MS);
        }
        seenCrates = crates;
    }

    private static void drawCrate(PoseStack pose, float x, float y, float alpha, boolean grey, float greyBrightness,
                                  int tintRgb) {
        pose.m_85836_();
        pose.m_85837_(x, y, 0.0);
        pose.m_85841_(CRATE_SIZE / ITEM_SIZE, CRATE_SIZE / ITEM_SIZE, 1f);
        // Grey crates are drawn untinted.
        InventoryHudHelper.renderScaledGuiItem(pose, crateIcon(), 0, 0, false, alpha, null, grey,
                greyBrightness, grey ? COUNT_RGB : tintRgb);
        pose.m_85849_();
    }

    private static ItemStack crateIcon() {
        // The icon stack is created on first use and then reused on every later frame.
        if (crateIcon == null) {
            crateIcon = new ItemStack(VaultCrateBlock.getCrateBlock(VaultCrateBlock.Type.GREED));
        }
        return crateIcon;
    }

    private static void drawCount(PoseStack pose, String count, float rightEdgeX, float crateTop, int rgb) {
        Font font = Minecraft.m_91087_().f_91062_;
        float scale = CRATE_SIZE / ITEM_SIZE;
        pose.m_85836_();
        // The count goes near the crate's lower right in scaled item units. Its z of 200 places
        // the text above the item rendering.
        pose.m_85837_(rightEdgeX + COUNT_RIGHT_PAST_CRATE * scale, crateTop + COUNT_TOP_IN_ITEM * scale, TEXT_ABOVE_ITEMS_Z);
        pose.m_85841_(scale, scale, 1f);
        // Drawing at minus the text width right-aligns the count on the translated point.
        font.m_92750_(pose, count, -font.m_92895_(count), 0f, rgb);
        pose.m_85849_();
    }

    private static void drawBetLine(PoseStack pose, float rightEdgeX, float centreY, boolean betUnreached,
                                    int betTargetTier) {
        // An unreached bet shows "Reach T" plus the tier in gold; a reached one shows a shimmering
        // x2 instead.
        MutableComponent component = betUnreached
                ? new TextComponent("Reach T" + betTargetTier).m_130948_(Style.f_131099_.m_178520_(BET_TARGET_RGB))
                : ShimmerText.shimmer(BET_REACHED_TEXT, BET_TARGET_RGB, BET_REACHED_BRIGHT_RGB);
        Font font = Minecraft.m_91087_().f_91062_;
        // Moves left by half the scaled text width, so the right end of the centred text lines up
        // with rightEdgeX.
        float centreX = rightEdgeX - font.m_92852_(component) * BET_SCALE / 2f;
        // A separate buffer source wraps the tesselator's builder, and m_109911_ closes it in the
        // same call, after the text is drawn.
        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        HudCenteredText.draw(pose, font, buffer, component, centreX, centreY, BET_SCALE);
        buffer.m_109911_();
    }
}
