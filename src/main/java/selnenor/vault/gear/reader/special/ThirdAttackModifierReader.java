/*
 * Renders the Third Attack modifier as a tooltip line saying that every third attack deals more
 * physical damage. The float attribute is read as a fraction and shown as a whole percentage in
 * the configured unique highlight colour.
 */
package selnenor.vault.gear.reader.special;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.reader.IncreasedPercentageReader;
import selnenor.vault.init.ModConfigs;

import java.text.DecimalFormat;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class ThirdAttackModifierReader extends IncreasedPercentageReader<Float> {
   public ThirdAttackModifierReader(String modifierName, int rgbColor) {
      super(modifierName, rgbColor);
   }

   @Override
   public MutableComponent getDisplay(
      VaultGearAttributeInstance<Float> attribute, VaultGearModifier.AffixType type
   ) {
      DecimalFormat format = new DecimalFormat("0");
      MutableComponent affixPrefix = new TextComponent("")
         .m_7220_(type.getAffixPrefixComponent(true));
      affixPrefix.m_7220_(new TextComponent("Every third attack deals "));
      // Scaling and formatting turn 0.4 into 40.0, which prints as "40%". A null attribute value
      // throws on unboxing.
      affixPrefix.m_7220_(
         new TextComponent(format.format(attribute.getValue().floatValue() * 100.0F) + "%")
            .m_130948_(
               Style.f_131099_
                  .m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"))
            )
      );
      affixPrefix.m_7220_(new TextComponent(" increased physical damage"));
      return affixPrefix.m_6270_(this.getColoredTextStyle());
   }
}
