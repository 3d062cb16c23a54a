/*
 * Maps each gear rarity to a display glyph and to a text colour that depends on the active
 * colour-blind mode. getSymbol and getSymbolWithSpace give the glyph, shouldShowSymbols reads two
 * client options to decide whether glyphs appear, and getAdjustedColor picks between the rarity's
 * own colour and one of two palette tables. Nothing here holds state beyond the constant strings.
 */
package selnenor.vault.util;

import selnenor.vault.client.render.ColorBlindMode;
import selnenor.vault.client.render.ColorBlindPalette;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModOptions;

import net.minecraft.network.chat.TextColor;

public class RaritySymbols {
    /**
     * Each rarity has its own single-character glyph, so a rarity can be told apart by shape when
     * colours look alike.
     */
    public static final String SCRAPPY_SYMBOL = "○";
    public static final String COMMON_SYMBOL = "●";
    public static final String RARE_SYMBOL = "★";
    public static final String EPIC_SYMBOL = "◆";
    public static final String OMEGA_SYMBOL = "✦";
    public static final String UNIQUE_SYMBOL = "❖";
    public static final String SPECIAL_SYMBOL = "❤";
    public static final String CHAOTIC_SYMBOL = "⚠";

    /**
     * The switch has no default, so a rarity constant added without a case stops this compiling,
     * and a null rarity throws NullPointerException.
     */
    public static String getSymbol(VaultGearRarity rarity) {
        return switch (rarity) {
            case SCRAPPY -> SCRAPPY_SYMBOL;
            case COMMON -> COMMON_SYMBOL;
            case RARE -> RARE_SYMBOL;
            case EPIC -> EPIC_SYMBOL;
            case OMEGA -> OMEGA_SYMBOL;
            case UNIQUE -> UNIQUE_SYMBOL;
            case SPECIAL -> SPECIAL_SYMBOL;
            case CHAOTIC -> CHAOTIC_SYMBOL;
        };
    }

    /**
     * One trailing space lets the glyph prefix a name directly, e.g. RARE gives "★ ".
     */
    public static String getSymbolWithSpace(VaultGearRarity rarity) {
        return getSymbol(rarity) + " ";
    }

    /**
     * Any colour-blind mode forces glyphs on, even when SHOW_RARITY_SYMBOLS is off.
     */
    public static boolean shouldShowSymbols() {
        return ModOptions.COLOR_BLIND_MODE.getValue() != ColorBlindMode.NONE
                || ModOptions.SHOW_RARITY_SYMBOLS.getValue();
    }

    public static net.minecraft.network.chat.TextColor getAdjustedColor(VaultGearRarity rarity, ColorBlindMode colorBlindMode) {
        if (colorBlindMode == ColorBlindMode.NONE) {
            return rarity.getColor();
        }

        // Deuteranopia and protanopia share one table; e.g. RARE gives CLEAR_YELLOW there but
        // VERMILLION under TRITANOPIA.
        return switch (colorBlindMode) {
            case DEUTERANOPIA, PROTANOPIA -> getRedGreenBlindColor(rarity);
            case TRITANOPIA -> getBlueYellowBlindColor(rarity);
            // Any mode without its own table keeps the rarity's own colour.
            default -> rarity.getColor();
        };
    }

    private static net.minecraft.network.chat.TextColor getRedGreenBlindColor(VaultGearRarity rarity) {
        return switch (rarity) {
            // SCRAPPY, EPIC and CHAOTIC get the same colours in both tables; only the other five
            // differ.
            case SCRAPPY -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.GRAY);
            case COMMON -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.SKY_BLUE);
            case RARE -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.CLEAR_YELLOW);
            case EPIC -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.REDDISH_PURPLE);
            case OMEGA -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.BLUE);
            case UNIQUE -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.VERMILLION);
            case SPECIAL -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.YELLOW);
            case CHAOTIC -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.PURPLE);
        };
    }

    private static net.minecraft.network.chat.TextColor getBlueYellowBlindColor(VaultGearRarity rarity) {
        return switch (rarity) {
            case SCRAPPY -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.GRAY);
            case COMMON -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.BLUISH_GREEN);
            case RARE -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.VERMILLION);
            case EPIC -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.REDDISH_PURPLE);
            case OMEGA -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.GREEN);
            case UNIQUE -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.ORANGE);
            case SPECIAL -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.HOT_PINK);
            case CHAOTIC -> net.minecraft.network.chat.TextColor.m_131266_(ColorBlindPalette.PURPLE);
        };
    }
}
