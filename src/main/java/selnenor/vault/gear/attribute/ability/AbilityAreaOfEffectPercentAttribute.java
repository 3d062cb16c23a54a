package selnenor.vault.gear.attribute.ability;

/**
 * Gear attribute for the share by which one ability's area of effect grows (or shrinks). Retired:
 * old gear still carries it, and RetiredUniqueEffects turns it into the unique effect that took
 * its place.
 */
public class AbilityAreaOfEffectPercentAttribute extends AbilityFloatValueAttribute {
    public AbilityAreaOfEffectPercentAttribute(String abilityKey, float amount) {
        super(abilityKey, amount);
    }
}
