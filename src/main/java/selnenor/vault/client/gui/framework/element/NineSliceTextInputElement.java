/*
 * A single-line editable text field drawn over a nine-slice background with a blinking cursor, a
 * selection highlight and placeholder text. Mouse, key and character events pass through the
 * insert, delete and cursor helpers, and each of these keeps cursorPos, the selection pair and the
 * horizontal scroll offset displayPos consistent, then reports edits through onTextChanged.
 * Editing helpers set cursorPos before calling clearSelection, because that call collapses the
 * selection onto the current cursor. onUpdate drives the cursor blink. render draws the
 * background, then clipped text, selection and cursor, all shifted left by displayPos.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.ITextInputElement;
import selnenor.vault.client.gui.framework.element.spi.IUpdateableElement;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * A text input element with nine-slice background support.
 * Provides standard text editing capabilities including cursor, selection, and copy/paste.
 *
 * Features:
 * - Nine-slice background rendering
 * - Cursor movement (arrow keys, home, end)
 * - Text selection (shift+arrow keys, ctrl+a, shift+click)
 * - Copy/paste support (ctrl+c/v/x)
 * - Text scrolling when content exceeds visible area
 * - Placeholder text support
 * - Value change callbacks
 *
 * @param <E> The concrete element type for fluent API
 */
public class NineSliceTextInputElement<E extends NineSliceTextInputElement<E>> extends AbstractSpatialElement<E>
        implements IRenderedElement, IGuiEventElement, IUpdateableElement, ITextInputElement {

    /**
     * Drawn first in render, filling the whole spatial bounds behind the text.
     */
    protected final NineSlice.TextureRegion backgroundTexture;
    /**
     * Every horizontal measurement (scrolling, click hit-testing, selection and cursor placement)
     * goes through this font's m_92895_, so rendering with another font would misalign them.
     */
    protected final Font font;

    // State
    protected boolean visible = true;
    protected boolean enabled = true;
    protected boolean focused = false;

    // Text content
    protected String text = "";
    /**
     * Counted in String length (UTF-16 units); setText, insertChar, insertString and setMaxLength
     * all enforce it.
     */
    protected int maxLength = 32;
    protected int textColor = 0xE0E0E0;
    protected int disabledTextColor = 0x707070;

    // Cursor and selection
    protected int cursorPos = 0;
    /**
     * Selection anchor: shift-extended movement only moves selectionEnd, so selectionEnd may sit
     * before selectionStart, and every reader orders the pair with min/max.
     */
    protected int selectionStart = 0;
    protected int selectionEnd = 0;
    /**
     * A pixel offset, not a character index, since it is subtracted from the text's x coordinate
     * when drawing and added to the click x.
     */
    protected int displayPos = 0;  // Scroll offset for text that exceeds field width

    // Animation
    protected int tickCount = 0;
    /**
     * With tickCount incremented before the test, ticks 1 to 5 show the cursor, 6 to 11 hide it,
     * and the cycle repeats every 12 ticks.
     */
    protected boolean showCursor = true;

    // Layout
    protected int paddingLeft = 4;
    protected int paddingRight = 4;
    protected int paddingTop = 2;
    protected int paddingBottom = 2;

    // Callbacks
    protected Consumer<String> onTextChanged = s -> {};
    /**
     * Receives the whole current text; no key handler clears or changes it afterwards.
     */
    protected Consumer<String> onEnterPressed = s -> {};

    // Placeholder
    protected boolean showPlaceholder = true;
    protected String placeholderText = "Search...";

    /**
     * The spatial is handed to the superclass, which supplies worldSpatial for all position and
     * size reads here.
     */
    public NineSliceTextInputElement(ISpatial spatial, NineSlice.TextureRegion backgroundTexture, Font font) {
        super(spatial);
        this.backgroundTexture = backgroundTexture;
        this.font = font;
    }

    /**
     * Declared again so that a chain on the raw type still ends in this class.
     */
    @Override
    public E layout(ILayoutStrategy layoutStrategy) {
        return super.layout(layoutStrategy);
    }

    /**
     * Declared again, like layout, so that a chain on the raw type still ends in this class.
     */
    @Override
    public E tooltip(Supplier<? extends Component> component) {
        return super.tooltip(component);
    }

    // === Fluent Configuration ===

    public E setPadding(int left, int right, int top, int bottom) {
        this.paddingLeft = left;
        this.paddingRight = right;
        this.paddingTop = top;
        this.paddingBottom = bottom;
        return (E) this;
    }

    public E setTextColor(int color) {
        this.textColor = color;
        return (E) this;
    }

    public E setPlaceholderText(String text) {
        this.placeholderText = text;
        return (E) this;
    }

    public E setUsePlaceholder(boolean usePlaceholder) {
        this.showPlaceholder = usePlaceholder;
        return (E) this;
    }

    /**
     * Truncation here clamps cursor and selection but fires no onTextChanged, so listeners never
     * see this shortening.
     */
    public E setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.text.length() > maxLength) {
            this.text = this.text.substring(0, maxLength);
            this.cursorPos = Math.min(this.cursorPos, this.text.length());
            updateSelection();
        }
        return (E) this;
    }

    public E onTextChanged(Consumer<String> callback) {
        // Callbacks accumulate rather than replace: each registration is chained after the earlier
        // ones, starting from the no-op default.
        this.onTextChanged = this.onTextChanged.andThen(callback);
        return (E) this;
    }

    public E onEnterPressed(Consumer<String> callback) {
        this.onEnterPressed = this.onEnterPressed.andThen(callback);
        return (E) this;
    }

    // === Text Access ===

    public String getText() {
        return this.text;
    }

    /**
     * Replaces text without firing onTextChanged; the cursor is only clamped, so a cursor at 5
     * stays at 5 when the new text is at least 5 long.
     */
    public E setText(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursorPos = Math.min(this.cursorPos, this.text.length());
        updateSelection();
        updateDisplayPos();
        return (E) this;
    }

    // === State Management ===

    public E setFocused(boolean focused) {
        // Only a real change acts: gaining focus selects all text, with the cursor left where it
        // was, and losing focus collapses the selection onto the cursor.
        if (this.focused != focused) {
            this.focused = focused;
            if (focused) {
                this.selectionStart = 0;
                this.selectionEnd = this.text.length();
            } else {
                clearSelection();
            }
        }
        return (E) this;
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // A disabled field cannot keep focus, so disabling also drops any selection through
        // setFocused.
        if (!enabled && this.focused) {
            setFocused(false);
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    // === Update ===

    @Override
    public void onUpdate() {
        tickCount++;
        // Integer division groups ticks in sixes; the parity of the group picks visible or hidden.
        showCursor = (tickCount / 6) % 2 == 0;
    }

    // === Input Handling ===

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        if (!isEnabled() || !isVisible()) return false;

        if (buttonIndex == 0) {  // Left click
            // Runs first, so a newly focused field has select-all set up (anchor 0) before the
            // click repositions the cursor; a shift-click then selects from the start of the text
            // to the click.
            setFocused(true);

            // Calculate cursor position from click
            int relativeX = (int) mouseX - (worldSpatial.x() + paddingLeft);
            // Adding the scroll offset turns a screen-relative x into an x along the full,
            // unscrolled text.
            relativeX += displayPos;

            cursorPos = getCharIndexAtPosition(relativeX);

            // Extend selection on shift+click, otherwise clear selection
            if (!Screen.m_96638_()) {
                clearSelection();
            } else {
                // selectionStart is kept as the anchor, so the selection runs from it to the
                // clicked position.
                selectionEnd = cursorPos;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int buttonIndex) {
        // Any click drops focus first
        if (this.focused) {
            // Focus is dropped before delegating, so whatever the delegated call does starts from
            // an unfocused field with its selection collapsed.
            setFocused(false);
        }
        return IGuiEventElement.super.m_6375_(mouseX, mouseY, buttonIndex);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Returning false for unhandled or unfocused keys lets other handlers see them.
        if (!this.focused || !enabled) return false;

        // Select All (Ctrl+A)
        if (Screen.m_96634_(keyCode)) {
            selectAll();
            return true;
        }

        // Copy (Ctrl+C)
        if (Screen.m_96632_(keyCode)) {
            copyToClipboard();
            return true;
        }

        // Paste (Ctrl+V)
        if (Screen.m_96630_(keyCode)) {
            pasteFromClipboard();
            return true;
        }

        // Cut (Ctrl+X)
        if (Screen.m_96628_(keyCode)) {
            cutToClipboard();
            return true;
        }

        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                onEnterPressed.accept(text);
                return true;
            }

            case GLFW.GLFW_KEY_BACKSPACE -> {
                deleteBackward();
                return true;
            }

            case GLFW.GLFW_KEY_DELETE -> {
                deleteForward();
                return true;
            }

            case GLFW.GLFW_KEY_LEFT -> {
                moveCursor(-1, Screen.m_96638_());
                return true;
            }

            case GLFW.GLFW_KEY_RIGHT -> {
                moveCursor(1, Screen.m_96638_());
                return true;
            }

            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(Screen.m_96638_());
                return true;
            }

            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(Screen.m_96638_());
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!this.focused || !enabled) return false;

        // Characters the filter rejects are reported as unhandled rather than swallowed.
        if (isValidChar(codePoint)) {
            insertChar(codePoint);
            return true;
        }

        return false;
    }

    protected boolean isValidChar(char ch) {
        // Rejects codes below 32 and 127; anything from 128 upward is accepted.
        return ch >= 32 && ch != 127;  // Reject control characters
    }

    protected void insertChar(char ch) {
        // Runs even when the text turns out to be full, so typing over a selection in a full field
        // only removes the selection, and onTextChanged has already fired for that removal.
        deleteSelection();  // Delete selected text first

        if (text.length() < maxLength) {
            text = text.substring(0, cursorPos) + ch + text.substring(cursorPos);
            cursorPos++;
            clearSelection();
            updateDisplayPos();
            onTextChanged.accept(text);
        }
    }

    protected void deleteBackward() {
        if (hasSelection()) {
            deleteSelection();
        } else if (cursorPos > 0) {
            // Removes the single char before the cursor; a surrogate pair would be split.
            text = text.substring(0, cursorPos - 1) + text.substring(cursorPos);
            cursorPos--;
            clearSelection();
            updateDisplayPos();
            onTextChanged.accept(text);
        }
    }

    protected void deleteForward() {
        if (hasSelection()) {
            deleteSelection();
        } else if (cursorPos < text.length()) {
            // The cursor stays put because the removed char was after it, so the selection needs
            // no collapse.
            text = text.substring(0, cursorPos) + text.substring(cursorPos + 1);
            updateDisplayPos();
            onTextChanged.accept(text);
        }
    }

    protected void deleteSelection() {
        if (hasSelection()) {
            // Ordering the pair handles selections extended leftward, where selectionEnd is below
            // selectionStart.
            int start = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);

            text = text.substring(0, start) + text.substring(end);
            // Placing the cursor at the removed range's start must precede clearSelection, which
            // collapses onto cursorPos.
            cursorPos = start;
            clearSelection();

            updateDisplayPos();
            onTextChanged.accept(text);
        }
    }

    protected void moveCursor(int direction, boolean extend) {
        // The target is clamped to the range 0 to text.length() so arrows at either end do nothing
        // further.
        int newPos = Mth.m_14045_(cursorPos + direction, 0, text.length());

        cursorPos = newPos;

        if (extend) {
            selectionEnd = newPos;
        } else {
            // Without extension any selection simply collapses at the moved cursor; e.g. selection
            // 2..6 with cursor 6 and Left gives cursor 5, not 2.
            clearSelection();
        }

        updateDisplayPos();
    }

    protected void moveCursorToStart(boolean extend) {
        cursorPos = 0;
        if (extend) {
            selectionEnd = 0;
        } else {
            clearSelection();
        }
        updateDisplayPos();
    }

    protected void moveCursorToEnd(boolean extend) {
        cursorPos = text.length();
        if (extend) {
            selectionEnd = text.length();
        } else {
            clearSelection();
        }
        updateDisplayPos();
    }

    protected void selectAll() {
        selectionStart = 0;
        selectionEnd = text.length();
        // Display offset is not recomputed here, so the view scrolls to the end only on the next
        // cursor or text change.
        cursorPos = text.length();
    }

    protected void clearSelection() {
        selectionStart = cursorPos;
        selectionEnd = cursorPos;
    }

    /**
     * Clamps all three indexes after the text shrinks, so substring calls in rendering and editing
     * stay in range; it does not reorder the selection.
     */
    protected void updateSelection() {
        selectionStart = Math.min(selectionStart, text.length());
        selectionEnd = Math.min(selectionEnd, text.length());
        cursorPos = Math.min(cursorPos, text.length());
    }

    protected boolean hasSelection() {
        return selectionStart != selectionEnd;
    }

    // === Clipboard ===

    protected void copyToClipboard() {
        // With no selection nothing is copied, and cutToClipboard then deletes nothing either.
        if (hasSelection()) {
            int start = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);
            String selected = text.substring(start, end);

            Minecraft.m_91087_().f_91068_.m_90911_(selected);
        }
    }

    protected void pasteFromClipboard() {
        String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();

        insertString(clipboard);
    }

    protected void cutToClipboard() {
        copyToClipboard();
        deleteSelection();
    }

    protected void insertString(String str) {
        deleteSelection();

        // Filter out newlines
        String filtered = str.replaceAll("[\\r\\n]", "");

        // Calculate how much we can insert
        int availableSpace = maxLength - text.length();
        if (availableSpace > 0) {
            if (filtered.length() > availableSpace) {
                filtered = filtered.substring(0, availableSpace);
            }

            text = text.substring(0, cursorPos) + filtered + text.substring(cursorPos);
            cursorPos += filtered.length();
            clearSelection();

            updateDisplayPos();
            onTextChanged.accept(text);
        }
    }

    // === Display Position Calculation ===

    protected void updateDisplayPos() {
        // Inner width: a 108-pixel field with 4+4 padding gives 100.
        int availableWidth = worldSpatial.width() - paddingLeft - paddingRight;
        int textWidth = font.m_92895_(text);

        // Text that fits is never scrolled, which also resets the offset after deletions shrink
        // the text.
        if (textWidth <= availableWidth) {
            displayPos = 0;
            return;
        }

        // Calculate width up to cursor
        String textToCursor = text.substring(0, cursorPos);
        int cursorX = font.m_92895_(textToCursor);

        // Adjust display position to keep cursor visible
        if (cursorX - displayPos > availableWidth - 4) {
            displayPos = cursorX - availableWidth + 4;
        } else if (cursorX - displayPos < 4) {
            displayPos = Math.max(0, cursorX - 4);
        }
    }

    /**
     * Takes an x along the unscrolled text and returns the character index for it. It rounds down:
     * it returns the index just before the first prefix wider than x. With 6-pixel chars and x 14,
     * prefixes measure 0, 6, 12, 18, so index 2 is returned. Each step re-measures a fresh prefix,
     * so the cost grows with the square of the text length.
     */
    protected int getCharIndexAtPosition(int x) {
        if (x <= 0) return 0;

        for (int i = 0; i <= text.length(); i++) {
            int width = font.m_92895_(text.substring(0, i));
            if (width > x) {
                return Math.max(0, i - 1);
            }
        }

        // An x beyond the whole text places the cursor at the end.
        return text.length();
    }

    // === Rendering ===

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;

        // Render background
        renderer.render(backgroundTexture, poseStack, worldSpatial);

        // Render text content
        poseStack.m_85836_();
        // Shifts text, selection and cursor forward along z so they draw over the background.
        poseStack.m_85837_(0, 0, 10);  // Slightly forward

        renderTextContent(renderer, poseStack);

        poseStack.m_85849_();

        RenderSystem.m_69482_();
    }

    protected void renderTextContent(IElementRenderer renderer, PoseStack poseStack) {
        int x = worldSpatial.x() + paddingLeft;
        int y = worldSpatial.y() + paddingTop;
        int availableWidth = worldSpatial.width() - paddingLeft - paddingRight;
        int innerHeight = worldSpatial.height() - paddingTop - paddingBottom;
        // Vertically centres one f_92710_ line in the padded area, e.g. height 20, padding 2+2 and
        // f_92710_ of 8 give an offset of 4.
        int textY = y + (innerHeight - font.f_92710_) / 2;

        // Clipping to the field bounds hides text scrolled past either edge; the finally block
        // always ends the region, even if drawing throws.
        renderer.beginClipRegion(worldSpatial);

        try {
            // Determine what to render
            String displayText = this.text;
            int displayTextColor = this.enabled ? this.textColor : this.disabledTextColor;

            if (displayText.isEmpty()) {
                // Render placeholder text
                if (showPlaceholder && !placeholderText.isEmpty()) {
                    // Placeholder uses the current text colour with its top bit cleared; it shows
                    // only while the text is empty and showPlaceholder is set.
                    FormattedCharSequence sequence = FormattedCharSequence.m_13714_(
                            placeholderText,
                            Style.f_131099_.m_131148_(TextColor.m_131266_(displayTextColor & 0x7FFFFFFF))
                    );
                    renderer.renderPlain(sequence, font, poseStack, x - displayPos, textY, 0, displayTextColor & 0x7FFFFFFF);
                }
            } else {
                // Render highlight background for selected text
                if (this.focused && hasSelection()) {
                    // Drawn before the text so the glyphs sit on top of the highlight.
                    renderSelection(renderer, poseStack, x - displayPos, textY);
                }

                // Render text
                FormattedCharSequence sequence = FormattedCharSequence.m_13714_(
                        displayText,
                        Style.f_131099_.m_131148_(TextColor.m_131266_(displayTextColor))
                );
                renderer.renderPlain(sequence, font, poseStack, x - displayPos, textY, 0, displayTextColor);
            }

            // Render cursor
            if (this.focused && this.enabled && this.showCursor) {
                renderCursor(renderer, poseStack, x - displayPos, textY);
            }

        } finally {
            renderer.endClipRegion();
        }
    }

    protected void renderSelection(IElementRenderer renderer, PoseStack poseStack, int textX, int textY) {
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);

        // Selection edges are measured as widths of text prefixes from the shifted origin, so
        // scrolling moves the highlight with the glyphs.
        int startX = textX + font.m_92895_(text.substring(0, start));
        int endX = textX + font.m_92895_(text.substring(0, end));

        RenderSystem.m_69478_();
        // The highlight extends one pixel above the line and f_92710_ + 2 pixels tall, so it
        // overhangs the line by one pixel at top and bottom.
        renderer.renderColoredQuad(poseStack, 0x4B0066FF, startX, textY - 1, 0, endX - startX, font.f_92710_ + 2);
    }

    protected void renderCursor(IElementRenderer renderer, PoseStack poseStack, int textX, int textY) {
        int cursorX = textX + font.m_92895_(text.substring(0, cursorPos));
        // A 5-by-1 bar placed 2 pixels above the bottom of the line at the cursor's measured x.
        renderer.renderColoredQuad(poseStack, textColor, cursorX, textY + font.f_92710_ - 2, 0, 5, 1);
    }

    public boolean canConsumeInput() {
        // True only when visible, enabled and focused together, the same conditions under which
        // key and character events are acted on.
        return isVisible() && isEnabled() && focused;
    }
}
