/*
 * Draws a clickable button from one of four atlas pictures picked by its current look, and runs a
 * callback when a press ends. render records whether the mouse is over the button, chooses the
 * look through shownState and ButtonTextures.select, then draws an optional label on top.
 * onMouseClicked starts a press and plays the press sound; onMouseReleased ends it and runs
 * onClick only if a press was started and the button is not disabled, so the two calls must come
 * in that order. The disabled test is a supplier asked on each use, so the button can follow
 * outside state without being told.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.MouseButtonAwareRunnable;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A button drawn as one atlas picture per look (idle, hovered, disabled, pressed), at the picture's
 * own size unless given one, with an optional label centred on it. Pressing it (mouse down then up over it, while not disabled) runs onClick.
 */
public class ButtonElement<E extends ButtonElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement {

    /**
     * Pixel height used to centre the label vertically; for a 20 px high button the label starts
     * (20 - 9) / 2 + 1 = 6 px below the top.
     */
    private static final int LABEL_HEIGHT = 9;

    protected ButtonTextures textures;
    protected final Runnable onClick;
    /**
     * Asked afresh on every isDisabled call; it defaults to never disabled.
     */
    protected Supplier<Boolean> disabled;
    protected boolean visible;
    /**
     * Set by a press that is accepted and cleared by the next release; a release that comes
     * without it runs nothing.
     */
    private boolean clickHeld;
    /**
     * Only render updates this, so between frames it holds whether the mouse was over the button
     * at the last draw.
     */
    private boolean hovered;
    /**
     * Null until a label method is called, and then render draws no label; a supplier that returns
     * null also draws nothing.
     */
    protected Supplier<Component> component;
    protected LabelTextStyle labelTextStyle;

    public ButtonElement(IPosition position, ButtonTextures textures, Runnable onClick) {
        // Sizes the button to the idle picture.
        this(Spatials.positionXYZ(position).size(textures.button().size()), textures, onClick);
    }

    /** A spatial given without a size (e.g. {@code Spatials.positionXY(x, y)}) takes the button texture's size. */
    public ButtonElement(ISpatial spatial, ButtonTextures textures, Runnable onClick) {
        // A size is filled in only when width and height are both zero; a spatial of 0 x 16, for
        // example, keeps its zero width.
        super(spatial.width() == 0 && spatial.height() == 0 ? Spatials.copy(spatial).size(textures.button().size()) : spatial);
        this.textures = textures;
        this.onClick = onClick;
        this.disabled = () -> false;
        this.visible = true;
    }

    @SuppressWarnings("unchecked")
    private E self() {
        // The unchecked cast holds only when E is the runtime class, as with CheckButtonElement
        // extends ButtonElement<CheckButtonElement>.
        return (E) this;
    }

    public ButtonTextures getTextures() {
        return this.textures;
    }

    public <T extends ButtonElement<E>> T label(Supplier<Component> component) {
        return this.label(component, LabelTextStyle.shadowFromTextColor().center());
    }

    @SuppressWarnings("unchecked")
    public <T extends ButtonElement<E>> T label(Supplier<Component> component, LabelTextStyle.Builder labelTextStyle) {
        this.component = component;
        this.labelTextStyle = labelTextStyle.build();
        // The cast to T is unchecked, so a T that does not match the real class fails with
        // ClassCastException where the result is assigned.
        return (T) this;
    }

    public E setDisabled(Supplier<Boolean> disabled) {
        this.disabled = disabled;
        return this.self();
    }

    public E setDisabled(boolean disabled) {
        // Wraps the fixed value in a supplier, so isDisabled reads the same way whichever setter
        // was used.
        this.disabled = () -> disabled;
        return this.self();
    }

    public E disabled(boolean disabled) {
        return this.setDisabled(disabled);
    }

    public boolean isDisabled() {
        // Unboxes the supplier's result, so a supplier that returns null throws
        // NullPointerException here.
        return this.disabled.get();
    }

    /**
     * True between a press on the button and the release that ends it.
     */
    public boolean isClickHeld() {
        return this.clickHeld;
    }

    /**
     * The look the button has now: disabled, pressed, hovered or idle.
     */
    protected VaultButtonState shownState() {
        // Pressed needs both a held press and the mouse still over the button, so dragging off
        // while holding drops the pressed look until the mouse comes back.
        return VaultButtonState.of(this.isDisabled(), this.hovered, this.clickHeld && this.hovered);
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        // A disabled button declines the press and leaves clickHeld unset, so the matching release
        // runs nothing.
        if (this.isDisabled()) {
            return false;
        }
        this.clickHeld = true;
        this.playDownSound(Minecraft.m_91087_().m_91106_());
        return true;
    }

    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int buttonIndex) {
        // Reads the flag and clears it before any early return, so every release ends the press.
        boolean held = this.clickHeld;
        this.clickHeld = false;
        // Disabled is checked again, so a button that becomes disabled between press and release
        // does not fire.
        if (!held || this.isDisabled()) {
            return false;
        }
        // A MouseButtonAwareRunnable is told which mouse button ended the press before it runs.
        if (this.onClick instanceof MouseButtonAwareRunnable mouseButtonAware) {
            mouseButtonAware.setMouseButton(buttonIndex);
        }
        this.onClick.run();
        return true;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Hover is refreshed before the look is chosen, so the picture and the label offset match
        // this frame's mouse.
        this.hovered = this.containsMouse(mouseX, mouseY);
        VaultButtonState state = this.shownState();
        TextureAtlasRegion texture = this.textures.select(state);
        // A look with no picture skips the background but still draws the label.
        if (texture != null) {
            renderer.render(texture, poseStack, this.worldSpatial);
        }
        if (this.component != null) {
            // While pressed, the label drops 1 px so the text moves with the pressed look.
            int offset = state == VaultButtonState.PRESSED ? 1 : 0;
            // The label sits one depth step above the background so it draws over the picture.
            this.renderLabel(renderer, poseStack, this.worldSpatial.x(), this.worldSpatial.y() + offset, this.worldSpatial.z() + 1, this.worldSpatial.width());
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
        // Centres the text in the button's height from the given top, so the pressed offset passed
        // in as y carries through.
        int labelY = y + (this.worldSpatial.height() - LABEL_HEIGHT) / 2 + 1;
        this.labelTextStyle.textBorder().render(renderer, poseStack, label, this.labelTextStyle.textWrap(), this.labelTextStyle.textAlign(), x, labelY, z, width);
    }

    /**
     * The four pictures of a button: idle, hovered, disabled and pressed.
     */
    public record ButtonTextures(TextureAtlasRegion button, TextureAtlasRegion hover, TextureAtlasRegion disabled, TextureAtlasRegion pressed) {

        public TextureAtlasRegion selectTexture(boolean disabled, boolean hovered, boolean pressed) {
            return this.select(VaultButtonState.of(disabled, hovered, pressed));
        }

        /**
         * Any state other than disabled, pressed or hover falls back to the idle picture.
         */
        public TextureAtlasRegion select(VaultButtonState state) {
            return switch (state) {
                case DISABLED -> this.disabled;
                case PRESSED -> this.pressed;
                case HOVER -> this.hover;
                default -> this.button;
            };
        }

    }

}
