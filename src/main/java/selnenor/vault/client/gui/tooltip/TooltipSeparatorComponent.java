/*
 * Renders a separator or gap inside a tooltip from the settings copied out of a TooltipSeparator.
 * Its reported height reserves space above and below a one-pixel line. drawLine is called with the
 * tooltip's position, width and theme colour. It draws the line at a width grown by the reveal
 * progress, with ends tapered through 2-pixel rectangles.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TooltipSeparatorComponent implements ClientTooltipComponent {

	@Nullable
	private final TooltipReveal reveal;

	/**
	 * The line's colour as an rgb value, or empty to use the tooltip theme's separator colour.
	 */
	private final OptionalInt lineRgb;

	/**
	 * Whether a line is drawn at all, or the component is only a blank gap between elements.
	 */
	private final boolean drawsLine;

	private static final int SPACE_ABOVE = 3;
	private static final int SPACE_BELOW = 4;
	private static final float LINE_ALPHA = 0.5F;
	/** The widest a line tapers off its ends on both sides. */
	private static final int MAX_FADE_WIDTH = 24;
	private static final int FADE_STEP_WIDTH = 2;

	/** The total height a gap separator spans. */
	private static final int GAP_HEIGHT = 4;

	public TooltipSeparatorComponent(TooltipSeparator separator) {
		this.reveal = separator.getReveal();
		this.lineRgb = separator.getLineRgb();
		this.drawsLine = separator.drawsLine();
	}

	@Override
	public int m_142103_() {
		// A drawn line spans 3 + 1 + 4 = 8 pixels, and a gap spans 4.
		return this.drawsLine ? SPACE_ABOVE + 1 + SPACE_BELOW : GAP_HEIGHT;
	}

	@Override
	public int m_142069_(Font font) {
		return 0;
	}

	/**
	 * Draws the separator line, fading from faint at both ends to `LINE_ALPHA` at the centre.
	 *
	 * @param buffer         A `VertexConsumer` for rendering solid colors.
	 * @param poseStack      The `PoseStack` for positioning.
	 * @param x              The x coordinate where the line starts.
	 * @param y              The y coordinate of the top of the separator.
	 * @param fullWidth      The full width of the line once fully revealed.
	 * @param fallbackRgb    The theme's separator colour, used unless the separator overrides the colour itself.
	 * @param zOffset        The z level to draw at.
	 */
	public void drawLine(VertexConsumer buffer, PoseStack poseStack, int x, int y, int fullWidth, int fallbackRgb, float zOffset) {
		if (!this.drawsLine) {
			return;
		}

		int rgb = this.lineRgb.orElse(fallbackRgb);

		// Get the actual width to draw based on the reveal progress
		float revealProgress = this.reveal == null ? 1F : this.reveal.easedProgress();
		// A 100-pixel line at eased progress 0.5 gives width 50. Nothing is drawn until the
		// rounded width reaches 1.
		int width = Math.round(fullWidth * revealProgress);
		if (width <= 0) {
			return;
		}

		// The line sits below the space above it
		int lineY = y + SPACE_ABOVE;

		// Fade the ends out, tapering the alpha per step of the fade band
		int fadeWidth = Math.min(MAX_FADE_WIDTH, width / 2) / FADE_STEP_WIDTH * FADE_STEP_WIDTH;
		for (int offset = 0; offset < fadeWidth; offset += FADE_STEP_WIDTH) {
			// Alpha climbs inward per 2-pixel block. With fadeWidth 24 the outer block gets 0.5 ×
			// 2 / 24 ≈ 0.04 and the innermost gets 0.5 × 24 / 24 = 0.5, matching the middle.
			int argb = withAlpha(rgb, LINE_ALPHA * (offset + FADE_STEP_WIDTH) / fadeWidth);
			drawPixels(buffer, poseStack, x + offset, lineY, FADE_STEP_WIDTH, argb, zOffset);
			// The right band mirrors the left, placed from the far end inward.
			drawPixels(buffer, poseStack, x + width - offset - FADE_STEP_WIDTH, lineY, FADE_STEP_WIDTH, argb, zOffset);
		}

		// The solid middle of the line
		drawPixels(buffer, poseStack, x + fadeWidth, lineY, width - 2 * fadeWidth, withAlpha(rgb, LINE_ALPHA), zOffset);
	}

	private static void drawPixels(VertexConsumer buffer, PoseStack poseStack, int x, int y, int width, int argb, float zOffset) {
		// Widths of zero or less draw nothing.
		if (width > 0) {
			ScreenDrawHelper.rect(buffer, poseStack)
					.at(x, y)
					.zLevel(zOffset)
					.dim(width, 1F)
					.color(argb)
					.drawColored();
		}
	}

	private static int withAlpha(int rgb, float alpha) {
		// Alpha is capped at 1 and scaled into the top eight bits, keeping only the rgb bits
		// below, so 0.5 becomes 128.
		return Math.round(Math.min(1F, alpha) * 255F) << 24 | rgb & 0xFFFFFF;
	}

}
