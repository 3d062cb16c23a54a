/*
 * Lists the crystal workbench tabs, each carrying a full title and a short label, and marks which
 * tabs are crafting tabs.
 */
package selnenor.vault.container.crystal;

public enum CrystalWorkbenchTab {
    MODIFY_CRYSTAL("Modify Crystal", "Crystal"),
    OBJECTIVES("Craft Objective Seals", "Objectives"),
    CATALYSTS("Craft Catalysts", "Catalysts"),
    INSCRIPTIONS("Craft Inscriptions", "Inscriptions"),
    AUGMENTS("Craft Augments", "Augments");

    private final String title;
    private final String shortTitle;

    CrystalWorkbenchTab(String title, String shortTitle) {
        this.title = title;
        this.shortTitle = shortTitle;
    }

    public String title() {
        return title;
    }

    public String shortTitle() {
        return shortTitle;
    }

    /**
     * Only MODIFY_CRYSTAL returns false, so any constant added later counts as a crafting tab
     * unless this check changes.
     */
    public boolean crafts() {
        return this != MODIFY_CRYSTAL;
    }
}
