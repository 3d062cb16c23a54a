package selnenor.vault.client.particles;

import selnenor.vault.config.customisation.TrailsConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The pixel masks trail particles are drawn with: tiny 1-bit silhouettes, one pixel per bit.
 * Where a shape has several variants ({@code glyph}), each particle rolls its own at spawn;
 * single-shape types always get variant 0.
 */
@OnlyIn(Dist.CLIENT)
public final class TrailShapes {

   /** One variant; {@code cells} is indexed row first, top row first. */
   public record Mask(int width, int height, boolean[][] cells) {

      public boolean filled(int col, int row) {
         // Cells are indexed row first. Out-of-range indices throw.
         return this.cells[row][col];
      }
   }

   /**
    * Filled once in the static block below and never changed afterwards.
    */
   private static final Map<TrailsConfig.Shape, List<Mask>> MASKS = new EnumMap<>(TrailsConfig.Shape.class);

   static {
      MASKS.put(TrailsConfig.Shape.PIXEL, List.of(mask("X")));
      MASKS.put(TrailsConfig.Shape.STAR, List.of(mask(".X.", "XXX", ".X.")));
      MASKS.put(TrailsConfig.Shape.HEART, List.of(mask(".X.X.", "XXXXX", ".XXX.", "..X..")));
      MASKS.put(TrailsConfig.Shape.COIN, List.of(mask("XX", "XX")));
      MASKS.put(TrailsConfig.Shape.PRINT, List.of(mask("XX", "XX", "..", "XX")));
      MASKS.put(TrailsConfig.Shape.GLYPH, List.of(
              mask("X.X", ".X.", "X.X"),       // rune
              mask("XXX", "X.X", "XXX"),       // ring
              mask("X..", "XXX", "..X"),       // zigzag
              mask("XX.", ".X.", ".XX"),       // slash
              mask(".X.", "X.X", ".X." )       // prism
      ));
      MASKS.put(TrailsConfig.Shape.BOLT, List.of(mask("X..", ".X.", "..X", ".X.", "X..")));
   }

   private TrailShapes() {
   }

   public static Mask get(TrailsConfig.Shape shape, int variant) {
      List<Mask> all = MASKS.get(shape);
      // Any variant wraps into range, negative ones included: variant 7 on the five glyphs gives
      // 2. A shape missing from the map fails here.
      return all.get(Math.floorMod(variant, all.size()));
   }

   public static int variantCount(TrailsConfig.Shape shape) {
      return MASKS.get(shape).size();
   }

   /** Builds a mask from rows given top-first, {@code X} = pixel. */
   private static Mask mask(String... rows) {
      // Width comes from the first row. Shorter rows leave trailing cells empty, and longer rows
      // throw.
      boolean[][] cells = new boolean[rows.length][rows[0].length()];
      for (int row = 0; row < rows.length; row++) {
         for (int col = 0; col < rows[row].length(); col++) {
            cells[row][col] = rows[row].charAt(col) == 'X';
         }
      }
      return new Mask(rows[0].length(), rows.length, cells);
   }
}
