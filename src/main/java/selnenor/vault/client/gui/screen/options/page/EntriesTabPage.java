/*
 * Builds the rows for one options tab from the shared entry list, keeping only the entries whose
 * tab matches, and reports or clears their changes. Rows follow entry order: a preview strip first
 * on the combat and hunter tabs, then a heading each time the section changes, then one row per
 * shown entry. A reset returns an undo built from snapshots taken just before each entry is
 * cleared, so the caller can still roll it back.
 */
package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.preview.CombatPreviews;
import selnenor.vault.client.gui.screen.options.preview.HunterPreview;
import selnenor.vault.client.gui.screen.options.row.EntryRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.row.PreviewRow;
import selnenor.vault.client.gui.screen.options.row.SectionRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** An options section: its entries, a hunter preview, and the combat previews. */
public final class EntriesTabPage implements ResettablePage {

    /**
     * Row heights in pixels, handed to each PreviewRow.
     */
    private static final int DAMAGE_PREVIEW_HEIGHT = 58;
    private static final int HEALTH_BAR_PREVIEW_HEIGHT = 34;
    private static final int HUNTER_PREVIEW_HEIGHT = 50;

    /** The section holding the health bar options; the bar is drawn at its top. */
    private static final String HEALTH_BAR_SECTION = "Mob Health Bars";

    private final OptionsMenuTab tab;
    /**
     * Fixed at construction as an unmodifiable list in the source list's order, so entries added
     * to that list later never appear here.
     */
    private final List<OptionEntry> entries;
    private final CombatPreviews combatPreviews;

    public EntriesTabPage(OptionsMenuTab tab, List<OptionEntry> allEntries, CombatPreviews combatPreviews) {
        this.tab = tab;
        this.entries = allEntries.stream().filter(entry -> entry.tab() == tab).toList();
        this.combatPreviews = combatPreviews;
    }

    @Override
    public String title() {
        return this.tab.displayName();
    }

    @Override
    public String scrollKey() {
        // Built from the tab's enum name, so each tab keeps its own scroll position.
        return "tab:" + this.tab.name();
    }

    @Override
    public boolean hasChanges() {
        return this.entries.stream().anyMatch(OptionEntry::isChanged);
    }

    @Override
    public Runnable resetAll() {
        return resetEntries(this.entries);
    }

    /** Resets each changed entry to default, returning an undo that restores them. */
    public static Runnable resetEntries(List<OptionEntry> entries) {
        // An entry gets a snapshot only if it is changed, and the snapshot is taken before the
        // reset. The undo therefore leaves untouched entries alone, and with nothing changed it
        // does nothing.
        List<Runnable> restores = new ArrayList<>();
        for (OptionEntry entry : entries) {
            if (entry.isChanged()) {
                restores.add(entry.snapshot());
                entry.resetToDefault();
            }
        }
        return () -> restores.forEach(Runnable::run);
    }

    @Override
    public List<OptionsRow> rows(OptionsMenu menu) {
        List<OptionsRow> rows = new ArrayList<>();
        if (this.tab == OptionsMenuTab.COMBAT) {
            rows.add(new PreviewRow(DAMAGE_PREVIEW_HEIGHT, this.combatPreviews::drawDamageNumbers));
        }
        if (this.tab == OptionsMenuTab.HUNTER) {
            rows.add(new PreviewRow(HUNTER_PREVIEW_HEIGHT, HunterPreview::draw));
        }
        // Starts as null. The first shown entry opens a heading unless its own section is also
        // null, because Objects.equals(null, null) is true.
        String section = null;
        for (OptionEntry entry : this.entries) {
            // Hidden entries are skipped before the section check, so a section whose entries are
            // all hidden gets no heading.
            if (!entry.isShown()) {
                continue;
            }
            if (!Objects.equals(entry.section(), section)) {
                section = entry.section();
                // The health bar preview goes just above its section's heading, and only on the
                // combat tab.
                if (this.tab == OptionsMenuTab.COMBAT && HEALTH_BAR_SECTION.equals(section)) {
                    rows.add(new PreviewRow(HEALTH_BAR_PREVIEW_HEIGHT, this.combatPreviews::drawHealthBar));
                }
                rows.add(new SectionRow(section));
            }
            rows.add(new EntryRow(entry));
        }
        return rows;
    }
}
