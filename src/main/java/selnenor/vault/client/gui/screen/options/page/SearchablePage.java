package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;

import java.util.List;

/**
 * A tab page that can add its own rows to the search results.
 */
public interface SearchablePage extends OptionsPage {
    /** The tab this page belongs to. */
    OptionsMenuTab tab();

    /** The tab's rows that match {@code needle} (lower case, already trimmed). */
    List<OptionsRow> searchRows(OptionsMenu menu, String needle);
}
