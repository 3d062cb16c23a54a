package selnenor.vault.gear.attribute.type;

import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceGearAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceListGearAttribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Folds the values of both effect avoidance attributes (single effects and effect lists) into one
 * chance per effect: every value adds its chance to each effect it covers.
 */
public class EffectAvoidanceCombinedMerger<T> extends VaultGearAttributeTypeMerger<T, EffectAvoidanceCombinedMerger.Avoidances> {

    public static <T> EffectAvoidanceCombinedMerger<T> of() {
        return new EffectAvoidanceCombinedMerger<>();
    }

    @Override
    public Avoidances getBaseValue() {
        return Avoidances.empty();
    }

    @Override
    public Avoidances merge(Avoidances merged, T other) {
        if (other instanceof EffectAvoidanceGearAttribute single) {
            merged.add(single.getEffect(), single.getChance());
        } else if (other instanceof EffectAvoidanceListGearAttribute list) {
            list.getEffects().forEach(id -> {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
                if (effect != null) {
                    merged.add(effect, list.getChance());
                }
            });
        }
        return merged;
    }

    /** The summed avoidance chance of each effect. */
    public static class Avoidances {
        private final Map<MobEffect, Float> avoidanceChances = new HashMap<>();

        public static Avoidances empty() {
            return new Avoidances();
        }

        private void add(MobEffect effect, float chance) {
            this.avoidanceChances.merge(effect, chance, Float::sum);
        }

        /** Adds another set of chances to this one. */
        public void merge(Avoidances other) {
            other.avoidanceChances.forEach(this::add);
        }

        public Map<MobEffect, Float> getAvoidanceChances() {
            return this.avoidanceChances;
        }
    }
}
