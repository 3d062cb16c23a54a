package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.MouseButtonAwareRunnable;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A button drawn as a nine-sliced picture stretched over its rectangle, with an optional label
 * centred on it. Pressing it (mouse down then up over it, while not disabled) runs onClick.
 */
public class NineSliceButtonElement<E extends NineSliceButtonElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement {

    private static final int LABEL_HEIGHT = 9;
    /**
     * Alpha of the tint colour laid over the button face.
     */
    private static final int TINT_ALPHA = 0x60000000;

    protected NineSliceButtonTextures textures;
    protected final Runnable onClick;
    protected Supplier<Boolean> disabled;
    protected Supplier<Boolean> visible;
    protected VaultButtonTint tint;
    private boolean clickHeld;
    /**
     * When the current (or just released) press began, in milliseconds; -1 when there is none.
     */
    private long pressStartMillis = -1L;
    private boolean hovered;
    private Supplier<Boolean> renderButtonHeld = () -> false;
    protected Supplier<Component> component;
    protected LabelTextStyle labelTextStyle;

    public NineSliceButtonElement(ISpatial spatial, NineSliceButtonTextures textures, Runnable onClick) {
        super(spatial);
        this.textures = textures;
        this.onClick = onClick;
        this.disabled = () -> false;
        this.visible = () -> true;
    }

    /**
     * Declared again so that a chain on the raw type still ends in this class.
     */
    @Override
    public E layout(ILayoutStrategy layoutStrategy) {
        return super.layout(layoutStrategy);
    }

    @SuppressWarnings("unchecked")
    private E self() {
        return (E) this;
    }

    public NineSliceButtonTextures getTextures() {
        return this.textures;
    }

    public <T extends NineSliceButtonElement<E>> T label(Supplier<Component> component) {
        return this.label(component, LabelTextStyle.shadowFromTextColor().center());
    }

    @SuppressWarnings("unchecked")
    public <T extends NineSliceButtonElement<E>> T label(Supplier<Component> component, LabelTextStyle.Builder labelTextStyle) {
        this.component = component;
        this.labelTextStyle = labelTextStyle.build();
        return (T) this;
    }

    public E setDisabled(Supplier<Boolean> disabled) {
        this.disabled = disabled;
        return this.self();
    }

    public E setDisabled(boolean disabled) {
        this.disabled = () -> disabled;
        return this.self();
    }

    public E disabled(boolean disabled) {
        return this.setDisabled(disabled);
    }

    public boolean isDisabled() {
        return this.disabled.get();
    }

    /**
     * True between a press on the button and the release that ends it.
     */
    public boolean isClickHeld() {
        return this.clickHeld;
    }

    /**
     * How long the current press has lasted, in ticks (20 a second); 0 when not pressed. While
     * onClick runs on release it still gives the length of the press that ended.
     */
    public double getTimeHeld() {
        return this.pressStartMillis < 0L ? 0.0 : (System.currentTimeMillis() - this.pressStartMillis) / 50.0;
    }

    /**
     * Draws the button pressed whenever the given check is true, held or not.
     */
    public void setRenderButtonHeld(Supplier<Boolean> renderButtonHeld) {
        this.renderButtonHeld = renderButtonHeld;
    }

    /**
     * The look the button has now: disabled, pressed, hovered or idle.
     */
    protected VaultButtonState shownState() {
        return VaultButtonState.of(this.isDisabled(), this.hovered, this.clickHeld && this.hovered || this.renderButtonHeld.get());
    }

    /**
     * Lays the tint's colour over the button face; null leaves the picture as it is.
     */
    public E tint(VaultButtonTint tint) {
        this.tint = tint;
        return this.self();
    }

    @Override
    public boolean isVisible() {
        return this.visible.get();
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = () -> visible;
    }

    public void setVisible(Supplier<Boolean> visible) {
        this.visible = visible;
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        if (this.isDisabled()) {
            return false;
        }
        this.clickHeld = true;
        this.pressStartMillis = System.currentTimeMillis();
        this.playDownSound(Minecraft.m_91087_().m_91106_());
        return true;
    }

    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int buttonIndex) {
        boolean held = this.clickHeld;
        this.clickHeld = false;
        if (!held || this.isDisabled()) {
            this.pressStartMillis = -1L;
            return false;
        }
        if (this.onClick instanceof MouseButtonAwareRunnable mouseButtonAware) {
            mouseButtonAware.setMouseButton(buttonIndex);
        }
        this.onClick.run();
        this.pressStartMillis = -1L;
        return true;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.hovered = this.containsMouse(mouseX, mouseY);
        VaultButtonState state = this.shownState();
        NineSlice.TextureRegion texture = this.textures.select(state);
        if (texture != null) {
            renderer.render(texture, poseStack, this.worldSpatial);
        }
        if (this.tint != null) {
            renderer.renderColoredQuad(poseStack, TINT_ALPHA | this.tint.rgb(), this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z(), this.worldSpatial.width(), this.worldSpatial.height());
        }
        if (this.component != null) {
            int offset = state == VaultButtonState.PRESSED ? 1 : 0;
            this.renderLabel(renderer, poseStack, this.worldSpatial.x(), this.worldSpatial.y() + offset, this.worldSpatial.z() + 1, this.worldSpatial.width());
        }
    }

    /**
     * Notes whether the mouse is over the button and gives the state to draw it in.
     */
    protected VaultButtonState currentState(int mouseX, int mouseY) {
        this.hovered = this.containsMouse(mouseX, mouseY);
        return this.shownState();
    }

    /**
     * Draws the button's picture for the state, with its tint, without the label.
     */
    protected void drawButton(IElementRenderer renderer, PoseStack poseStack, VaultButtonState state) {
        NineSlice.TextureRegion texture = this.textures.select(state);
        if (texture != null) {
            renderer.render(texture, poseStack, this.worldSpatial);
        }
        if (this.tint != null) {
            renderer.renderColoredQuad(poseStack, TINT_ALPHA | this.tint.rgb(), this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z(), this.worldSpatial.width(), this.worldSpatial.height());
        }
    }

    /**
     * Draws the label text across the given width, centred in the button's height below the given top.
     */
    protected void renderLabel(IElementRenderer renderer, PoseStack poseStack, int x, int y, int z, int width) {
        Component label = this.component.get();
        if (label == null) {
            return;
        }
        int labelY = y + (this.worldSpatial.height() - LABEL_HEIGHT) / 2 + 1;
        this.labelTextStyle.textBorder().render(renderer, poseStack, label, this.labelTextStyle.textWrap(), this.labelTextStyle.textAlign(), x, labelY, z, width);
    }

    /**
     * The four nine-sliced pictures of a button: idle, hovered, disabled and pressed.
     */
    public record NineSliceButtonTextures(NineSlice.TextureRegion button, NineSlice.TextureRegion hover, NineSlice.TextureRegion disabled, NineSlice.TextureRegion pressed) {

        public NineSlice.TextureRegion select(VaultButtonState state) {
            return switch (state) {
                case DISABLED -> this.disabled;
                case PRESSED -> this.pressed;
                case HOVER -> this.hover;
                default -> this.button;
            };
        }

    }

}
