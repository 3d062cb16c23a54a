package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.framework.text.TextAlign;
import selnenor.vault.client.gui.framework.text.TextBorder;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A horizontal progress bar with a number on it, such as a level over an experience bar. The
 * number is read every frame, turned into text by the formatter and drawn in the text colour with
 * the label style, centred on the bar or just left or right of it, moved by the offset.
 */
public class HorizontalNumberedProgressBarElement<E extends HorizontalNumberedProgressBarElement<E>> extends HorizontalProgressBarElement<E> {

    protected final Supplier<Integer> numberSupplier;
    protected final Function<Integer, String> formatter;
    protected final TextColor textColor;
    protected final LabelTextStyle labelTextStyle;
    protected final Style style;
    protected final IPosition numberOffset;

    public HorizontalNumberedProgressBarElement(IPosition position, TextureAtlasRegion background, TextureAtlasRegion foreground,
                                                Supplier<Float> progressSupplier, Direction direction,
                                                Supplier<Integer> numberSupplier, Function<Integer, String> formatter,
                                                TextColor textColor, LabelTextStyle.Builder labelTextStyle, Style style, IPosition numberOffset) {
        super(position, background, foreground, progressSupplier, direction);
        this.numberSupplier = numberSupplier;
        this.formatter = formatter;
        this.textColor = textColor;
        this.labelTextStyle = labelTextStyle.build();
        this.style = style;
        this.numberOffset = numberOffset;
    }

    /**
     * The number as it is drawn now.
     */
    public Component getNumberText() {
        return new TextComponent(this.formatter.apply(this.numberSupplier.get())).m_130948_(net.minecraft.network.chat.Style.f_131099_.m_131148_(this.textColor));
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
        Component text = this.getNumberText();
        int textWidth = (int) Math.ceil(TextBorder.DEFAULT_FONT.get().m_92852_(text) * this.labelTextStyle.textScale());
        int x = switch (this.style) {
            case LEFT -> this.worldSpatial.x() - textWidth;
            case RIGHT -> this.worldSpatial.right();
            default -> this.worldSpatial.x() + (this.worldSpatial.width() - textWidth) / 2;
        };
        this.labelTextStyle.textBorder().render(renderer, poseStack, text, this.labelTextStyle.textWrap(), TextAlign.LEFT,
                x + this.numberOffset.x(), this.worldSpatial.y() + this.numberOffset.y(), this.worldSpatial.z() + 2 + this.numberOffset.z(), textWidth);
    }

    /**
     * Where the number sits: centred on the bar, or just left or right of it.
     */
    public enum Style {
        CENTER,
        LEFT,
        RIGHT
    }

}
