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
 * A core from before deck cores: the deck's resource cards need only the rolled share of their tasks' work. Deck migration turns it into a harvest core line of the same value.
 */
public class ResourceRequirementDeckModifier extends DeckModifier<ResourceRequirementDeckModifier.Config> {
    public ResourceRequirementDeckModifier(Config config) {
        super(config);
    }

    public ResourceRequirementDeckModifier() {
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
        tooltip.add(new TextComponent("Resource cards need " + Math.round(this.getModifierValue() * 100.0F) + "% of their task").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public Optional<String> getShortEffect() {
        return Optional.of(Math.round(this.getModifierValue() * 100.0F) + "% effort");
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return false;
    }

    public static class Config extends DeckModifier.Config {
    }
}
