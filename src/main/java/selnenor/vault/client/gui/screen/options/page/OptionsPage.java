package selnenor.vault.client.gui.screen.options.page;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;

import java.util.List;

/**
 * One screen of the options menu: a title and the {@link OptionsRow rows} that fill the scroll area.
 */
public interface OptionsPage {

    String title();

    /** The rows in the order they will be drawn. */
    List<OptionsRow> rows(OptionsMenu menu);

    /** The key under which this page's scroll position is kept. */
    String scrollKey();
}
