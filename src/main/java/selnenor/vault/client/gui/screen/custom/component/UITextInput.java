package selnenor.vault.client.gui.screen.custom.component;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.custom.UIColors;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.TextComponent;

/**
 * Text input component using Minecraft's EditBox for proper text editing support.
 * Handles text input, cursor, selection, and deletion automatically.
 */
public class UITextInput implements UIComponent {
    private static final int HEIGHT = 28;
    private static final int RADIUS = 5;

    private final Supplier<String> valueGetter;
    private final Consumer<String> valueSetter;

    /**
     * Created lazily on first render, when the Font and layout are known. Before that, input
     * methods return false or do nothing.
     */
    private EditBox editBox;
    private boolean initialized = false;

    public UITextInput(Supplier<String> valueGetter, Consumer<String> valueSetter) {
        this.valueGetter = valueGetter;
        this.valueSetter = valueSetter;
    }

    private void ensureInitialized(Font font, int x, int y, int width) {
        // Built once. Later renders only move and resize it, which keeps the cursor, selection and
        // focus.
        if (!initialized || editBox == null) {
            editBox = new EditBox(font, x + 8, y + 6, width - 16, 16, new TextComponent(""));
            editBox.m_94199_(64); // Max length
            editBox.m_94182_(false); // Disable background - we draw our own
            // The text is set before the listener is attached, so the initial fill does not call
            // valueSetter.
            editBox.m_94144_(valueGetter.get());
            editBox.m_94151_(valueSetter); // Set response listener
            initialized = true;
        }
    }

    @Override
    public void render(PoseStack poseStack, int x, int y, int width, int mouseX, int mouseY, Font font) {
        ensureInitialized(font, x, y, width);

        // Background
        int bgColor = 0xFF212121;
        UIColors.drawRoundedRect(poseStack, x, y, width, HEIGHT, RADIUS, bgColor);

        // Update edit box position in case panel moved
        editBox.f_93620_ = x + 8;
        // Reapplied every frame, so the position given at creation only lasts until this point of
        // the first render.
        editBox.f_93621_ = y + 10;
        editBox.m_93674_(width - 16);

        // Render the edit box (text + cursor)
        editBox.m_6305_(poseStack, mouseX, mouseY, 0);
    }

    @Override
    public boolean mouseClicked(int x, int y, int width, double mouseX, double mouseY, int button) {
        // Any click inside the row is consumed and forwarded, even outside the box's own area.
        // Clicks outside the row never reach the EditBox here.
        if (editBox != null && UIColors.isInBounds(mouseX, mouseY, x, y, width, HEIGHT)) {
            editBox.m_6375_(mouseX, mouseY, button);
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the box only while it has focus; otherwise they are left to other handlers.
        if (editBox != null && editBox.m_93696_()) {
            return editBox.m_7933_(keyCode, scanCode, modifiers);
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters follow the same rule: they are forwarded only while the box has focus.
        if (editBox != null && editBox.m_93696_()) {
            return editBox.m_5534_(codePoint, modifiers);
        }
        return false;
    }

    /**
     * Called every tick to update cursor animation.
     */
    public void tick() {
        if (editBox != null) {
            editBox.m_94120_();
        }
    }

    /**
     * Set focus on this input.
     */
    public void setFocus(boolean focus) {
        if (editBox != null) {
            editBox.m_94178_(focus);
        }
    }

    /**
     * Check if this input is focused.
     */
    public boolean isFocused() {
        return editBox != null && editBox.m_93696_();
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    /**
     * Update the displayed value (called when external state changes).
     */
    public void updateValue() {
        if (editBox != null) {
            // Does nothing before the first render, which reads the current value anyway.
            editBox.m_94144_(valueGetter.get());
        }
    }

    // ==================== FACTORY ====================

    public static UITextInput of(Supplier<String> valueGetter, Consumer<String> valueSetter) {
        return new UITextInput(valueGetter, valueSetter);
    }
}
