/*
 * Draws the player's health and mana bars and the armour and food chips for a HUD. Every bar
 * quantity is scaled into an 81 px fill region inside an 83 px frame. Health and mana each keep
 * one static HudBarMotion that supplies the eased value, trail, hit and gain timing. drawHealthBar
 * only reads the health motion, which only trackHealth feeds, while drawManaBar feeds its own
 * motion as it draws. Absorption's last value and span persist in static fields between calls, so
 * a shard burst can fire on the call where absorption drops to zero; the armour chip also reads
 * the health motion's hit time.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.effect.PoisonLook;
import selnenor.vault.init.ModAttributes;
import selnenor.vault.init.ModEffects;
import selnenor.vault.mana.Mana;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Client-side drawers for the modern health, mana, armour and food HUD elements.
@OnlyIn(Dist.CLIENT)
public final class ModernVitals {
	/** Health-warning threshold: below this share of max health the bar throbs. */
	public static final float LOW_HEALTH_SHARE = 0.25f;

	/** Red tint the bar blinks with at low health, and its outline colour. */
	private static final int HEARTBEAT_RGB = 0xFF2A2A;
	private static final int HEARTBEAT_OUTLINE_RGB = 0xFF3A3A;
	/** Peak alpha of the heartbeat fill. */
	private static final float HEARTBEAT_FILL_ALPHA = 0.5f;

	/** Alpha of a heal's whitish ghost fill between the old and new health edges. */
	private static final float HEAL_GHOST_ALPHA = 0.45f;
	/** Alpha of the catch-up sweep when a big gain lands at once. */
	private static final float BIG_GAIN_SWEEP_ALPHA = 0.8f;
	/** Alpha of the mana bar's refill sweep. */
	private static final float REFILL_SWEEP_ALPHA = 0.7f;

	/** Alpha of the absorption segment's periodic shimmer sweep. */
	private static final float ABSORPTION_SWEEP_ALPHA = 0.6f;
	/** Period between absorption shimmer sweeps, ms. */
	private static final double ABSORPTION_SHIMMER_PERIOD_MS = 2400;
	/** Crossing time of one shimmer sweep, ms. */
	private static final double ABSORPTION_SHIMMER_SWEEP_MS = 960;
	/** Shards spawned when absorption runs out. */
	private static final int ABSORPTION_SHARDS = 14;

	/** Pop of the health number on a hit: base plus extra scaled by hit strength. */
	private static final double HIT_NUMBER_POP_MS = 220;
	private static final float HIT_NUMBER_POP_BASE = 0.15f;
	/**
	 * The pop grows with hit strength: a strength of 0.5 gives 0.15 + 0.35 × 0.5 = 0.325.
	 */
	private static final float HIT_NUMBER_POP_EXTRA = 0.35f;

	/** Shard count on a hit: a base plus a part scaled by hit strength, capped. */
	private static final int MIN_HIT_SHARDS = 6;
	private static final int MAX_HIT_SHARDS = 18;
	private static final float SHARDS_PER_HIT_SHARE = 30f;

	/** Gap before the "+n" absorption part. */
	private static final int ABSORPTION_TEXT_GAP = 4;

	/** Armour number colour. */
	private static final int ARMOUR_RGB = 0xB8B9C4;

	/** Food number colour. */
	private static final int FOOD_RGB = 0xF0C890;
	/** Food number colour at low food. */
	private static final int HUNGRY_RGB = 0xFF7F5A;
	/** Text border colour of the chip numbers. */
	private static final int CHIP_BORDER_RGB = 0x000000;
	/** Icons are 9 px square. */
	private static final int ICON_SIZE = 9;
	/** Gap between an icon and its number. */
	private static final int CHIP_TEXT_GAP = 2;
	/** Length of the armour icon's 1 px nudge after a hit. */
	private static final double CHIP_NUDGE_MS = 110;
	/** Food icon wobbles below 10 points every 9 ticks; at 6 or less every 3 ticks, by up to 2 px. */
	private static final int FOOD_WOBBLE_BELOW = 10;
	private static final int FOOD_HARD_WOBBLE_AT = 6;
	private static final int FOOD_WOBBLE_EVERY_TICKS = 9;
	private static final int FOOD_HARD_WOBBLE_EVERY_TICKS = 3;

	/** Motion state of the health and mana bars. */
	private static final HudBarMotion HEALTH = new HudBarMotion();
	/**
	 * One shared instance per bar, so every caller drives and reads the same motion state.
	 */
	private static final HudBarMotion MANA = new HudBarMotion();

	/** Last seen absorption and its span on the bar, for the break burst. */
	private static float lastAbsorption;
	/**
	 * Absolute screen x of the span, including the frame offset and border, so the burst can be
	 * placed after the span is gone.
	 */
	private static float lastAbsorptionX;
	private static float lastAbsorptionWidth;

	/**
	 * Holds only static drawers and state, so it is never instantiated.
	 */
	private ModernVitals() {}

	/** Feeds the current health into the health bar's motion. */
	public static void trackHealth(Player player, double nowMs, float dSeconds) {
		HEALTH.track(player.m_21223_(), player.m_21233_(), nowMs, dSeconds);
	}

	/** Health removed by the corruption modifier; 0 when there is none. */
	public static int corruption(Player player) {
		// The max-health attribute instance, which is null when the player lacks the attribute,
		// giving 0.
		AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);

		if (maxHealth == null) {
			return 0;
		}

		// Read the modifier's magnitude.
		AttributeModifier corruption = maxHealth.m_22111_(ModEffects.CORRUPTION_HEALTH_MODIFIER_ID);
		// The modifier's amount is made positive and truncated, so -4.6 becomes 4.
		return corruption != null ? (int) Math.abs(corruption.m_22218_()) : 0;
	}

	/** Current mana shield value. */
	public static int manaShield(Player player) {
		AttributeInstance attribute = player.m_21051_(ModAttributes.MANA_SHIELD);
		// The attribute's total value is truncated toward zero.
		return attribute == null ? 0 : (int) attribute.m_22135_();
	}

	/**
	 * Health bar at (frameX, frameY): health fill, then corruption, mana shield and absorption
	 * segments, all scaled to their total. With numbers shown, "current/max" and "+absorption"
	 * are centred on the bar.
	 */
	public static void drawHealthBar(PoseStack pose, Player player, int frameX, int frameY, double nowMs, HudNumberSize numbers) {
		float max = player.m_21233_();
		float absorption = player.m_6103_();
		int corruption = corruption(player);
		int manaShield = manaShield(player);
		// All four parts share one scale, so together they fill the bar exactly.
		float extent = max + corruption + manaShield + absorption;

		// Nothing is drawn, not even the frame, and the division in the rate below can never see
		// zero.
		if (extent <= 0.0f) {
			return;
		}

		// Wither takes precedence over the poisoned look; otherwise the plain health look is used.
		HudBarKind filledKind = player.m_21023_(ModEffects.WITHER)
				? HudBarKind.WITHER
				: PoisonLook.looksPoisoned(player) ? HudBarKind.POISON : HudBarKind.HEALTH;
		// Pixels per point: with max 20, absorption 4 and no corruption or shield, extent is 24
		// and rate is 3.375, so full health fills 67.5 px and absorption fills 13.5 px.
		float rate = 81.0f / extent;
		// The shake offset shifts the whole bar, frame included, sideways while a hit plays.
		int x = frameX + HEALTH.shakeOffset(nowMs);

		HudBarArt.drawFrame(pose, x, frameY, 1.0f);

		// The fill uses the effect's look; the trail uses its own kind.
		float healthEnd = HEALTH.shown() * rate;
		float trailEnd = HEALTH.trail() * rate;
		HudBarArt.drawBarFill(pose, filledKind, 0, healthEnd, x, frameY, 1.0f);
		drawTrail(pose, HEALTH, HudBarKind.HEALTH_TRAIL, healthEnd, trailEnd, x, frameY, nowMs);

		// Extender segments start after whichever of the fill or the lagging trail reaches
		// further, so they never cover the trail.
		float segmentEnd = Math.max(healthEnd, trailEnd);
		segmentEnd = drawSegment(pose, HudBarKind.CORRUPTION, segmentEnd, corruption * rate, x, frameY);
		segmentEnd = drawSegment(pose, HudBarKind.MANA_SHIELD, segmentEnd, manaShield * rate, x, frameY);

		float absorptionStart = segmentEnd;
		segmentEnd = drawSegment(pose, HudBarKind.ABSORPTION, segmentEnd, absorption * rate, x, frameY);
		// The +1 on x and y moves from the frame's corner to the inside of its 1 px border.
		drawAbsorptionMotion(pose, absorption, x + 1 + absorptionStart, segmentEnd - absorptionStart, frameY + 1, nowMs);

		drawHealGhost(pose, HEALTH, rate, healthEnd, x, frameY, nowMs);
		drawBigHit(pose, HEALTH, filledKind, healthEnd, trailEnd, x, frameY, nowMs);
		// Max is floored at 1 so the health share never divides by zero.
		drawHeartbeat(pose, player.m_21223_() / Math.max(1.0f, max), x, frameY, nowMs);

		if (!numbers.isShown()) {
			return;
		}

		// Health is rounded up so a fraction of a point still shows.
		List<ModernHud.TextPart> parts = new ArrayList<>();

		// The eased value is capped at max, and both numbers are rounded up, so 0.3 health shows
		// as 1.
		parts.add(ModernHud.TextPart.of(wholePoints(Math.min(HEALTH.shown(), max)) + "/" + wholePoints(max), filledKind)
				.popping(HEALTH.hitAtMs(), HIT_NUMBER_POP_MS, HIT_NUMBER_POP_BASE + HIT_NUMBER_POP_EXTRA * HEALTH.hitStrength()));

		if (absorption > 0.0f) {
			// Absorption is truncated here, unlike health, so 0.5 absorption shows as "+0".
			parts.add(ModernHud.TextPart.of("+" + (int) absorption, HudBarKind.ABSORPTION)
					.gap(ABSORPTION_TEXT_GAP));
		}

		// 41.5 is half the 83 px frame width, so the text is centred on the frame.
		ModernHud.drawCentred(pose, parts, x + 41.5f, frameY + 1, numbers.scale(), 1.0f, nowMs);
	}

	/** Mana bar: fill, trail, heal ghost, full-bar refill sweep and the current value. */
	public static void drawManaBar(PoseStack pose, Player player, int frameX, int frameY, double nowMs, float dSeconds, HudNumberSize numbers) {
		float max = Mana.getMax(player);
		// Mana is clamped into [0, max] before it is tracked or drawn.
		float value = Math.max(0.0f, Math.min(max, Mana.get(player)));

		// Tracking happens before the max check, so the motion still updates when no fill can be
		// drawn.
		MANA.track(value, max, nowMs, dSeconds);

		// With no max mana, only the empty frame is drawn, and the rate division is skipped.
		if (max <= 0.0f) {
			HudBarArt.drawFrame(pose, frameX, frameY, 1.0f);
			return;
		}

		float rate = 81.0f / max;

		HudBarArt.drawFrame(pose, frameX, frameY, 1.0f);

		float manaEnd = MANA.shown() * rate;
		HudBarArt.drawBarFill(pose, HudBarKind.MANA, 0, manaEnd, frameX, frameY, 1.0f);
		drawTrail(pose, MANA, HudBarKind.MANA_TRAIL, manaEnd, MANA.trail() * rate, frameX, frameY, nowMs);
		drawHealGhost(pose, MANA, rate, manaEnd, frameX, frameY, nowMs);
		// The refill sweep covers only the filled width, timed from the motion's full-bar moment
		// over 650 ms.
		ModernHud.sweep(pose, frameX + 1, frameY + 1, Math.round(manaEnd), 8, MANA.fullAtMs(), 650, REFILL_SWEEP_ALPHA, nowMs);

		if (!numbers.isShown()) {
			return;
		}

		// The number shows the eased value, truncated, so it counts along with the fill rather
		// than jumping.
		ModernHud.drawCentred(pose, List.of(ModernHud.TextPart.of(String.valueOf((int) MANA.shown()), HudBarKind.MANA)),
				frameX + 41.5f, frameY + 1, numbers.scale(), 1.0f, nowMs);
	}

	/** Width of the armour chip, with or without its number. */
	public static int armourChipWidth(int armourPoints, boolean showNumber) {
		// Icon plus a 2 px gap plus the rounded text width; without the number, just the icon.
		return showNumber ? ICON_SIZE + 2 + Math.round(ModernHud.textWidth(String.valueOf(armourPoints))) : ICON_SIZE;
	}

	/**
	 * Armour icon right-aligned at `right`, nudged down 1 px while a recent hit plays;
	 * the number goes to its left.
	 */
	public static void drawArmourChip(PoseStack pose, int armourPoints, int right, int top, double nowMs, boolean showNumber) {
		int x = right - ICON_SIZE;
		// The 1 px nudge applies while GuiMotion.playingProgress reports non-negative progress for
		// the time since the health bar's last hit over CHIP_NUDGE_MS.
		int nudge = GuiMotion.playingProgress(nowMs - HEALTH.hitAtMs(), CHIP_NUDGE_MS) >= 0.0f ? 1 : 0;

		blitIcon(pose, x, top + nudge, 34, 9);

		if (!showNumber) {
			return;
		}

		String label = String.valueOf(armourPoints);
		// The text's right edge sits CHIP_TEXT_GAP px left of the icon, so the chip grows leftward
		// from `right`.
		FontHelper.drawStringWithBorder(pose, label, x - CHIP_TEXT_GAP - ModernHud.textWidth(label),
				top + 1, ColorUtil.withAlpha(ARMOUR_RGB, 1.0f), ColorUtil.withAlpha(CHIP_BORDER_RGB, 1.0f));
	}

	/** The food chip's number per mode; empty when hidden. */
	public static String foodLabel(int foodLevel, HudHungerNumber mode) {
		return switch (mode) {
			// Percent of a 20-point scale in integer maths, multiplying first: 13 gives 1300 / 20
			// = 65%, and 7 gives 35%.
			case PERCENT -> foodLevel * 100 / 20 + "%";
			case FOOD_POINTS -> String.valueOf(foodLevel);
			case NONE -> "";
		};
	}

	public static int foodChipWidth(int foodLevel, HudHungerNumber mode) {
		String label = foodLabel(foodLevel, mode);
		// The gap is added only when there is text, matching what drawFoodChip draws.
		return label.isEmpty() ? ICON_SIZE : ICON_SIZE + CHIP_TEXT_GAP + Math.round(ModernHud.textWidth(label));
	}

	/**
	 * Food icon at `left`, wobbling at low food and using the hunger icons under the Hunger
	 * effect; the number follows to the right.
	 */
	public static void drawFoodChip(PoseStack pose, Player player, int left, int top, HudHungerNumber numberMode) {
		int foodLevel = player.m_36324_().m_38702_();
		// The tick count is used so the wobble changes per game tick, not per frame.
		int wobble = foodWobble(foodLevel, player.f_19797_);
		int x = left;
		int y = top + wobble;

		// Icons sheet row y27: background first, then the full or half icon.
		boolean hungered = player.m_21023_(ModEffects.HUNGER);
		// Under the Hunger effect, both the filled and background icons come from other sheet
		// columns.
		int fullU = hungered ? 88 : 52;
		int emptyU = hungered ? 133 : 16;

		// The background is always drawn, so zero food still shows an empty icon.
		blitIcon(pose, x, y, emptyU, 27);

		if (foodLevel > 0) {
			// Only level 1 uses the icon one slot right: 52 + 9 = 61 normally; every other
			// positive level uses the full icon.
			blitIcon(pose, x, y, foodLevel == 1 ? fullU + ICON_SIZE : fullU, 27);
		}

		String label = foodLabel(foodLevel, numberMode);

		if (label.isEmpty()) {
			return;
		}

		// The warning colour switches at the same threshold as the hard wobble.
		int textColour = foodLevel <= FOOD_HARD_WOBBLE_AT ? HUNGRY_RGB : FOOD_RGB;

		// The number takes the icon's wobbled y, so it moves with the icon.
		FontHelper.drawStringWithBorder(pose, label, left + ICON_SIZE + CHIP_TEXT_GAP, y + 1,
				ColorUtil.withAlpha(textColour, 1.0f), ColorUtil.withAlpha(CHIP_BORDER_RGB, 1.0f));
	}

	/** Small vertical jitter from a Knuth multiplicative hash of the tick count. */
	private static int foodWobble(int foodLevel, int tickCount) {
		// At 10 food or more there is no wobble at all.
		if (foodLevel >= FOOD_WOBBLE_BELOW) {
			return 0;
		}

		boolean hard = foodLevel <= FOOD_HARD_WOBBLE_AT;
		int every = hard ? FOOD_HARD_WOBBLE_EVERY_TICKS : FOOD_WOBBLE_EVERY_TICKS;

		// Only ticks where the remainder is 0 or 1 jitter: 2 ticks out of every 9, or 2 out of
		// every 3 when hard.
		if (tickCount % every > 1) {
			return 0;
		}

		int amplitude = hard ? 2 : 1;
		// Positive hash bits only.
		int hash = (int) (((long) tickCount * 2654435761L >>> 8) & 0x7FFFFFFFL);
		// Maps the hash onto [-amplitude, amplitude]: mod 5 minus 2 gives -2..2 when hard, and mod
		// 3 minus 1 gives -1..1 otherwise.
		return hash % (amplitude * 2 + 1) - amplitude;
	}

	private static void blitIcon(PoseStack pose, int x, int y, int u, int v) {
		// Render state, shader, white colour and texture slot 0 are all set on every blit, so
		// icons do not depend on what was drawn before.
		RenderSystem.m_69478_();
		RenderSystem.m_157427_(GameRenderer::m_172817_);
		ModernHud.whiteShaderColour();
		RenderSystem.m_157456_(0, GuiComponent.f_93098_);
		// Copies a 9 px square from a 256 × 256 sheet at (u, v).
		GuiComponent.m_93133_(pose, x, y, u, v, ICON_SIZE, ICON_SIZE, 256, 256);
	}

	/** Draws one extender segment from bar-x `from`, returns where it ends. */
	private static float drawSegment(PoseStack pose, HudBarKind kind, float from, float width, int frameX, int frameY) {
		// A zero or negative width draws nothing and returns `from`, so the next segment starts
		// where this one would have.
		if (width <= 0.0f) {
			return from;
		}

		HudBarArt.drawBarFill(pose, kind, from, from + width, frameX, frameY, 1.0f);
		return from + width;
	}

	/** The lag segment between the eased fill and the trail; filled white while the hit flashes. */
	private static void drawTrail(PoseStack pose, HudBarMotion bar, HudBarKind trailKind, float fillEnd, float trailEnd,
			int frameX, int frameY, double nowMs) {
		// Trails within half a pixel of the fill are skipped, so a sub-pixel sliver is never
		// drawn.
		if (trailEnd <= fillEnd + 0.5f) {
			return;
		}

		if (bar.hitFlashing(nowMs)) {
			// Both ends are rounded before the width is taken, so the white flash meets the fill
			// without a gap or overlap.
			int fillPixels = Math.round(fillEnd);
			ModernHud.fill(pose, frameX + 1 + fillPixels, frameY + 1, Math.round(trailEnd) - fillPixels,
					8, 0xFFFFFF, 1.0f);
			return;
		}

		HudBarArt.drawBarFill(pose, trailKind, fillEnd, trailEnd, frameX, frameY, 1.0f);
	}

	/** The whitish heal ghost fill and the big-gain catch-up sweep. */
	private static void drawHealGhost(PoseStack pose, HudBarMotion bar, float rate, float valueEnd, int frameX, int frameY, double nowMs) {
		int end = Math.round(valueEnd);

		if (bar.hasHealGhost()) {
			// The ghost spans from the pre-heal edge to the current edge; with rate 4.05, a ghost
			// from 10 starts at round(40.5) = 41 px, and health 15 ends at round(60.75) = 61,
			// giving 20 px.
			int ghostStart = Math.round(bar.healGhostFrom() * rate);
			ModernHud.fill(pose, frameX + 1 + ghostStart, frameY + 1, end - ghostStart, 8, 0xFFFFFF, HEAL_GHOST_ALPHA);
		}

		// The sweep is requested on every call with the big gain's start time and a 520 ms
		// duration, over the span from the gain's start to the current edge.
		int sweepStart = Math.round(bar.bigGainFrom() * rate);
		ModernHud.sweep(pose, frameX + 1 + sweepStart, frameY + 1, end - sweepStart, 8, bar.bigGainAtMs(), 520, BIG_GAIN_SWEEP_ALPHA, nowMs);
	}

	/**
	 * Big-hit feedback: a white flash over the 81 px fill region, and a burst of shards over
	 * the lost segment.
	 */
	private static void drawBigHit(PoseStack pose, HudBarMotion bar, HudBarKind kind, float valueEnd, float trailEnd,
			int frameX, int frameY, double nowMs) {
		float flash = bar.bigHitFlash(nowMs);

		if (flash > 0.0f) {
			// The flash covers the whole fill region, with its alpha taken from the motion's flash
			// value.
			ModernHud.fill(pose, frameX + 1, frameY + 1, 81.0f, 8, 0xFFFFFF, flash);
		}

		if (bar.consumePendingShards()) {
			int start = Math.round(valueEnd);
			// The burst area is at least 2 px wide, even when the trail has almost caught up.
			int width = Math.max(2, Math.round(trailEnd) - start);
			// A strength of 0.5 gives 6 + round(0.5 × 0.4 × 30) = 12 shards; a strength of 1 gives
			// 18, which is also the cap.
			int count = Math.min(MAX_HIT_SHARDS, MIN_HIT_SHARDS + Math.round(bar.hitStrength() * 0.4f * SHARDS_PER_HIT_SHARE));
			HudPixelShards.spawn(pose, frameX + 1 + start, frameY + 1, width, 8, kind.shardRgbs(), count, false);
		}
	}

	/** Absorption: a periodic shimmer sweep while present, and shards where the span used to be
	    when it runs out. */
	private static void drawAbsorptionMotion(PoseStack pose, float absorption, float spanX, float spanWidth, int y, double nowMs) {
		if (absorption > 0.0f) {
			// Snaps to the start of the current 2400 ms period: at 5000 ms that is 4800, so a 960
			// ms sweep restarts each period.
			double phaseStart = nowMs - nowMs % ABSORPTION_SHIMMER_PERIOD_MS;
			ModernHud.sweep(pose, spanX, y, Math.round(spanWidth), 8, phaseStart, ABSORPTION_SHIMMER_SWEEP_MS, ABSORPTION_SWEEP_ALPHA, nowMs);
			// The span is remembered only while absorption is positive, so it still holds the last
			// visible span when absorption ends.
			lastAbsorptionX = spanX;
			lastAbsorptionWidth = spanWidth;
		} else if (lastAbsorption > 0.0f) {
			// Fires only on the call where absorption goes from positive to zero or below, using
			// the stored x and width but the current y.
			HudPixelShards.spawn(pose, lastAbsorptionX, y, Math.max(2.0f, lastAbsorptionWidth), 8,
					HudBarKind.ABSORPTION.shardRgbs(), ABSORPTION_SHARDS, false);
		}

		// Updated after the check, so the burst fires once per loss, not on every frame without
		// absorption.
		lastAbsorption = absorption;
	}

	/** Low-health throb: a red fill over the bar plus a top and bottom outline. */
	private static void drawHeartbeat(PoseStack pose, float health, int frameX, int frameY, double nowMs) {
		// Peak intensity comes from the health share against the 0.25 threshold; zero or less
		// means no throb.
		float peak = HudBarMotion.heartbeat(health, LOW_HEALTH_SHARE, nowMs);

		if (peak <= 0.0f) {
			return;
		}

		ModernHud.fill(pose, frameX + 1, frameY + 1, 81.0f, 8, HEARTBEAT_RGB, HEARTBEAT_FILL_ALPHA * peak);
		// Both outlines span the full 83 px frame width, on the frame's top row and its bottom
		// row, 9 px below.
		ModernHud.fill(pose, frameX, frameY, 83.0f, 1.0f, HEARTBEAT_OUTLINE_RGB, peak);
		ModernHud.fill(pose, frameX, frameY + 10 - 1, 83.0f, 1.0f, HEARTBEAT_OUTLINE_RGB, peak);
	}

	private static int wholePoints(float points) {
		// Rounds up, so any fractional point counts as a whole one.
		return (int) Math.ceil(points);
	}
}
