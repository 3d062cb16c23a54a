/*
 * Wraps one CustomTooltipElement in a vertically scrolling, clipped container with a grey inset
 * background and forwards every text change to it unchanged. Only the inner element holds the text
 * state; this class adds scrolling, padding and the background.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.List;

import net.minecraft.network.chat.Component;

public class CustomTooltipContainerElement extends VerticalScrollClipContainer<CustomTooltipContainerElement> {

    CustomTooltipElement<?> tooltip;

    public CustomTooltipContainerElement(ISpatial spatial) {
        super(spatial, Padding.of(2, 3), ScreenTextures.INSET_GREY_BACKGROUND);

        // The child starts at the full spatial width, but its layout callback narrows it to
        // innerWidth() on every layout pass, so text wraps inside the padded area.
        this.tooltip = this.addElement(new CustomTooltipElement<>(
                Spatials.positionY(0).width(spatial.width())
        ).layout((screen, gui, parent, world) -> world.width(this.innerWidth())));
    }

    public void setText(List<Component> components) {
        this.tooltip.setText(components);
    }

    public void addText(Component component) {
        this.tooltip.addText(component);
    }

    public void clear() {
        this.tooltip.clear();
    }

}
