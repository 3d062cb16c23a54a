/*
 * Holds the skill altar screen's layout sizes and animation durations as shared constants. The
 * private constructor keeps the class from being instantiated.
 */
package selnenor.vault.client.gui.screen.block.skillaltar;

public final class SkillAltarMotion {
   public static final int WINDOW_MAX_WIDTH = 440;
   public static final int WINDOW_MAX_HEIGHT = 222;
   public static final int SIDE_BUTTONS_WIDTH = 20;
   public static final int SCREEN_MARGIN_SIDES = 12;
   public static final int SCREEN_MARGIN_TOP_AND_BOTTOM = 34;
   public static final int WINDOW_SHIFT_DOWN = 12;
   public static final int LIST_X = 7;
   public static final int LIST_Y = 17;
   public static final int LIST_WIDTH = 136;
   /**
    * Gap constants are the space between two neighbouring areas; they are not part of either
    * area's own size.
    */
   public static final int LIST_TO_TREE_GAP = 4;
   public static final int REPORT_HEIGHT = 64;
   public static final int TREE_TO_REPORT_GAP = 4;
   public static final int ROW_HEIGHT = 28;
   public static final int ROW_GAP = 2;
   public static final int ADD_ROW_HEIGHT = 18;
   public static final int ADD_ROW_GAP_ABOVE = 3;
   /**
    * Fraction of the report width that goes to the skills half; the greed half gets what is left
    * after the gap.
    */
   public static final float SKILLS_HALF_SHARE = 0.55F;
   public static final int CHECK_LINES_SHOWN = 4;
   public static final int CHECK_LINE_HEIGHT = 10;
   public static final int SIDE_BUTTON_SIZE = 18;
   /**
    * Spacing is measured from the start of one button to the next, so 18 px buttons leave a 4 px
    * gap. Tabs work the same way: 31 − 28 leaves 3.
    */
   public static final int SIDE_BUTTON_SPACING = 22;
   public static final int TAB_SPACING = 31;
   public static final int TAB_WIDTH = 28;
   public static final long OPEN_MS = 240L;
   public static final long ROW_IN_MS = 210L;
   public static final long ROW_IN_STAGGER_MS = 30L;
   public static final float LIST_SCROLL_RATE = 18.0F;
   public static final long TAB_SWITCH_MS = 220L;
   public static final long NODE_POP_MS = 300L;
   /**
    * Each check line takes CHECK_REVEAL_MS to appear, starting CHECK_STAGGER_MS after the line
    * above.
    */
   public static final long CHECK_REVEAL_MS = 180L;
   public static final long CHECK_STAGGER_MS = 55L;
   public static final long FAIL_FLASH_MS = 650L;
   public static final long POP_RISE_MS = 1100L;
   public static final long ROW_FLASH_MS = 420L;
   public static final long CARET_BLINK_MS = 530L;
   public static final long PROBLEM_BREATHE_MS = 900L;
   public static final long ROW_ADD_MS = 200L;
   public static final long ROW_REMOVE_MS = 220L;
   /**
    * NEW_BADGE_MS is nine seconds, far longer than the sub-second effect timings above.
    */
   public static final long NEW_BADGE_MS = 9000L;
   public static final long NEW_BADGE_BOB_MS = 160L;
   /**
    * Ten-second cooldown between shares.
    */
   public static final long SHARE_COOLDOWN_MS = 10000L;

   private SkillAltarMotion() {
   }
}
