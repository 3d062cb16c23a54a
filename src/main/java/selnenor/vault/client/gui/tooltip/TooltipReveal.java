/*
 * Computes how far one tooltip line's reveal has got, from the tooltip's opening time and the
 * line's position. Each line starts LINE_STAGGER_MS after the one above and fills over
 * LINE_FADE_MS. easedProgress and riseOffset both derive from that raw progress.
 */
package selnenor.vault.client.gui.tooltip;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tracks how much of a tooltip is already shown, per line, based on when the tooltip was opened.
 * Lines cascade in from top to bottom, each line rising a couple of pixels into its slot.
 */
@OnlyIn(Dist.CLIENT)
public record TooltipReveal(long openedAtMs, int lineIndex) {

	/**
	 * Milliseconds between the start of two consecutive lines reveal.
	 */
	public static final int LINE_STAGGER_MS = 38;

	/**
	 * Milliseconds a single line takes to fully reveal.
	 */
	public static final int LINE_FADE_MS = 150;

	/**
	 * The peak distance, in pixels, a line floats upwards while it reveals.
	 */
	public static final int RISE_PIXELS = 2;

	/**
	 * @return The progress of the line reveal, 0 when the line is yet to appear and 1 once fully visible.
	 */
	public float progress() {
		if (!GuiMotion.tooltipsMove()) {
			return 1F; // Motion disabled: show the tooltip immediately instead of line by line.
		}
		long sinceLineStart = Util.m_137550_() - this.openedAtMs - this.lineIndex * (long) LINE_STAGGER_MS;
		return Mth.m_14036_(sinceLineStart / (float) LINE_FADE_MS, 0F, 1F);
	}

	/**
	 * @return The eased progress, easing the line reveal in (see `Easing#EASE_OUT_CUBIC`).
	 */
	public float easedProgress() {
		return Easing.EASE_OUT_CUBIC.calc(this.progress());
	}

	/**
	 * @return The eased upwards offset of a rising line, in pixels.
	 */
	public int riseOffset() {
		// The offset is 2 before the line starts and falls to 0 once the line is fully shown,
		// rounded to whole pixels.
		return Math.round((1F - this.easedProgress()) * RISE_PIXELS);
	}

}
