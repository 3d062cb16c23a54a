/*
 * Sums two spawner bonuses from a vault's active modifiers. Extra attempts come from
 * MobPowerModifier and SpawnerMobsModifier, and pause comes from SpawnerPauseModifier. Each
 * modifier's bonus is multiplied by its count of live entries.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.modifier.MobPowerModifier;
import selnenor.vault.core.vault.modifier.modifier.SpawnerMobsModifier;
import selnenor.vault.core.vault.modifier.modifier.SpawnerPauseModifier;

/**
 * The spawner bonuses a vault's modifiers grant, summed in one place. Each modifier counts once
 * per live entry, so stacked modifiers add up.
 */
public final class SpawnerBonuses {
    private SpawnerBonuses() {
    }

    /** Extra spawner attempts from every {@code MobPowerModifier} and {@code SpawnerMobsModifier}. */
    public static double attempts(final Vault vault) {
        // A vault with no modifiers component gets 0 rather than an error.
        if (!vault.has(Vault.MODIFIERS)) return 0.0;
        Modifiers modifiers = vault.get(Vault.MODIFIERS);
        double extra = 0.0;
        for (MobPowerModifier modifier : modifiers.getModifiersOfType(MobPowerModifier.class)) {
            // Example: a MobPowerModifier giving 0.5 with two live entries adds 1.0, and a
            // SpawnerMobsModifier giving 1.0 with one entry brings the total to 2.0.
            extra += modifier.spawnerAttemptBonus() * modifiers.countLiveEntries(modifier);
        }
        for (SpawnerMobsModifier modifier : modifiers.getModifiersOfType(SpawnerMobsModifier.class)) {
            extra += modifier.spawnerAttemptBonus() * modifiers.countLiveEntries(modifier);
        }
        return extra;
    }

    /** Total spawner pause bonus from {@code SpawnerPauseModifier}. */
    public static double pause(final Vault vault) {
        if (!vault.has(Vault.MODIFIERS)) return 0.0;
        Modifiers modifiers = vault.get(Vault.MODIFIERS);
        double cut = 0.0;
        for (SpawnerPauseModifier modifier : modifiers.getModifiersOfType(SpawnerPauseModifier.class)) {
            // Summed the same way as attempts: the bonus times the live entries, over every
            // SpawnerPauseModifier.
            cut += modifier.spawnerPauseBonus() * modifiers.countLiveEntries(modifier);
        }
        return cut;
    }
}
