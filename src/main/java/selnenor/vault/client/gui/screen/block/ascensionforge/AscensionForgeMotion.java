/*
 * Gathers the forge screen's animation timings in milliseconds plus a few periods and a rate; the
 * private constructor keeps it from being created. ROLL_MS and ROLL_FACES match the 700 ms and 11
 * faces the challenge tab's roll uses.
 */
package selnenor.vault.client.gui.screen.block.ascensionforge;

final class AscensionForgeMotion {
	static final long ROLL_MS = 700L;
	static final int ROLL_FACES = 11;
	static final long SETTLE_MS = 320L;
	static final long INFO_REVEAL_MS = 420L;
	static final long EMBER_POP_MS = 520L;
	static final long COUNT_POP_MS = 300L;
	static final long SLOT_IN_MS = 300L;
	static final long FLIP_MS = 340L;
	static final long TILE_POP_MS = 520L;
	static final long FORGE_FLASH_MS = 380L;
	static final long RANK_TICK_MS = 420L;
	static final int GLOW_PERIOD_MS = 2400;
	static final int HEAT_FLICKER_PERIOD_MS = 565;
	static final int ASCEND_PREVIEW_PERIOD_MS = 754;
	static final float HEAT_RATE = 12.0F;

	private AscensionForgeMotion() {
	}
}
