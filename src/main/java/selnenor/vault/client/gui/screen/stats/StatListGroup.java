package selnenor.vault.client.gui.screen.stats;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One group of stat rows.
 *
 * @param title headline above the group
 * @param total the group's headline number; null for none
 * @param badge extra text lines for the group; empty for none
 * @param foldedByDefault whether the group starts folded until the player opens it
 */
public record StatListGroup(
        String key,
        String title,
        List<StatListRow> rows,
        @Nullable StatListRow total,
        List<StatListText> badge,
        boolean keepsZeros,
        boolean foldedByDefault) {

    /**
     * A plain group: no total, no badge, and zeros not kept.
     */
    public static StatListGroup of(String key, String title, List<StatListRow> rows) {
        return new StatListGroup(key, title, rows, null, List.of(), false, false);
    }

    /**
     * Each with-method returns a new record with one field replaced and the rest carried over.
     */
    public StatListGroup withTotal(@Nullable StatListRow total) {
        return new StatListGroup(this.key, this.title, this.rows, total, this.badge, this.keepsZeros, this.foldedByDefault);
    }

    public StatListGroup withBadge(List<StatListText> badge) {
        return new StatListGroup(this.key, this.title, this.rows, this.total, badge, this.keepsZeros, this.foldedByDefault);
    }

    /**
     * Marks the group's zero values as real readings that keep their row.
     */
    public StatListGroup keepingZeros() {
        return new StatListGroup(this.key, this.title, this.rows, this.total, this.badge, true, this.foldedByDefault);
    }

    /**
     * The same group, shown folded until the player opens it.
     */
    public StatListGroup startingFolded() {
        return new StatListGroup(this.key, this.title, this.rows, this.total, this.badge, this.keepsZeros, true);
    }

    /**
     * The same group with different rows.
     */
    public StatListGroup withRows(List<StatListRow> rows) {
        // The key is carried over, so StatListChanges still matches this group against its earlier
        // build.
        return new StatListGroup(this.key, this.title, rows, this.total, this.badge, this.keepsZeros, this.foldedByDefault);
    }
}
