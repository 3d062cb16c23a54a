/*
 * Renders the flag modifier that lets thorns trigger lucky hits as a single tooltip line. The line
 * is the same whatever the attribute holds, because the Boolean value is never read. Of its three
 * phrases, two take colours from the COLORS config and one uses a fixed colour number.
 */
package selnenor.vault.gear.reader.special;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.reader.FlagModifierReader;
import selnenor.vault.init.ModConfigs;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

public class LuckyThornsModifierReader extends FlagModifierReader {
   public LuckyThornsModifierReader(String modifierName, int rgbColor) {
      super(modifierName, rgbColor);
   }

   @Override
   public MutableComponent getDisplay(
      VaultGearAttributeInstance<Boolean> attribute, VaultGearModifier.AffixType type
   ) {
      MutableComponent affixPrefix = new TextComponent("").m_7220_(type.getAffixPrefixComponent(true));
      affixPrefix.m_7220_(
         new TextComponent("Thorns ")
            .m_130948_(Style.f_131099_
               .m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight")))
      );
      affixPrefix.m_7220_(
         new TextComponent("can now trigger ")
            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(14901010)))
      );
      affixPrefix.m_7220_(
         new TextComponent("Lucky Hits")
            .m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("luckyHit")))
      );
      // The root itself is returned because each piece was appended to it in place and the return
      // values were discarded.
      return affixPrefix.m_6270_(this.getColoredTextStyle());
   }
}
