/*
 * Computes a multiplier for cards in the "Stat" group that grows with the number of distinct
 * colors across the deck's non-null cards, and renders its tooltip and short effect text. The
 * per-color amount is the value rolled from the config's modifierRoll, and getModifierValue()
 * returns that rolled value. The tooltip shows that amount as a percentage. When Screen.m_96638_()
 * is true, the tooltip also appends the configured roll range.
 */
package selnenor.vault.core.card.modifier.deck;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.world.roll.FloatRoll;

import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

public class StatEfficiencyDeckModifier
   extends DeckModifier<StatEfficiencyDeckModifier.Config> {
   public StatEfficiencyDeckModifier(StatEfficiencyDeckModifier.Config config) {
      super(config);
   }

   public StatEfficiencyDeckModifier() {
      this(new StatEfficiencyDeckModifier.Config());
   }

   @Override
   public float getModifierValue(Card card, CardPos pos, CardDeck deck) {
      // A null card, a null deck or a card outside the "Stat" group all get the neutral multiplier
      // 1.0.
      if (card == null) {
         return 1.0F;
      } else if (deck != null && card.getGroups().contains("Stat")) {
         int uniqueColors = getUniqueColorCount(deck);
         // For example, a value of 0.1 with three colors gives 1 + 0.1 * 3 = 1.3, while zero
         // colors or a non-positive value fall back to 1.0.
         return uniqueColors > 0 && !(this.getModifierValue() <= 0.0F)
            ? 1.0F + this.getModifierValue() * uniqueColors
            : 1.0F;
      } else {
         return 1.0F;
      }
   }

   @Override
   public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
      super.addText(tooltip, minIndex, flag, time);
      // Locale.ROOT keeps '.' as the decimal point, so 0.125 always renders as "12.5%".
      MutableComponent comp = new TextComponent("+")
         .m_130940_(ChatFormatting.GRAY)
         .m_7220_(new TextComponent(String.format(Locale.ROOT, "%.1f%%", this.getModifierValue() * 100.0F)).m_130940_(ChatFormatting.WHITE))
         .m_7220_(new TextComponent(" Stat card efficiency per unique deck color").m_130940_(ChatFormatting.GRAY));
      if (Screen.m_96638_()) {
         // "#.##" drops trailing zeros, so the default 0.05 to 0.2 range shows as " (5%-20%)".
         DecimalFormat df = new DecimalFormat("#.##");
         comp.m_130946_(
            " ("
               + df.format(this.getConfig().modifierRoll.getMin() * 100.0F)
               + "%-"
               + df.format(this.getConfig().modifierRoll.getMax() * 100.0F)
               + "%)"
         );
      }

      tooltip.add(comp);
   }

   @Override
   public Optional<String> getShortEffect() {
      return Optional.of("+" + String.format(Locale.ROOT, "%.1f%%", this.getModifierValue() * 100.0F) + " / colour");
   }

   @Override
   public boolean voidConfigIfPopulated() {
      return false;
   }

   private int getUniqueColorCount(CardDeck deck) {
      // The EnumSet collapses repeated colors, so the count is distinct colors, and null map
      // values are skipped before their colors are added.
      Set<CardEntry.Color> colors = EnumSet.noneOf(CardEntry.Color.class);
      deck.getCards().values().stream().filter(Objects::nonNull).map(Card::getColors).forEach(colors::addAll);
      return colors.size();
   }

   public static class Config extends DeckModifier.Config {
      public Config(FloatRoll roll) {
         this.modifierRoll = roll;
      }

      public Config() {
         // The default roll is uniform between 0.05 and 0.2, which is 5% to 20% per color.
         this(FloatRoll.ofUniform(0.05F, 0.2F));
      }
   }
}
