/*
 * Maps item types to animated tooltip flourishes and builds the ring and particle patterns those
 * flourishes use. register fills a static item-keyed table. forStack looks up a stack's item in it
 * and lets the stored provider decide whether that stack gets a flourish. Ring patterns colour one
 * border pixel from its index, the perimeter length and the elapsed time. Particle patterns draw
 * through a sink from the tooltip box and the time, recycling a fixed number of slots: each index
 * starts a fixed spacing later and restarts every lifetime.
 */
package selnenor.vault.client.gui.tooltip;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client side tables mapping item types to the flourish patterns painted over their tooltip frame.
 * A set of ready made ring and particle patterns is collected here too.
 *
 * Every pattern is a pure function of its draw coordinates and the elapsed time, so patterns can be
 * shared between providers without any per-frame state.
 */
@OnlyIn(Dist.CLIENT)
public final class TooltipFlourishes {

	private static final int WHITE_RGB = 0xFFFFFF;

	/** How fast the frosting stripes march along the border, in border pixels per ms. */
	private static final double STRIPE_STEPS_PER_MILLI = 0.02D;

	/** Pixels of border covered by one stripe of the marching frosting. */
	private static final int STRIPE_LENGTH = 5;

	/** Pixels covered by the lit hand of the clock frame. */
	private static final int CLOCK_HAND_LENGTH = 7;

	/** Milliseconds per clock face hour: the hand jumps once per second. */
	private static final long CLOCK_TICK_MS = 1_000L;

	/** Clock face positions, like an analog clock cut into 12 hours. */
	private static final int CLOCK_POSITIONS = 12;

	/** Whiteness of the lit tip of the clock hand, fading out along its length. */
	private static final float CLOCK_HAND_WHITENESS = 0.8F;

	/** Whiteness the clock hand loses per pixel of its length. */
	private static final float CLOCK_HAND_FADE_PER_PIXEL = 0.1F;

	/** Milliseconds for the palette breathing to advance one radian. */
	private static final double BREATHE_MS_PER_RADIAN = 900D;

	/**
	 * Each sprinkle index is offset by SPRINKLE_SPACING_MS into the shared SPRINKLE_LIFE_MS loop,
	 * so the nine sprinkles start at staggered times rather than together.
	 */
	private static final int SPRINKLE_COUNT = 9;
	private static final long SPRINKLE_LIFE_MS = 2_400L;
	private static final long SPRINKLE_SPACING_MS = 520L;
	/** Horizontal spread of the sprinkles across the tooltip, in pixels. */
	private static final int SPRINKLE_SPREAD = 53;
	/** How far the sprinkles fall between spawning and disappearing. */
	private static final int SPRINKLE_FALL = 7;

	/**
	 * Coin slots use the same staggering, and COIN_SPREAD steps each index across the width before
	 * it wraps.
	 */
	private static final int COIN_COUNT = 5;
	private static final long COIN_LIFE_MS = 1_800L;
	private static final long COIN_SPACING_MS = 360L;
	private static final int COIN_SPREAD = 37;
	/** Prime shift applied to a coin's x offset on every respawn, so coins do not drop in columns. */
	private static final int COIN_RESPAWN_SHIFT = 23;
	/** How far the coins accelerate downwards, in pixels. */
	private static final int COIN_FALL = 9;

	/**
	 * Three slots 300 ms apart in a 900 ms life mean one new sparkle starts every 300 ms.
	 */
	private static final int SPARKLE_COUNT = 3;
	private static final long SPARKLE_LIFE_MS = 900L;
	private static final long SPARKLE_SPACING_MS = 300L;
	/** Prime that moves a sparkle around the frame each cycle and the offset that spreads them apart. */
	private static final int SPARKLE_CYCLE_SHIFT = 97;
	private static final int SPARKLE_INDEX_SHIFT = 211;

	/**
	 * Ember slots use the same staggering as the other particles.
	 */
	private static final int EMBER_COUNT = 6;
	private static final long EMBER_LIFE_MS = 2_000L;
	private static final long EMBER_SPACING_MS = 330L;
	/** Horizontal spread of the embers across the tooltip, in pixels. */
	private static final int EMBER_SPREAD = 41;
	/** Prime shift applied to an ember's x offset on every respawn, so embers do not rise in columns. */
	private static final int EMBER_RESPAWN_SHIFT = 19;
	/** How far the embers rise over their lifetime, in pixels. */
	private static final int EMBER_RISE = 10;
	/** Horizontal sway amplitude of the embers, in pixels. */
	private static final float EMBER_SWAY = 1.5F;
	/** Share of the cooled colour the embers are mixed towards by the time they die. */
	private static final float EMBER_COOLING = 0.45F;

	/**
	 * Item-keyed provider table. Registering an item again replaces its earlier provider, and
	 * forStack returns empty for items that were never registered.
	 */
	private static final Map<Item, Function<ItemStack, Optional<TooltipFlourish>>> PROVIDERS = new HashMap<>();

	private TooltipFlourishes() {
	}

	/**
	 * Registers the flourish provider for an item. Stack dependent flourishes read the given stack,
	 * item level flourishes ignore it.
	 */
	public static void register(Item item, Function<ItemStack, Optional<TooltipFlourish>> provider) {
		PROVIDERS.put(item, provider);
	}

	/**
	 * @return The flourish of the given stack, if its item has a provider registered.
	 */
	public static Optional<TooltipFlourish> forStack(ItemStack stack) {
		// Stacks whose m_41619_ check holds get no flourish and never reach the table.
		if (stack.m_41619_()) {
			return Optional.empty();
		}
		Function<ItemStack, Optional<TooltipFlourish>> provider = PROVIDERS.get(stack.m_41720_());
		// A registered provider may still answer empty for this particular stack.
		return provider == null ? Optional.empty() : provider.apply(stack);
	}

	// <editor-fold desc="Colour helpers">

	/**
	 * Samples a smoothly cycling palette: the rgb values act as anchors the colour fades between,
	 * wrapping from the last anchor back to the first every full cycle.
	 */
	public static int paletteAt(int[] palette, double share) {
		// The double modulo wraps any share, including negative ones, into 0..1: -0.25 becomes
		// 0.75 and 1.3 becomes 0.3.
		double wrapped = (share % 1D + 1D) % 1D;

		// With three anchors and share 0.3, scaled is 0.9, so anchor 0 is mixed 0.9 of the way
		// toward anchor 1. Past the last anchor, index + 1 wraps back to anchor 0.
		double scaled = wrapped * palette.length;
		int index = (int) Math.floor(scaled);
		return ColorUtil.mixRgb(palette[index % palette.length], palette[(index + 1) % palette.length],
				(float) (scaled - index));
	}

	// </editor-fold>

	// <editor-fold desc="Ring patterns">

	/**
	 * Candy striping that marches along the border, like puff sugar frosting moving over a cake.
	 */
	public static TooltipFlourish.RingPattern frostingStripes(int[] stripeRgbs) {
		return (pixelIndex, perimeterPixels, millis) -> {
			// Time shifts the position by 0.02 pixels per ms. At pixel 12 and 1000 ms the position
			// is 32, which is stripe 6. floorMod then cycles the stripes through the colours,
			// giving colour 0 of two.
			int stripe = (int) Math.floor((pixelIndex + millis * STRIPE_STEPS_PER_MILLI) / STRIPE_LENGTH);
			return stripeRgbs[Math.floorMod(stripe, stripeRgbs.length)];
		};
	}

	/**
	 * The palette cycling around the border, `laps` times per perimeter, with the cycle advancing
	 * one full palette cycle per `millisPerCycle` milliseconds.
	 */
	public static TooltipFlourish.RingPattern travellingPalette(int[] paletteRgbs, double laps,
																double millisPerCycle) {
		// The share grows by laps across one perimeter and by 1 every millisPerCycle ms. paletteAt
		// wraps it, so with laps 2 the palette repeats twice around the border.
		return (pixelIndex, perimeterPixels, millis) -> paletteAt(
				paletteRgbs,
				pixelIndex / (double) perimeterPixels * laps + millis / millisPerCycle
		);
	}

	/**
	 * The palette breathing along the border: a wave running once around the perimeter, advancing
	 * one radian every `TooltipFlourishes#BREATHE_MS_PER_RADIAN` ms.
	 */
	public static TooltipFlourish.RingPattern breathingPalette(int[] paletteRgbs) {
		// The pixel term adds a full 2π over the perimeter, so the wave's phase runs once around
		// the border. Adding half and scaling the wave by half centres it on share 0.5 before
		// sampling.
		return (pixelIndex, perimeterPixels, millis) -> paletteAt(
				paletteRgbs,
				0.5D + 0.5D * GuiMotion.wave(millis / BREATHE_MS_PER_RADIAN
						+ pixelIndex / (double) perimeterPixels * Math.PI * 2D)
		);
	}

	/**
	 * A short lit tip doing one lap around the border every 12 seconds, like a clock hand, with the
	 * colour bleeding to white towards the tip of the hand. Pixels off the hand get -1.
	 */
	public static TooltipFlourish.RingPattern clockHand(int handRgb) {
		return (pixelIndex, perimeterPixels, millis) -> {
			// With perimeter 120 at 5000 ms the hand is at hour 5, so its head sits at pixel 50.
			double handHead = (millis / CLOCK_TICK_MS) % CLOCK_POSITIONS
					/ (double) CLOCK_POSITIONS * perimeterPixels;

			// This is the distance forward from the head along the border, wrapped by floorMod.
			// Pixel 53 gives 3 and pixel 49 gives 119, so only the seven pixels from the head
			// onward are lit.
			int behindHead = (int) Math.floorMod(
					(long) Math.floor(pixelIndex - handHead), (long) perimeterPixels
			);
			if (behindHead >= CLOCK_HAND_LENGTH) {
				return -1;
			}
			// Whiteness drops by 0.1 per pixel from 0.8 at the head, so pixel 53 in the example
			// above is mixed halfway to white.
			return ColorUtil.mixRgb(handRgb, WHITE_RGB,
					CLOCK_HAND_WHITENESS - behindHead * CLOCK_HAND_FADE_PER_PIXEL);
		};
	}

	// </editor-fold>

	// <editor-fold desc="Particle patterns">

	/**
	 * Coloured sprinkles falling below the tooltip, fading out as they fall.
	 */
	public static TooltipFlourish.ParticlePattern fallingSprinkles(int[] sprinkleRgbs) {
		return (sink, tooltipX, tooltipY, tooltipWidth, tooltipHeight, millis) -> {
			for (int index = 0; index < SPRINKLE_COUNT; index++) {
				// Index 2 at 0 ms has age 1040 and progress about 0.43, and its alpha falls
				// linearly as it drops.
				long age = (millis + index * SPRINKLE_SPACING_MS) % SPRINKLE_LIFE_MS;
				float progress = age / (float) SPRINKLE_LIFE_MS;

				// The x offset depends only on the index, so each sprinkle slot falls in the same
				// column every loop. At width 100, index 2 gives 106 % 104 = 2, which is tooltipX.
				int pixelX = tooltipX - 2 + ((index * SPRINKLE_SPREAD) % (tooltipWidth + 4));
				int pixelY = Math.round(tooltipY + tooltipHeight + 3 + progress * SPRINKLE_FALL);
				sink.pixel(pixelX, pixelY, 1, sprinkleRgbs[index % sprinkleRgbs.length], 1F - progress);
			}
		};
	}

	/**
	 * Coins dropping below the tooltip, falling faster the further they fall.
	 */
	public static TooltipFlourish.ParticlePattern droppingCoins(int coinRgb, int shineRgb) {
		return (sink, tooltipX, tooltipY, tooltipWidth, tooltipHeight, millis) -> {
			for (int index = 0; index < COIN_COUNT; index++) {
				long sinceSpawn = millis + index * COIN_SPACING_MS;
				// respawns counts completed lives. Index 1 at 2000 ms has sinceSpawn 2360,
				// progress about 0.31 and one respawn.
				float progress = (sinceSpawn % COIN_LIFE_MS) / (float) COIN_LIFE_MS;
				long respawns = sinceSpawn / COIN_LIFE_MS;

				// Each respawn moves the column by 23, and the modulus is never below 8. At width
				// 50 with the values above, (37 + 23) % 42 = 18, so x is tooltipX + 22.
				int pixelX = tooltipX + 4 + (int) (
						(index * COIN_SPREAD + respawns * COIN_RESPAWN_SHIFT)
								% Math.max(8, tooltipWidth - 8)
				);
				float falling = Easing.EASE_IN_CUBIC.calc(progress);
				int pixelY = Math.round(tooltipY + tooltipHeight + 3 + falling * COIN_FALL);

				sink.pixel(pixelX, pixelY, 2, coinRgb, 1F - progress);
				// This call comes second at the same spot, so the shine is drawn over the coin.
				sink.pixel(pixelX, pixelY, 1, shineRgb, 1F - progress);
			}
		};
	}

	/**
	 * Brief sparkles orbiting the outside of the frame, bright at their core.
	 */
	public static TooltipFlourish.ParticlePattern frameSparkles(int coreRgb, int haloRgb) {
		return (sink, tooltipX, tooltipY, tooltipWidth, tooltipHeight, millis) -> {
			// The sparkle frame runs three pixels outside the tooltip on every side.
			int frameX = tooltipX - 3;
			int frameY = tooltipY - 3;
			int frameWidth = tooltipWidth + 6;
			int frameHeight = tooltipHeight + 6;
			// Each edge adds its length minus one, so every corner is counted once. A 20 by 10
			// tooltip gives a 26 by 16 frame and perimeter 80.
			int perimeter = 2 * (frameWidth - 1) + 2 * (frameHeight - 1);

			for (int index = 0; index < SPARKLE_COUNT; index++) {
				long sinceSpawn = millis + index * SPARKLE_SPACING_MS;
				long sparkleCycle = sinceSpawn / SPARKLE_LIFE_MS;
				float progress = (sinceSpawn % SPARKLE_LIFE_MS) / (float) SPARKLE_LIFE_MS;

				// The position changes only when a sparkle restarts. Index 1 at 1000 ms is in
				// cycle 1, giving (97 + 211) mod 80 = 68, a left-side pixel 12 below the frame
				// top.
				int frameIndex = (int) Math.floorMod(
						sparkleCycle * SPARKLE_CYCLE_SHIFT + index * SPARKLE_INDEX_SHIFT, (long) perimeter
				);
				int[] at = ringPixel(frameX, frameY, frameWidth, frameHeight, frameIndex);

				// Sine over half a turn goes from 0 at spawn to 1 at mid-life and back to 0. At
				// progress 0.44 it is about 0.98.
				float brightness = (float) Math.sin(progress * Math.PI);
				sink.pixel(at[0], at[1], 1, coreRgb, brightness);

				// The halo lights the four neighbours with the same brightness as the core.
				sink.pixel(at[0] - 1, at[1], 1, haloRgb, brightness);
				sink.pixel(at[0] + 1, at[1], 1, haloRgb, brightness);
				sink.pixel(at[0], at[1] - 1, 1, haloRgb, brightness);
				sink.pixel(at[0], at[1] + 1, 1, haloRgb, brightness);
			}
		};
	}

	/**
	 * Embers rising off the top of the tooltip and cooling from `emberRgb` into `cooledRgb` as they
	 * fade out.
	 */
	public static TooltipFlourish.ParticlePattern risingEmbers(int emberRgb, int cooledRgb) {
		return (sink, tooltipX, tooltipY, tooltipWidth, tooltipHeight, millis) -> {
			for (int index = 0; index < EMBER_COUNT; index++) {
				long sinceSpawn = millis + index * EMBER_SPACING_MS;
				float progress = (sinceSpawn % EMBER_LIFE_MS) / (float) EMBER_LIFE_MS;
				long respawns = sinceSpawn / EMBER_LIFE_MS;

				// As with the coins, the column shifts on each respawn, and the modulus is at
				// least 6.
				int baseX = tooltipX + 2 + (int) (
						(index * EMBER_SPREAD + respawns * EMBER_RESPAWN_SHIFT)
								% Math.max(6, tooltipWidth - 4)
				);
				// The sine completes one turn per life and is offset by the index in radians, so
				// neighbouring embers do not sway in step.
				int pixelX = Math.round(baseX + EMBER_SWAY * (float) Math.sin(progress * Math.PI * 2D + index));

				float rising = Easing.EASE_OUT_CUBIC.calc(progress);
				// Embers start 4 pixels above the tooltip and rise over up to 10 more, quickly at
				// first because of the ease-out.
				int pixelY = Math.round(tooltipY - 4 - rising * EMBER_RISE);

				// Cooling reaches at most 0.45 of the way to cooledRgb, and only as the alpha
				// reaches 0, so every visible ember keeps most of emberRgb.
				int rgb = ColorUtil.mixRgb(emberRgb, cooledRgb, progress * EMBER_COOLING);
				sink.pixel(pixelX, pixelY, 1, rgb, 1F - progress);
			}
		};
	}

	/**
	 * The patterns drawn one after another, each of them in front of the ones before it.
	 */
	public static TooltipFlourish.ParticlePattern combined(TooltipFlourish.ParticlePattern... patterns) {
		return (sink, tooltipX, tooltipY, tooltipWidth, tooltipHeight, millis) -> {
			// With no patterns given, the result draws nothing.
			for (TooltipFlourish.ParticlePattern pattern : patterns) {
				pattern.draw(sink, tooltipX, tooltipY, tooltipWidth, tooltipHeight, millis);
			}
		};
	}

	/**
	 * Maps a pixel step on the border of the given box (clockwise from the top-left corner) to a
	 * pixel coordinate.
	 *
	 * @return The pixel as `[x, y]`.
	 */
	static int[] ringPixel(int frameX, int frameY, int frameWidth, int frameHeight, int step) {
		// Each edge covers its length minus one steps, because its last pixel is the next edge's
		// first corner.
		int topAndBottom = frameWidth - 1;
		int sides = frameHeight - 1;

		// For a 26 by 16 frame, step 0 is the top-left corner, 25 the top-right, 40 the
		// bottom-right, 65 the bottom-left, and 79 the pixel just below the top-left.
		// frameSparkles keeps steps in 0 to perimeter - 1 through floorMod.
		if (step < topAndBottom) {
			return new int[]{frameX + step, frameY};
		} else if (step < topAndBottom + sides) {
			return new int[]{frameX + topAndBottom, frameY + (step - topAndBottom)};
		} else if (step < 2 * topAndBottom + sides) {
			return new int[]{frameX + topAndBottom - (step - topAndBottom - sides), frameY + sides};
		} else {
			return new int[]{frameX, frameY + sides - (step - 2 * topAndBottom - sides)};
		}
	}

	// </editor-fold>

}
