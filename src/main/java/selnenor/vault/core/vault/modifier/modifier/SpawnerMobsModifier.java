/*
 * Holds one number, attempts, read through spawnerAttemptBonus; the modifier registers no
 * listeners of its own.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

/**
 * Vault spawners make more spawn attempts: the bonus per stack (see SpawnerBonuses).
 */
public class SpawnerMobsModifier extends VaultModifier<SpawnerMobsModifier.Properties> {
    public SpawnerMobsModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // attempts 0.5 with 3 stacks displays 150, with the sign dropped.
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted((int) Math.abs(props.getAttempts() * stacks * 100.0)));
    }

    /**
     * Returns the per-stack value; it is not multiplied by stacks here.
     */
    public double spawnerAttemptBonus() {
        return this.properties.getAttempts();
    }

    public static class Properties {
        @Expose
        private final double attempts;

        public Properties(double attempts) {
            this.attempts = attempts;
        }

        public double getAttempts() {
            return this.attempts;
        }
    }
}
