/*
 * Shows each component as its own LabelElement, stacked downward from the top left of the spatial
 * the element was built with. Each refresh removes every label and rebuilds the whole set, then
 * requests a new screen layout.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.element.ElasticContainerElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class PersonalVaultListElement<E extends PersonalVaultListElement<E>> extends ElasticContainerElement<E> {

    /**
     * Only the first label gets this height; the others are 9 high.
     */
    private static final int LABEL_HEIGHT = 11;

    /**
     * Holds only the labels this element added, so refresh can remove exactly those.
     */
    private List<LabelElement<?>> labels = new ArrayList<>();
    // The spatial it was built with; labels start at its top left.
    private final ISpatial fixedSpatial;

    public PersonalVaultListElement(ISpatial fixedSpatial, List<? extends Component> stack) {
        super(fixedSpatial);
        this.fixedSpatial = Spatials.copy(fixedSpatial);
        this.refresh(stack);
    }

    public void refresh(List<? extends Component> labels) {
        // todo: can be optimized to only add/remove diff labels

        for (LabelElement<?> label : this.labels) {
            this.removeElement(label);
        }
        this.labels.clear();

        if (!labels.isEmpty()) {
            int lines = 0;
            int iterations = 0;
            for (Component value : labels) {
                // Copies are needed because the layout lambda can capture only effectively final
                // values.
                int finalLines = lines;
                int finalIterations = iterations;
                this.labels.add(addElement(new LabelElement<>(Spatials.positionXY(fixedSpatial.left(), fixedSpatial.top()).size(getWorldSpatial().width(), finalIterations == 0 ? LABEL_HEIGHT : 9), value, LabelTextStyle.defaultStyle())
                        .layout((screen, gui, parent, world) -> world.translateY(finalLines * 9 + (finalIterations == 0 ? 0 : 2)).translateZ(1).width(parent))));

                // Lines taken = ceil(text width / element width), with zero-width text counting as
                // one line. For example, text 150 wide in a 100-wide element takes 2 lines, so the
                // next label is shifted down by 2 * 9 + 2 = 20.
                int fontWidth = Minecraft.m_91087_().f_91062_.m_92852_(value);
                double width = fontWidth / (double) getWorldSpatial().width();
                if (width == 0) {
                    lines++;
                } else {
                    lines += (int) Math.ceil(width);
                }
                iterations++;
            }
        }

        // The new labels get their positions from their layout lambdas, so a layout pass is
        // requested after the rebuild.
        ScreenLayout.requestLayout();
    }
}
