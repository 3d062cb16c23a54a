package selnenor.vault.gear;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

/**
 * How rare a piece of gear rolled; the rarity decides its colour and how many affixes it gets.
 */
public enum VaultGearRarity {
    SCRAPPY("Scrappy", 0xA9A9A9),
    COMMON("Common", 0xFFFFFF),
    RARE("Rare", 0xFFD400),
    EPIC("Epic", 0xD100FF),
    OMEGA("Omega", 0x6FFF00),
    UNIQUE("Unique", 0xFF8000),
    CHAOTIC("Chaotic", 0xFF2E7A),
    SPECIAL("Special", 0x00D4FF);

    private final String name;
    private final int rgb;

    VaultGearRarity(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    public TextColor getColor() {
        return TextColor.m_131266_(this.rgb);
    }

    public Component getDisplayName() {
        return new TextComponent(this.name).m_6270_(Style.f_131099_.m_131148_(this.getColor()));
    }
}
