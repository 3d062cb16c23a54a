// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.Style (only what the mod uses).
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

import javax.annotation.Nullable;
import java.util.Objects;

public class Style {
    public static final ResourceLocation f_131100_ = new ResourceLocation("minecraft", "default");
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null, null);

    @Nullable
    final TextColor color;
    @Nullable
    final Boolean bold;
    @Nullable
    final Boolean italic;
    @Nullable
    final Boolean underlined;
    @Nullable
    final Boolean strikethrough;
    @Nullable
    final Boolean obfuscated;
    @Nullable
    final ClickEvent clickEvent;
    @Nullable
    final HoverEvent hoverEvent;
    @Nullable
    final String insertion;
    @Nullable
    final ResourceLocation font;

    Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined, @Nullable Boolean strikethrough,
          @Nullable Boolean obfuscated, @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent, @Nullable String insertion, @Nullable ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    /** getColor */
    @Nullable
    public TextColor m_131135_() {
        return this.color;
    }

    /** isEmpty */
    public boolean m_131179_() {
        // Unlike Minecraft, which treats only the shared empty instance as empty, any style whose
        // properties are all null counts as empty here.
        return this == f_131099_ || this.equals(f_131099_);
    }

    /** getHoverEvent */
    @Nullable
    public HoverEvent m_131186_() {
        return this.hoverEvent;
    }

    /** withColor(TextColor) */
    public Style m_131148_(@Nullable TextColor color) {
        return new Style(color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** withColor(ChatFormatting) */
    public Style m_131140_(@Nullable ChatFormatting format) {
        return this.m_131148_(format != null ? TextColor.m_131270_(format) : null);
    }

    /** withColor(int) */
    public Style m_178520_(int rgb) {
        return this.m_131148_(TextColor.m_131266_(rgb));
    }

    /** withBold */
    public Style m_131136_(@Nullable Boolean bold) {
        return new Style(this.color, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** withItalic */
    public Style m_131155_(@Nullable Boolean italic) {
        return new Style(this.color, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** withUnderlined */
    public Style m_131162_(@Nullable Boolean underlined) {
        return new Style(this.color, this.bold, this.italic, underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** withStrikethrough */
    public Style m_178522_(@Nullable Boolean strikethrough) {
        return new Style(this.color, this.bold, this.italic, this.underlined, strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** withObfuscated */
    public Style m_178524_(@Nullable Boolean obfuscated) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, obfuscated, this.clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** withClickEvent */
    public Style m_131142_(@Nullable ClickEvent clickEvent) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** withHoverEvent */
    public Style m_131144_(@Nullable HoverEvent hoverEvent) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, hoverEvent, this.insertion, this.font);
    }

    /** withInsertion */
    public Style m_131138_(@Nullable String insertion) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, insertion, this.font);
    }

    /** withFont */
    public Style m_131150_(@Nullable ResourceLocation font) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, this.insertion, font);
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting format) {
        TextColor color = this.color;
        Boolean bold = this.bold;
        Boolean italic = this.italic;
        Boolean strikethrough = this.strikethrough;
        Boolean underlined = this.underlined;
        Boolean obfuscated = this.obfuscated;
        switch (format) {
            case OBFUSCATED -> obfuscated = true;
            case BOLD -> bold = true;
            case STRIKETHROUGH -> strikethrough = true;
            case UNDERLINE -> underlined = true;
            case ITALIC -> italic = true;
            case RESET -> {
                return f_131099_;
            }
            default -> color = TextColor.m_131270_(format);
        }
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, this.clickEvent, this.hoverEvent, this.insertion, this.font);
    }

    /** applyFormats */
    public Style m_131152_(ChatFormatting... formats) {
        // Unlike Minecraft, where RESET returns the empty style at once and skips the formats
        // after it, here later formats still apply, so RESET then BOLD gives a bold style.
        Style style = this;
        for (ChatFormatting format : formats) {
            style = style.m_131157_(format);
        }
        return style;
    }

    /** applyTo: this style, with any unset property taken from the parent */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) {
            return parent;
        }
        if (parent == f_131099_) {
            return this;
        }
        return new Style(this.color != null ? this.color : parent.color,
                this.bold != null ? this.bold : parent.bold,
                this.italic != null ? this.italic : parent.italic,
                this.underlined != null ? this.underlined : parent.underlined,
                this.strikethrough != null ? this.strikethrough : parent.strikethrough,
                this.obfuscated != null ? this.obfuscated : parent.obfuscated,
                this.clickEvent != null ? this.clickEvent : parent.clickEvent,
                this.hoverEvent != null ? this.hoverEvent : parent.hoverEvent,
                this.insertion != null ? this.insertion : parent.insertion,
                this.font != null ? this.font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Style s)) {
            return false;
        }
        return Objects.equals(this.color, s.color) && Objects.equals(this.bold, s.bold) && Objects.equals(this.italic, s.italic)
                && Objects.equals(this.underlined, s.underlined) && Objects.equals(this.strikethrough, s.strikethrough)
                && Objects.equals(this.obfuscated, s.obfuscated) && Objects.equals(this.clickEvent, s.clickEvent)
                && Objects.equals(this.hoverEvent, s.hoverEvent) && Objects.equals(this.insertion, s.insertion) && Objects.equals(this.font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.clickEvent, this.hoverEvent, this.insertion);
    }

    @Override
    public String toString() {
        // Leaves out the click and hover events, which Minecraft's toString prints.
        return "Style{color=" + this.color + ", bold=" + this.bold + ", italic=" + this.italic + ", underlined=" + this.underlined
                + ", strikethrough=" + this.strikethrough + ", obfuscated=" + this.obfuscated + ", insertion=" + this.insertion + ", font=" + this.font + "}";
    }

    /** JSON form of a style, as used inside component JSON. */
    static final class Serializer {
        private Serializer() {
        }

        static Style read(JsonObject obj) {
            Style style = f_131099_;
            if (obj.has("color")) {
                style = style.m_131148_(TextColor.m_131268_(obj.get("color").getAsString()));
            }
            if (obj.has("bold")) {
                style = style.m_131136_(obj.get("bold").getAsBoolean());
            }
            if (obj.has("italic")) {
                style = style.m_131155_(obj.get("italic").getAsBoolean());
            }
            if (obj.has("underlined")) {
                style = style.m_131162_(obj.get("underlined").getAsBoolean());
            }
            if (obj.has("strikethrough")) {
                style = style.m_178522_(obj.get("strikethrough").getAsBoolean());
            }
            if (obj.has("obfuscated")) {
                style = style.m_178524_(obj.get("obfuscated").getAsBoolean());
            }
            if (obj.has("insertion")) {
                style = style.m_131138_(obj.get("insertion").getAsString());
            }
            if (obj.has("font")) {
                style = style.m_131150_(new ResourceLocation(obj.get("font").getAsString()));
            }
            if (obj.has("clickEvent")) {
                JsonObject click = obj.getAsJsonObject("clickEvent");
                // A missing action or value throws NullPointerException here, and every known
                // action is kept, whereas Minecraft drops such a click event and also drops
                // actions not allowed from the server.
                ClickEvent.Action action = ClickEvent.Action.byName(click.get("action").getAsString());
                if (action != null) {
                    style = style.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
                }
            }
            if (obj.has("hoverEvent")) {
                JsonObject hover = obj.getAsJsonObject("hoverEvent");
                // Reads only show_text hovers given under contents, whereas Minecraft also reads
                // show_item and show_entity and the older value field.
                if ("show_text".equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.Serializer.m_130691_(hover.get("contents"))));
                }
            }
            return style;
        }

        static void write(Style style, JsonObject obj) {
            if (style.color != null) {
                obj.addProperty("color", style.color.m_131274_());
            }
            if (style.bold != null) {
                obj.addProperty("bold", style.bold);
            }
            if (style.italic != null) {
                obj.addProperty("italic", style.italic);
            }
            if (style.underlined != null) {
                obj.addProperty("underlined", style.underlined);
            }
            if (style.strikethrough != null) {
                obj.addProperty("strikethrough", style.strikethrough);
            }
            if (style.obfuscated != null) {
                obj.addProperty("obfuscated", style.obfuscated);
            }
            if (style.insertion != null) {
                obj.addProperty("insertion", style.insertion);
            }
            if (style.font != null) {
                obj.addProperty("font", style.font.toString());
            }
            if (style.clickEvent != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.clickEvent.m_130622_().m_130648_());
                click.addProperty("value", style.clickEvent.m_130623_());
                obj.add("clickEvent", click);
            }
            // Only show_text hovers are written, so a show_item hover is dropped, whereas
            // Minecraft writes every hover action.
            if (style.hoverEvent != null && style.hoverEvent.m_130820_() == HoverEvent.Action.f_130831_) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", "show_text");
                hover.add("contents", Component.Serializer.m_130716_(style.hoverEvent.m_130823_(HoverEvent.Action.f_130831_)));
                obj.add("hoverEvent", hover);
            }
        }
    }
}
