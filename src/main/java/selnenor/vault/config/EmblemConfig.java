/*
 * Defines a fixed set of 25 chat emblems and builds styled chat components from them. Each emblem
 * pairs a display name and a symbol with a TextColor. Every constant reaches the TextColor
 * constructor, whether it was declared with a ChatFormatting or a raw int. getPrefix returns the
 * symbol plus a trailing space in the emblem's colour, or in a DyeColor colour when given an index
 * that DyeColor accepts; getDisplayComponent adds the display name. fromOrdinal and fromName turn
 * stored values back into constants and return null on any miss.
 */
package selnenor.vault.config;

import selnenor.vault.util.DyeColor;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

public enum EmblemConfig {

    STAR("Star", "★", ChatFormatting.GOLD),
    DIAMOND("Diamond", "◆", ChatFormatting.AQUA),
    HEART("Heart", "♥", ChatFormatting.RED),
    CROWN("Crown", "♛", ChatFormatting.YELLOW),
    SHIELD("Shield", "⛨", ChatFormatting.BLUE),
    BOLT("Bolt", "⚡", ChatFormatting.LIGHT_PURPLE),
    /**
     * FLAME and ATOM pass a raw int and so select the int constructor; every other constant passes
     * a ChatFormatting.
     */
    FLAME("Flame", "✹", 0xFFFF6600),
    SKULL("Skull", "☠", ChatFormatting.DARK_GRAY),
    MOON("Moon", "☽", ChatFormatting.GRAY),
    SUN("Sun", "☀", ChatFormatting.GOLD),
    SWORD("Sword", "⚔", ChatFormatting.WHITE),
    MUSIC("Music", "♪", ChatFormatting.GREEN),
    CLOVER("Clover", "☘", ChatFormatting.DARK_GREEN),
    SNOWFLAKE("Snowflake", "❄", ChatFormatting.WHITE),
    INFINITY("Infinity", "∞", ChatFormatting.DARK_PURPLE),
    SPADE("Spade", "♠", ChatFormatting.DARK_GRAY),
    CLUB("Club", "♣", ChatFormatting.DARK_GREEN),
    ANCHOR("Anchor", "⚓", ChatFormatting.BLUE),
    GEAR("Gear", "⚙", ChatFormatting.GRAY),
    CROSS("Cross", "✚", ChatFormatting.WHITE),
    FLEUR("Fleur", "⚜", ChatFormatting.GOLD),
    ARROW("Arrow", "►", ChatFormatting.GREEN),
    ATOM("Atom", "⚛", 0xFF00FFFF),
    PEACE("Peace", "☮", ChatFormatting.LIGHT_PURPLE),
    YIN_YANG("Yin Yang", "☯", ChatFormatting.WHITE);

    @Getter
    private final String displayName;
    @Getter
    private final String symbol;
    @Getter
    private final TextColor color;

    /**
     * Both convenience constructors derive a TextColor from their argument and chain to the
     * three-argument constructor, so the fields are assigned in one place.
     */
    EmblemConfig(String displayName, String symbol, ChatFormatting color) {
        this(displayName, symbol, TextColor.m_131270_(color));
    }

    EmblemConfig(String displayName, String symbol, int rgb) {
        this(displayName, symbol, TextColor.m_131266_(rgb));
    }

    EmblemConfig(String displayName, String symbol, TextColor color) {
        this.displayName = displayName;
        this.symbol = symbol;
        this.color = color;
    }

    public MutableComponent getPrefix() {
        return new TextComponent(this.symbol + " ").m_130948_(Style.f_131099_.m_131148_(this.color));
    }

    /**
     * Falls back to the emblem's own colour when DyeColor.isValidIndex rejects colorIndex, so a
     * bad index still yields a styled prefix instead of failing.
     */
    public MutableComponent getPrefix(int colorIndex) {
        TextColor dyeColor = DyeColor.isValidIndex(colorIndex)
            ? TextColor.m_131266_(DyeColor.getColorByIndex(colorIndex))
            : this.color;
        return new TextComponent(this.symbol + " ").m_130948_(Style.f_131099_.m_131148_(dyeColor));
    }

    /**
     * Unlike getPrefix, the text goes on past the space to the display name, so for HEART it ends
     * in "Heart", and no colour override is offered.
     */
    public MutableComponent getDisplayComponent() {
        return new TextComponent(this.symbol + " " + this.displayName)
            .m_130948_(Style.f_131099_.m_131148_(this.color));
    }

    /**
     * The bounds check makes any ordinal outside 0 to 24 return null rather than throw
     * ArrayIndexOutOfBoundsException.
     */
    public static EmblemConfig fromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= EmblemConfig.values().length) return null;
        return EmblemConfig.values()[ordinal];
    }

    /**
     * Matches the constant name, not displayName, ignoring case: "yin_yang" finds YIN_YANG but
     * "Yin Yang" returns null, and so does a null name, since equalsIgnoreCase(null) is false.
     */
    public static EmblemConfig fromName(String name) {
        for (EmblemConfig emblem : EmblemConfig.values()) {
            if (emblem.name().equalsIgnoreCase(name)) return emblem;
        }
        return null;
    }
}
