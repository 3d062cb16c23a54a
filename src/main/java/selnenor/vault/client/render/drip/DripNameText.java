package selnenor.vault.client.render.drip;

import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.util.color.ColorUtil;

import net.minecraft.Util;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The drip level's pieces of the gear name: the coloured " +XX" suffix.
 */
@OnlyIn(Dist.CLIENT)
public final class DripNameText {

	/** How far the shimmer's bright end is lifted toward white. */
	private static final float SHIMMER_BRIGHT_LIFT = 0.6f;

	private DripNameText() {}

	/**
	 * The " +&lt;level&gt;" suffix, shimmering between the level's colour and a lighter wash of it.
	 */
	public static MutableComponent levelSuffix(int level) {
		var bodyColor = levelRgb(level);
		// The level's colour is sampled once here, so the suffix's colours are those of this
		// instant.
		return ShimmerText.shimmer(" +" + level, bodyColor, ColorUtil.liftTowardWhite(bodyColor, SHIMMER_BRIGHT_LIFT));
	}

	/**
	 * The colour of a level's look at this instant, or a fallback colour when the level has no look.
	 */
	public static int levelRgb(int level) {
		// For a prismatic look the colour changes with time, so the result holds for one frame
		// only.
		return DripLadder.lookFor(level).map(look -> look.rgbAt(Util.m_137550_())).orElse(0xFCBA03);
	}
}
