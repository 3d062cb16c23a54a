/*
 * Holds the layout shared by the number readers, which supply only formatNumber. The tooltip
 * component and the JSON text elements are built from the same parts: the affix prefix chosen by
 * whether the value is non-negative, the sign character, the formatted number and the name.
 */
package selnenor.vault.gear.reader;

import com.google.gson.JsonArray;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * Shared shape of the number readers: "[affix prefix]+value Name", the sign taken from the value.
 */
abstract class NumberModifierReader<T extends Number> extends VaultGearModifierReader<T> {
    protected NumberModifierReader(String modifierName, int rgbColor) {
        super(modifierName, rgbColor);
    }

    protected abstract String formatNumber(T value);

    /**
     * Zero and every value above it get "+". Because formatNumber gives magnitudes, this method is
     * where the sign comes from.
     */
    protected String sign(T value) {
        return value.doubleValue() >= 0.0 ? "+" : "-";
    }

    @Nullable
    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
        T value = instance.getValue();
        // The prefix uses the same non-negative test as sign, so the two agree unless a subclass
        // overrides sign.
        return new TextComponent("")
                .m_7220_(type.getAffixPrefixComponent(value.doubleValue() >= 0.0))
                .m_130946_(this.sign(value))
                .m_7220_(this.getValueDisplay(value))
                .m_130946_(" " + this.getModifierName())
                .m_6270_(this.getColoredTextStyle());
    }

    @Nullable
    @Override
    public MutableComponent getValueDisplay(T value) {
        return new TextComponent(this.formatNumber(value));
    }

    @Override
    protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<T> instance, VaultGearModifier.AffixType type) {
        T value = instance.getValue();
        out.add(type.getAffixPrefix(value.doubleValue() >= 0.0));
        // Sign and number share one element and the name with its leading space takes another,
        // matching the text the component path shows.
        out.add(this.sign(value) + this.formatNumber(value));
        out.add(" " + this.getModifierName());
    }
}
