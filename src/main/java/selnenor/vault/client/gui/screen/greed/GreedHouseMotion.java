package selnenor.vault.client.gui.screen.greed;

/** Layout, timing and feel constants for the trader's house screens. */
public final class GreedHouseMotion {

	private GreedHouseMotion() {}

	/** Page two's window size. */
	public static final int PAGE_TWO_WIDTH = 256;
	/**
	 * Page two's window is 256 by 192.
	 */
	public static final int PAGE_TWO_HEIGHT = 192;

	/** Page one's dialogue width cap and side room. */
	public static final int PAGE_ONE_MAX_WIDTH = 330;
	public static final int PAGE_ONE_SIDE_ROOM = 12;

	/** Choice buttons, the gap holding the rule between them, and their padding. */
	public static final int CHOICE_HEIGHT = 25;
	public static final int CHOICE_RULE_GAP = 6;
	public static final int CHOICE_PADDING = 7;

	/** Window placement. */
	public static final int WINDOW_BOTTOM_BELOW_CENTRE = 100;
	public static final int WINDOW_BOTTOM_MARGIN = 20;
	public static final int WINDOW_MIN_ROOM_ABOVE = 30;

	/** Speech placement. */
	public static final int SPEECH_ABOVE_DIALOGUE = 12;
	public static final int SPEECH_LINE_HEIGHT = 10;
	public static final int SPEECH_MAX_LINES = 2;
	public static final int SPEECH_SIDE_ROOM = 20;
	public static final int PURSE_BELOW_DIALOGUE = 2;
	public static final int INLINE_COIN = 8;

	/** Trader model placement. */
	public static final int MODEL_ABOVE_DIALOGUE = 112;
	public static final int MODEL_BEHIND_DIALOGUE = 90;

	/** Pixels per world block in the drawn figures. */
	public static final float MODEL_PIXELS_PER_BLOCK = 118;
	public static final float MODEL_TOP_BLOCKS = 1.56F;
	public static final int MODEL_TOP_MARGIN = 3;
	public static final int MODEL_HEAD_BELOW_TOP = 26;

	/** Fade at the floating page's edges. */
	public static final int FLOATING_FADE_PIXELS = 26;
	/** The screen's dim as ARGB. */
	public static final int FADE_DIM_ARGB = 0xC8101010;

	/** Head tracking of the cursor: radians per pixel and the caps. */
	public static final float HEAD_YAW_PER_PIXEL = 0.0035F;
	public static final float HEAD_PITCH_PER_PIXEL = 0.0025F;
	public static final float HEAD_YAW_MAX = 0.55F;
	public static final float HEAD_PITCH_MAX = 0.30F;
	/** The smug posture's tilt and the sweating posture's lean. */
	public static final float SMUG_TILT_RADIANS = 0.16F;
	public static final float SWEATING_LEAN_RADIANS = -0.08F;

	/** Look eases toward its target at this rate (per second). */
	public static final float LOOK_EASE_RATE = 6;
	public static final long MOOD_HOLD_MS = 4200L;

	/** Sweat drops. */
	public static final float SWEAT_DROPS_PER_SECOND = 6F;
	public static final int SWEAT_RGB = 0x7FC8FF;
	public static final int SWEAT_SIDE_PIXELS = 18;

	public static final float WINDOW_RATE = 14;

	public static final long DEAL_SLIDE_MS = 380L;
	public static final long DEAL_STAGGER_MS = 120L;
	public static final long REVEAL_MS = 520L;
	public static final long HANDOVER_MS = 320L;
	public static final long RETHINK_OUT_MS = 220L;
	public static final long OUTLINE_CYCLE_MS = 2000L;
	public static final long IDLE_MS = 9000L;
	public static final long IDLE_AFTER_SPEECH_MS = 1500L;
	public static final int RICH_COINS = 40000;
	public static final int FAIL_STREAK_GREETING = 3;

	public static final float GLOW_RATE = 16;
	public static final float BAND_ALPHA = 0.2F;
	public static final float BAND_EDGE_SHARE = 0.35F;
	public static final int POINTER_SLIDE_PIXELS = 6;
	public static final float BACK_NUDGE_RATE = 18;
	/** Typing blips: volume, frequency and pitches. */
	public static final float BLIP_VOLUME = 0.35F;
	/**
	 * One blip for every second typed character.
	 */
	public static final int BLIP_EVERY_CHARACTERS = 2;
	public static final float BLIP_PITCH_SPREAD = 0.12F;
	public static final float BLIP_PITCH_GREEDY = 1.0F;
	public static final float BLIP_PITCH_SMUG = 0.86F;
	public static final float BLIP_PITCH_SWEATING = 1.32F;

	/** The intro's timings and layout. */
	public static final long INTRO_FIGURE_FADE_MS = 1600L;
	public static final long INTRO_HELLO_DELAY_MS = 400L;
	/** The pause after the greeting and before the trader's name. */
	public static final long INTRO_BEAT_PAUSE_MS = 1000L;
	/**
	 * At 24 characters per second, a 20-character ask types in about 833ms.
	 */
	public static final float INTRO_ASK_CHARACTERS_PER_SECOND = 24.0F;
	/**
	 * The hint then fades in over the 600ms below.
	 */
	public static final long INTRO_CONTINUE_DELAY_MS = 3000L;
	public static final long INTRO_CONTINUE_FADE_MS = 600L;
	public static final int INTRO_LINE_GAP = 4;
	public static final int INTRO_TEXT_BELOW_DIALOGUE_TOP = 22;
	public static final int INTRO_CONTINUE_ROWS = 3;
}
