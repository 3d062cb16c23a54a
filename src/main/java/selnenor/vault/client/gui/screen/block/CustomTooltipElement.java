/*
 * Turns a list of chat components into stacked TooltipElement rows and rebuilds every row whenever
 * the list changes. setText, addText and clear all go through refresh, which keeps a copy of the
 * last list it applied. Each row's vertical offset comes from how many wrapped lines the earlier
 * components used, estimated from their font width divided by this element's current width.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.element.ElasticContainerElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class CustomTooltipElement<E extends CustomTooltipElement<E>> extends ElasticContainerElement<E> {

    private static final int LABEL_HEIGHT = 11;

    private List<TooltipElement<?>> tooltips;

    private List<Component> currentComponents;

    public CustomTooltipElement(ISpatial spatial) {
        super(spatial);

        this.tooltips = new ArrayList<>();
        this.currentComponents = new ArrayList<>();

        this.refresh(new ArrayList<>());
    }

    public void refresh(List<Component> components) {
        // List.equals compares element by element, so passing an equal list again, even a new
        // instance, rebuilds nothing.
        if (components.equals(this.currentComponents)) {
            return;
        }

        // A copy is stored so later edits to the caller's list cannot make the next comparison
        // match wrongly.
        this.currentComponents = new ArrayList<>(components);

        for (TooltipElement<?> element : this.tooltips) {
            this.removeElement(element);
        }

        this.tooltips.clear();

        if (!components.isEmpty()) {
            int lines = 0;
            int iterations = 0;

            for (Component component : components) {
                int finalLines = lines;
                int finalIterations = iterations;

                // The first row is 11 high at y 0; later rows are 9 high at lines * 10 + 2, so if
                // the first component wraps to 2 lines the second row sits at y 22.
                this.tooltips.add(
                        this.addElement(new TooltipElement<>(
                                ISpatial.ZERO,
                                Spatials.size(this.getWorldSpatial().width(), finalIterations == 0 ? LABEL_HEIGHT : (LABEL_HEIGHT - 2)),
                                component
                        ).layout((screen, gui, parent, world) -> world.translateY(finalLines * 10 + (finalIterations == 0 ? 0 : 2)).translateZ(1).width(parent)))
                );

                int fontWidth = Minecraft.m_91087_().f_91062_.m_92852_(component);

                // Example: text 250 px wide in a 100 px element gives 2.5, rounded up to 3 lines;
                // empty text measures 0 and still counts as one line.
                double width = (double) fontWidth / this.getWorldSpatial().width();

                if (width == 0) {
                    lines++;
                } else {
                    lines += (int) Math.ceil(width);
                }

                iterations++;
            }
        }
    }

    public void setText(List<Component> components) {
        this.refresh(components);
    }

    public void addText(Component component) {
        List<Component> newComponents = new ArrayList<>(this.currentComponents);
        newComponents.add(component);
        this.refresh(newComponents);
    }

    public void clear() {
        this.refresh(new ArrayList<>());
    }

}
