package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.ITextInputElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A one-line text field backed by the game's edit box, kept over the element's rectangle. It
 * edits only while focused: typed characters go in at the cursor, backspace and delete remove,
 * arrows, home and end move the cursor, and the clipboard keys work. Every change of the text is
 * reported to the listeners added with {@link #onTextChanged(Consumer)}. The owner calls
 * {@link #tickEditBox()} once a tick to blink the cursor.
 */
public class TextInputElement<E extends TextInputElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement, IGuiEventElement, ITextInputElement {

    protected final EditBox editBox;
    private Consumer<String> onTextChanged = text -> {};

    public TextInputElement(ISpatial spatial, Font font) {
        super(spatial);
        this.editBox = new EditBox(font, spatial.x(), spatial.y(), spatial.width(), spatial.height(), TextComponent.f_131282_);
        this.editBox.m_94151_(text -> this.onTextChanged.accept(text));
    }

    @SuppressWarnings("unchecked")
    private E self() {
        return (E) this;
    }

    /**
     * Lets the caller set up the edit box (length limit, border, focus behaviour, ...).
     */
    public E adjustEditBox(Consumer<EditBox> adjuster) {
        adjuster.accept(this.editBox);
        return this.self();
    }

    /**
     * Adds a listener for changes of the text; listeners run in the order they were added.
     */
    public E onTextChanged(Consumer<String> listener) {
        this.onTextChanged = this.onTextChanged.andThen(listener);
        return this.self();
    }

    public E setMaxLength(int maxLength) {
        this.editBox.m_94199_(maxLength);
        return this.self();
    }

    public String getInput() {
        return this.editBox.m_94155_();
    }

    /**
     * Replaces the text and puts the cursor at its end; listeners hear of it.
     */
    public E setInput(String input) {
        this.editBox.m_94144_(input);
        return this.self();
    }

    public void tickEditBox() {
        this.editBox.m_94120_();
    }

    @Override
    public boolean isFocused() {
        return this.editBox.m_93696_();
    }

    public E setFocused(boolean focused) {
        this.editBox.m_94178_(focused);
        return this.self();
    }

    @Override
    public boolean isVisible() {
        return this.editBox.m_94204_();
    }

    @Override
    public void setVisible(boolean visible) {
        this.editBox.m_94194_(visible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.editBox.f_93623_ = enabled;
        if (!enabled) {
            this.editBox.m_94178_(false);
        }
    }

    @Override
    public void onLayout(ISize screen, ISpatial gui, ISpatial parent) {
        super.onLayout(screen, gui, parent);
        this.editBox.f_93620_ = this.worldSpatial.x();
        this.editBox.f_93621_ = this.worldSpatial.y();
        this.editBox.m_93674_(this.worldSpatial.width());
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, this.worldSpatial.z());
        this.editBox.m_6305_(poseStack, mouseX, mouseY, partialTick);
        poseStack.m_85849_();
    }

    /**
     * A click inside focuses the field and moves the cursor there; a click outside takes the
     * focus away, unless the edit box was told it may not lose it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return this.isEnabled() && this.editBox.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return this.isEnabled() && this.editBox.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return this.isEnabled() && this.editBox.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return this.isEnabled() && this.isFocused();
    }

}
