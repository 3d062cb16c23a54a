package selnenor.vault.client.util;

import java.awt.Color;
import java.util.Optional;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Finds the colour an item stack is known by: the colour of the first coloured, non-blank part of
 * its display name (gear, uniques and other named items colour their names), or else the colour
 * of its rarity. Common items with a plain name have no colour, and an empty stack has none.
 */
public final class ColorizationHelper {
    private ColorizationHelper() {
    }

    public static Optional<Color> getColor(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Optional.empty();
        }
        Optional<Integer> named = stack.m_41786_().m_7451_((style, text) -> {
            TextColor color = style.m_131135_();
            return color == null || text.isBlank() ? Optional.empty() : Optional.of(color.m_131265_() & 0xFFFFFF);
        }, Style.f_131099_);
        if (named.isPresent()) {
            return named.map(Color::new);
        }
        Rarity rarity = stack.m_41791_();
        if (rarity == Rarity.COMMON) {
            return Optional.empty();
        }
        TextColor rarityColor = rarity.getStyleModifier().apply(Style.f_131099_).m_131135_();
        return rarityColor == null ? Optional.empty() : Optional.of(new Color(rarityColor.m_131265_() & 0xFFFFFF));
    }
}
