/*
 * Colours text with a moving brightness band whose position comes from one shared phase, which is
 * read from the client frame clock on each call. The string builders read that phase once. Each
 * character's colour then comes from the phase minus a fixed lag per character index, so the band
 * sweeps along the line from frame to frame. shimmer blends between two given colours, channel by
 * channel. shimmerKeepingColours and liftedRgbAt use the same squared wave to lift existing
 * colours toward white, and armedPulseRgb is a separate, faster pulse between the two gold tones.
 */
package selnenor.vault.client.gui.helper;

import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Static moving highlight for inline tooltip text. One shared scroll (a phase advanced only by
 * {@link ClientScheduler}'s frame clock) drives every call.
 */
@OnlyIn(Dist.CLIENT)
public final class ShimmerText {

  // Gold tones
  public static final int GOLD_BASE_RGB = 0xFCBA03;
  public static final int GOLD_BRIGHT_RGB = 0xFFF8E0;

  /** Fast gold heartbeat between the base and bright gold tones. */
  public static int armedPulseRgb(long millis) {
    // Dividing by 140 ms moves the pulse phase forward one unit every 140 ms, much faster than the
    // 2.5 s band.
    float heartbeat = GuiMotion.wave(millis / ARMED_PULSE_MS);
    // Maps the heartbeat to a mix weight centred on 0.5, so a heartbeat of 0 gives the colour
    // halfway between the two golds.
    return ColorUtil.mixRgb(GOLD_BASE_RGB, GOLD_BRIGHT_RGB, 0.5F + 0.5F * heartbeat);
  }

  private ShimmerText() {}

  // One lap of the gold band per 2.5 s; characters lag the phase so a band reads across the line.
  private static final double ARMED_PULSE_MS = 140.0;
  private static final long PERIOD_MS = 2500L;
  /**
   * Turns milliseconds within a period into one full turn, so 1250 ms into the cycle gives a phase
   * of π.
   */
  private static final double PHASE_PER_MS = 2.0 * Math.PI / PERIOD_MS;
  /**
   * Each character lags 0.6 behind the one before it, so index 9 trails the base phase by 5.4.
   */
  private static final double CHARACTER_PHASE_OFFSET = 0.6;
  private static final int UNSTYLED_RGB = 0xFFFFFF;

  /**
   * Builds {@code text} with the shimmer baked into its colours, one colour per character.
   */
  public static MutableComponent shimmer(String text, int baseRgb, int brightRgb) {
    return shimmer(text, 0, baseRgb, brightRgb);
  }

  /**
   * As {@link #shimmer(String, int, int)}, with each character's lag drawn from {@code
   * firstCharacterIndex} onward instead of from zero.
   */
  public static MutableComponent shimmer(
      String text, int firstCharacterIndex, int baseRgb, int brightRgb) {
    // Read only once, so every character built in this call uses the same frame's phase.
    double basePhase = basePhase();
    MutableComponent result = new TextComponent("");

    for (int i = 0; i < text.length(); i++) {
      // firstCharacterIndex lets this text carry on the band from text drawn before it; starting
      // at index 5 gives the first character a lag of 3.0.
      int rgb = colorAt(basePhase - (firstCharacterIndex + i) * CHARACTER_PHASE_OFFSET, baseRgb, brightRgb);
      result.m_7220_(
          new TextComponent(String.valueOf(text.charAt(i)))
              .m_130948_(Style.f_131099_.m_178520_(rgb)));
    }
    return result;
  }

  /**
   * Shimmers {@code text} per character <em>without erasing</em> its colours: the band lifts each
   * segment's own colour toward white (see {@link ColorUtil#liftTowardWhite}) instead of painting a
   * uniform shimmer over it. Segments whose style carries no colour lift from white.
   */
  public static MutableComponent shimmerKeepingColours(Component text, float liftTowardWhite) {
    double basePhase = basePhase();
    MutableComponent result = new TextComponent("");
    // A one-element array gives the visitor lambda a counter it can change, and because it runs
    // across all segments, the lag carries on from one segment into the next.
    int[] characterIndex = {0};

    text.m_7451_((style, segment) -> {
      // Segments whose style has no colour lift from white.
      int baseRgb = Optional.ofNullable(style.m_131135_()).map(TextColor::m_131265_).orElse(UNSTYLED_RGB);
      for (int i = 0; i < segment.length(); i++) {
        float lift = waveAt(basePhase - characterIndex[0] * CHARACTER_PHASE_OFFSET) * liftTowardWhite;
        result.m_7220_(
            new TextComponent(String.valueOf(segment.charAt(i)))
                .m_130948_(style.m_178520_(ColorUtil.liftTowardWhite(baseRgb, lift))));
        characterIndex[0]++;
      }
      // An empty result lets the visit go on to the next segment instead of stopping.
      return Optional.empty();
    }, Style.f_131099_);

    return result;
  }

  /**
   * The lifted colour of a single character at {@code position} in a shimmer — the same curve as
   * {@link #shimmerKeepingColours}.
   */
  public static int liftedRgbAt(int baseRgb, float position, float liftTowardWhite) {
    // position can be fractional, which places a single character anywhere along the band.
    return ColorUtil.liftTowardWhite(baseRgb, waveAt(basePhase() - position * CHARACTER_PHASE_OFFSET) * liftTowardWhite);
  }

  private static double basePhase() {
    // The modulo comes before scaling, so the phase stays below one full turn however large the
    // frame clock grows.
    return ClientScheduler.INSTANCE.getFrameMillis() % PERIOD_MS * PHASE_PER_MS;
  }

  private static float waveAt(double phase) {
    // Shifting by half and then squaring pulls middle values down: a wave of 0 gives 0.25 rather
    // than 0.5.
    float wave = 0.5F + 0.5F * GuiMotion.wave(phase);
    return wave * wave;
  }

  private static int colorAt(double phase, int baseRgb, int brightRgb) {
    float intensity = waveAt(phase);
    // The shifts leave higher bits in place, and channel masks each value down to its low byte.
    int red = channel(baseRgb >> 16, brightRgb >> 16, intensity);
    int green = channel(baseRgb >> 8, brightRgb >> 8, intensity);
    int blue = channel(baseRgb, brightRgb, intensity);
    return (red << 16) | (green << 8) | blue;
  }

  private static int channel(int baseShifted, int brightShifted, float intensity) {
    int base = baseShifted & 0xFF;
    int bright = brightShifted & 0xFF;
    // Blends linearly and rounds: with base 252, bright 255 and intensity 0.5 the blend is 253.5,
    // which rounds to 254.
    return Math.round(base + (bright - base) * intensity);
  }
}
