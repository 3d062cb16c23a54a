/*
 * Defines a deck modifier with no effect on the deck: its value is a neutral 1, its tooltip adds a
 * fixed "No effect" line after the base text, and its short effect is a dash.
 */
package selnenor.vault.core.card.modifier.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;
import java.util.List;
import java.util.Optional;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

/**
 * A deck modifier without an effect: it only takes a socket, with its look.
 */
public class DummyDeckModifier extends DeckModifier<DummyDeckModifier.Config> {
    public DummyDeckModifier(Config config) {
        super(config);
    }

    /**
     * The no-argument form hands a fresh, empty Config to the base class.
     */
    public DummyDeckModifier() {
        this(new Config());
    }

    /**
     * Works on what the deck earns, not on its cards' stats.
     */
    @Override
    public float getModifierValue(Card card, CardPos pos, CardDeck deck) {
        return 1F;
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
        // The base text goes in first, so the fixed line always follows it.
        super.addText(tooltip, minIndex, flag, time);
        tooltip.add(new TextComponent("No effect").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public Optional<String> getShortEffect() {
        // A dash stands in short summaries for the missing effect.
        return Optional.of("-");
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return false;
    }

    public static class Config extends DeckModifier.Config {
    }
}
