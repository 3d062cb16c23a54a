/*
 * Draws pieces of a cake objective's HUD: a count with a pie whose frosting fills in proportion to
 * the count, single pie icons drawn full or faded, and a pink screen vignette that strengthens as
 * the viewer nears the cake. Every method is static and keeps no state between calls. Each one
 * sets its own shader, colour and texture, and the vignette path resets them through
 * restoreHudRenderState so HUD drawn later starts from a known state.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.overlay.VignetteOverlay;
import selnenor.vault.core.vault.objective.CakeObjective;

import java.util.OptionalInt;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CakeHud {
    /**
     * This is the total vertical space the counter occupies, for callers laying it out. The count
     * text starts at y 31 within it.
     */
    public static final float HEIGHT = 40f;
    private static final ResourceLocation VIGNETTE =
            VaultMod.id("textures/gui/cake_vignette.png");
    private static final int COUNT_TEXT_TOP = 31;
    private static final float PIE_SCALE = 0.8f;
    private static final float PIE_TEXTURE_WIDTH = 36f;
    private static final float UNEATEN_PIE_ALPHA = 0.5f;

    private static final int VIGNETTE_RGB = 0xFF77BA;
    private static final double VIGNETTE_FADE_DISTANCE = 22.0;
    private static final double VIGNETTE_CURVE_SHIFT = 0.3;
    private static final float VIGNETTE_NEAR_ALPHA = 0.65f;
    private static final float VIGNETTE_FADE_SPAN = 0.72f;

    private CakeHud() {}

    /**
     * An absent target shows the count alone and a full pie. Example: 3 of 8 gives part 0.375, so
     * the frosting is drawn 32 * 0.375 * 0.8 = 9.6 wide from a 12-unit-wide texture slice.
     */
    public static void drawCounter(PoseStack poseStack, int count, OptionalInt target) {
        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffer =
                MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        float part = target.isPresent() ? (float) count / target.getAsInt() : 1f;

        Component text = new TextComponent(
                        target.isPresent() ? count + " / " + target.getAsInt() : String.valueOf(count))
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
        // The text is centred on x 0 with a shadow and full-bright light, and its buffer is
        // flushed before the pie quads are drawn.
        font.m_92733_(
                text.m_7532_(),
                -font.m_92852_(text) / 2f,
                COUNT_TEXT_TOP,
                0xFFFFFFFF,
                true,
                poseStack.m_85850_().m_85861_(),
                buffer,
                false,
                0,
                LightmapHelper.getPackedFullbrightCoords());
        buffer.m_109911_();

        // plate first, then the frosting filled to the counted share
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_157456_(0, CakeObjective.CAKE_HUD);
        ScreenDrawHelper.drawTexturedQuads(buf -> {
            // The plate comes from the texture region at (0, 2), 36 by 32, placed at x -14.4 so it
            // is centred on the origin.
            ScreenDrawHelper.rect(buf, poseStack)
                    .at(-18.0f * PIE_SCALE, 5f * PIE_SCALE)
                    .dim(PIE_TEXTURE_WIDTH * PIE_SCALE, 32f * PIE_SCALE)
                    .texVanilla(0, 2, PIE_TEXTURE_WIDTH, 32)
                    .draw();
            // The frosting comes from the region at (2, 40), 32 by 28, offset two scaled units
            // inside the plate. Both the on-screen width and the texture width are cut by part, so
            // it reveals from left to right.
            ScreenDrawHelper.rect(buf, poseStack)
                    .at(-16.0f * PIE_SCALE, 7f * PIE_SCALE)
                    .dim(32f * part * PIE_SCALE, 28f * PIE_SCALE)
                    .texVanilla(2, 40, 32f * part, 28)
                    .draw();
        });
    }

    /**
     * The width sets the scale unit. Example: width 18 gives unit 0.5, a 16-tall plate, and
     * frosting offset by 1,1 with a size of 16 by 14. An uneaten pie draws only the plate at half
     * alpha.
     */
    public static void drawPie(PoseStack poseStack, float x, float y, float width, boolean eaten) {
        float unit = width / PIE_TEXTURE_WIDTH;
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, CakeObjective.CAKE_HUD);
        RenderSystem.m_157429_(1f, 1f, 1f, eaten ? 1f : UNEATEN_PIE_ALPHA);
        ScreenDrawHelper.drawTexturedQuads(buffer -> {
            ScreenDrawHelper.rect(buffer, poseStack)
                    .at(x, y)
                    .dim(PIE_TEXTURE_WIDTH * unit, 32f * unit)
                    .texVanilla(0, 2, PIE_TEXTURE_WIDTH, 32)
                    .draw();
            if (eaten) {
                ScreenDrawHelper.rect(buffer, poseStack)
                        .at(x + 2f * unit, y + 2f * unit)
                        .dim(32f * unit, 28f * unit)
                        .texVanilla(2, 40, 32, 28)
                        .draw();
            }
        });
        // Resets the colour so the half alpha used for uneaten pies does not carry over to later
        // draws.
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
    }

    // tinted vignette that grows stronger as the viewer gets closer to the cake
    public static void drawProximityVignette(BlockPos cakePos, BlockPos viewerPos, int width, int height) {
        // The distance is the square root of m_123331_'s result, and it drives the vignette
        // strength.
        double distance = Math.sqrt(cakePos.m_123331_(viewerPos));
        VignetteOverlay.drawVignette(VIGNETTE_RGB, proximityVignetteAlpha(distance), width, height, VIGNETTE);
        restoreHudRenderState();
    }

    // resets shader, colour and texture for the HUD drawn afterwards
    public static void restoreHudRenderState() {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_157456_(0, GuiComponent.f_93098_);
    }

    /**
     * The distance is scaled by 22 and clamped to 0..1, then bent by exp(fade - 0.3) - 1 and
     * clamped again. Alpha stays 0.65 until about 6.6 blocks away. Example: at 11 blocks, 0.5
     * becomes exp(0.2) - 1 = 0.221, giving alpha 0.65 - 0.159 = 0.491.
     */
    private static float proximityVignetteAlpha(double distanceToCake) {
        float fade = (float) Mth.m_14008_(distanceToCake / VIGNETTE_FADE_DISTANCE, 0.0, 1.0);
        fade = (float) Mth.m_14008_(Math.exp(fade - VIGNETTE_CURVE_SHIFT) - 1.0, 0.0, 1.0);
        return VIGNETTE_NEAR_ALPHA - fade * VIGNETTE_FADE_SPAN;
    }

}
