/*
 * Holds one persisted setting, the maximum slots per column, under the config name "curios_gui";
 * the constructor and reset both give the default of 16, while the setter clamps input into 1..16.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

public class CuriosGUIConfig extends Config {
    @Expose
    private int maxSlotsPerColumn;

    public CuriosGUIConfig() {
        this.maxSlotsPerColumn = 16; // Default to 16 slots per column
    }

    @Override
    public String getName() {
        return "curios_gui";
    }

    /**
     * Must stay equal to the constructor's default so that a reset and a fresh instance agree.
     */
    @Override
    protected void reset() {
        this.maxSlotsPerColumn = 16;
    }

    public int getMaxSlotsPerColumn() {
        return maxSlotsPerColumn;
    }

    public void setMaxSlotsPerColumn(int maxSlotsPerColumn) {
        // Clamps to 1..16, so 0 becomes 1 and 20 becomes 16.
        this.maxSlotsPerColumn = Math.max(1, Math.min(maxSlotsPerColumn, 16));
    }
}
