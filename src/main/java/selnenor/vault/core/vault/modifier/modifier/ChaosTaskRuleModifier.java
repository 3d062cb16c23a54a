/*
 * Holds four chaos-task tuning values and offers sumOver, which adds one chosen value across every
 * unexpired modifier of this type on a vault, so stacked modifiers combine additively.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;

import java.util.Optional;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.ResourceLocation;

import static java.util.function.Predicate.not;

public class ChaosTaskRuleModifier extends VaultModifier<ChaosTaskRuleModifier.Properties> {
    
    public ChaosTaskRuleModifier(ResourceLocation name, Properties properties, Display display) {
        super(name, properties, display);
    }

    /**
     * Skips expired entries and entries with no modifier, sums in double, then casts to float;
     * with no matching modifiers the result is 0. Example: two modifiers with taskTimePercent 0.1
     * and 0.25 give 0.35 from sumOver(vault, Properties::getTaskTimePercent).
     */
    public static float sumOver(Vault vault, ToDoubleFunction<Properties> rule) {
        return (float) vault.get(Vault.MODIFIERS).getEntries().stream()
            .filter(not(Modifiers.Entry::hasExpired))
            .map(Modifiers.Entry::getModifier)
            .flatMap(Optional::stream)
            .filter(ChaosTaskRuleModifier.class::isInstance)
            .map(ChaosTaskRuleModifier.class::cast)
            .mapToDouble(modifier -> rule.applyAsDouble(modifier.properties()))
            .sum();
    }

    /**
     * All four values are final and set only by the constructor, so a modifier's rules cannot
     * change after loading.
     */
    public static class Properties {
        @Expose // how much time to give to complete a chaos task
        private final float taskTimePercent;
        @Expose // how much chaos objective count is carried over to new objectives
        private final float carryOverPercent;
        @Expose // chance of the task becoming a mystery task
        private final float mysteryChance;
        @Expose // how much of all the required objectives you need to complete
        private final float taskTargetPercent;

        public Properties(float taskTimePercent, float carryOverPercent, float mysteryChance, float taskTargetPercent) {
            this.taskTimePercent = taskTimePercent;
            this.carryOverPercent = carryOverPercent;
            this.mysteryChance = mysteryChance;
            this.taskTargetPercent = taskTargetPercent;
        }

        public float getTaskTimePercent() {
            return taskTimePercent;
        }

        public float getCarryOverPercent() {
            return carryOverPercent;
        }

        public float getMysteryChance() {
            return mysteryChance;
        }

        public float getTaskTargetPercent() {
            return taskTargetPercent;
        }
    }
}
