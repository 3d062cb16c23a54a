package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.resources.ResourceLocation;

/**
 * Adds (or with a negative amount, takes) time on the vault clock, once per stack: stacks the
 * vault starts with add it as the clock starts, stacks added later add it when added.
 */
public class VaultTimeModifier extends VaultModifier<VaultTimeModifier.Properties> {
    public VaultTimeModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted(Math.abs(props.getTimeAddedTicks() * stacks / 20)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        // Only before the clock first ran; a started vault that is loaded again keeps its time.
        vault.ifPresent(Vault.CLOCK, clock -> {
            if (clock.get(TickClock.GLOBAL_TIME) == 0) {
                this.addTime(clock);
            }
        });
    }

    @Override
    public void onVaultAdd(VirtualWorld world, Vault vault, ModifierContext context) {
        vault.ifPresent(Vault.CLOCK, clock -> {
            if (clock.get(TickClock.GLOBAL_TIME) > 0) {
                this.addTime(clock);
            }
        });
    }

    private void addTime(TickClock clock) {
        if (!clock.has(TickClock.INFINITE)) {
            clock.set(TickClock.DISPLAY_TIME, Math.max(clock.get(TickClock.DISPLAY_TIME) + this.properties.getTimeAddedTicks(), 0));
        }
    }

    public static class Properties {
        @Expose
        private final int timeAddedTicks;

        public Properties(int timeAddedTicks) {
            this.timeAddedTicks = timeAddedTicks;
        }

        public int getTimeAddedTicks() {
            return this.timeAddedTicks;
        }
    }
}
