/*
 * Draws a HUD for a brazier objective: a bar with one segment per required brazier, brazier icons
 * at both ends, a count line, a modifiers and mob-power line under the bar, and a short-lived
 * ticker message below that. The bar's icons stay grey until the count reaches the target, and
 * then get a pulsing, tier-tinted glow. render is the per-frame entry point, and all timing uses
 * wall-clock milliseconds. Static state carries across frames: the last seen count, which starts a
 * flash when it rises, and the latest ticker message, set by showTicker and cleared by drawTicker
 * once it has faded. The public helpers draw parts of the same texture on their own.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.brazier.BrazierBlessing;
import selnenor.vault.core.vault.objective.brazier.BrazierHeatTier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.network.message.ClientboundBrazierTickerMessage;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BrazierHud {
    public static final float COUNT_TEXT_CENTRE_Y = 12.9f;
    public static final int BAR_LEFT = -78;
    public static final int BAR_HEIGHT = 26;
    /**
     * The fillable channel runs from x 13 to 143, relative to BAR_LEFT. It starts right after the
     * 13-wide left icon and ends exactly where the right icon (RIGHT_BRAZIER_X) begins.
     */
    private static final int CHANNEL_START_X = 13;
    private static final int CHANNEL_WIDTH = 130;
    private static final int NOTCH_TOP_Y = 9;
    private static final int NOTCH_HEIGHT = 8;
    private static final int NOTCH_ARGB = 0xE6140C06;
    /**
     * The white flash over a newly lit segment lasts this long and reaches at most this opacity.
     */
    private static final int PIP_POP_MILLIS = 420;
    private static final float PIP_POP_PEAK_ALPHA = 0.75f;

    private static final float COUNT_TEXT_SCALE = 0.6f;
    private static final int COUNT_RGB = 0xFFFFFF;
    private static final int EXTRA_RGB = 0xFFD34E;

    private static final float UNDER_BAR_CENTRE_Y = 29.5f;
    private static final float UNDER_BAR_SCALE = 0.6f;
    private static final int LABEL_RGB = 0xBDBDBD;
    private static final int MOB_POWER_RGB = 0xFF7A6A;
    private static final int NO_MOB_POWER_RGB = 0xFFFFFF;
    private static final String UNDER_BAR_GAP = "     ";
    private static final int HEAT_POP_MILLIS = 450;
    private static final float HEAT_POP_EXTRA_SCALE = 0.35f;

    /**
     * These are the dimensions of MonolithObjective.HUD used to compute UVs. Brazier sprites sit
     * at the same x offsets in the texture as on screen, so iconX serves as both position and
     * texture coordinate.
     */
    private static final int TEXTURE_WIDTH = 200;
    private static final int TEXTURE_HEIGHT = 100;
    private static final int BRAZIER_ICON_WIDTH = 13;
    private static final int BRAZIER_ICON_HEIGHT = 26;
    private static final int LEFT_BRAZIER_X = 0;
    private static final int RIGHT_BRAZIER_X = 143;

    /**
     * The flame occupies a 10 by 10 region, 2 right of the icon's left edge and 3 down. The same
     * numbers are reused as texture coordinates in drawFlameCopy.
     */
    private static final int FLAME_OFFSET_X = 2;
    private static final int FLAME_TOP_Y = 3;
    private static final int FLAME_WIDTH = 10;
    private static final int FLAME_HEIGHT = 10;

    private static final float UNLIT_BRAZIER_BRIGHTNESS = 0.75f;
    /**
     * Unlit icons in drawBrazierIcon keep only rows 13 to 26 of the 26-tall sprite. That is the
     * body below the flame, brightened to 1.35 in grayscale.
     */
    private static final int FLAMELESS_TOP_Y = 13;
    private static final float FLAMELESS_BRIGHTNESS = 1.35f;

    /**
     * HOT draws one flame copy at 1.35x with alpha between 0.30 and 0.55. BLAZING adds a second
     * copy at 1.8x, and both copies then use alpha between 0.45 and 0.80.
     */
    private static final long GLOW_PULSE_MILLIS = 900;
    private static final float HOT_GLOW_SCALE = 1.35f;
    private static final float HOT_GLOW_LOW_ALPHA = 0.30f;
    private static final float HOT_GLOW_HIGH_ALPHA = 0.55f;
    private static final float BLAZING_GLOW_SCALE = 1.8f;
    private static final float BLAZING_GLOW_LOW_ALPHA = 0.45f;
    private static final float BLAZING_GLOW_HIGH_ALPHA = 0.80f;

    /**
     * A ticker message fades in over the first 150 ms of its 3000 ms visible span, then fades out
     * over 300 ms, so it lives 3300 ms in total.
     */
    private static final float TICKER_GAP_ABOVE = 3f;
    private static final float TICKER_LINE_HEIGHT = 10f;
    private static final long TICKER_SHOWN_MILLIS = 3000;
    private static final long TICKER_FADE_IN_MILLIS = 150;
    private static final long TICKER_FADE_OUT_MILLIS = 300;
    private static final float TICKER_SLIDE_PIXELS = 4f;
    private static final int TICKER_ICON_SIZE = 9;
    private static final int TICKER_ICON_GAP = 2;
    private static final int TICKER_NAME_RGB = 0xFFFFFF;
    private static final int TICKER_TEXT_RGB = 0xAAAAAA;
    private static final int TICKER_COLD_RGB = 0x8FB8FF;
    private static final int TICKER_DONE_RGB = 0xBDBDBD;
    /**
     * This is the lower bound for the ticker's alpha byte, applied to both the icon and the text.
     */
    private static final int MIN_TEXT_ALPHA = 5;

    /**
     * Tracks changes in heat. The share it returns briefly enlarges and recolours the under-bar
     * line over 450 ms.
     */
    private static final CountPop HEAT_POP = new CountPop(HEAT_POP_MILLIS);

    /**
     * A value of -1 means no frame has been rendered yet, so the first render only records the
     * count and never flashes. pipPoppedAtMillis stays -1 until a real increase happens.
     */
    private static int shownCount = -1;
    private static long pipPoppedAtMillis = -1L;
    /**
     * Null when there is nothing to show. showTicker sets it together with tickerShownAtMillis,
     * and drawTicker nulls it once the fade-out ends.
     */
    private static @Nullable ClientboundBrazierTickerMessage ticker;
    private static long tickerShownAtMillis;

    private BrazierHud() {}

    /**
     * A new message replaces the current one and restarts the timing from zero, cutting the
     * previous message short.
     */
    public static void showTicker(ClientboundBrazierTickerMessage message) {
        ticker = message;
        tickerShownAtMillis = System.currentTimeMillis();
    }

    /**
     * The target is clamped to at least 1 so that segment widths never divide by zero. Surplus
     * count shows as an extra. Example: count 7, target 5 gives lit 5 and the text "5 / 5 +2",
     * while target 0 behaves as target 1.
     */
    public static void render(PoseStack poseStack, int count, int target, int heat) {
        long now = System.currentTimeMillis();
        int safeTarget = Math.max(1, target);
        int lit = Math.min(count, safeTarget);
        // Runs before drawNotchedBar, so a count that rose this frame already flashes on the same
        // frame.
        trackPipPop(count, now);
        BrazierHeatTier tier =
                ModConfigs.MONOLITH.tierAt(heat);

        poseStack.m_85836_();
        // the bar and braziers are drawn relative to the bar's left edge
        poseStack.m_85837_(BAR_LEFT, 0, 0);
        drawNotchedBar(poseStack, lit, safeTarget, now);
        // Icons stay grey while the count is below the target. Once the target is reached, they
        // get the tier glow instead, and WARM draws no glow.
        if (count < safeTarget) {
            drawUnlitBraziers(poseStack);
        } else {
            drawBrazierGlow(poseStack, tier, now);
        }
        poseStack.m_85849_();

        // Text is drawn at x 0 after the bar's offset is gone, so it is centred on the caller's
        // origin rather than on the bar's left edge.
        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffer =
                MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        MutableComponent countText = coloured(lit + " / " + safeTarget, COUNT_RGB);
        if (count > safeTarget) {
            countText.m_7220_(coloured(" +" + (count - safeTarget), EXTRA_RGB));
        }
        HudCenteredText.draw(poseStack, font, buffer, countText, 0, COUNT_TEXT_CENTRE_Y, COUNT_TEXT_SCALE);
        drawUnderBarLine(poseStack, font, buffer, heat, tier, now);

        // flush before the ticker draws with its own buffer
        buffer.m_109911_();

        // The ticker is centred at y 37.5, below the under-bar line at 29.5.
        drawTicker(poseStack, font, 37.5f, now);
    }

    private static void drawNotchedBar(PoseStack poseStack, int lit, int target, long now) {
        drawBarFill(poseStack, (float) lit / target);
        drawNotches(poseStack, target);

        // white flash over the most recently lit pip
        float segment = (float) CHANNEL_WIDTH / target;
        float pop = pipPopShare(now);
        // The flash lands on the last lit segment, and nothing flashes when lit is 0. Example with
        // target 5: segment is 26, lit 3 gives index 2, left 13+52+1 = 66 and width 25. That fills
        // the gap between the notches at x 65 and x 91.
        int poppedIndex = lit - 1;
        if (pop > 0f && poppedIndex >= 0 && poppedIndex < target) {
            int left = CHANNEL_START_X + Math.round(segment * poppedIndex) + 1;
            // Taking one off the rounded segment leaves the next notch column uncovered. The
            // minimum of 1 keeps a visible flash even when segments are narrower than two units.
            int width = Math.max(1, Math.round(segment) - 1);
            GuiComponent.m_93172_(poseStack, left, NOTCH_TOP_Y, left + width,
                    NOTCH_TOP_Y + NOTCH_HEIGHT, ColorUtil.withAlpha(0xFFFFFF, PIP_POP_PEAK_ALPHA * pop));
        }
    }

    /**
     * Sets the shader and a white colour, binds MonolithObjective.HUD to slot 0 for the blit, then
     * puts back the value captured in previousTexture. This lets a caller's binding survive the
     * call.
     */
    public static void drawBarFill(PoseStack poseStack, float progress) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        int previousTexture = RenderSystem.m_157203_(0);
        RenderSystem.m_157456_(0, MonolithObjective.HUD);
        MonolithObjective.blitHudBar(poseStack, progress);
        RenderSystem.m_157453_(0, previousTexture);
    }

    /**
     * Draws target-1 one-unit dividers at rounded multiples of 130/target, so target 1 draws none.
     * Example: target 3 gives a segment of 43.33 and notches at x 56 and 100.
     */
    public static void drawNotches(PoseStack poseStack, int target) {
        float segment = (float) CHANNEL_WIDTH / target;
        for (int index = 1; index < target; index++) {
            int x = CHANNEL_START_X + Math.round(segment * index);
            GuiComponent.m_93172_(poseStack, x, NOTCH_TOP_Y, x + 1, NOTCH_TOP_Y + NOTCH_HEIGHT, NOTCH_ARGB);
        }
    }

    /**
     * Draws both brazier icons from their own texture regions in grayscale at 0.75 brightness,
     * then sets the shader again for later draws.
     */
    public static void drawUnlitBraziers(PoseStack poseStack) {
        RenderSystem.m_157456_(0, MonolithObjective.HUD);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_, buffer -> {
            for (int iconX : new int[] {LEFT_BRAZIER_X, RIGHT_BRAZIER_X}) {
                ScreenDrawHelper.rect(buffer, poseStack)
                        .at(iconX, 0)
                        .dim(BRAZIER_ICON_WIDTH, BRAZIER_ICON_HEIGHT)
                        .texTexturePart(iconX, 0, BRAZIER_ICON_WIDTH, BRAZIER_ICON_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT)
                        .drawGrayscale(1f, UNLIT_BRAZIER_BRIGHTNESS);
            }
        });
        RenderSystem.m_157427_(GameRenderer::m_172817_);
    }

    // draws one brazier scaled to the given height; unlit shows only the grayscale body below the flame
    public static void drawBrazierIcon(
            PoseStack poseStack, float x, float y, float height, boolean lit) {
        // Example: a height of 13 gives scale 0.5, so the whole 13 by 26 sprite is drawn 6.5 wide,
        // matching brazierIconWidthFor(13).
        float scale = height / BRAZIER_ICON_HEIGHT;
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, MonolithObjective.HUD);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 0);
        poseStack.m_85841_(scale, scale, 1f);
        if (lit) {
            ScreenDrawHelper.drawTexturedQuads(buffer -> ScreenDrawHelper.rect(buffer, poseStack)
                    .at(0, 0)
                    .dim(BRAZIER_ICON_WIDTH, BRAZIER_ICON_HEIGHT)
                    .texTexturePart(
                            0, 0, BRAZIER_ICON_WIDTH, BRAZIER_ICON_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT)
                    .draw());
        } else {
            // 26 - 13 = 13 rows. Drawing them at y 13 keeps the body at the bottom of the full
            // icon box, so lit and unlit icons line up.
            int bodyHeight = BRAZIER_ICON_HEIGHT - FLAMELESS_TOP_Y;
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_, buffer -> ScreenDrawHelper.rect(
                            buffer, poseStack)
                    .at(0, FLAMELESS_TOP_Y)
                    .dim(BRAZIER_ICON_WIDTH, bodyHeight)
                    .texTexturePart(
                            0,
                            FLAMELESS_TOP_Y,
                            BRAZIER_ICON_WIDTH,
                            bodyHeight,
                            TEXTURE_WIDTH,
                            TEXTURE_HEIGHT)
                    .drawGrayscale(1f, FLAMELESS_BRIGHTNESS));
            RenderSystem.m_157427_(GameRenderer::m_172817_);
        }
        poseStack.m_85849_();
    }

    /**
     * Keeps the sprite's 13:26 aspect ratio, for example height 20 gives width 10.
     */
    public static float brazierIconWidthFor(float height) {
        return BRAZIER_ICON_WIDTH * height / BRAZIER_ICON_HEIGHT;
    }

    // additive, tier-tinted flame copies over both braziers; blazing adds a second, bigger copy
    private static void drawBrazierGlow(
            PoseStack poseStack, BrazierHeatTier tier, long now) {
        if (tier == BrazierHeatTier.WARM) {
            return;
        }
        boolean blazing =
                tier == BrazierHeatTier.BLAZING;
        // Alpha pulses between the tier's bounds on a 900 ms cycle. The colour uses a separate
        // 1200 ms pulse, so tint and brightness do not move in step.
        float pulse = GuiMotion.pulse(now, GLOW_PULSE_MILLIS);
        float alpha = blazing
                ? Mth.m_14179_(pulse, BLAZING_GLOW_LOW_ALPHA, BLAZING_GLOW_HIGH_ALPHA)
                : Mth.m_14179_(pulse, HOT_GLOW_LOW_ALPHA, HOT_GLOW_HIGH_ALPHA);
        int rgb = tier.rgbAtShift(GuiMotion.pulse(now, 1200L));
        RenderSystem.m_69478_();
        // SRC_ALPHA with ONE is additive blending, so the glow brightens the braziers beneath it
        // instead of covering them.
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, MonolithObjective.HUD);
        // The shader colour multiplies the flame texture by the tier colour, unpacked from
        // 0xRRGGBB. For example 0xFF8000 becomes 1.0, 0.502 and 0.0.
        RenderSystem.m_157429_(
                (rgb >> 16 & 0xFF) / 255f,
                (rgb >> 8 & 0xFF) / 255f,
                (rgb & 0xFF) / 255f,
                alpha);
        for (int iconX : new int[] {LEFT_BRAZIER_X, RIGHT_BRAZIER_X}) {
            drawFlameCopy(poseStack, iconX + FLAME_OFFSET_X, HOT_GLOW_SCALE);
            if (blazing) {
                drawFlameCopy(poseStack, iconX + FLAME_OFFSET_X, BLAZING_GLOW_SCALE);
            }
        }
        // restore the untinted colour and default blending
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_69453_();
    }

    /**
     * Scales about the flame's centre so that enlarged copies stay centred on the original.
     * Example: flameX 2 gives centre (7, 8), and at 1.8x the 10 by 10 flame covers 18 by 18 around
     * that point. Texture coordinates equal the screen position because the icons sit at matching
     * places in the texture.
     */
    private static void drawFlameCopy(PoseStack poseStack, int flameX, float scale) {
        float centreX = flameX + FLAME_WIDTH / 2f;
        float centreY = FLAME_TOP_Y + FLAME_HEIGHT / 2f;
        poseStack.m_85836_();
        poseStack.m_85837_(centreX, centreY, 0);
        poseStack.m_85841_(scale, scale, 1f);
        poseStack.m_85837_(-centreX, -centreY, 0);
        GuiComponent.m_93133_(
                poseStack, flameX, FLAME_TOP_Y, flameX, FLAME_TOP_Y, FLAME_WIDTH, FLAME_HEIGHT,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        poseStack.m_85849_();
    }

    private static void drawUnderBarLine(
            PoseStack poseStack,
            Font font,
            MultiBufferSource buffer,
            int heat,
            BrazierHeatTier tier,
            long now) {
        float pop = HEAT_POP.track(heat, now);
        // Example: heat 12 with 0.025 health per heat gives round(12 * 0.025 * 100) = 30, shown as
        // "+30%". Zero heat shows "+0%".
        int mobPowerPercent =
                (int) Math.round(heat * ModConfigs.MONOLITH.getMobHealthPerHeat() * 100);
        // When the percent is positive, MOB_POWER_RGB and white are mixed by the pop share.
        // Otherwise both arguments are white, so the text stays white whatever the pop is.
        int mobPowerRgb = ColorUtil.mixRgb(
                mobPowerPercent > 0 ? MOB_POWER_RGB : NO_MOB_POWER_RGB, NO_MOB_POWER_RGB, pop);
        MutableComponent line = coloured("Modifiers: ", LABEL_RGB)
                .m_7220_(coloured(tier.displayName(), tier.rgbAtShift(GuiMotion.pulse(now, 1200L))))
                .m_7220_(coloured(UNDER_BAR_GAP + "Mob Power: ", LABEL_RGB))
                .m_7220_(coloured("+" + mobPowerPercent + "%", mobPowerRgb));
        // The text grows with the pop share. At a share of 1 the scale is 0.6 * 1.35 = 0.81.
        HudCenteredText.draw(poseStack, font, buffer, line, 0, UNDER_BAR_CENTRE_Y, UNDER_BAR_SCALE * (1f + HEAT_POP_EXTRA_SCALE * pop));
    }

    private static void drawTicker(PoseStack poseStack, Font font, float centreY, long now) {
        if (ticker == null) {
            return;
        }
        // Past 3300 ms the message is dropped, so later frames return at the null check.
        long age = now - tickerShownAtMillis;
        if (age > TICKER_SHOWN_MILLIS + TICKER_FADE_OUT_MILLIS) {
            ticker = null;
            return;
        }
        // Alpha rises during the first 150 ms, holds through 3000 ms, then falls over the last 300
        // ms.
        float alpha = age > TICKER_SHOWN_MILLIS
                ? 1f - GuiMotion.progress(age - TICKER_SHOWN_MILLIS, TICKER_FADE_OUT_MILLIS)
                : GuiMotion.progress(age, TICKER_FADE_IN_MILLIS);
        // During the fade-in, the line slides up from 4 units lower to its final position.
        float slide = (1f - GuiMotion.progress(age, TICKER_FADE_IN_MILLIS)) * TICKER_SLIDE_PIXELS;
        // Alpha is clamped to 0..1 and converted to a byte, with MIN_TEXT_ALPHA as the floor.
        int alphaByte = Math.max(MIN_TEXT_ALPHA, Math.round(255f * Mth.m_14036_(alpha, 0f, 1f)));

        Optional<VaultModifier<?>> modifier = Optional.empty();
        MutableComponent line;
        // A went-cold message carries no modifier, so no icon is drawn for it.
        if (ticker.kind() == ClientboundBrazierTickerMessage.Kind.WENT_COLD) {
            line = coloured("The brazier went cold", TICKER_COLD_RGB);
        } else {
            modifier = VaultModifierRegistry.getOpt(ticker.modifierId());
            // The blessing is built only to get tickerTitle from the modifier id and stack count.
            // Its tier is always WARM here.
            BrazierBlessing blessing =
                    new BrazierBlessing(ticker.modifierId(), ticker.stacks(), BrazierHeatTier.WARM);
            // The title takes the modifier's display colour, falling back to white when the id is
            // not registered.
            int blessingRgb = modifier
                    .map(found -> found.getDisplayTextColor().m_131265_())
                    .orElse(TICKER_NAME_RGB);
            line = coloured(ticker.playerName(), TICKER_NAME_RGB)
                    .m_7220_(coloured(" lit a brazier: ", TICKER_TEXT_RGB))
                    .m_7220_(coloured(blessing.tickerTitle(), blessingRgb));
        }
        Optional<ResourceLocation> icon = modifier.flatMap(VaultModifier::getIcon);

        int textWidth = font.m_92852_(line);
        int iconWidth = icon.isPresent() ? TICKER_ICON_SIZE + TICKER_ICON_GAP : 0;
        // Icon and text are centred around x 0 as one group. Example: text 100 wide plus an
        // 11-wide icon gives left -55.5. The icon then lands at x -55 and the text centre at -55.5
        // + 11 + 50 = 5.5.
        float left = -(textWidth + iconWidth) / 2f;
        float y = centreY + slide;

        MultiBufferSource.BufferSource buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        if (icon.isPresent()) {
            RenderSystem.m_69478_();
            // The icon's alpha follows the text through the shader colour, which is reset to
            // opaque white right after.
            RenderSystem.m_157429_(1f, 1f, 1f, alphaByte / 255f);
            TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, icon.get())
                    .blit(poseStack, Math.round(left), Math.round(y - TICKER_ICON_SIZE / 2f), 0, TICKER_ICON_SIZE, TICKER_ICON_SIZE);
            RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        }
        // The colour argument packs the ticker's alpha into the top byte over white.
        HudCenteredText.draw(poseStack, font, buffer, line, left + iconWidth + textWidth / 2f, y, 1f, alphaByte << 24 | 0xFFFFFF);

        // Optional lines stack 10 units apart below the main line: the reached tier comes first,
        // then the completion hint.
        float extraLineY = y + TICKER_LINE_HEIGHT;
        if (ticker.reachedTier().isPresent()) {
            BrazierHeatTier tier = ticker.reachedTier().get();
            HudCenteredText.draw(poseStack, font, buffer,
                    coloured(tier.displayName() + " modifiers unlocked", tier.rgbAtShift(GuiMotion.pulse(now, 1200L))),
                    0, extraLineY, 1f, alphaByte << 24 | 0xFFFFFF);
            extraLineY += TICKER_LINE_HEIGHT;
        }
        if (ticker.baseComplete()) {
            HudCenteredText.draw(poseStack, font, buffer,
                    coloured("Head to the portal to complete", TICKER_DONE_RGB), 0, extraLineY, 1f, alphaByte << 24 | 0xFFFFFF);
        }
        buffer.m_109911_();
    }

    /**
     * Only an increase over the previously recorded count starts a flash. Decreases and repeats
     * just update shownCount, and the first call only seeds it.
     */
    private static void trackPipPop(int count, long now) {
        if (shownCount >= 0 && count > shownCount) {
            pipPoppedAtMillis = now;
        }
        shownCount = count;
    }

    private static float pipPopShare(long now) {
        // Returns 0 when no flash has ever started, and also when playingProgress reports a
        // negative share.
        if (pipPoppedAtMillis < 0) {
            return 0f;
        }
        float share = GuiMotion.playingProgress(now - pipPoppedAtMillis, PIP_POP_MILLIS);
        if (share < 0f) {
            return 0f;
        }
        return Mth.m_14031_(share * (float) Math.PI);
    }

    /**
     * Wraps plain text in a style that sets only its RGB colour.
     */
    private static MutableComponent coloured(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }
}
