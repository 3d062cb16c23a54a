package selnenor.vault.util;

import net.minecraft.ChatFormatting;

/**
 * How rare a vault chest or reward is, from common to omega.
 */
public enum VaultRarity {
    COMMON(ChatFormatting.WHITE),
    RARE(ChatFormatting.YELLOW),
    EPIC(ChatFormatting.LIGHT_PURPLE),
    OMEGA(ChatFormatting.GREEN);

    public final ChatFormatting color;

    VaultRarity(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting getColor() {
        return this.color;
    }
}
