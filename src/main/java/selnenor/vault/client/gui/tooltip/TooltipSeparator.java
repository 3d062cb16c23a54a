/*
 * Carries a separator's settings through a tooltip as an empty text line that also counts as a
 * tooltip component. TooltipSeparatorComponent copies its reveal, colour override and line flag
 * when it is built.
 */
package selnenor.vault.client.gui.tooltip;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A marker element carrying a tooltip separator with its revealing animation for
 * `TooltipSeparatorComponent`.
 * <p>
 * It is an empty `Component`.
 */
@OnlyIn(Dist.CLIENT)
public class TooltipSeparator extends TextComponent implements TooltipComponent {

	@Nullable
	private final TooltipReveal reveal;

	/**
	 * The line's colour as an rgb value, or empty to fall back to the tooltip theme's separator colour.
	 */
	private final OptionalInt lineRgb;

	/**
	 * Whether the separator reserves space for a line at all, or is only a blank gap between elements.
	 */
	private final boolean drawsLine;

	/**
	 * Without a reveal, the separator shows at full width at once.
	 */
	public TooltipSeparator() {
		this(null);
	}

	/**
	 * Uses the theme colour and draws a line, so only the reveal varies.
	 */
	public TooltipSeparator(@Nullable TooltipReveal reveal) {
		this(reveal, OptionalInt.empty(), true);
	}

	private TooltipSeparator(@Nullable TooltipReveal reveal, OptionalInt lineRgb, boolean drawsLine) {
		// Empty text means the separator contributes no characters of its own.
		super("");
		this.reveal = reveal;
		this.lineRgb = lineRgb;
		this.drawsLine = drawsLine;
	}

	/**
	 * @return A separator line painted in the given rgb value instead of the theme's separator colour.
	 */
	public static TooltipSeparator coloured(int rgb) {
		// Factory-made separators carry no reveal, so they are never animated.
		return new TooltipSeparator(null, OptionalInt.of(rgb), true);
	}

	/**
	 * @return A blank gap between lines, without a divider.
	 */
	public static TooltipSeparator gap() {
		// Only this factory clears drawsLine, which makes the component report the shorter gap
		// height and skip drawing.
		return new TooltipSeparator(null, OptionalInt.empty(), false);
	}

	@Nullable
	public TooltipReveal getReveal() {
		return this.reveal;
	}

	/**
	 * @return The separator line's colour as an rgb value, if it overrides the theme's separator colour.
	 */
	public OptionalInt getLineRgb() {
		return this.lineRgb;
	}

	/**
	 * @return Whether the separator line is drawn at all, or the separator is only a blank gap.
	 */
	public boolean drawsLine() {
		return this.drawsLine;
	}

}
