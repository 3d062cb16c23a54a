/*
 * Renders a resource-location attribute as text made by a supplied formatter, and uses that text
 * for both tooltip lines and JSON output. The modifier name is empty, so the formatted value
 * stands alone, tinted with the reader's colored style.
 */
package selnenor.vault.gear.reader;

import com.google.gson.JsonArray;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class IdentifierValueModifierReader extends VaultGearModifierReader<ResourceLocation> {
    private final Function<ResourceLocation, String> formatter;

    public IdentifierValueModifierReader(int rgbColor, Function<ResourceLocation, String> formatter) {
        super("", rgbColor);
        this.formatter = formatter;
    }

    @Nullable
    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<ResourceLocation> instance, VaultGearModifier.AffixType type) {
        MutableComponent value = this.getValueDisplay(instance.getValue());
        // getValueDisplay here never returns null, so the null branch is reached only if an
        // override returns null.
        return value == null ? null : value.m_6270_(this.getColoredTextStyle());
    }

    @Nullable
    @Override
    public MutableComponent getValueDisplay(ResourceLocation value) {
        return new TextComponent(this.formatter.apply(value));
    }

    @Override
    protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<ResourceLocation> instance, VaultGearModifier.AffixType type) {
        // The JSON gets the plain formatted string with no color, the same text the display shows.
        out.add(this.formatter.apply(instance.getValue()));
    }
}
