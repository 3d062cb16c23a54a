/*
 * Lists the three modes of the loot-info display option; LootInfoTooltip.appendTo reads it to
 * choose between the table, one line, a short hint, or nothing.
 */
package selnenor.vault.client.gui.tooltip;

/**
 * How the {@link selnenor.vault.init.ModOptions#LOOT_INFO_DISPLAY loot info block} shows itself.
 *
 * <ul>
 *   <li>{@link #LINE_AND_SHIFT} — one line up front, the full table on shift.</li>
 *   <li>{@link #SHIFT_ONLY} — the full table on shift, a short hint otherwise.</li>
 *   <li>{@link #OFF} — no block.</li>
 * </ul>
 */
public enum LootInfoDisplay {
    LINE_AND_SHIFT,
    SHIFT_ONLY,
    OFF
}
