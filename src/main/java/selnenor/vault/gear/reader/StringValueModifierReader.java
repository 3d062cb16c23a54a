/*
 * Renders a string attribute through a supplied formatter and shows only the formatted text in the
 * reader's colored style, since the modifier name is empty. The same formatter output goes into
 * the JSON text elements, without color.
 */
package selnenor.vault.gear.reader;

import com.google.gson.JsonArray;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

public class StringValueModifierReader extends VaultGearModifierReader<String> {
    private final Function<String, String> formatter;

    public StringValueModifierReader(int rgbColor, Function<String, String> formatter) {
        super("", rgbColor);
        this.formatter = formatter;
    }

    @Nullable
    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<String> instance, VaultGearModifier.AffixType type) {
        MutableComponent value = this.getValueDisplay(instance.getValue());
        // getValueDisplay here always builds a component, so the null branch matters only if an
        // override returns null.
        return value == null ? null : value.m_6270_(this.getColoredTextStyle());
    }

    @Nullable
    @Override
    public MutableComponent getValueDisplay(String value) {
        return new TextComponent(this.formatter.apply(value));
    }

    @Override
    protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<String> instance, VaultGearModifier.AffixType type) {
        out.add(this.formatter.apply(instance.getValue()));
    }
}
