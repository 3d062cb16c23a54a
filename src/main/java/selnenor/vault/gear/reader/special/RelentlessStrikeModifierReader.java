/*
 * Renders the Relentless Strike modifier as a tooltip line giving the attack damage gained per hit
 * on a mob. The float attribute is read as a fraction and shown as a whole percentage. The stack
 * limit of 9 and the duration of 8 seconds are fixed text, not read from the attribute.
 */
package selnenor.vault.gear.reader.special;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.reader.IncreasedPercentageReader;
import selnenor.vault.init.ModConfigs;

import java.text.DecimalFormat;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

public class RelentlessStrikeModifierReader extends IncreasedPercentageReader<Float> {
   public RelentlessStrikeModifierReader(String modifierName, int rgbColor) {
      super(modifierName, rgbColor);
   }

   @Override
   public MutableComponent getDisplay(
      VaultGearAttributeInstance<Float> attribute, VaultGearModifier.AffixType type
   ) {
      // A new pattern "0" formatter is made on each call. For example, 0.15 scales to 15.0 and
      // shows as "15%"; any fraction left after scaling is rounded half-even.
      DecimalFormat format = new DecimalFormat("0");
      MutableComponent affixPrefix = new TextComponent("")
         .m_7220_(type.getAffixPrefixComponent(true));
      affixPrefix.m_7220_(new TextComponent("Attacking a mob increases your attack damage by "));
      // The percentage uses a fixed colour number, unlike the stack count and duration, which take
      // the config-driven unique highlight colour. A null attribute value throws on unboxing.
      affixPrefix.m_7220_(
         new TextComponent(format.format(attribute.getValue().floatValue() * 100.0F) + "%").m_130948_(
            Style.f_131099_.m_131148_(TextColor.m_131266_(16755200))
         )
      );
      affixPrefix.m_7220_(new TextComponent(", this effect can stack up to "));
      affixPrefix.m_7220_(
         new TextComponent("9").m_130948_(Style.f_131099_
            .m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight")))
      );
      affixPrefix.m_7220_(new TextComponent(" times and lasts for "));
      affixPrefix.m_7220_(
         new TextComponent("8 seconds")
            .m_130948_(
               Style.f_131099_
                  .m_131148_(
                     ModConfigs.COLORS.getColor("uniqueHighlight")
                  )
            )
      );
      return affixPrefix.m_6270_(this.getColoredTextStyle());
   }
}
