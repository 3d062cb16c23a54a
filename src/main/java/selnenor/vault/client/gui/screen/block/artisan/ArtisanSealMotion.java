/*
 * Groups fixed tuning values as package-private static final constants: durations as long, scales,
 * alphas, rates and volumes as float, and counts and colours as int. The class keeps no state and
 * has no behaviour, so classes in the same package read these values directly, and changing one
 * here changes every place that reads it.
 */
package selnenor.vault.client.gui.screen.block.artisan;

/**
 * The class is final and holds only constant fields. Each field is a primitive initialised from a
 * literal, so Java treats it as a compile-time constant and copies it into the classes that read
 * it. After changing a value, recompile those classes too.
 */
final class ArtisanSealMotion {
   /**
    * The long fields use the L suffix. Keep that suffix on any new duration so the constant stays
    * long and is not narrowed to int.
    */
   static final long HOLD_MS = 1400L;
   static final float CHARGE_SHAKE_PX = 2.0F;
   static final float CHARGE_ITEM_SCALE = 3.2F;
   static final float CHARGE_FILL_ALPHA = 0.45F;
   static final float CHARGE_RING_ALPHA = 0.8F;
   static final int CHARGE_RING_WIDTH = 4;
   static final float CHARGE_SPARKS_PER_SECOND = 80.0F;
   static final float CHARGE_SPARK_RADIUS_MIN = 6.0F;
   static final float CHARGE_SPARK_RADIUS_SPREAD = 10.0F;
   static final float CHARGE_SPARK_SPEED_MIN = 18.0F;
   static final float CHARGE_SPARK_SPEED_GAIN = 40.0F;
   static final long CHARGE_FLICKER_MS = 90L;
   static final float CHARGE_DRAIN_RATE = 5.0F;
   static final float CHARGE_RISE_RATE = 40.0F;
   static final float SCANNING_GLOW = 0.35F;
   static final long SPARK_LIFE_MS = 450L;
   static final float SPARK_GRAVITY = 90.0F;
   static final int SCAN_LOOPS = 3;
   static final long SCAN_FIRST_STEP_MS = 50L;
   static final long SCAN_LAST_STEP_MS = 320L;
   static final float SCAN_EASE_POWER = 2.6F;
   static final long SCAN_TRAIL_MS = 240L;
   static final float SCAN_ROW_ALPHA = 0.24F;
   static final float SCAN_HEADER_ALPHA = 0.3F;
   static final long SAFE_PULSE_MS = 360L;
   static final float SAFE_PULSE_ALPHA = 0.35F;
   static final long HIT_STOP_MS = 460L;
   static final long ADD_HIT_STOP_MS = 420L;
   static final long LAND_FLASH_MS = 320L;
   static final long ADD_LAND_FLASH_MS = 520L;
   static final float LAND_FLASH_ALPHA = 0.6F;
   static final float ADD_LAND_FLASH_ALPHA = 0.9F;
   static final int ADD_BURST = 34;
   static final float ADD_BURST_SPEED = 60.0F;
   static final long STAMP_DELAY_MS = 160L;
   static final long STAMP_MS = 240L;
   static final float STAMP_FROM_SCALE = 3.4F;
   static final float STAMP_SQUASH = 0.8F;
   static final long SQUASH_MS = 220L;
   static final float SHAKE_PX = 2.0F;
   static final long SHAKE_MS = 320L;
   static final int STAMP_BURST = 26;
   static final float STAMP_BURST_SPEED = 55.0F;
   static final long SETTLE_MS = 500L;
   static final long SEALED_POP_MS = 1100L;
   static final float SEALED_POP_FROM = 2.2F;
   static final float SEALED_POP_RISE = 12.0F;
   static final long RESULT_WAIT_MS = 2000L;
   /**
    * These colours are written as decimal int literals, so convert a hex colour to decimal before
    * entering it here.
    */
   static final int CHARGE_RGB = 16528700;
   static final int CHARGE_DEEP_RGB = 11211046;
   static final int SEAL_RGB = 12779386;
   static final int SAFE_RGB = 49151;
   static final int SCAN_RGB = 16777215;
   static final float CHARGE_SOUND_VOLUME = 0.6F;
   static final float TRACK_VOLUME = 1.0F;
   static final float TICK_VOLUME = 0.25F;
   static final float TICK_PITCH_START = 1.6F;
   static final float TICK_PITCH_END = 0.9F;
   static final float LAND_VOLUME = 0.7F;
   static final float SHATTER_VOLUME = 0.6F;
   static final float JACKPOT_VOLUME = 0.7F;
   static final float STAMP_VOLUME = 0.8F;

   /**
    * The private constructor stops any instance from being created, because the class only holds
    * constants.
    */
   private ArtisanSealMotion() {
   }
}
