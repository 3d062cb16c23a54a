// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.Rarity (only what the mod uses).
package net.minecraft.world.item;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

public enum Rarity {
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.YELLOW),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE);

    public final ChatFormatting f_43022_;

    Rarity(ChatFormatting color) {
        this.f_43022_ = color;
    }

    // Forge: the style change applied to names of this rarity (its colour).
    public UnaryOperator<Style> getStyleModifier() {
        return style -> style.m_131140_(this.f_43022_);
    }
}
