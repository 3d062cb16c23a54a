/*
 * Shows the world rule entries of one rules tab, grouped under section headers. A notice sits on
 * top while the rules are still loading, or when the player may not change them. Entries are
 * filtered once at construction, but loading and permission are rechecked on every rows call. The
 * same page therefore moves from the loading notice to editable or look-only rows as that state
 * changes.
 */
package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.WorldRules;
import selnenor.vault.client.gui.screen.options.WorldRulesTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.row.EntryRow;
import selnenor.vault.client.gui.screen.options.row.NoticeRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.row.SectionRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class WorldRulesPage implements OptionsPage {
    private final WorldRulesTab tab;
    private final WorldRules rules;
    private final List<OptionEntry> entries;

    public WorldRulesPage(WorldRulesTab tab, WorldRules rules, List<OptionEntry> allRuleEntries) {
        this.tab = tab;
        this.rules = rules;
        // Input order is kept, and rows relies on it: sections must already be contiguous to get
        // one header each.
        this.entries = allRuleEntries.stream().filter(entry -> entry.tab() == tab).toList();
    }

    @Override
    public String title() {
        return "World Rules";
    }

    @Override
    public String scrollKey() {
        // The tab's enum name keeps each rules tab's scroll key separate from the others.
        return "rules:" + tab.name();
    }

    @Override
    public List<OptionsRow> rows(OptionsMenu menu) {
        List<OptionsRow> rows = new ArrayList<>();
        // Editing needs both loaded rules and permission, so entries also get the non-editable
        // flag while the rules are loading.
        boolean editable = rules.isLoaded() && WorldRules.canEdit();
        if (!rules.isLoaded()) {
            rows.add(new NoticeRow("Asking the server for its rules..."));
        } else if (!editable) {
            rows.add(new NoticeRow("Only the world owner or an op can change these. You can still look."));
        }
        String section = null;
        for (OptionEntry entry : entries) {
            // A header is added whenever the section changes from the previous entry. Sections A,
            // B, A give three headers, and leading entries with a null section get none, since
            // null equals the starting value.
            if (!Objects.equals(entry.section(), section)) {
                section = entry.section();
                rows.add(new SectionRow(section));
            }
            rows.add(new EntryRow(entry, !editable));
        }
        return rows;
    }
}
