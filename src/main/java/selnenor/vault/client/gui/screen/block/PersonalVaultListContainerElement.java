/*
 * Wraps one PersonalVaultListElement in a vertically scrolling, clipped container with padding of
 * 2 and 0. The list is placed 3 below the top, and its width is reset to innerWidth() at every
 * layout.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.List;

import net.minecraft.network.chat.Component;

public class PersonalVaultListContainerElement extends VerticalScrollClipContainer<PersonalVaultListContainerElement> {
    PersonalVaultListElement<?> list;
    List<? extends Component> components;

    public PersonalVaultListContainerElement(ISpatial spatial, List<? extends Component> components) {
        super(spatial, Padding.of(2, 0));
        this.components = components;

        this.list = addElement(new PersonalVaultListElement<>(Spatials.positionY(3).width(spatial.width()), components)
                .layout((screen, gui, parent, world) -> world.width(innerWidth())));
    }

    /**
     * The lists are compared by reference, so labels are rebuilt only when a different list
     * instance is passed; changing the same list in place does nothing.
     */
    public void refresh(List<? extends Component> components) {
        if (this.components != components) {
            this.list.refresh(components);
            this.components = components;
        }
    }
}
