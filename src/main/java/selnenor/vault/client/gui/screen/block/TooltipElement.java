package selnenor.vault.client.gui.screen.block;

import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import net.minecraft.network.chat.Component;

/**
 * One line of a CustomTooltipElement: the component drawn with a shadow, wrapped at the
 * element's width.
 */
public class TooltipElement<E extends TooltipElement<E>> extends LabelElement<E> {

    public TooltipElement(IPosition position, ISize size, Component component) {
        super(position, size, component, LabelTextStyle.shadow().wrap());
    }

}
