/*
 * Holds the four choices a label's text drawing reads, and assembles them in steps. Each static
 * starter creates its own Builder and applies one Builder method, so starters never share state.
 * Builder methods overwrite a single field and return the builder, and build() copies the current
 * fields into a new record. calculateLines hands the text and width to the chosen TextWrap and
 * counts the lines it returns.
 */
package selnenor.vault.client.gui.framework.text;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

/**
 * How a label draws its text: border, wrapping, alignment and scale. Built with a
 * {@link Builder}; each static starter returns a builder that can be refined further, e.g.
 * {@code LabelTextStyle.scaled(0.9F).wrap().center()}.
 */
public record LabelTextStyle(TextBorder textBorder, TextWrap textWrap, TextAlign textAlign, float textScale) {

    /** No border, one line, left aligned, unscaled. */
    public static Builder defaultStyle() {
        return new Builder();
    }

    public static Builder shadowFromTextColor() {
        return defaultStyle().shadowFromTextColor();
    }

    /**
     * Does the same as shadowFromTextColor(): both set TextBorder.shadow().
     */
    public static Builder shadow() {
        return defaultStyle().shadowFromTextColor();
    }

    public static Builder shadow(TextColor color) {
        return defaultStyle().shadow(color);
    }

    public static Builder border4(TextColor color) {
        return defaultStyle().border4(color);
    }

    public static Builder left() {
        return defaultStyle().left();
    }

    public static Builder center() {
        return defaultStyle().center();
    }

    public static Builder wrap() {
        return defaultStyle().wrap();
    }

    public static Builder scaled(float scale) {
        return defaultStyle().scale(scale);
    }

    /**
     * How many lines the text takes at the given width with this style's wrapping.
     */
    public int calculateLines(Component text, int width) {
        // Only textWrap is consulted, so border, alignment and scale do not change the count.
        return this.textWrap.process(text, width).size();
    }

    /**
     * Later calls win for the same field: shadow().border4(color) ends with the four-sided border,
     * not the shadow.
     */
    public static class Builder {
        private TextBorder textBorder = TextBorder.none();
        private TextWrap textWrap = TextWrap.overflow();
        private TextAlign textAlign = TextAlign.LEFT;
        private float textScale = 1.0F;

        public Builder shadowFromTextColor() {
            this.textBorder = TextBorder.shadow();
            return this;
        }

        public Builder shadow(TextColor color) {
            this.textBorder = TextBorder.shadow(color);
            return this;
        }

        /**
         * Turns the chat formatting into a TextColor, then behaves exactly like shadow(TextColor).
         */
        public Builder shadow(ChatFormatting color) {
            return this.shadow(TextColor.m_131270_(color));
        }

        public Builder border4(TextColor color) {
            this.textBorder = TextBorder.border4(color);
            return this;
        }

        public Builder border(TextBorder textBorder) {
            this.textBorder = textBorder;
            return this;
        }

        /**
         * No Builder method sets wrapping back to overflow once wrap() has been called on this
         * builder.
         */
        public Builder wrap() {
            this.textWrap = TextWrap.wrap();
            return this;
        }

        public Builder align(TextAlign textAlign) {
            this.textAlign = textAlign;
            return this;
        }

        public Builder left() {
            return this.align(TextAlign.LEFT);
        }

        public Builder center() {
            return this.align(TextAlign.CENTER);
        }

        public Builder right() {
            return this.align(TextAlign.RIGHT);
        }

        /**
         * Stored as given, with no range check; 1.0F draws the text at normal size.
         */
        public Builder scale(float textScale) {
            this.textScale = textScale;
            return this;
        }

        /**
         * Each call makes a new record from the current fields, so changing the builder afterwards
         * does not alter records already built.
         */
        public LabelTextStyle build() {
            return new LabelTextStyle(this.textBorder, this.textWrap, this.textAlign, this.textScale);
        }
    }
}
