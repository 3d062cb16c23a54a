/*
 * Holds one number, pause, read through spawnerPauseBonus; the modifier registers no listeners of
 * its own.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import net.minecraft.resources.ResourceLocation;

/**
 * Changes how long vault spawners pause between waves: the bonus per stack (see SpawnerBonuses).
 */
public class SpawnerPauseModifier extends VaultModifier<SpawnerPauseModifier.Properties> {
    public SpawnerPauseModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // pause -0.25 with 2 stacks displays 50, since the sign is dropped.
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted((int) Math.abs(props.getPause() * stacks * 100.0)));
    }

    /**
     * Returns the per-stack value; it is not multiplied by stacks here.
     */
    public double spawnerPauseBonus() {
        return this.properties.getPause();
    }

    public static class Properties {
        @Expose
        private final double pause;

        public Properties(double pause) {
            this.pause = pause;
        }

        public double getPause() {
            return this.pause;
        }
    }
}
