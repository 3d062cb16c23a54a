package selnenor.vault.client.gui.screen.block.crystal;

/**
 * Animation timings and rates for the crystal workbench screen.
 */
final class CrystalWorkbenchMotion {
	static final long OPEN_MS = 260L;
	static final long SOCKET_POP_MS = 260L;
	static final float SOCKET_POP_FROM = 1.6f;
	static final long CONNECTOR_LIGHT_MS = 320L;
	static final int RESULT_SPARK_COUNT = 10;
	static final int TAKE_BURST_COUNT = 16;
	static final long REFUSE_POP_MS = 700L;
	static final float REFUSE_POP_SCALE = 1.4f;
	static final float REFUSE_POP_RISE = 10f;
	static final long EMPTY_BREATHE_MS = 1600L;
	/** A summary value pops when it changes. */
	static final long SUMMARY_POP_MS = 360L;
	static final float SUMMARY_POP_FROM = 1.4f;
	static final long SKULL_POP_MS = 360L;
	static final float SKULL_POP_FROM = 1.8f;

	static final float SEGMENT_RATE = 14f;

	static final float LABEL_RATE = 16f;

	/** The flair block grows out of the summary instead of popping in. */
	static final float FLAIR_OPEN_RATE = 14f;
	/** A changing theme cross-fades instead of cutting. */
	static final long FLAIR_SWAP_MS = 420L;

	static final long RESULT_GLOW_PERIOD_MS = 700L;
	static final long CURSE_GLOW_PERIOD_MS = 500L;

	static final long ENTER_MS = 220L;

	static final long FLASH_MS = 420L;
	static final long CRAFT_POP_MS = 620L;
	static final long ICON_POP_MS = 280L;

	private CrystalWorkbenchMotion() {
	}
}
