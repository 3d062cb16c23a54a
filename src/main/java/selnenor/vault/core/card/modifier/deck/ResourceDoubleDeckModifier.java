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
 * A core from before deck cores: the rolled chance that a resource card's loot comes twice. Deck migration turns it into a harvest core line.
 */
public class ResourceDoubleDeckModifier extends DeckModifier<ResourceDoubleDeckModifier.Config> {
    public ResourceDoubleDeckModifier(Config config) {
        super(config);
    }

    public ResourceDoubleDeckModifier() {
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
        super.addText(tooltip, minIndex, flag, time);
        tooltip.add(new TextComponent("Resource cards have a " + Math.round(this.getModifierValue() * 100.0F) + "% chance to earn double").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public Optional<String> getShortEffect() {
        return Optional.of(Math.round(this.getModifierValue() * 100.0F) + "% double");
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return false;
    }

    public static class Config extends DeckModifier.Config {
    }
}
