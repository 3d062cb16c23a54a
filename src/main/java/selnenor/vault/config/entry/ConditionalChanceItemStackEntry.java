/*
 * A chance-based item output that can be swapped for another output when a generated gear's
 * rarity, crafted flag and legendary flag match a Condition. The entry itself is the default
 * output, and conditionalOutputs maps conditions to replacements. resolve picks the first matching
 * replacement, or this entry. The rarity-aware createItemStack then rolls the chosen entry's
 * chance and builds the stack. addCondition and adjustChance return new instances instead of
 * changing this one.
 */
package selnenor.vault.config.entry;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.VaultGearRarity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.world.item.ItemStack;

public class ConditionalChanceItemStackEntry extends ChanceItemStackEntry {

    /**
     * Null is tolerated by canEverDrop, resolve and the rarity-aware createItemStack, which each
     * check for it.
     */
    @Expose
    private final Map<Condition, ChanceItemStackEntry> conditionalOutputs;

    public ConditionalChanceItemStackEntry(ItemStack stack, int min, int max, float chance) {
        super(stack, min, max, chance);
        this.conditionalOutputs = new HashMap<>();
    }

    public ConditionalChanceItemStackEntry(ChanceItemStackEntry defaultOutput) {
        super(defaultOutput.getMatchingStack(), defaultOutput.getMinCount(), defaultOutput.getMaxCount(), defaultOutput.getChance());
        this.conditionalOutputs = new HashMap<>();
    }

    public ConditionalChanceItemStackEntry(ChanceItemStackEntry defaultOutput, Map<Condition, ChanceItemStackEntry> conditionalOutputs) {
        super(defaultOutput.getMatchingStack(), defaultOutput.getMinCount(), defaultOutput.getMaxCount(), defaultOutput.getChance());
        this.conditionalOutputs = conditionalOutputs;
    }

    public ConditionalChanceItemStackEntry addCondition(Condition condition, ChanceItemStackEntry output) {
        // The map is copied, so the entry this is called on keeps its old conditions; a condition
        // equal to an existing key replaces that key's output.
        Map<Condition, ChanceItemStackEntry> newConditions = new HashMap<>(conditionalOutputs);
        newConditions.put(condition, output);
        return new ConditionalChanceItemStackEntry(this, newConditions);
    }

    public ChanceItemStackEntry getDefaultOutput() {
        // The entry is its own default, which is why resolve returns this and createItemStack
        // tests the result by identity.
        return this;
    }

    public boolean canEverDrop() {
        // True when the default can yield items, or when any conditional output exists, even if
        // those outputs have zero counts.
        return getMaxCount() > 0 || (this.conditionalOutputs != null && !this.conditionalOutputs.isEmpty());
    }

    public Map<Condition, ChanceItemStackEntry> getConditionalOutputs() {
        return Collections.unmodifiableMap(conditionalOutputs);
    }

    @Override
    public ItemStack createItemStack(Random rand) {
        // nextFloat() lies in [0, 1), so with chance 0.25 a roll of 0.3 gives an empty stack and
        // 0.1 carries on; chance 1.0 always passes and 0 never does.
        if (rand.nextFloat() >= getChance()) {
            return ItemStack.f_41583_;
        }

        return super.createItemStack(rand);
    }

    @Override
    public ConditionalChanceItemStackEntry adjustChance(float chance) {
        // The adjusted parent entry is rewrapped with the same map instance, so both entries share
        // one map.
        return new ConditionalChanceItemStackEntry(super.adjustChance(chance), conditionalOutputs);
    }

    public ItemStack createItemStack(Random rand, VaultGearRarity rarity, boolean isCrafted, boolean isLegendary) {
        // A broken config can leave conditionalOutputs null; fall back to the default output.
        if (conditionalOutputs == null) {
            VaultMod.LOGGER.error("A critical error occurred and your item was not generated to prevent a server crash. " +
                    "One of your configs is wrong, likely your recycler!"
            );
            return super.createItemStack(rand);
        }

        ChanceItemStackEntry resolved = resolve(rarity, isCrafted, isLegendary);

        // If no conditional override found, use self
        if (resolved == this) {
            // The one-argument form rolls this entry's own chance first.
            return this.createItemStack(rand);
        }

        // Check the conditional output's chance
        if (rand.nextFloat() >= resolved.getChance()) {
            return ItemStack.f_41583_;
        }

        return resolved.createItemStackIgnoreChance(rand);
    }

    public ChanceItemStackEntry resolve(VaultGearRarity rarity, boolean isCrafted, boolean isLegendary) {
        if (conditionalOutputs != null) {
            // The first matching entry in the map's iteration order wins; a HashMap defines no
            // order, so when two conditions can both match, which one wins depends on that order.
            for (Map.Entry<Condition, ChanceItemStackEntry> entry : conditionalOutputs.entrySet()) {
                if (entry.getKey().matches(rarity, isCrafted, isLegendary)) {
                    return entry.getValue();
                }
            }
        }

        return this;
    }

    /**
     * A filter in which each null field is a wildcard; the Boolean fields are boxed so they can
     * hold null.
     */
    public static class Condition {
        @Expose
        private final VaultGearRarity rarity;
        @Expose
        private final Boolean isCrafted;
        @Expose
        private final Boolean isLegendary;

        public Condition(VaultGearRarity rarity, Boolean isCraft, Boolean isLegendary) {
            this.rarity = rarity;
            this.isCrafted = isCraft;
            this.isLegendary = isLegendary;
        }

        public static Condition forRarity(VaultGearRarity rarity) {
            return new Condition(rarity, null, null);
        }

        public static Condition forCrafted(boolean isCraft) {
            return new Condition(null, isCraft, null);
        }

        public static Condition forLegendary(boolean isLegendary) {
            return new Condition(null, null, isLegendary);
        }

        /**
         * The crafted flag is always set here, while isLegendary may still be null and so match
         * anything.
         */
        public static Condition forAll(VaultGearRarity rarity, boolean isCraft, Boolean isLegendary) {
            return new Condition(rarity, isCraft, isLegendary);
        }

        /**
         * Example: forRarity(R) matches (R, true, false) because the unset flags pass, while
         * forCrafted(false) fails for any crafted item. The boxed Boolean fields are unboxed for
         * the != tests, so these compare values, not references.
         */
        public boolean matches(VaultGearRarity thisRarity, boolean thisCrafted, boolean thisLegendary) {
            // If a condition is null, that means it wasn't checked, so we match true

            // 1) If rarity is set but doesn't match, we fail.
            if (this.rarity != null && this.rarity != thisRarity) {
                return false;
            }

            // 2) If isCrafted is set but doesn't match, we fail.
            if (this.isCrafted != null && this.isCrafted != thisCrafted) {
                return false;
            }

            // 3) If isLegendary is set but doesn't match, we fail.
            if (this.isLegendary != null && this.isLegendary != thisLegendary) {
                return false;
            }

            // All set conditions have matched, or they weren't set.
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Condition condition = (Condition) o;
            return Objects.equals(rarity, condition.rarity) && Objects.equals(isCrafted, condition.isCrafted) && Objects.equals(isLegendary, condition.isLegendary);
        }

        @Override
        public int hashCode() {
            return Objects.hash(rarity, isCrafted, isLegendary);
        }
    }
}
