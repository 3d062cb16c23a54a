package selnenor.vault.gear.data;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;

import java.util.Optional;

/**
 * Interface for non-mutable access of public instance data.
 */
public interface ReadOnlyGearData {
    /**
     * Merges all values for the given attribute using the provided function.
     * <br><br>
     * <b>Thread safety</b><br>
     * See the <i>thread safety</i> note in {@link VaultGearData}.
     *
     * See {@link VaultGearAttributeTypeMerger} for implementing.
     *
     * @param attribute the attribute to get
     * @param merger the merging function
     * @return value which results from applying the merging function to all
     * values for this attribute
     */
    <T, V> V get(VaultGearAttribute<T> attribute, VaultGearAttributeTypeMerger<T, V> merger);

    /**
     * Gets the first value for the attribute that is found.
     * <br><br>
     * <b>Thread safety</b><br>
     * See the <i>thread safety</i> note in {@link VaultGearData}.
     *
     * @param attribute the attribute to get
     * @return attribute value, or empty if not found
     */
    <T> Optional<T> getFirstValue(VaultGearAttribute<T> attribute);

    /**
     * Whether any value exists for the attribute. Unlike getFirstValue, the value itself is not
     * returned.
     */
    boolean hasAttribute(VaultGearAttribute<?> attribute);

    /**
     * @return <code>true</code> if gear is modifiable
     */
    boolean isModifiable();

    /**
     * @return <code>true</code> if gear already has an imbued modifier
     */
    boolean isImbued();
}
