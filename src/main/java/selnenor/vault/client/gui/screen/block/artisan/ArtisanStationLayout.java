/*
 * Pixel positions and sizes for the artisan station screen, with several derived from others so
 * that they move together. The main area is 176 wide and the side panel starts at PANEL_X = 176 +
 * 4 = 180. SEAL_BUTTON_X = 8 + (160 - 120) / 2 = 28 centres the 120-wide button in the 160-wide
 * content area, and SEAL_BUTTON_Y = 147 - 46 = 101. The panel rows all hang off CONTENT_Y 17: name
 * 9, level 20, potential 31, gauge 41 and affix list 52, so changing CONTENT_Y shifts every one of
 * them.
 */
package selnenor.vault.client.gui.screen.block.artisan;

final class ArtisanStationLayout {

    static final int WIDTH = 176;
    static final int HEIGHT = 240;

    static final int PANEL_GAP = 4;
    static final int PANEL_WIDTH = 160;
    static final int PANEL_X = WIDTH + PANEL_GAP;

    static final int HEADER_HEIGHT = 50;

    static final int INVENTORY_LABEL_Y = 147;
    static final int TITLE_X = 8;
    static final int TITLE_Y = 7;

    static final int CONTENT_X = 8;
    static final int CONTENT_Y = 17;
    static final int CONTENT_WIDTH = 160;
    static final int CONTENT_HEIGHT = 128;
    static final int GEAR_SLOT_X = 70;
    static final int GEAR_SLOT_Y = 21;

    static final int BUTTON = 20;
    static final int[] LEFT_COLUMNS = {8, 34};
    static final int[] RIGHT_COLUMNS = {122, 148};
    static final int ROW_PITCH = 30;
    static final int GROUP_GAP = 4;
    static final int FIRST_ROW_Y = 19;
    static final int COUNT_GAP = 5;

    static final int LIST_ROW = 10;
    static final int LIST_ICON = 8;

    static final int PANEL_TEXT_X = CONTENT_X;
    static final int PANEL_NAME_Y = CONTENT_Y - 8;
    static final int PANEL_LEVEL_Y = CONTENT_Y + 3;
    static final int PANEL_POTENTIAL_Y = CONTENT_Y + 14;
    static final int PANEL_GAUGE_Y = CONTENT_Y + 24;
    static final int PANEL_GAUGE_HEIGHT = 6;
    static final int AFFIX_LIST_X = CONTENT_X - 1;
    static final int AFFIX_LIST_Y = CONTENT_Y + 35;
    static final int AFFIX_LIST_WIDTH = CONTENT_WIDTH - 14;
    static final int AFFIX_LIST_HEIGHT = 181;

    static final int MIGRATE_BOTTOM_GAP = 34;

    /**
     * Evaluates to 63, the same Y the level-up tab computes for its level caption from
     * INVENTORY_LABEL_Y.
     */
    static final int SEAL_ODDS_Y = INVENTORY_LABEL_Y - 84;
    static final int SEAL_ODDS_PITCH = 10;
    static final int SEAL_BUTTON_WIDTH = 120;
    static final int SEAL_BUTTON_X = CONTENT_X + (CONTENT_WIDTH - SEAL_BUTTON_WIDTH) / 2;
    static final int SEAL_BUTTON_Y = INVENTORY_LABEL_Y - 46;
    static final int SEAL_BUTTON_HEIGHT = BUTTON;

    static final int TOOLTIP_WRAP = 210;
    static final int TOOLTIP_ABOVE_DOCK = 4;

    private ArtisanStationLayout() {
    }

}
