package selnenor.vault.client.gui.screen.summary;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A named group of end-screen stats, optionally with a total row.
 *
 * @param rows the rows of the group
 * @param total the group's total row, or {@code null} when it has none
 */
public record EndScreenGroup(String key, String name, @Nullable EndScreenStat total, List<EndScreenStat> rows) {

    /**
     * A group without a total row; total() returns null.
     */
    public static EndScreenGroup of(String key, String name, List<EndScreenStat> rows) {
        return new EndScreenGroup(key, name, null, rows);
    }

    /**
     * A group with a total row; total() holds the given row.
     */
    public static EndScreenGroup withTotal(String key, String name, EndScreenStat total, List<EndScreenStat> rows) {
        return new EndScreenGroup(key, name, total, rows);
    }
}
