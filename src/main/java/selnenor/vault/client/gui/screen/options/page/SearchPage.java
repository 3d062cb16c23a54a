/*
 * Builds the search results page by walking every tab in enum order and collecting that tab's
 * shown entries whose label, description, section or former label contains the trimmed,
 * lower-cased query. If the tab's page is a SearchablePage, its own matching rows are added too.
 * Each tab with any result gets a section header, then its matched entries, then at most the
 * capped number of extra rows. When no tab has results, a single hint row is returned instead.
 */
package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.row.EntryRow;
import selnenor.vault.client.gui.screen.options.row.HintRow;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.row.SectionRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

public final class SearchPage implements OptionsPage {
    /**
     * Caps only the page-supplied rows, never the matched entries: a page returning 45 search rows
     * contributes its first 30.
     */
    private static final int MAX_EXTRA_ROWS_PER_TAB = 30;

    private final List<OptionEntry> entries;
    private final Function<OptionsMenuTab, OptionsPage> pageOfTab;
    private final String query;

    public SearchPage(List<OptionEntry> entries, Function<OptionsMenuTab, OptionsPage> pageOfTab, String query) {
        this.entries = entries;
        this.pageOfTab = pageOfTab;
        this.query = query;
    }

    @Override
    public String title() {
        return "Search";
    }

    @Override
    public String scrollKey() {
        return "search";
    }

    @Override
    public List<OptionsRow> rows(OptionsMenu menu) {
        // Locale.ROOT keeps matching independent of the default locale. A blank query trims to an
        // empty needle, which every non-null text contains, so every shown entry matches.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<OptionsRow> rows = new ArrayList<>();
        for (OptionsMenuTab tab : OptionsMenuTab.values()) {
            List<OptionEntry> found = entries.stream()
                    .filter(entry -> entry.tab() == tab && entry.isShown() && matches(entry, needle))
                    .toList();
            // The tab's page is looked up on every rows call and receives the already trimmed,
            // lower-cased needle that searchRows expects.
            List<OptionsRow> extra = pageOfTab.apply(tab) instanceof SearchablePage searchable
                    ? searchable.searchRows(menu, needle) : List.of();
            // Skipping here keeps tabs without results from producing empty section headers.
            if (found.isEmpty() && extra.isEmpty()) {
                continue;
            }
            rows.add(new SectionRow(tab.displayName()));
            found.forEach(entry -> rows.add(new EntryRow(entry)));
            rows.addAll(extra.subList(0, Math.min(extra.size(), MAX_EXTRA_ROWS_PER_TAB)));
        }
        if (rows.isEmpty()) {
            // Echoes the trimmed query in the user's own casing, not the lower-cased needle.
            rows.add(new HintRow("Nothing matches \"" + query.trim() + "\". Try a word from the tooltip, like \"particles\" or \"colour\"."));
        }
        return rows;
    }

    /** Matches the label, the description (tooltip), the section and the former label. */
    private static boolean matches(OptionEntry entry, String needle) {
        // Null fields are skipped instead of failing; one matching field out of the four is
        // enough.
        return Stream.of(entry.label(), entry.description(), entry.section(), entry.formerLabel())
                .anyMatch(text -> text != null && text.toLowerCase(Locale.ROOT).contains(needle));
    }
}
