package selnenor.vault.snapshot;

import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The gear attributes a living entity has at one moment, kept per {@link StatSource}: worn gear, curios, skill
 * trees and vault modifiers. Besides the attributes it carries the Drip levels of the equipped gear and the values
 * of a worn greedy charm.
 *
 * <p>Built once by {@link AttributeSnapshotCalculator} and then only read; {@link #withSourceReplaced} gives a
 * changed copy.
 */
public class AttributeSnapshot {

    private final Map<String, List<VaultGearAttributeInstance<?>>> sources = new LinkedHashMap<>();
    private int heldDripLevels;
    private final List<Integer> wornDripLevels = new ArrayList<>();
    private float greedyCharmDamageBonus;
    private float greedyCharmDamageTakenReduction;

    public AttributeSnapshot() {
    }

    private AttributeSnapshot copy() {
        AttributeSnapshot copy = new AttributeSnapshot();
        this.sources.forEach((source, values) -> copy.sources.put(source, new ArrayList<>(values)));
        copy.heldDripLevels = this.heldDripLevels;
        copy.wornDripLevels.addAll(this.wornDripLevels);
        copy.greedyCharmDamageBonus = this.greedyCharmDamageBonus;
        copy.greedyCharmDamageTakenReduction = this.greedyCharmDamageTakenReduction;
        return copy;
    }

    /** The sources that gave at least one attribute, in the order they were added. */
    public Set<String> getSources() {
        return Collections.unmodifiableSet(this.sources.keySet());
    }

    public <T> void addAttributeValue(String source, VaultGearAttribute<T> attribute, T value) {
        this.addAttributeInstance(source, new VaultGearAttributeInstance<>(attribute, value));
    }

    public void addAttributeInstance(String source, VaultGearAttributeInstance<?> instance) {
        this.sources.computeIfAbsent(source, key -> new ArrayList<>()).add(instance);
    }

    /** Every value of the attribute, from all sources, folded by the merger. */
    public <T, V> V getAttributeValue(VaultGearAttribute<T> attribute, VaultGearAttributeTypeMerger<T, V> merger) {
        V merged = merger.getBaseValue();
        for (List<VaultGearAttributeInstance<?>> values : this.sources.values()) {
            merged = merge(values, attribute, merger, merged);
        }
        return merged;
    }

    /** The values of the attribute given by one source, folded by the merger. */
    public <T, V> V getSourceValue(String source, VaultGearAttribute<T> attribute, VaultGearAttributeTypeMerger<T, V> merger) {
        return merge(this.sources.getOrDefault(source, List.of()), attribute, merger, merger.getBaseValue());
    }

    public <T> List<T> getAttributeValueList(VaultGearAttribute<T> attribute) {
        return this.getAttributeValue(attribute, VaultGearAttributeTypeMerger.asList());
    }

    private static <T, V> V merge(List<VaultGearAttributeInstance<?>> values, VaultGearAttribute<T> attribute,
                                  VaultGearAttributeTypeMerger<T, V> merger, V merged) {
        for (VaultGearAttributeInstance<?> instance : values) {
            if (instance.getAttribute() == attribute) {
                merged = merger.merge(merged, attribute.getType().cast(instance.getValue()));
            }
        }
        return merged;
    }

    /**
     * A copy of this snapshot in which the source holds nothing until {@code refill} adds to the copy again; this
     * snapshot stays as it is.
     */
    public AttributeSnapshot withSourceReplaced(String source, Consumer<AttributeSnapshot> refill) {
        AttributeSnapshot copy = this.copy();
        copy.sources.remove(source);
        refill.accept(copy);
        return copy;
    }

    public void addHeldDripLevels(int levels) {
        this.heldDripLevels += levels;
    }

    public int getHeldDripLevels() {
        return this.heldDripLevels;
    }

    public void addWornDripLevel(int level) {
        this.wornDripLevels.add(level);
    }

    public List<Integer> getWornDripLevels() {
        return Collections.unmodifiableList(this.wornDripLevels);
    }

    public void setGreedyCharm(float damageBonus, float damageTakenReduction) {
        this.greedyCharmDamageBonus = damageBonus;
        this.greedyCharmDamageTakenReduction = damageTakenReduction;
    }

    public float getGreedyCharmDamageBonus() {
        return this.greedyCharmDamageBonus;
    }

    public float getGreedyCharmDamageTakenReduction() {
        return this.greedyCharmDamageTakenReduction;
    }
}
