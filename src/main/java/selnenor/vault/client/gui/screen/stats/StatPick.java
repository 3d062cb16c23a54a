package selnenor.vault.client.gui.screen.stats;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Picking a stat by key: whether a stat is the current pick, picking it, and the tooltip lines for a row.
 */
public interface StatPick {

    /** Whether the stat with this key is the current pick. */
    boolean isCurrent(String key);

    /** Whether the stat with this key can be picked; every stat can unless a pick says otherwise. */
    default boolean canPick(String key) {
        return true;
    }

    /** Picks the stat with this key. */
    void pick(String key);

    /** Tooltip lines for the row. */
    List<Component> tooltip(StatListRow row);
}
