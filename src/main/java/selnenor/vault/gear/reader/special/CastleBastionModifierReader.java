/*
 * Renders the Castle Bastion gear modifier as a styled tooltip line and as plain JSON text,
 * reading its float attribute as a per-stack damage reduction fraction. Both getDisplay and
 * serializeTextElements take the percentage from getValueDisplay, so the two outputs show the same
 * number. The stack limit of 5 and the loss of 1 stack per second are fixed text, not read from
 * the attribute.
 */
package selnenor.vault.gear.reader.special;

import com.google.gson.JsonArray;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;

import java.text.DecimalFormat;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class CastleBastionModifierReader extends VaultGearModifierReader<Float> {
   /**
    * Pattern "0" keeps no fraction digits and rounds half-even, so a value of 0.125 scales to 12.5
    * and prints as 12.
    */
   private static final DecimalFormat FORMAT = new DecimalFormat("0");

   public CastleBastionModifierReader(String modifierName, int rgbColor) {
      super(modifierName, rgbColor);
   }

   @Override
   @Nullable
   public MutableComponent getDisplay(
      VaultGearAttributeInstance<Float> attribute, VaultGearModifier.AffixType type
   ) {
      MutableComponent value = this.getValueDisplay(attribute.getValue());
      // If getValueDisplay returns null, the whole line is null rather than a partial sentence.
      if (value == null) {
         return null;
      } else {
         Style uniqueStyle = Style.f_131099_
            .m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
         Style knockbackStyle = Style.f_131099_
            .m_131148_(ModConfigs.COLORS.getColor("knockback"));
         // The affix prefix comes first, then the sentence pieces in reading order, with
         // getColoredTextStyle passed in at the end of the chain.
         return new TextComponent("")
            .m_7220_(type.getAffixPrefixComponent(true))
            .m_7220_(new TextComponent("Standing still builds "))
            .m_7220_(new TextComponent("Bastion").m_130948_(uniqueStyle))
            .m_7220_(new TextComponent(" up to "))
            .m_7220_(new TextComponent("5").m_130948_(uniqueStyle))
            .m_7220_(new TextComponent(" stacks. Each stack reduces final damage taken by "))
            .m_7220_(value.m_130948_(uniqueStyle))
            .m_7220_(new TextComponent(". Taking damage with "))
            .m_7220_(new TextComponent("Bastion").m_130948_(uniqueStyle))
            .m_7220_(new TextComponent(" knocks direct attackers away").m_130948_(knockbackStyle))
            .m_7220_(new TextComponent(". Moving removes at most "))
            .m_7220_(new TextComponent("1").m_130948_(uniqueStyle))
            .m_7220_(new TextComponent(" stack per second"))
            .m_6270_(this.getColoredTextStyle());
      }
   }

   @Override
   @Nullable
   public MutableComponent getValueDisplay(Float value) {
      // Scales the fraction to a percentage before formatting: 0.05 becomes 5.0 and prints as
      // "5%". A null value throws on unboxing.
      return new TextComponent(FORMAT.format(value.floatValue() * 100.0F) + "%");
   }

   @Override
   protected void serializeTextElements(
      JsonArray arr, VaultGearAttributeInstance<Float> attribute, VaultGearModifier.AffixType type
   ) {
      MutableComponent value = this.getValueDisplay(attribute.getValue());
      // Writes the same sentence as getDisplay as four plain strings in order: prefix, text,
      // value, text. Wording changed in one method has to be changed in the other to keep them
      // matching. A null value display adds nothing to the array.
      if (value != null) {
         arr.add(type.getAffixPrefix(true));
         arr.add(
            "Standing still builds Bastion up to 5 stacks. Each stack reduces final damage taken by "
         );
         arr.add(value.getString());
         arr.add(
            ". Taking damage with Bastion knocks direct attackers away. Moving removes at most 1 stack per second"
         );
      }
   }
}
