package selnenor.vault.client.gui.screen.block.crystal;

/**
 * Pixel layout of the crystal workbench screen: the 176-wide main body and
 * the side panel to its right.
 */
final class CrystalWorkbenchLayout {
	/** The main body's size. */
	static final int WIDTH = 176;
	static final int HEIGHT = 240;

	// -- side panel ------------------------------------------------------------
	static final int PANEL_GAP = 4;
	static final int PANEL_WIDTH = 160;
	/**
	 * 176 + 4 = 180, right of the main body.
	 */
	static final int PANEL_X = WIDTH + PANEL_GAP;

	// -- title row -----------------------------------------------------------
	static final int TITLE_X = 8;
	static final int TITLE_Y = 7;
	static final int INVENTORY_LABEL_Y = 147;

	// -- connectors --------------------------------------------------------------
	static final int CONNECTORS_X = 12;
	static final int CONNECTORS_Y = 28;

	// -- god socket -------------------------------------------------------------
	static final int GOD_SOCKET_X = 8;
	static final int GOD_SOCKET_Y = 33;

	// -- craft arrow ----------------------------------------------------------
	static final int ARROW_X = 82;
	static final int ARROW_Y = 47;

	// -- result slot ----------------------------------------------------------
	static final int RESULT_X = 112;
	static final int RESULT_Y = 37;

	/** Box size of a connector light. */
	static final int CONNECTOR_LIGHT_BOX = 9;

	// -- materials dock -------------------------------------------------------
	static final int DOCK_X = 8;
	static final int DOCK_Y = 99;
	/**
	 * 176 - 8 * 2 = 160, the same inset on both sides.
	 */
	static final int DOCK_WIDTH = WIDTH - DOCK_X * 2;

	// -- side panel: crystal summary --------------------------------------------
	static final int SUMMARY_X = 187;
	static final int SUMMARY_Y = 8;
	static final int SUMMARY_WIDTH = 146;
	/**
	 * Used both as the row pitch and as each row's hover height.
	 */
	static final int SUMMARY_ROW = 10;
	// one pad above the first row and one below the last
	static final int SUMMARY_PAD = 4;

	// side panel: Synthesis Plan
	/** The plan text's own left inset, one pixel inside the summary box's x. */
	static final int PANEL_TEXT_X = SUMMARY_X + 1;
	/**
	 * One pixel in from each side: 146 - 2 = 144.
	 */
	static final int PANEL_TEXT_WIDTH = SUMMARY_WIDTH - 2;
	static final int PLAN_GAP = 6;
	static final int PLAN_BAR_OFFSET = 10;
	static final int PLAN_BAR_HEIGHT = 9;
	static final int PLAN_LIST_GAP = 3;
	static final int PANEL_BOTTOM_PAD = 8;

	/**
	 * The flair opens to FLAIR_HEIGHT + FLAIR_GAP = 19 pixels below the rows.
	 */
	static final int FLAIR_HEIGHT = 18;
	/** The gap between the summary rows and the flair. */
	static final int FLAIR_GAP = 1;

	// -- catalyst buttons -------------------------------------------------------
	static final int BUTTON = 20;
	static final int FIRST_ROW_Y = 19;
	static final int ROW_PITCH = 30;

	static final int COUNT_GAP = 1;

	// -- craft slot ---------------------------------------------------------------
	static final int CRAFT_SLOT_X = ARROW_X - 12;
	static final int CRAFT_SLOT_Y = 21;

	// -- slots ------------------------------------------------------------------
	static final int GRID_X = 8;
	static final int GRID_Y = 66;
	static final int GRID_WIDTH = WIDTH - GRID_X * 2;
	static final int GRID_HEIGHT = 70;
	static final int GRID_COLUMNS = 7;
	static final int GRID_PITCH = 22;
	static final int GRID_PAD = 3;

	/**
	 * The catalyst sockets, as (x, row).
	 */
	static final int[][] CATALYST_SPOTS = {
		{8, 0}, {34, 0}, // left pair of columns
		{8, 1}, {34, 1},
		{34, 2},
		{122, 0}, {148, 0}, // right pair of columns
		{122, 1}, {148, 1},
		{122, 2}
	};

	// -- info panel, in the summary's column -------------------------------------
	static final int INFO_X = SUMMARY_X;
	static final int INFO_Y = SUMMARY_Y;
	static final int INFO_WIDTH = SUMMARY_WIDTH;
	/** The padding inside the info box, the same as the summary's. */
	static final int INFO_PAD = SUMMARY_PAD;
	static final int INFO_LINE = 10;

	/** Space kept below the migrate section. */
	static final int MIGRATE_BOTTOM_GAP = INFO_PAD + 30;

	/** The width tooltips wrap at. */
	static final int TOOLTIP_WRAP = 190;

	// -- seal list ----------------------------------------------------------------
	static final int SEAL_LIST_X = GRID_X;
	static final int SEAL_LIST_Y = 18;
	static final int SEAL_LIST_WIDTH = GRID_WIDTH;
	static final int SEAL_LIST_HEIGHT = 124;
	static final int SEAL_PREVIEW_HEIGHT = 84;
	static final int SEAL_PANEL_TEXT_HEIGHT = 74;

	/**
	 * Row 2 gives 19 + 2 * 30 = 79.
	 */
	static float buttonY(int row) {
		return FIRST_ROW_Y + row * ROW_PITCH;
	}

	private CrystalWorkbenchLayout() {
	}
}
