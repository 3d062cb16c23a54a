package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * A button for an option with several values: its label reads "title: value", the value read
 * from {@code append} each frame, and a click runs onClick, which is expected to switch the
 * option to its next value.
 */
public class ToggleButtonElement extends NineSliceButtonElement<ToggleButtonElement> {

    private static final int LABEL_HEIGHT = 9;

    protected final Supplier<String> append;

    public ToggleButtonElement(ISpatial spatial, Component title, Supplier<String> append, Runnable onClick) {
        super(spatial, ScreenTextures.BUTTON_EMPTY_TEXTURES, onClick);
        this.append = append;
        this.label(() -> title, LabelTextStyle.shadowFromTextColor().center());
    }

    /**
     * The label as drawn now: the title, ": " and the current value.
     */
    public Component getLabel() {
        return this.component.get().m_6881_().m_130946_(": ").m_130946_(this.append.get());
    }

    @Override
    protected void renderLabel(IElementRenderer renderer, PoseStack poseStack, int x, int y, int z, int width) {
        int labelY = y + (this.worldSpatial.height() - LABEL_HEIGHT) / 2 + 1;
        this.labelTextStyle.textBorder().render(renderer, poseStack, this.getLabel(), this.labelTextStyle.textWrap(), this.labelTextStyle.textAlign(), x, labelY, z, width);
    }

}
