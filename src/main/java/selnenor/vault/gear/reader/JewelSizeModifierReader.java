/*
 * Shows a jewel size as usual when it is zero or positive. A negative size is instead shown as
 * extra capacity granted, using a separate sentence reader in its own color. Display and
 * serialization use the same test, so both outputs agree.
 */
package selnenor.vault.gear.reader;

import com.google.gson.JsonObject;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;

import javax.annotation.Nonnull;

import net.minecraft.network.chat.MutableComponent;

public class JewelSizeModifierReader extends IntegerModifierReader {
    private final IntegerValueModifierReader addedCapacityReader;

    public JewelSizeModifierReader(int sizeRgb, int addedCapacityRgb) {
        super("Size", sizeRgb);
        // The value is negated for the text, so a size of -3 reads "Grants 3 extra capacity" with
        // the number highlighted.
        this.addedCapacityReader = new IntegerValueModifierReader(addedCapacityRgb, value -> String.valueOf(-value), capacity -> "Grants <$uniqueHighlight>" + capacity + "<reset> extra capacity");
    }

    @Override
    public MutableComponent getDisplay(VaultGearAttributeInstance<Integer> instance, VaultGearModifier.AffixType type) {
        return addsCapacity(instance) ? this.addedCapacityReader.getDisplay(instance, type) : super.getDisplay(instance, type);
    }

    @Nonnull
    @Override
    public JsonObject serializeDisplay(VaultGearAttributeInstance<Integer> instance, VaultGearModifier.AffixType type) {
        return addsCapacity(instance) ? this.addedCapacityReader.serializeDisplay(instance, type) : super.serializeDisplay(instance, type);
    }

    private static boolean addsCapacity(VaultGearAttributeInstance<Integer> instance) {
        // Zero counts as a plain size, not as added capacity.
        return instance.getValue() < 0;
    }
}
