package selnenor.vault.client.gui.tooltip;

import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.FontHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders a {@link TooltipRevealLine} with color-faded text and a small rise while its reveal
 * is in progress.
 *
 * <p>Height and width are those of the plain text line; the rise only offsets the drawing.
 */
@OnlyIn(Dist.CLIENT)
public class TooltipRevealLineComponent implements ClientTooltipComponent {

	private static final int LINE_HEIGHT = 10;

	private final FormattedCharSequence text;
	private final TooltipReveal reveal;

	public TooltipRevealLineComponent(TooltipRevealLine line) {
		this.text = line.getLine().m_7532_();
		this.reveal = line.getReveal();
	}

	@Override
	public int m_142103_() {
		return LINE_HEIGHT;
	}

	@Override
	public int m_142069_(Font font) {
		// Width comes from the unshifted text, so the reveal never changes the tooltip layout.
		return font.m_92724_(text);
	}

	@Override
	public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
		float progress = reveal.easedProgress();
		// Eased progress is 0 only before the line's start time.
		if (progress <= 0f) return; // not yet visible

		// The offset moves the text up to 2 pixels down at first, then it settles at y.
		font.m_92733_(text, x, y + reveal.riseOffset(), FontHelper.fadedTextColor(progress),
				true, matrix, bufferSource, false, 0, 15728880);
	}
}
