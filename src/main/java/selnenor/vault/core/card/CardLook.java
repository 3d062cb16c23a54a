package selnenor.vault.core.card;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * What a card shows without reading its effects: its tier, colours and groups, and the colour
 * that stands for it.
 */
public record CardLook(int tier, Set<CardEntry.Color> colors, Set<String> groups, @Nullable CardEntry.Color firstColor) {

    public static CardLook of(Card card) {
        Set<CardEntry.Color> colors = new java.util.LinkedHashSet<>();
        card.getEntries().forEach(entry -> colors.addAll(entry.getColors()));
        return new CardLook(card.getTier(), colors, card.getGroups(), card.getFirstColor());
    }

    public int getTier() {
        return this.tier;
    }

    public Set<CardEntry.Color> getColors() {
        return this.colors;
    }

    public Set<String> getGroups() {
        return this.groups;
    }

    @Nullable
    public CardEntry.Color getFirstColor() {
        return this.firstColor;
    }
}
