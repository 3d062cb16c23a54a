/*
 * Gathers the etching modifiers on the gear an entity wears, picks the strongest roll of a given
 * etching, and edits, formats and applies etching values. Reads go through getWornEtchingRolls,
 * which rebuilds the list from the equipment slots at most once per game tick per entity and
 * shares it through a cache. Values may be single objects, Pairs or Throuples; partsOf splits them
 * so that mainNumber and withMainNumber pick the same component to compare or replace. The
 * remaining helpers map an etching id to its attribute, fill description placeholders with rolled
 * values, and apply a rolled effect to a target.
 */
package selnenor.vault.gear.etching;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.effect.VulnerableEffect;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.tooltip.RollText;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.Throuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class EtchingHelper {
    /**
     * Shared by every caller. An entry is reused only during the tick stored in it, and weak keys
     * let entities that are no longer referenced fall out of the map.
     */
    private static final Map<LivingEntity, WornEtchingRolls> WORN_ROLLS_BY_ENTITY = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Keeps only rolls whose attribute is this exact instance, compared by identity, which is what
     * makes the unchecked cast to T hold. Returns an empty list when nothing matching is worn.
     */
    public static <T> List<VaultGearAttributeInstance<T>> getEtchings(
            LivingEntity entity, VaultGearAttribute<T> attribute) {
        List<VaultGearAttributeInstance<T>> etchings = new ArrayList<>();

        for (WornEtchingRoll worn : getWornEtchingRolls(entity)) {
            if (worn.roll().getAttribute() == attribute) {
                etchings.add((VaultGearAttributeInstance<T>) worn.roll());
            }
        }

        return etchings;
    }

    public static List<WornEtchingRoll> getWornEtchingRolls(LivingEntity entity) {
        long gameTime = entity.f_19853_.m_46467_();
        WornEtchingRolls cached = WORN_ROLLS_BY_ENTITY.get(entity);
        // A cache hit needs the same game time, so gear changed earlier in this tick shows up only
        // on the next tick. Returning the cached list is possible because readWornEtchingRolls
        // always builds it immutable.
        if (cached != null && cached.gameTime() == gameTime) {
            return cached.rolls();
        } else {
            List<WornEtchingRoll> rolls = readWornEtchingRolls(entity);
            WORN_ROLLS_BY_ENTITY.put(entity, new WornEtchingRolls(gameTime, rolls));
            return rolls;
        }
    }

    /**
     * Scans every slot and skips empty stacks, gear sitting outside its intended slot, stacks
     * without gear data, and stacks lacking the etched mark. Each qualifying implicit modifier
     * becomes one roll, paired with the stack's etching id, so one piece can add several rolls.
     */
    private static List<WornEtchingRoll> readWornEtchingRolls(LivingEntity entity) {
        List<WornEtchingRoll> rolls = new ArrayList<>();

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            if (!stack.m_41619_() && !isHeldOutsideItsSlot(stack, slot) && VaultGearData.hasData(stack) && GearMarks.has(stack, GearMark.ETCHED)) {
                if (AttributeGearData.read(stack) instanceof VaultGearData gearData) {
                    ResourceLocation etchingId = gearData.getFirstValue(ModGearAttributes.ETCHING).orElse(null);

                    for (VaultGearModifier<?> modifier : gearData.getModifiers(VaultGearModifier.AffixType.IMPLICIT)) {
                        // A stack with no etching id adds no rolls, even when it has etching
                        // modifiers.
                        if (etchingId != null && EtchingMigration.isEtchingAttribute(modifier.getAttribute())) {
                            rolls.add(new WornEtchingRoll(etchingId, modifier));
                        }
                    }
                }
            }
        }

        // Immutable, because the same list is handed out from the cache until the tick changes.
        return List.copyOf(rolls);
    }


    private static boolean isHeldOutsideItsSlot(ItemStack stack, EquipmentSlot slot) {
        // Stacks that are not a VaultGearItem always count as in their slot.
        return stack.m_41720_() instanceof VaultGearItem gearItem && !gearItem.isIntendedForSlot(stack, slot);
    }

    /**
     * {@code roll} is the etching modifier of one worn piece.
     */
    public static record WornEtchingRoll(ResourceLocation etchingId, VaultGearAttributeInstance<?> roll) {
    }

    /**
     * Cache entry: the tick the rolls were read on, plus those rolls.
     */
    private static record WornEtchingRolls(long gameTime, List<WornEtchingRoll> rolls) {
    }

    public static <T> Optional<VaultGearAttributeInstance<T>> getBestEtching(LivingEntity entity, VaultGearAttribute<T> attribute) {
        VaultGearAttributeInstance<T> best = null;

        for (VaultGearAttributeInstance<T> copy : getEtchings(entity, attribute)) {
            // The comparison is strict, so on a tie the roll found first, in EquipmentSlot order,
            // is kept. For example, rolls with main numbers 3 and 5 give the 5.
            if (best == null || mainNumber(attribute, copy.getValue()) > mainNumber(attribute, best.getValue())) {
                best = copy;
            }
        }

        return Optional.ofNullable(best);
    }

    public static <T> Optional<T> getBestEtchingValue(LivingEntity entity, VaultGearAttribute<T> attribute) {
        return getBestEtching(entity, attribute).map(VaultGearAttributeInstance::getValue);
    }

    /**
     * Main number of an etching value, used to compare rolls: the last number for etchings ranked
     * by level, the first for every other. A value without numbers counts as 1 when it is
     * {@code true}, else 0.
     */
    public static double mainNumber(VaultGearAttribute<?> attribute, @Nullable Object value) {
        // A null value becomes the single part [null], has no numbers and is not a Boolean, so it
        // scores 0.
        List<Number> numbers = numbersOf(value);

        if (numbers.isEmpty()) {
            return value instanceof Boolean flag && flag ? 1.0 : 0.0;
        }

        // For example, Pair(2, 0.5f) scores 2, but 0.5 when its attribute is ranked by level.
        return (RankedByLevel.ATTRIBUTES.contains(attribute) ? numbers.get(numbers.size() - 1) : numbers.get(0)).doubleValue();
    }

    /**
     * @return a copy of {@code value} with its main number replaced by {@code number}, keeping the
     * type of the replaced number
     */
    public static Object withMainNumber(VaultGearAttribute<?> attribute, Object value, double number) {
        // Works on a mutable copy of the parts; Pairs and Throuples are rebuilt rather than
        // changed in place.
        List<Object> parts = partsOf(value);

        List<Integer> numberIndices = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i) instanceof Number) {
                numberIndices.add(i);
            }
        }

        if (numberIndices.isEmpty()) {
            throw new IllegalArgumentException("etching value " + value
                    + " of " + attribute.getRegistryName() + " has no number to replace");
        }

        // Uses the same choice of component as mainNumber, so a value edited here then compares by
        // the new number. For example, with Throuple("x", 3, 1.5f) on a ranked attribute, the 1.5f
        // at index 2 is replaced.
        int mainIndex = RankedByLevel.ATTRIBUTES.contains(attribute)
                ? numberIndices.get(numberIndices.size() - 1)
                : numberIndices.get(0);
        parts.set(mainIndex, sameNumberType((Number) parts.get(mainIndex), number));

        if (value instanceof Pair) {
            return Pair.of(parts.get(0), parts.get(1));
        }

        if (value instanceof Throuple) {
            return Throuple.of(parts.get(0), parts.get(1), parts.get(2));
        }

        // For a single value, the only part is the replaced number itself.
        return parts.get(0);
    }

    /**
     * Integer templates round to the nearest value, so 2.6 becomes 3. Any other type besides
     * Integer, Float or Double, for example Long, throws.
     */
    private static Number sameNumberType(Number template, double number) {
        if (template instanceof Integer) {
            return (int) Math.round(number);
        }

        if (template instanceof Float) {
            return (float) number;
        }

        if (template instanceof Double) {
            return number;
        }

        throw new IllegalArgumentException("unsupported etching number type " + template.getClass().getSimpleName());
    }

    private static List<Object> partsOf(@Nullable Object value) {
        if (value instanceof Pair<?, ?> pair) {
            return new ArrayList<>(Arrays.asList(pair.getFirst(), pair.getSecond()));
        }

        if (value instanceof Throuple<?, ?, ?> throuple) {
            return new ArrayList<>(Arrays.asList(throuple.getFirst(), throuple.getSecond(), throuple.getThird()));
        }

        // The ArrayList wrapper is needed because singletonList is immutable and withMainNumber
        // calls set on the result.
        return new ArrayList<>(Collections.singletonList(value));
    }

    private static List<Number> numbersOf(@Nullable Object value) {
        List<Number> numbers = new ArrayList<>();

        for (Object part : partsOf(value)) {
            if (part instanceof Number number) {
                numbers.add(number);
            }
        }

        return numbers;
    }

    /** Etchings whose main number is their last number rather than their first. */
    private static final class RankedByLevel {
        /**
         * Set.of rejects null elements, so these etching constants must already hold values when
         * this holder class is first used.
         */
        private static final Set<VaultGearAttribute<?>> ATTRIBUTES = Set.of(
                EtchingGearAttributes.LUCKY_VULNERABLE,
                EtchingGearAttributes.TOTEM_PLAYER_DAMAGE_EFFECT,
                EtchingGearAttributes.STORM_ARROW_BLIZZARD_EFFECT);
    }

    /**
     * Attribute an etching's value is stored under: the first attribute of its config entry when
     * the configs are loaded and name a registered one, otherwise the attribute registered under
     * the etching id.
     */
    @javax.annotation.Nullable
    public static VaultGearAttribute<?> attributeOf(ResourceLocation etchingId) {
        // When the configs are not loaded yet, or the entry has no attributes or names an
        // unregistered one, the lookup falls through to the registry by etching id.
        if (ModConfigs.isInitialized()) {
            VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
            if (entry != null && !entry.getAttributes().isEmpty()) {
                VaultGearAttribute<?> configured = VaultGearAttributeRegistry.getAttribute(
                        entry.getAttributes().get(0).getAttribute());
                if (configured != null) {
                    return configured;
                }
            }
        }

        return VaultGearAttributeRegistry.getAttribute(etchingId);
    }

    /**
     * Fills a description with the etching's rolled values, keyed {@code value} for single valued
     * etchings, {@code valueA}/{@code valueB} for pairs, and {@code valueA}/{@code valueB}/{@code valueC}
     * for triples.
     */
    public static String formatDescription(String description, Optional<?> value) {
        // Without a value the placeholders are left as they are.
        if (value.isEmpty()) {
            return description;
        }

        return RollText.format(description, valuesByKey(value));
    }

    /**
     * {@link #formatDescription} that also passes the roll's minimum and maximum values.
     */
    public static String formatDescriptionWithRanges(
            String description, Optional<?> value, Optional<?> minimum, Optional<?> maximum) {
        if (value.isEmpty()) {
            return description;
        }

        // An empty minimum or maximum gives an empty map for that range.
        return RollText.formatWithRanges(
                description, valuesByKey(value), valuesByKey(minimum), valuesByKey(maximum));
    }

    static Map<String, ?> valuesByKey(Optional<?> value) {
        if (value.isEmpty()) {
            return Map.of();
        }

        Object val = value.get();
        // Map.of rejects null values, so a null component of the value throws here.
        if (val instanceof Pair<?, ?> pair) {
            return Map.of("valueA", pair.getFirst(), "valueB", pair.getSecond());
        }

        if (val instanceof Throuple<?, ?, ?> thr) {
            return Map.of("valueA", thr.getFirst(), "valueB", thr.getSecond(), "valueC", thr.getThird());
        }

        return Map.of("value", val);
    }

    /** Applies an etching's rolled effect, or a stacking Vulnerable when the id is empty or unknown. */
    public static void applyRolledEffect(LivingEntity target, String effectId, int durationTicks, int stacks) {
        MobEffect effect = effectOrVulnerable(effectId);
        if (effect == ModEffects.VULNERABLE) {
            target.m_7292_(VulnerableEffect.withStacks(stacks, durationTicks));
            return;
        }

        // The amplifier is stacks minus one, clamped at zero: 3 stacks give amplifier 2, and 0
        // stacks give 0. The two false flags mark the effect as not ambient and without visible
        // particles.
        target.m_7292_(new MobEffectInstance(effect, durationTicks, Math.max(0, stacks - 1), false, false));
    }

    private static MobEffect effectOrVulnerable(String effectId) {
        if (effectId.isEmpty()) {
            return ModEffects.VULNERABLE;
        }

        var effect = ForgeRegistries.MOB_EFFECTS.getValue(ResourceLocation.parse(effectId));
        if (effect == null) {
            // An unknown id is logged and does not stop the effect from being applied.
            VaultMod.LOGGER.error("Unknown etching effect {}, applying Vulnerable instead", effectId);
            return ModEffects.VULNERABLE;
        }

        return effect;
    }

    public static boolean hasEtching(LivingEntity player, VaultGearAttribute<?> etching) {
        // True when any worn piece carries a roll for this attribute, whatever its value.
        return !getEtchings(player, etching).isEmpty();
    }

    /**
     * Reads a single stack regardless of slot or etched mark. The stack's first etching id
     * resolves to an attribute through attributeOf, and that attribute's first value is returned.
     * The result is empty when there is no id or no attribute matches it.
     */
    public static Optional<?> getEtching(ItemStack stack) {
        VaultGearData data = VaultGearData.read(stack);
        ResourceLocation etchingId = data.getAttributes(ModGearAttributes.ETCHING)
                .findFirst()
                .map(VaultGearAttributeInstance::getValue)
                .orElse(null);
        if (etchingId == null) {
            return Optional.empty();
        } else {
            VaultGearAttribute<?> attribute = attributeOf(etchingId);
            if (attribute == null) {
                return Optional.empty();
            }
            return data.getFirstValue(attribute);
        }
    }
}
