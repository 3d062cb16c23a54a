package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A label that follows a value: the supplier is read when the label is built and before each
 * frame, and whenever the value differs from the last one read, {@link #onValueChanged} turns it
 * into the label's text (usually with {@link #set}).
 */
public abstract class DynamicLabelElement<V, E extends DynamicLabelElement<V, E>> extends LabelElement<E> {

    protected final Supplier<V> valueSupplier;
    private V lastValue;

    public DynamicLabelElement(IPosition position, ISize size, Supplier<V> valueSupplier, LabelTextStyle.Builder labelTextStyle) {
        super(position, size, TextComponent.f_131282_, labelTextStyle);
        this.valueSupplier = valueSupplier;
        this.lastValue = valueSupplier.get();
        this.onValueChanged(this.lastValue);
    }

    protected abstract void onValueChanged(V value);

    /**
     * Reads the supplier and passes the value on if it changed.
     */
    public void update() {
        V value = this.valueSupplier.get();
        if (!Objects.equals(value, this.lastValue)) {
            this.lastValue = value;
            this.onValueChanged(value);
        }
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.update();
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
    }

}
