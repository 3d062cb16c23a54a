/*
 * Deck modifier that boosts "Stat" cards in proportion to how many filled, non-foil cards the deck
 * holds. It formats the per-card bonus for tooltips and short text. Its default config rolls that
 * bonus uniformly between 0.02 and 0.05.
 */
package selnenor.vault.core.card.modifier.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.world.roll.FloatRoll;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

public class NonFoilEfficiencyDeckModifier extends DeckModifier<NonFoilEfficiencyDeckModifier.Config> {
    public NonFoilEfficiencyDeckModifier(Config config) {
        super(config);
    }

    public NonFoilEfficiencyDeckModifier() {
        this(new Config());
    }

    @Override
    public float getModifierValue(Card card, CardPos pos, CardDeck deck) {
        if(card == null || deck == null) {
            return 1F;
        }

        if(!card.getGroups().contains("Stat")) {
            return 1F;
        }

        long nonFoilCardCount = deck.getCards().values().stream().filter(Objects::nonNull).filter(deckCard -> !deckCard.getEntries().isEmpty() && !deckCard.hasGroup("Foil")).count();
        // A zero count or a non-positive value also leaves the multiplier at 1, so a negative roll
        // can never lower efficiency.
        if(nonFoilCardCount == 0 || this.getModifierValue() <= 0) {
            return 1F;
        }

        return 1F + (this.getModifierValue() * nonFoilCardCount);
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
        super.addText(tooltip, minIndex, flag, time);

        // Locale.ROOT keeps the decimal point fixed whatever the user's locale; for example, 0.03
        // prints as "3.0%".
        MutableComponent comp = new TextComponent("+").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.format(Locale.ROOT, "%.1f%%", this.getModifierValue() * 100.0F)).m_130940_(ChatFormatting.WHITE))
                .m_7220_(new TextComponent(" Efficiency to all Stat cards per non-foil card in the deck").m_130940_(ChatFormatting.GRAY));

        if (Screen.m_96638_()) {
            // The "#.##" pattern drops trailing zeros, so the default bounds print as " (2%-5%)".
            DecimalFormat df = new DecimalFormat("#.##");
            comp.m_130946_(" (" + df.format(this.getConfig().modifierRoll.getMin() * 100.0F) + "%-" + df.format(this.getConfig().modifierRoll.getMax() * 100.0F) + "%)");
        }

        tooltip.add(comp);
    }

    @Override
    public Optional<String> getShortEffect() {
        // Example: a value of 0.03 gives "+3.0% / card".
        return Optional.of("+" + String.format(Locale.ROOT, "%.1f%%", this.getModifierValue() * 100.0F)
            + " / card");
    }

    public static class Config extends DeckModifier.Config {
        public Config(FloatRoll roll) {
            this.modifierRoll = roll;
        }

        public Config() {
            // Used when no roll is supplied, for example by the no-argument modifier constructor.
            this(FloatRoll.ofUniform(0.02F, 0.05F));
        }
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return false;
    }
}
