/*
 * Adds a configured set of modifiers to the vault each time its logical clock reaches a positive
 * multiple of intervalTicks. The check runs at the end of every server tick, and a value captured
 * by the lambda stops the same clock value from firing twice.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.TickEvent;

public class TickingModifierAdderModifier extends VaultModifier<TickingModifierAdderModifier.Properties> {
    public TickingModifierAdderModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        // A one-element array lets the lambda record the last time it fired. With intervalTicks
        // 200 it fires at 200, 400 and so on, even if the clock stays on one value for several
        // ticks.
        int[] lastTriggeredAt = {-1};
        CommonEvents.SERVER_TICK.at(TickEvent.Phase.END).register(context.getUUID(), data -> {
            int time = vault.get(Vault.CLOCK).get(TickClock.LOGICAL_TIME);

            // intervalTicks is used as a modulus, so it must be nonzero.
            if (time <= 0 || (time % this.properties.intervalTicks) != 0) {
                return;
            }

            if (time == lastTriggeredAt[0]) {
                return;
            }

            lastTriggeredAt[0] = time;

            // Ids missing from the registry are skipped. Each listed modifier is added once, with
            // a random source seeded from nano time.
            for (ResourceLocation modifierId : this.properties.modifiers) {
                VaultModifierRegistry.getOpt(modifierId)
                        .ifPresent(modifier -> vault.get(Vault.MODIFIERS)
                                .addModifier(modifier, 1, true, JavaRandom.ofNanoTime()));
            }
        });
    }

    public static class Properties {
        @Expose
        private final int intervalTicks;
        @Expose
        private final List<ResourceLocation> modifiers;

        public Properties(int intervalTicks, List<ResourceLocation> modifiers) {
            this.intervalTicks = intervalTicks;
            this.modifiers = modifiers;
        }
    }
}
