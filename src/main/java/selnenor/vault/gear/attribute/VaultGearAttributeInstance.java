/*
 * Holds one attribute paired with one value, and moves that pair over the network and into display
 * text. The attribute supplies everything type-specific: its type writes and reads the value, and
 * its reader builds the display line, so this class only routes calls. On the wire a pair is the
 * attribute's registry identifier followed by the value. read looks that identifier up in
 * VaultGearAttributeRegistry before decoding, and returns null for an unknown one.
 */
package selnenor.vault.gear.attribute;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.data.VaultGearData;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * One value of one attribute kept on a piece of gear.
 */
public class VaultGearAttributeInstance<T> {
    /**
     * Fixed for the instance's life; only the value can be replaced, through setValue.
     */
    private final VaultGearAttribute<T> attribute;
    private T value;

    public VaultGearAttributeInstance(VaultGearAttribute<T> attribute, T value) {
        this.attribute = attribute;
        this.value = value;
    }

    /**
     * Pairs a value of unknown type with its attribute; the attribute's type casts the value.
     */
    public static <T> VaultGearAttributeInstance<T> cast(VaultGearAttribute<T> attribute, Object value) {
        return new VaultGearAttributeInstance<>(attribute, attribute.getType().cast(value));
    }

    public VaultGearAttribute<T> getAttribute() {
        return this.attribute;
    }

    public T getValue() {
        return this.value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Optional<MutableComponent> getDisplay(VaultGearData data, VaultGearModifier.AffixType type, ItemStack stack, boolean displayDetail) {
        // A reader may return null for a line it does not show, so the result is wrapped rather
        // than passed on.
        return Optional.ofNullable(this.attribute.getReader().getDisplay(this, data, type, stack, displayDetail));
    }

    /**
     * The display line; a compact one (the reader's short form) when asked for.
     */
    public Optional<MutableComponent> getDisplay(VaultGearData data, VaultGearModifier.AffixType type, ItemStack stack, boolean displayDetail, boolean compact) {
        if (compact) {
            // The compact form takes only the instance and the affix type; data, stack and
            // displayDetail are ignored on this path.
            return Optional.ofNullable(this.attribute.getReader().getCompactDisplay(this, type));
        }
        return this.getDisplay(data, type, stack, displayDetail);
    }

    public void write(BitBuffer buf) {
        // The identifier must come first, because read needs it to find the type that decodes the
        // value.
        buf.writeIdentifier(this.attribute.getRegistryName());
        this.attribute.getType().writeValue(buf, this.value);
    }

    @Nullable
    public static VaultGearAttributeInstance<?> read(BitBuffer buf) {
        VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(buf.readIdentifier());
        return attribute == null ? null : readValue(buf, attribute);
    }

    private static <T> VaultGearAttributeInstance<T> readValue(BitBuffer buf, VaultGearAttribute<T> attribute) {
        // Split out so the wildcard attribute from read binds to T, letting its type's decoded
        // value and the attribute build one instance.
        return new VaultGearAttributeInstance<>(attribute, attribute.getType().readValue(buf));
    }

    @Override
    public String toString() {
        return "VaultGearAttributeInstance{" + this.attribute.getRegistryName() + "=" + this.value + "}";
    }
}
