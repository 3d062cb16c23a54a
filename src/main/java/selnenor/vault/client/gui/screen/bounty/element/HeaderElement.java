package selnenor.vault.client.gui.screen.bounty.element;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ContainerElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import net.minecraft.network.chat.Component;

/**
 * A title bar: a dark inset strip the size of the element, with the text centred on it.
 */
public class HeaderElement extends ContainerElement<HeaderElement> {

    private static final int LINE_HEIGHT = 9;

    private final LabelElement<?> label;

    public HeaderElement(ISpatial spatial, Component text) {
        super(spatial);
        this.addElement(new NineSliceElement<>(Spatials.size(spatial.width(), spatial.height()), ScreenTextures.INSET_DARK_GREY_BACKGROUND)
                .layout(this.translateWorldSpatial()));
        // The label spans the strip's width and is centred on its height: 20 px high gives y 6.
        this.label = this.addElement(new LabelElement<>(
                Spatials.positionXYZ(0, (spatial.height() - LINE_HEIGHT + 1) / 2, 1).size(spatial.width(), LINE_HEIGHT),
                text,
                LabelTextStyle.shadow().center()
        ).layout(this.translateWorldSpatial()));
    }

    public void setText(Component text) {
        this.label.set(text);
    }

}
