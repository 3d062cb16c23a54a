package selnenor.vault.gear.attribute.ability.special;

/**
 * The special ability modification that made the entropy ability poison what it hits, its value
 * being the poison's strength. Retired: RetiredUniqueEffects turns such lines into Plague Bearer.
 */
public class EntropyPoisonModification {
}
