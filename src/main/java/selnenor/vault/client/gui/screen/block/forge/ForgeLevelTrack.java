package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.style.GuiStyleColours;
import selnenor.vault.config.gear.VaultGearCraftingConfig.ProficiencyStep;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

// The level slider of the forge: picks the level to craft at and shows the proficiency steps as bands along a molten
// bar, filled up to the chosen level.
final class ForgeLevelTrack {
  // Hit area of the track.
  static final String HIT_ID = "forge:track";
  private static final String KNOB_POP_KEY = "forge:track:knob";
  private static final String SEGMENT_FLASH_KEY = "forge:track:flash";

  private static final String LEVEL_LABEL = "Craft at level";

  private static final int TITLE_RGB = 0x3F3F3F; // The station's dark panel title.
  private static final int WHITE_RGB = 0xFFFFFF;
  private static final int SEPARATOR_RGB = 0x000000;

  // Dark colour for band names over the filled part of the bar.
  private static final int HOT_LABEL_RGB = 0x4A1C00;
  private static final float LABEL_DIM_ALPHA = 0.75f;
  private static final int LABEL_ROOM = 6; // Room a band name needs beyond its text width.

  private static final int KNOB_WIDTH = 4;
  private static final int KNOB_TOP_GAP = 1;

  // The wheel moves one level, or this many with shift held.
  private static final int SHIFT_WHEEL_STEP = 10;

  // Left edge of the bar inside its inset border.
  private static final float INNER_X = 9;

  // Width of the bar inside its inset border.
  private static final float INNER_WIDTH = ForgeStationLayout.STRIP_WIDTH - 2 * ForgeStationLayout.BAR_INSET_BORDER;

  // How much the step name grows at the peak of its pop.
  private static final float LABEL_POP_SCALE = 0.35f;

  private final OptionsCanvas canvas;
  private final OptionsInput input;

  ForgeLevelTrack(OptionsCanvas canvas, OptionsInput input) {
    this.canvas = canvas;
    this.input = input;
  }

  /**
   * The saved level, where anything negative or at least the max reads as the max. Example: with
   * max 100, a stored 40 reads as 40, and 100 or -1 reads as 100.
   */
  static int level() {
    int max = ForgeSteps.maxLevel();

    // -1 (or anything out of range) stands for the max level.
    int value = ModOptions.VAULT_FORGE_LEVEL.getValue();
    return value >= 0 && value < max ? value : max;
  }

  /**
   * Clamped to 0..max. Nothing is saved when the clamped level equals the current one, so dragging
   * within one level writes nothing.
   */
  void setLevel(int wanted, int proficiency) {
    int max = ForgeSteps.maxLevel();
    int level = Mth.m_14045_(wanted, 0, max);
    int before = level();

    if (level == before) return;

    // The max is saved as -1, which level() reads back as the current max.
    ModOptions.VAULT_FORGE_LEVEL.setValue(level >= max ? -1 : level);

    // Pop the knob only when the level moves into another proficiency step.
    if (ForgeSteps.indexAt(proficiency, before) != ForgeSteps.indexAt(proficiency, level)) {
      input.pulse(KNOB_POP_KEY);
    }
  }

  // Flashes the band of the step reached at the max level.
  void flashSmithStep() {
    input.pulse(SEGMENT_FLASH_KEY);
  }

  /**
   * Also refreshes innerOnScreen and the hit area. Until the first draw, innerOnScreen is null and
   * levelAtMouse returns 0.
   */
  void draw(int proficiency) {
    int level = level();
    int max = ForgeSteps.maxLevel();
    float x = ForgeStationLayout.STRIP_X, y = ForgeStationLayout.TRACK_Y;

    drawLabel(level, ForgeSteps.at(proficiency, level));

    canvas.nineSlice(
            ScreenTextures.INSET_BLACK_BACKGROUND, x, y - ForgeStationLayout.BAR_INSET_BORDER,
            ForgeStationLayout.STRIP_WIDTH,
            ForgeStationLayout.MOLTEN_FILL_HEIGHT + 2 * ForgeStationLayout.BAR_INSET_BORDER);

    float innerX = INNER_X, inner = INNER_WIDTH, innerY = y;
    innerOnScreen = canvas.toScreen(innerX, innerY, inner, ForgeStationLayout.MOLTEN_FILL_HEIGHT);

    // Rounded once and shared by both molten spans and the knob, so they meet on the same pixel.
    float fillX = Math.round(levelX(innerX, inner, max, level));

    // The cold span is drawn at reduced opacity. The push and pop must stay paired, or the hot
    // span would be faded too.
    canvas.pushOpacity(ForgeStationMotion.TRACK_COLD_ALPHA);
    drawMolten(fillX, innerX + inner, innerX, inner, innerY); // Faded from the level to the end.

    canvas.popOpacity();
    drawMolten(innerX, fillX, innerX, inner, innerY);

    List<Run> runs = runs(proficiency, max);
    int selected = ForgeSteps.indexAt(proficiency, level);
    // Step reached at the max level. Its band is the one flashSmithStep lights.
    int smith = ForgeSteps.indexAt(proficiency, ForgeSteps.maxLevel());

    // The flash fades out over the pulse.
    float drift = input.pulseProgress(SEGMENT_FLASH_KEY, ForgeStationMotion.SEGMENT_FLASH_MS);
    float flash = drift >= 0 ? 1 - drift : 0;

    List<ProficiencyStep> steps = ForgeSteps.all();
    for (int i = 0; i < runs.size(); i++) {
      Run run = runs.get(i);

      // Band edges use the same level-to-x mapping as the knob, halfway between levels.
      float segX = Math.round(i == 0 ? innerX : levelX(innerX, inner, max, run.from() - 0.5f));
      // The first band starts, and the last band ends, at the bar's edges rather than at the
      // half-level points beyond them.
      float endX = Math.round(i == runs.size() - 1 ? innerX + inner : levelX(innerX, inner, max, run.to() + 0.5f));

      float segW = endX - segX;
      ProficiencyStep step = steps.get(run.stepIndex());

      boolean selectedRun = run.stepIndex() == selected;

      // Separators mark band boundaries, so the first band gets none at the bar's left edge.
      if (i > 0) canvas.fill(
              segX, innerY, 1, ForgeStationLayout.MOLTEN_FILL_HEIGHT, SEPARATOR_RGB,
              ForgeStationMotion.TRACK_SEPARATOR_ALPHA);

      if (flash > 0 && run.stepIndex() == smith) {
        canvas.fill(segX, innerY, segW, ForgeStationLayout.MOLTEN_FILL_HEIGHT, WHITE_RGB, flash
                * ForgeStationMotion.BAR_FLASH_ALPHA);
      }

      // A name too wide for its band is left out.
      String name = step.getProficiencyName();
      if (canvas.textWidth(name) + LABEL_ROOM <= segW) {
        // A label is burning when its band's centre lies left of the fill edge. It then gets the
        // dark colour and no shadow.
        boolean burning = segX + segW / 2 < fillX;
        canvas.pushOpacity(selectedRun ? 1 : LABEL_DIM_ALPHA);

        // Drawn with its own colours so the style theme does not recolour it.
        var color = burning ? HOT_LABEL_RGB : WHITE_RGB;
        float labelX = segX + segW / 2;
        GuiStyleColours.drawWithOwnColours(() -> canvas.textCentered(name, labelX, innerY + 2, color, !burning));
        canvas.popOpacity();
      }
    }

    boolean hovered = input.isHovered(HIT_ID);

    // A faded knob where a click would land.
    if (hovered && !input.isMouseDown()) {
      int wouldBe = levelAtMouse(max);
      if (wouldBe != level) {
        canvas.pushOpacity(ForgeStationMotion.TRACK_GHOST_ALPHA);
        canvas.sprite(
                ScreenTextures.SLIDER_SMALL, Math.round(levelX(innerX, inner, max, wouldBe)) - KNOB_WIDTH / 2.0f,
                innerY + KNOB_TOP_GAP);
        canvas.popOpacity();
      }
    }

    // The knob hops up during its pop.
    float pop = input.pulseProgress(KNOB_POP_KEY, ForgeStationMotion.KNOB_POP_MS);
    // Half a sine over the pulse: zero at the start and end, and a full KNOB_POP_LIFT at the
    // middle. The negative sign moves it up.
    float lift = pop >= 0 ? -Math.round(Mth.m_14031_(pop * 3.1415927f) * ForgeStationMotion.KNOB_POP_LIFT) : 0;

    canvas.sprite(
            hovered ? ScreenTextures.SLIDER_SMALL_HOVER : ScreenTextures.SLIDER_SMALL, fillX - KNOB_WIDTH / 2.0f, innerY
                    + KNOB_TOP_GAP + lift);

    // Click and drag both jump to the level under the mouse. The wheel steps from the level read
    // at this draw, by one or by SHIFT_WHEEL_STEP.
    Runnable dragTo = () -> setLevel(levelAtMouse(max), proficiency);
    // The hit area reaches 3 px beyond the bar above and below it.
    input.hit(canvas, HIT_ID,
            x, y - 3, ForgeStationLayout.STRIP_WIDTH, ForgeStationLayout.MOLTEN_FILL_HEIGHT + 6
    ).onDown(dragTo).onDrag(dragTo).onWheel(dir -> setLevel(level + dir * (Screen.m_96638_() ? SHIFT_WHEEL_STEP : 1),
            proficiency
    )).tooltip(() -> tooltip(proficiency, max));
  }

  /**
   * Draws the molten texture between two x positions snapped to pixels. An empty or reversed span
   * draws nothing.
   */
  private void drawMolten(float from, float to, float innerX, float innerWidth, float innerY) {
    int left = Math.round(from), right = Math.round(to);
    if (right <= left) return;

    // The texture spans the whole bar, so each span samples its own share of it.
    float scale = ForgeStationLayout.MOLTEN_FILL_WIDTH / innerWidth;
    // Example: a 144-wide texture over a 158-wide bar gives a scale of about 0.911. A span
    // starting at x 88 then samples from u = 79 * 0.911, about 72.
    float u = (left - innerX) * scale;

    // At least one texel, so a very narrow span still samples the texture.
    int textureWidth = Math.max(1, Math.round((right - left) * scale));

    // Pixel-snapped destination.
    int drawX = left, drawY = Math.round(innerY);
    canvas.drawWithTexture(
            ForgeStationLayout.MOLTEN_FILL_TEXTURE, () -> GuiComponent.m_93160_(
                    canvas.pose(), drawX, drawY, right - left, ForgeStationLayout.MOLTEN_FILL_HEIGHT, u, 0, textureWidth,
                    ForgeStationLayout.MOLTEN_FILL_HEIGHT, ForgeStationLayout.MOLTEN_FILL_WIDTH,
                    ForgeStationLayout.MOLTEN_FILL_HEIGHT));
  }

  // The level on the left, the name of its step on the right in the step's colour; the name grows briefly when the
  // knob pops.
  private void drawLabel(int level, ProficiencyStep step) {
    canvas.text(LEVEL_LABEL + " " + level, ForgeStationLayout.STRIP_X, ForgeStationLayout.STRIP_LABEL_Y, TITLE_RGB, false);

    String name = step.getProficiencyName();
    // Only the RGB bits are kept. Any alpha in the step colour is dropped.
    int color = step.getColor() & 0xFFFFFF;

    float pop = input.pulseProgress(KNOB_POP_KEY, ForgeStationMotion.KNOB_POP_MS);
    float scale = pop >= 0 ? 1 + LABEL_POP_SCALE * Mth.m_14031_(pop * 3.1415927f) : 1;

    float end = ForgeStationLayout.STRIP_X + ForgeStationLayout.STRIP_WIDTH;

    // Without a pop, the name is right-aligned at the strip's end. While scaled, it is centred
    // where the unscaled name's middle would be.
    if (scale == 1) {
      canvas.textRight(name, end, ForgeStationLayout.STRIP_LABEL_Y, color, true);
      return;
    }

    // Scaled about the name's centre.
    float width = canvas.textWidth(name);
    canvas.pose().m_85836_();
    canvas.pose().m_85837_(end - width / 2, ForgeStationLayout.STRIP_LABEL_Y + 4, 0);
    canvas.pose().m_85841_(scale, scale, 1);
    canvas.textCentered(name, 0, -4, color, true);
    canvas.pose().m_85849_();
  }

  private List<Component> tooltip(int proficiency, int max) {
    // While the mouse is down, the set level; otherwise the level under the mouse.
    int shown = input.isMouseDown() ? level() : levelAtMouse(max);
    ProficiencyStep step = ForgeSteps.at(proficiency, shown);

    return List.of(
            new TextComponent("Level ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(String.valueOf(shown)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent("  " + step.getProficiencyName()).m_130938_(s -> s.m_178520_(step.getColor()))));
  }

  /**
   * Inverse of levelX in screen space. Dividing by the width less one inner pixel (scaled to
   * screen) makes the last pixel map to max. The result is rounded to the nearest level and
   * clamped. Returns 0 when max is 0 or less.
   */
  private int levelAtMouse(int max) {
    var rect = innerOnScreen;
    if (max <= 0 || rect == null) return 0;

    double f = (input.mouseX() - rect.x()) / Math.max(1, rect.width() - rect.width() / INNER_WIDTH);
    return Mth.m_14045_((int) Math.round(f * max), 0, max);
  }

  // Maps a level to an x on the bar.
  private static float levelX(float innerX, float innerWidth, int max, float level) {
    return max <= 0 ? innerX : innerX + level / (float) max * (innerWidth - 1);
  }

  // Runs of consecutive levels sharing a step, rebuilt only when the proficiency or the max level changes.
  private List<Run> runs = List.of();
  private int runsProficiency = -1;
  private int runsMaxLevel = -1;
  private @Nullable OptionsCanvas.Rect innerOnScreen;

  /**
   * Merges consecutive levels with the same step index. Example: if levels 0 to 2 fall in step 0
   * and levels 3 to 5 in step 1, the runs are (0, 0, 2) and (1, 3, 5).
   */
  private List<Run> runs(int proficiency, int max) {
    // The cache is keyed only by proficiency and max level.
    if (proficiency == runsProficiency && max == runsMaxLevel) return runs;

    List<Run> list = new ArrayList<>();
    for (int level = 0; level <= max; level++) {
      int index = ForgeSteps.indexAt(proficiency, level);
      Run last = list.isEmpty() ? null : list.get(list.size() - 1);
      if (last != null && last.stepIndex() == index) list.set(
              list.size() - 1,
              new Run(index, last.from(), level)
      );
      else list.add(new Run(index, level, level));
    }
    runs = List.copyOf(list);
    runsProficiency = proficiency;
    runsMaxLevel = max;
    return runs;
  }

  /**
   * from and to are both inclusive levels.
   */
  private record Run(int stepIndex, int from, int to) {
  }

}
