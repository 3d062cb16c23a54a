/*
 * Holds the text, focus and select-all state for a one-line field. The holder forwards typed
 * characters and key presses to it. Every edit goes through setValue, which cuts the text to
 * maxLength and calls onChange only when the stored text actually differs. Select-all is the only
 * selection: unselectedValue turns it into an empty base for the next edit and clears it.
 */
package selnenor.vault.client.gui.screen.options.ui;

import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * A minimal one-line text input: typing, backspace (ctrl+backspace removes the last word),
 * select-all, copy, cut and paste, with a length cap and a change callback. There is no caret;
 * this object holds state and handles keys only, drawing is left to the holder.
 */
public final class OptionsTextField {
    private final int maxLength;
    private final Consumer<String> onChange;

    private String value;
    private boolean focused;

    /** The next typed character or Backspace replaces the whole value. */
    private boolean allSelected;

    public OptionsTextField(String initial, int maxLength, Consumer<String> onChange) {
        // The initial text is stored as given, without truncation and without calling onChange.
        this.value = initial;
        this.maxLength = maxLength;
        this.onChange = onChange;
    }

    public String value() {
        return value;
    }

    public void setValue(String value) {
        // Example: with maxLength 5, "abcdefg" is stored as "abcde". Pasted and typed text is cut
        // the same way.
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        if (!value.equals(this.value)) {
            this.value = value;
            onChange.accept(value);
        }
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        // Blurring always drops the select-all state.
        if (!focused) {
            allSelected = false;
        }
    }

    public void selectAll() {
        // An empty value can't be selected.
        allSelected = !value.isEmpty();
    }

    /** True while select-all is active. */
    public boolean isAllSelected() {
        return allSelected;
    }

    /** @return true if the character was consumed (allowed and focused) */
    public boolean charTyped(char c) {
        // Nothing is consumed while unfocused or for a character the filter rejects.
        if (!focused || !SharedConstants.m_136188_(c)) {
            return false;
        }
        // While all is selected, the typed character replaces the whole value.
        setValue(unselectedValue() + c);
        return true;
    }

    /** @return true if the key was consumed. Enter blurs the field; Escape blurs it without consuming. */
    public boolean keyPressed(int keyCode) {
        if (!focused) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            setFocused(false);
            // Escape blurs the field but returns false, so the screen still gets Escape.
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            setFocused(false);
            return true;
        }
        if (Screen.m_96634_(keyCode)) {
            selectAll();
            return true;
        }
        if (Screen.m_96632_(keyCode) || Screen.m_96628_(keyCode)) {
            // The cut check's result is passed as the cut flag, so only cut also clears the text.
            copySelection(Screen.m_96628_(keyCode));
            return true;
        }
        // Delete acts only when everything is selected, because without a caret there is nothing
        // ahead of it to remove.
        if (allSelected && (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE)) {
            setValue(unselectedValue());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            // ctrl+Backspace deletes the previous word.
            setValue(Screen.m_96637_()
                    ? withoutLastWord()
                    : value.substring(0, value.length() - 1));
            return true;
        }
        if (Screen.m_96630_(keyCode)) {
            // Paste appends the filtered clipboard text.
            String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
            // With all selected, a paste replaces the text; otherwise it appends. Either way
            // setValue truncates the result to maxLength.
            setValue(unselectedValue() + SharedConstants.m_136190_(clipboard));
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT
                || keyCode == GLFW.GLFW_KEY_HOME || keyCode == GLFW.GLFW_KEY_END) {
            // No caret: moving just clears the selection.
            allSelected = false;
            return true;
        }
        // Every other key is consumed while focused, so it never reaches the screen behind the
        // field.
        return true;
    }

    /** Empty if everything was selected (clearing the selection), otherwise the current value. */
    private String unselectedValue() {
        if (!allSelected) {
            return value;
        }
        allSelected = false;
        return "";
    }

    private void copySelection(boolean cut) {
        // Copy and cut do nothing unless all is selected.
        if (!allSelected) {
            return;
        }
        Minecraft.m_91087_().f_91068_.m_90911_(value);
        if (cut) {
            setValue(unselectedValue());
        }
    }

    private String withoutLastWord() {
        String trimmed = value.stripTrailing();
        int boundary = trimmed.lastIndexOf(' ');
        // Example: "foo bar  " is stripped to "foo bar", the last space is at index 3, and the
        // result is "foo ". A single word with no space gives "".
        return boundary < 0 ? "" : trimmed.substring(0, boundary + 1);
    }
}
