/*
 * Rolls a random gear modifier for a vault god. Each god maps to a weighted list of entries, and
 * each entry gives an attribute id with a min, a max and a step. getRandomModifierForGod picks an
 * entry by weight, picks a value on the grid of steps from min upward, and resolves the attribute
 * from VaultGearAttributeRegistry. The result is wrapped in a ModifierInfo. The defaults cover
 * four gods with three attributes each at equal weight.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.init.ModGearAttributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class GodCharmConfig extends Config {

    @Expose
    private Map<VaultGod, GodEntry> gods;

    @Override
    public String getName() {
        return "god_charm";
    }

    @Override
    protected void reset() {
        // Each default attribute has weight 10, so the three within a god are equally likely; the
        // float arguments are min, max and step in that order.
        this.gods = new HashMap<>();

        GodEntry idona = new GodEntry();
        idona.add(ModGearAttributes.DAMAGE_INCREASE.getRegistryName(), 0.5f, 2.5f, 0.5f, 10);
        idona.add(ModGearAttributes.ABILITY_POWER_PERCENT.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        idona.add(ModGearAttributes.SOUL_QUANTITY.getRegistryName(), 1f, 4f, 1f, 10);
        gods.put(VaultGod.IDONA, idona);

        GodEntry tenos = new GodEntry();
        tenos.add(ModGearAttributes.MANA_REGEN_ADDITIVE_PERCENTILE.getRegistryName(), 2.0f, 6.0f, 1.0f, 10);
        tenos.add(ModGearAttributes.MANA_ADDITIVE_PERCENTILE.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        tenos.add(ModGearAttributes.AREA_OF_EFFECT.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        gods.put(VaultGod.TENOS, tenos);

        GodEntry velara = new GodEntry();
        velara.add(ModGearAttributes.HEALTH_PERCENTILE.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        velara.add(ModGearAttributes.HEALING_EFFECTIVENESS.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        velara.add(ModGearAttributes.EFFECT_AVOIDANCE.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        gods.put(VaultGod.VELARA, velara);

        GodEntry wendarr = new GodEntry();
        wendarr.add(ModGearAttributes.COOLDOWN_REDUCTION.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        wendarr.add(ModGearAttributes.EFFECT_DURATION.getRegistryName(), 0.25f, 0.75f, 0.25f, 10);
        // With step 0.1 from 0.5 to 1, steps comes out as 5, so a randomStep of 3 gives 0.5 + 3 ×
        // 0.1, about 0.8.
        wendarr.add(ModGearAttributes.MOVEMENT_SPEED.getRegistryName(), 0.5f, 1f, 0.1f, 10);
        gods.put(VaultGod.WENDARR, wendarr);
    }

    /**
     * Returns null, not an empty result, for a god without an entry, and also when that god's list
     * yields nothing; hasGod tests for an entry beforehand.
     */
    public ModifierInfo getRandomModifierForGod(VaultGod god, RandomSource random) {
        GodEntry godEntry = gods.get(god);

        if (godEntry == null) {
            return null;
        }

        return godEntry.getRandomModifier(random);
    }

    /**
     * Unmodifiable view backed by the live key set, so later changes to gods show through it.
     */
    public Set<VaultGod> getGodNames() {
        return Collections.unmodifiableSet(gods.keySet());
    }

    public boolean hasGod(VaultGod god) {
        return gods.containsKey(god);
    }

    public static class GodEntry {
        @Expose
        private WeightedList<ModifierEntry> modifiers;

        public GodEntry() {
            this.modifiers = new WeightedList<>();
        }

        public void add(ResourceLocation attributeId, float min, float max, float step, int weight) {
            ModifierEntry entry = new ModifierEntry(attributeId, min, max, step);
            modifiers.add(entry, weight);
        }

        /**
         * Returns null both for an empty list and when getRandom produces no entry.
         */
        public ModifierInfo getRandomModifier(RandomSource random) {
            if (modifiers.isEmpty()) {
                return null;
            }

            Optional<ModifierEntry> randomEntry = modifiers.getRandom(random);

            if (randomEntry.isEmpty()) {
                return null;
            }

            ModifierEntry entry = randomEntry.get();
            // The cast truncates: min 0.5, max 2.5, step 0.5 gives steps = 4 and the call
            // nextInt(5). A range that is not a whole number of steps drops the remainder, so 0 to
            // 1 with step 0.3 gives 3 steps and the grid stops near 0.9.
            int steps = (int) ((entry.max - entry.min) / entry.step);
            int randomStep = random.nextInt(steps + 1);
            // The value is always min plus a whole number of steps, so it stays on the grid from
            // min upward.
            float baseValue = entry.min + (randomStep * entry.step);

            // The attribute is looked up in the registry at roll time rather than stored in
            // config, and the ModifierInfo carries both the id and the lookup result.
            VaultGearAttribute<?> attribute = VaultGearAttributeRegistry.getAttribute(entry.attributeId);
            return new ModifierInfo(entry.attributeId, attribute, baseValue, entry);
        }
    }

    public static class ModifierEntry {
        @Expose
        public ResourceLocation attributeId;
        @Expose
        public float min;
        @Expose
        public float max;
        @Expose
        public float step;

        public ModifierEntry(ResourceLocation attributeId, float min, float max, float step) {
            this.attributeId = attributeId;
            this.min = min;
            this.max = max;
            this.step = step;
        }
    }

    /**
     * Holds the rolled baseValue beside its source entry, so min, max and step are read through to
     * that ModifierEntry rather than copied.
     */
    public static class ModifierInfo {
        private final ResourceLocation attributeId;
        private final VaultGearAttribute<?> attribute;
        private final float baseValue;
        private final ModifierEntry entry;

        public ModifierInfo(ResourceLocation attributeId, VaultGearAttribute<?> attribute, float baseValue, ModifierEntry entry) {
            this.attributeId = attributeId;
            this.attribute = attribute;
            this.baseValue = baseValue;
            this.entry = entry;
        }

        public ResourceLocation getAttributeId() {
            return attributeId;
        }

        public VaultGearAttribute<?> getAttribute() {
            return attribute;
        }

        public float getBaseValue() {
            return baseValue;
        }

        public float getMinValue() {
            return entry.min;
        }

        public float getMaxValue() {
            return entry.max;
        }

        public float getStepValue() {
            return entry.step;
        }
    }
}
