/*
 * Computes pixel positions on the deck screen from only the shape's column width and row count.
 * All coordinates are relative to the panel's top-left corner, so the menu adds panelLeft to each
 * x.
 */
package selnenor.vault.container.inventory;

import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.DeckShape;

/**
 * Where everything on the deck inventory screen sits, computed once and shared by
 * the menu (which puts slots there) and the screen (which draws them).
 *
 * <p>The pieces of the panel: a title caption; the rows of card slots with a strip
 * to their right; the core slot with a strip beside it.
 */
public record DeckRowsLayout(DeckShape shape, int width, int height) {

   // Padding around the panel.
   public static final int PAD = 7;

   // The caption above the slot block.
   public static final int TITLE = 11;

   public static final int SLOT = 18;
   public static final int ROW_STEP = 18;

   // The strip to the right of the slot grid.
   public static final int STRIP_GAP = 6;
   public static final int STRIP_WIDTH = 132;
   public static final int STRIP_HEIGHT = 18;

   // The core section below the slot block.
   public static final int CORE_GAP = 6;
   public static final int CORE_HEIGHT = 42;   // caption + slot row + padding

   // Gap between the core slot and the strip beside it.
   public static final int CORE_STRIP_GAP = 4;

   public static DeckRowsLayout of(DeckShape shape) {
      // For a shape 9 slots wide: 7 + 162 + 6 + 132 + 7 = 314.
      int width = PAD + shape.width() * SLOT + STRIP_GAP + STRIP_WIDTH + PAD;
      // For 4 rows: 11 + 7 + 72 + 6 + 42 + 7 = 145.
      int height = TITLE + PAD + shape.rowCount() * ROW_STEP + CORE_GAP + CORE_HEIGHT + PAD;
      return new DeckRowsLayout( shape, width, height );
   }

   public int rowsHeight() {
      return this.shape.rowCount() * ROW_STEP;
   }

   public int rowsTop() {
      // This is 19, one pixel below TITLE + PAD, matching the one-pixel inset in slotX.
      return TITLE + 8;   // below the caption
   }

   public int slotX(CardPos pos) {
      // The item sits one pixel inside its 18-pixel frame. Column 2 gives 7 + 1 + 36 = 44.
      return PAD + 1 + pos.x * SLOT;
   }

   public int slotY(CardPos pos) {
      return this.rowsTop() + pos.y * ROW_STEP;
   }

   public int slotsLeft() {
      return PAD;
   }

   /** Start of the strip to the right of the slot grid. */
   public int stripX() {
      return PAD + this.shape.width() * SLOT + STRIP_GAP;
   }

   public int stripY(int row) {
      // One pixel above the slot's item position, so the strip lines up with the slot frame.
      return this.rowsTop() + row * ROW_STEP - 1;
   }

   public int coreTop() {
      return this.rowsTop() + this.rowsHeight() + CORE_GAP;
   }

   /** X of the core slot. */
   public int coreSlotX() {
      return PAD + 1;
   }

   public int coreSlotY() {
      // With 4 rows, coreTop is 19 + 72 + 6 = 97 and the core slot y is 110, which leaves room for
      // the caption.
      return this.coreTop() + 13;
   }

   /** The strip beside the core slot. */
   public int coreStripX() {
      return this.coreSlotX() + SLOT + CORE_STRIP_GAP;
   }

   public int coreStripWidth() {
      // The strip runs to the right padding. At width 314, coreStripX is 8 + 18 + 4 = 30 and the
      // width is 314 - 7 - 30 = 277.
      return this.width - PAD - this.coreStripX();
   }
}
