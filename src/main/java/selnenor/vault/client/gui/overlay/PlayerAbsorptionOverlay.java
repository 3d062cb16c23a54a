/*
 * Draws the player's absorption as a row of golden hearts above the health display, but only when
 * the custom health bar option is off, since the bar overlay handles absorption otherwise. render
 * checks visibility and sets render state, then hands the row to renderHeartRow. For ten or more
 * hearts it also prints a number from formatHeartsText to the right of the row. Last, it raises
 * gui.left_height by one row so later left-side overlays stack above it, and resets the render
 * state it changed.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.init.ModOptions;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

@OnlyIn(Dist.CLIENT)
public class PlayerAbsorptionOverlay implements IIngameOverlay {

    /**
     * The row never draws more than ten hearts, and at 8 pixels each it spans 80 pixels, which is
     * also where the numeric label is placed.
     */
    private static final int HEART_ROW_LENGTH = 10;
    private static final int HEART_ICON_SPACING = 8;
    private static final int OVERLAY_HEIGHT = 10;

    @Override
    public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            return;
        }

        // With the health bar option on, the bar overlay shows absorption itself, so drawing here
        // would duplicate it.
        if (ModOptions.PLAYER_HEALTH_BAR.getValue()) {
            return;
        }

        Player player = mc.f_91074_;
        if (player == null) {
            return;
        }

        float absorptionAmount = player.m_6103_();

        if (absorptionAmount <= 0) {
            return;
        }

        gui.setupOverlayRenderState(true, false);

        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, GuiComponent.f_93098_);

        // The row starts 91 pixels left of screen centre and sits at the height already reserved
        // by earlier left-side overlays.
        int left = width / 2 - 91;
        int top = height - gui.left_height;

        renderHeartRow(poseStack, left, top, absorptionAmount);

        float hearts = absorptionAmount / 2.0F;

        // A full row can only show ten hearts, so larger amounts are also written as a number
        if (hearts >= 10.0F) {
            String heartsText = formatHeartsText(hearts);

            // With ten hearts at spacing 8 the label x is left + 82, two pixels past the end of a
            // full row.
            FontHelper.drawStringWithBorder(
                poseStack,
                heartsText,
                left + (HEART_ROW_LENGTH * HEART_ICON_SPACING) + 2,
                top + 1,
                0xFFFFE36C,
                0xFF000000
            );
        }

        // This is reached only when absorption is positive, so no row of space is reserved when
        // there is nothing to show.
        gui.left_height += OVERLAY_HEIGHT;

        RenderSystem.m_69461_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, GuiComponent.f_93098_);
        gui.setupOverlayRenderState(true, false);
    }

    /**
     * Each heart stands for two absorption points, with at most ten drawn. For example, 7 points
     * gives 3.5 hearts: three full hearts at left, left + 8 and left + 16, and a half heart at
     * left + 24. 30 points gives 15 hearts, capped to ten full hearts and no half, because
     * fullHearts already equals the row length.
     */
    private static void renderHeartRow(PoseStack poseStack, int left, int top, float absorptionAmount) {
        float hearts = absorptionAmount / 2.0F;
        int fullHearts = Mth.m_14143_(Math.min(hearts, (float) HEART_ROW_LENGTH));
        boolean hasHalf = hearts > fullHearts && fullHearts < HEART_ROW_LENGTH;

        for (int i = 0; i < fullHearts; i++) {
            int x = left + (i * HEART_ICON_SPACING);
            // The container icon is drawn first and the absorbing icon over it, so each slot keeps
            // its outline.
            GuiComponent.m_93133_(poseStack, x, top, Gui.HeartType.CONTAINER.m_168734_(false, false), 0.0F, 9, 9, 256, 256);
            GuiComponent.m_93133_(poseStack, x, top, Gui.HeartType.ABSORBING.m_168734_(false, false), 0.0F, 9, 9, 256, 256);
        }

        if (hasHalf) {
            int x = left + (fullHearts * HEART_ICON_SPACING);
            GuiComponent.m_93133_(poseStack, x, top, Gui.HeartType.CONTAINER.m_168734_(false, false), 0.0F, 9, 9, 256, 256);
            // This matches the full-heart drawing except that the first argument of the absorbing
            // icon lookup is true.
            GuiComponent.m_93133_(poseStack, x, top, Gui.HeartType.ABSORBING.m_168734_(true, false), 0.0F, 9, 9, 256, 256);
        }
    }

    /**
     * Whole values print with no decimals and others with one, using Locale.ROOT so the separator
     * stays a dot: 12 hearts gives "12", 12.5 gives "12.5".
     */
    private static String formatHeartsText(float hearts) {
        int wholeHearts = Mth.m_14143_(hearts);

        if (Mth.m_14033_(hearts, wholeHearts)) {
            return Integer.toString(wholeHearts);
        }

        return String.format(Locale.ROOT, "%.1f", hearts);
    }
}
