/*
 * Row widths for the modifier HUD: three fixed counts, plus AUTO, whose zero count marks it as
 * depending on the GUI scale.
 */
package selnenor.vault.client.render.hud.module.vault;

import net.minecraft.client.Minecraft;

public enum ModifierHudPerRow {
    AUTO(0),
    FOUR(4),
    FIVE(5),
    EIGHT(8);

    private final int fixedCount;

    ModifierHudPerRow(int fixedCount) {
        this.fixedCount = fixedCount;
    }

    /**
     * Resolves the row width. AUTO picks a width that looks good at the current GUI scale.
     */
    public int resolve() {
        if (this.fixedCount > 0) {
            return this.fixedCount;
        }

        // The GUI scale is truncated to an int. Scale 4 or more gives 4 per row, 3 gives 5, and
        // anything lower gives 8.
        int guiScale = (int) Minecraft.m_91087_().m_91268_().m_85449_();

        if (guiScale >= 4) {
            return 4;
        } else if (guiScale == 3) {
            return 5;
        } else {
            return 8;
        }
    }
}
