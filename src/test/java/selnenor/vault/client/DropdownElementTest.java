package selnenor.vault.client;

import selnenor.vault.client.gui.framework.element.DropdownElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A dropdown picks the option clicked in its list and shows it in its header. */
class DropdownElementTest {

    @Test
    void theClickedOptionIsPickedAndShownInTheHeader() {
        ClientKit.clientSetup();
        List<String> picked = new ArrayList<>();
        DropdownElement<?> dropdown = new DropdownElement<>(Spatials.size(100, 15), List.of("North", "South", "East"), picked::add);
        dropdown.onLayout(Spatials.size(400, 300), Spatials.zero(), Spatials.zero());
        // The 15 tall header opens the list below it; its rows are 20 tall, so the second one is 35 to 55 down.
        press(dropdown, 40, 7);
        press(dropdown, 40, 45);

        assertEquals(List.of("South"), picked);
        LabelElement<?> header = (LabelElement<?>) dropdown.getElements().get(1);
        assertEquals("South", header.get().getString());
    }

    private static void press(DropdownElement<?> dropdown, double x, double y) {
        dropdown.onMouseClicked(x, y, 0);
        dropdown.m_6348_(x, y, 0);
    }
}
