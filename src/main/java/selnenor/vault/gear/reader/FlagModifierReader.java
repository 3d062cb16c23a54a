/*
 * Renders a Boolean attribute for tooltips and for JSON text. All three display paths test the
 * value with Boolean.TRUE.equals, so false and a null value are treated alike and produce no
 * output.
 */
package selnenor.vault.gear.reader;

import com.google.gson.JsonArray;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * A flag shows its name while set and nothing while unset.
 */
public class FlagModifierReader extends VaultGearModifierReader<Boolean> {
    public FlagModifierReader(String modifierName, int rgbColor) {
        super(modifierName, rgbColor);
    }

    @Nullable
    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<Boolean> instance, VaultGearModifier.AffixType type) {
        if (!Boolean.TRUE.equals(instance.getValue())) {
            return null;
        }
        // The affix prefix is asked for with true in every case, whereas the number readers pass
        // the test of whether the value is non-negative.
        return new TextComponent("").m_7220_(type.getAffixPrefixComponent(true)).m_130946_(this.getModifierName()).m_6270_(this.getColoredTextStyle());
    }

    @Nullable
    @Override
    public MutableComponent getValueDisplay(Boolean value) {
        return Boolean.TRUE.equals(value) ? new TextComponent(this.getModifierName()) : null;
    }

    @Override
    protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<Boolean> instance, VaultGearModifier.AffixType type) {
        if (Boolean.TRUE.equals(instance.getValue())) {
            // Adds two elements, prefix and name, where NumberModifierReader adds three; an unset
            // flag adds none.
            out.add(type.getAffixPrefix(true));
            out.add(this.getModifierName());
        }
    }
}
