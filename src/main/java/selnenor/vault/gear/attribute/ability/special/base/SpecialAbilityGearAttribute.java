package selnenor.vault.gear.attribute.ability.special.base;

/**
 * A gear line that changes how one ability works: which modification it makes and the value it
 * makes it with. Retired: old gear still carries such lines, and RetiredUniqueEffects converts
 * them by the kind of their modification and value.
 */
public class SpecialAbilityGearAttribute<M, V extends SpecialAbilityConfigValue> {
    private final M modification;
    private final V value;

    public SpecialAbilityGearAttribute(M modification, V value) {
        this.modification = modification;
        this.value = value;
    }

    public M getModification() {
        return this.modification;
    }

    public V getValue() {
        return this.value;
    }
}
