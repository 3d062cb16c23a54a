package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

// A dark inset box of text lines that grows to fit its content, down to a minimum height.
final class ForgeInfoBox {
  private static final int TEXT_WIDTH = 136;

  // Grey used when a component carries no colour of its own.
  private static final int DEFAULT_RGB = 0xAAAAAA;

  // One entry of the box: wrapped plain text, a styled component on one row, or a blank gap.
  sealed interface Line permits Text, Rich, Gap {}

  record Text(String text, int rgb) implements Line {}

  // Drawn as a single row with its own styling.
  record Rich(Component component) implements Line {}

  record Gap() implements Line {}

  private ForgeInfoBox() {
  }

  static Line text(Component component) {
    // Only a single colour is kept, so mixed colours and other styling in the component are
    // dropped.
    return new Text(component.getString(), colourOf(component));
  }

  static Line text(String text, int rgb) {
    return new Text(text, rgb);
  }

  static Line rich(Component component) {
    return new Rich(component);
  }

  static Line gap() {
    return new Gap();
  }

  /**
   * Rows start INFO_PAD below the top, each text row is INFO_ROW tall and each gap INFO_GAP.
   * Example: two one-row texts leave cursor at y + 24, giving height 24 + 4 - 1 = 27, which is
   * raised to the minimum of 70.
   */
  static void draw(OptionsCanvas canvas, float x, float y, List<Line> lines) {
    int rgb = 0xAAAAAA;
    List<Runnable> draws = new ArrayList<>();
    float cursor = y + ForgeStationLayout.INFO_PAD;

    for (Line line : lines) {
      if (line instanceof Gap) {
        cursor += ForgeStationLayout.INFO_GAP;
      } else if (line instanceof Rich rich) {
        // Copied so each queued draw keeps the row position it was measured at, not the final
        // cursor.
        float yy = cursor;
        draws.add(() -> canvas.text(rich.component(), x + ForgeStationLayout.INFO_PAD, yy, rgb, true));
        cursor += ForgeStationLayout.INFO_ROW;
      } else if (line instanceof Text text) {
        // Plain text wraps at TEXT_WIDTH, one row per wrapped line. Rich lines never wrap.
        for (String row : canvas.wrap(text.text(), TEXT_WIDTH)) {
          float yy = cursor;
          draws.add(() -> canvas.text(row, x + ForgeStationLayout.INFO_PAD, yy, text.rgb(), true));
          cursor += ForgeStationLayout.INFO_ROW;
        }
      }
    }

    // The height is known only after measuring, so the text is queued and drawn over the background afterwards.
    float height = Math.max(ForgeStationLayout.INFO_MIN_HEIGHT, cursor - y + ForgeStationLayout.INFO_PAD - 1);
    canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, ForgeStationLayout.INFO_WIDTH, height);
    draws.forEach(Runnable::run);
  }

  // The component's own colour, else the first coloured sibling's, else the default grey.
  private static int colourOf(Component component) {
    TextColor own = component.m_7383_().m_131135_();
    if (own != null) return own.m_131265_();
    for (Component sibling : component.m_7360_()) {
      TextColor colour = sibling.m_7383_().m_131135_();
      if (colour != null) return colour.m_131265_();
    }
    return DEFAULT_RGB;
  }
}
