package selnenor.vault.client.particles;

import selnenor.vault.client.util.color.ColorUtil;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Visual parameters of a Champion aura; {@link #BUFF} and {@link #DAMAGE} distinguish the two aura kinds.
 */
@OnlyIn(Dist.CLIENT)
public record ChampionAuraLook(
		float fillAlpha, int outlineCells, float outlineAlpha, float pulseSeconds,
		float pulseDepth, float edgePixelsPerBlockPerSecond, float motesPerAreaPerSecond,
		double moteSpeed, double moteHeight, float crackle, int fadeInTicks, int collapseTicks,
		int spawnRingPixels, int markerSizePixels, double markerBobBlocks
) {
	/**
	 * Arguments follow the record component order.
	 */
	public static final ChampionAuraLook BUFF = new ChampionAuraLook(
			0F, 2, 0.4F, 3.6F, 0.1F, 1.9F, 0.35F, 0.022,
			0.9, 0F, 20, 10, 170, 13, 0.08);

	public static final ChampionAuraLook DAMAGE = new ChampionAuraLook(
			0F, 2, 0.4F, 3.5F, 0.05F, 2.4F, 0.4F, 0.03,
			0.15, 0.25F, 20, 10, 170, 13, 0.08);

	public static final float BLAST_CHARGE_FILL = 0.35F;

	/** Marker badge size, in pixels. */
	public static final float BADGE_SIZE_PIXELS = 30F;

	/**
	 * Converts pulseSeconds into ticks.
	 */
	private static final float TICKS_PER_SECOND = 20F;

	/** Warning colours a charging blast is tinted toward, and how far charge and flash tint. */
	private static final int BLAST_HOSTILE_RGB = 0xFF3B1F;
	private static final int BLAST_FRIENDLY_RGB = 0xFFD54A;
	private static final float BLAST_CHARGE_TINT = 0.5F;
	private static final float BLAST_FLASH_TINT = 0.6F;

	/** Share mixed toward white for the palette's light element. */
	private static final float PALETTE_LIGHT_SHARE = 0.45F;

	/** Share mixed toward black for the palette's dark element. */
	private static final float PALETTE_DARK_SHARE = 0.30F;

	/** Selects the look for a damage or a buff aura. */
	public static ChampionAuraLook of(boolean damageAura) {
		return damageAura ? DAMAGE : BUFF;
	}

	/** 1 at the pulse peak, {@code 1 - 2 * pulseDepth} in the trough; one full cycle per pulseSeconds. */
	public float pulseAt(float ticks) {
		// 6.2831855F is 2π, so one cycle spans pulseSeconds × 20 ticks. For BUFF that is 72 ticks,
		// ranging 0.8 to 1.0.
		return 1F - this.pulseDepth
				+ this.pulseDepth * Mth.m_14031_(6.2831855F * ticks / (this.pulseSeconds * TICKS_PER_SECOND));
	}

	/**
	 * The aura colour while a blast wave builds and lands: the charge pulls it toward a warning
	 * colour (red from a hostile champion, gold from a player's) and the landing flash toward
	 * white.
	 */
	public static int blastTint(int auraRgb, float charge, float flash, boolean hostile) {
		int warning = hostile ? BLAST_HOSTILE_RGB : BLAST_FRIENDLY_RGB;
		int charged = ColorUtil.mixRgb(auraRgb, warning, Mth.m_14036_(charge, 0F, 1F) * BLAST_CHARGE_TINT);
		return ColorUtil.mixRgb(charged, 0xFFFFFF, Mth.m_14036_(flash, 0F, 1F) * BLAST_FLASH_TINT);
	}

	/**
	 * Light, base and dark variants of the aura color: mixed {@link #PALETTE_LIGHT_SHARE} toward white,
	 * the plain rgb, and mixed {@link #PALETTE_DARK_SHARE} toward black.
	 *
	 * @return {light, base, dark} rgb ints
	 */
	public static int[] paletteOf(int auraRgb) {
		return new int[] {
				ColorUtil.mixRgb(auraRgb, 0xFFFFFF, PALETTE_LIGHT_SHARE),
				auraRgb & 0xFFFFFF,
				ColorUtil.mixRgb(auraRgb, 0x000000, PALETTE_DARK_SHARE)
		};
	}
}
