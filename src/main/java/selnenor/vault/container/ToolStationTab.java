package selnenor.vault.container;

/**
 * Tabs of the tool station menu, each with its display title.
 */
public enum ToolStationTab {
    MAKE_A_TOOL("Make a Tool"),
    CRAFT_JEWELS("Craft Jewels"),
    APPLY_JEWELS("Apply Jewels");

    private final String title;

    ToolStationTab(String title) {
        this.title = title;
    }

    public String title() {
        return this.title;
    }
}
