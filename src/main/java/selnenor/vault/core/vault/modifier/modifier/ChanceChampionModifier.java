/*
 * Raises the chance that a vault mob is promoted to champion. initServer registers a listener on
 * the champion promotion event under the context's UUID. Each promotion that passes the listener's
 * checks gets the context's chance added to its probability.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.reputation.ScalarReputationProperty;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Mobs of the vault's world are more likely to become champions: the chance per stack is added
 * to the promotion probability of each mob.
 */
public class ChanceChampionModifier extends VaultModifier<ChanceChampionModifier.Properties> {
    public ChanceChampionModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);
        // Shown as a whole-number percent of chance times stacks with the sign dropped: a chance
        // of 0.5 with 3 stacks shows 150.
        this.setDescriptionFormatter((t, props, stacks) -> t.formatted((int) Math.abs(props.chance * stacks * 100.0F)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.CHAMPION_PROMOTE.register(context.getUUID(), data -> {
            // The listener hears every promotion, so it first filters out other worlds, mobs
            // immune to this modifier and, when the context has a target, entities that do not
            // match it.
            if (data.getEntity().f_19853_ != world) return;
            if (IModifierImmunity.of(data.getEntity()).test(this)) return;
            if (context.hasTarget() && !context.getTarget().equals(data.getEntity().m_142081_())) return;

            // Every registered listener adds its own chance, so two registrations at 0.1 raise a
            // probability of 0.2 to 0.4; the result is not capped here.
            data.setProbability(data.getProbability() + this.properties.getChance(context));
        });
    }

    public static class Properties {
        @Expose
        private final float chance;
        @Expose
        @Nullable
        private final ScalarReputationProperty reputation;

        public Properties(float chance, @Nullable ScalarReputationProperty reputation) {
            this.chance = chance;
            this.reputation = reputation;
        }

        /**
         * The chance for the context, scaled by its target's reputation when configured.
         */
        public float getChance(ModifierContext context) {
            return this.reputation != null ? this.reputation.apply(this.chance, context) : this.chance;
        }
    }
}
