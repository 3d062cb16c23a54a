// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.EditBox (only what the mod uses).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;

public class EditBox extends AbstractWidget implements Widget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int frame;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 14737632;
    private int textColorUneditable = 7368816;
    @Nullable
    private String suggestion;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            this.m_94144_(previous.m_94155_());
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94120_() {
        this.frame++;
    }

    @Override
    protected net.minecraft.network.chat.MutableComponent m_5646_() {
        return new TranslatableComponent("gui.narrate.editBox", this.m_6035_(), this.value);
    }

    public void m_94144_(String text) {
        if (this.filter.test(text)) {
            this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
            this.m_94198_();
            this.m_94208_(this.cursorPos);
            this.onValueChange(text);
        }
    }

    public String m_94155_() {
        return this.value;
    }

    public String m_94173_() {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        return this.value.substring(start, end);
    }

    public void m_94164_(String text) {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        int room = this.maxLength - this.value.length() - (start - end);
        String filtered = filterText(text);
        int length = filtered.length();
        if (room < length) {
            filtered = filtered.substring(0, Math.max(0, room));
            length = filtered.length();
        }
        String result = new StringBuilder(this.value).replace(start, end, filtered).toString();
        if (this.filter.test(result)) {
            this.value = result;
            this.m_94196_(start + length);
            this.m_94208_(this.cursorPos);
            this.onValueChange(this.value);
        }
    }

    private static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != 167 && c >= ' ' && c != 127) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private void onValueChange(String text) {
        if (this.responder != null) {
            this.responder.accept(text);
        }
    }

    private void deleteText(int count) {
        if (Screen.m_96637_()) {
            this.m_94176_(count);
        } else {
            this.m_94180_(count);
        }
    }

    public void m_94176_(int count) {
        if (!this.value.isEmpty()) {
            if (this.highlightPos != this.cursorPos) {
                this.m_94164_("");
            } else {
                this.m_94180_(this.m_94184_(count) - this.cursorPos);
            }
        }
    }

    public void m_94180_(int count) {
        if (!this.value.isEmpty()) {
            if (this.highlightPos != this.cursorPos) {
                this.m_94164_("");
            } else {
                int target = Math.max(0, Math.min(this.value.length(), this.cursorPos + count));
                int start = Math.min(target, this.cursorPos);
                int end = Math.max(target, this.cursorPos);
                if (start != end) {
                    String result = new StringBuilder(this.value).delete(start, end).toString();
                    if (this.filter.test(result)) {
                        this.value = result;
                        this.m_94192_(start);
                    }
                }
                this.onValueChange(this.value);
            }
        }
    }

    public int m_94184_(int count) {
        int pos = this.cursorPos;
        boolean back = count < 0;
        for (int i = 0; i < Math.abs(count); i++) {
            if (back) {
                while (pos > 0 && this.value.charAt(pos - 1) == ' ') {
                    pos--;
                }
                while (pos > 0 && this.value.charAt(pos - 1) != ' ') {
                    pos--;
                }
            } else {
                int length = this.value.length();
                pos = this.value.indexOf(' ', pos);
                if (pos == -1) {
                    pos = length;
                } else {
                    while (pos < length && this.value.charAt(pos) == ' ') {
                        pos++;
                    }
                }
            }
        }
        return pos;
    }

    public void m_94196_(int pos) {
        this.m_94192_(pos);
        if (!Screen.m_96638_()) {
            this.m_94208_(this.cursorPos);
        }
        this.onValueChange(this.value);
    }

    public void m_94192_(int pos) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), pos));
    }

    public void m_94201_() {
        this.m_94196_(0);
    }

    public void m_94198_() {
        this.m_94196_(this.value.length());
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.canConsumeInput()) {
            return false;
        }
        if (Screen.m_96634_(keyCode)) {
            this.m_94198_();
            this.m_94208_(0);
            return true;
        } else if (Screen.m_96630_(keyCode)) {
            if (this.isEditable) {
                this.m_94164_(Minecraft.m_91087_().f_91068_.m_90876_());
            }
            return true;
        } else if (Screen.m_96628_(keyCode)) {
            Minecraft.m_91087_().f_91068_.m_90911_(this.m_94173_());
            if (this.isEditable) {
                this.m_94164_("");
            }
            return true;
        } else if (Screen.m_96632_(keyCode)) {
            Minecraft.m_91087_().f_91068_.m_90911_(this.m_94173_());
            return true;
        }
        switch (keyCode) {
            case 259:
                if (this.isEditable) {
                    this.deleteText(-1);
                }
                return true;
            case 261:
                if (this.isEditable) {
                    this.deleteText(1);
                }
                return true;
            case 262:
                this.m_94196_(Screen.m_96637_() ? this.m_94184_(1) : this.cursorPos + 1);
                return true;
            case 263:
                this.m_94196_(Screen.m_96637_() ? this.m_94184_(-1) : this.cursorPos - 1);
                return true;
            case 268:
                this.m_94201_();
                return true;
            case 269:
                this.m_94198_();
                return true;
            default:
                return false;
        }
    }

    private boolean canConsumeInput() {
        return this.m_94204_() && this.m_93696_() && this.isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!this.canConsumeInput()) {
            return false;
        }
        if (codePoint != 167 && codePoint >= ' ' && codePoint != 127) {
            if (this.isEditable) {
                this.m_94164_(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!this.m_94204_()) {
            return false;
        }
        boolean inside = mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_
                && mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_;
        if (this.canLoseFocus) {
            this.m_94178_(inside);
        }
        if (this.m_93696_() && inside && button == 0) {
            // Minecraft adds the scrolled display position to the result and trims to the visible
            // width; here the cursor lands where the pixel offset falls when measured from the
            // start of the whole value, which agrees only while the text is not scrolled.
            int offset = (int) mouseX - this.f_93620_ - (this.bordered ? 4 : 0);
            this.m_94196_(this.font.m_92834_(this.value, offset).length());
            return true;
        }
        return false;
    }

    public void m_94178_(boolean focused) {
        this.m_93692_(focused);
    }

    /**
     * Minecraft draws the border, text, cursor, selection and suggestion here; this empty body
     * draws nothing.
     */
    @Override
    public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
    }

    public void m_94199_(int length) {
        this.maxLength = length;
        if (this.value.length() > length) {
            this.value = this.value.substring(0, length);
            this.onValueChange(this.value);
        }
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    @Override
    public boolean m_5755_(boolean focus) {
        return this.f_93624_ && this.isEditable && super.m_5755_(focus);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return this.f_93624_ && mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_
                && mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_;
    }

    public void m_94208_(int pos) {
        // Minecraft also scrolls the visible part of the text so the highlight end stays in view;
        // this only clamps the position to the range 0 through the value length.
        this.highlightPos = Math.max(0, Math.min(this.value.length(), pos));
    }

    public void m_94190_(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public boolean m_94204_() {
        return this.f_93624_;
    }

    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, this.m_5646_());
    }
}
