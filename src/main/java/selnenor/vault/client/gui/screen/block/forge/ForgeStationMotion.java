/*
 * Durations, counts, speeds and opacities for the forge screen's animations, kept together so the
 * timing can be tuned in one place. The level track uses the knob-pop and segment-flash durations
 * as pulse lengths and turns each pulse's progress into a lift, a label scale or a fading flash.
 * It also draws the bar past the chosen level at the cold alpha, so the unfilled part stays
 * visible but dim.
 */
package selnenor.vault.client.gui.screen.block.forge;

// Timings and motion parameters of the Vault Forge screen's animations.
final class ForgeStationMotion {
  static final long OPEN_MS = 190;

  static final long REFRESH_MS = 250;

  // Count pop.
  static final long COUNT_POP_MS = 260;
  static final float COUNT_POP_FROM = 1.5f;

  // Refusal text that rises and fades.
  static final long REFUSE_POP_MS = 1_100;
  static final float REFUSE_POP_RISE = 12;

  static final long SLOT_FLASH_MS = 420;
  static final float SLOT_FLASH_ALPHA = 0.45f;

  static final long RESULT_WAIT_MS = 2_000;

  // Sparks.
  static final int SPARK_COUNT = 12;
  static final float SPARK_SPEED = 50;
  static final long SPARK_LIFE_MS = 450;
  static final float SPARK_GRAVITY = 90;

  // Level track knob pop.
  static final long KNOB_POP_MS = 280;
  /**
   * The knob rises by round(sin(progress × π) × 2) pixels, which is 0 at both ends of the pop and
   * 2 at its midpoint. The step name grows by up to 1.35× over the same pulse.
   */
  static final float KNOB_POP_LIFT = 2;

  static final long SEGMENT_FLASH_MS = 520;

  // Level track opacities.
  static final float TRACK_COLD_ALPHA = 0.28f;
  /**
   * This is the opacity of the one-pixel black line drawn at each band boundary after the first
   * band.
   */
  static final float TRACK_SEPARATOR_ALPHA = 0.6f;
  /**
   * This is the opacity of the extra knob drawn at the hovered level, which appears only while the
   * mouse is up and that level differs from the current one.
   */
  static final float TRACK_GHOST_ALPHA = 0.45f;

  static final long HOLD_MS = 180;

  // Pouring.
  static final float POUR_START = 0.05f;
  static final float POUR_ACCEL = 0.35f;
  static final float POUR_MAX_SECONDS = 2.2f;
  static final long STEP_PAUSE_MS = 350;
  static final float POUR_RESTART_SECONDS = 0.5f;

  static final long POUR_SPLASH_EVERY_MS = 110;

  // Pouring sounds.
  static final float POUR_CLINK_PITCH_START = 0.9f;
  static final float POUR_CLINK_PITCH_END = 1.6f;
  static final float POUR_CLINK_VOLUME = 0.30f;
  static final float STEP_SMITH_VOLUME = 0.5f;

  // Splashes.
  static final int POUR_SPLASH_COUNT = 3;
  static final int STEP_SPLASH_COUNT = 14;
  static final float SPLASH_SPEED = 38;
  static final long SPLASH_LIFE_MS = 420;
  static final float SPLASH_GRAVITY = 150;

  static final long POUR_SEND_MS = 200;

  static final long STEP_POP_MS = 420;
  static final float STEP_POP_SCALE = 0.5f;

  static final long PREDICTION_TIMEOUT_MS = 2_000;

  // Progress bar.
  static final float BAR_RATE = 10;
  static final float BAR_POUR_RATE = 40;

  /**
   * The band of the step reached at the max level starts at this opacity, 0.7, and fades to 0 over
   * SEGMENT_FLASH_MS as the flash goes from 1 to 0.
   */
  static final float BAR_FLASH_ALPHA = 0.7f;

  static final int STEP_BURST_COUNT = 14;
  static final float STEP_BURST_SPEED = 55;

  static final long MODEL_CYCLE_MS = 2_000;

  static final long ADDED_POP_MS = 1_100;
  static final float ADDED_POP_RISE = 10;

  // Hot edge of the fill.
  static final long HOT_EDGE_COOL_MS = 700;
  static final int HOT_EDGE_WIDTH = 10;
  static final float HOT_EDGE_WHITE_ALPHA = 0.85f;
  static final float HOT_EDGE_WARM_ALPHA = 0.7f;

  static final float EDGE_HALO_ALPHA = 0.6f;
  static final int EDGE_HALO_WIDTH = 4;

  // Flames.
  static final long FLAME_WINDOW_MS = 300;
  static final long FLAME_EVERY_MS = 30;
  static final int FLAME_PIXELS = 2;
  static final float FLAME_SPEED = 26;
  static final float FLAME_SPREAD_DEGREES = 28;
  static final long FLAME_LIFE_MS = 420;
  static final float FLAME_GRAVITY = -40; // negative: drifts up

  // Drips.
  static final long DRIP_EVERY_MS = 170;
  static final float DRIP_SPEED = 8;
  static final long DRIP_LIFE_MS = 520;
  static final float DRIP_GRAVITY = 220; // heavy: falls

  private ForgeStationMotion() {
  }

}
