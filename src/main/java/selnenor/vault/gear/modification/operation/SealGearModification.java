/*
 * Applies the Vorpal Focus to gear. doModification reads the gear data and tier config, then takes
 * one of two paths. On gear already sealed, it rerolls the existing sealed line. On unsealed gear
 * with no open affix slots, it picks the ADD_VORPAL or REPLACE_WITH_VORPAL operation and then
 * seals the item. Both operations and reseal draw through rollSealOutcome, which builds a weighted
 * pool in sealOptions (or fallbackSealOptions when no seal outcomes are configured) and marks the
 * drawn modifier CORRUPTED; that category is what sealedLineOf searches for on later reseals. The
 * VaultGearData read at the start is changed in place and written back to the stack after each
 * change, and canApply performs the potential and item-type checks that doModification does not
 * repeat.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.crafting.VaultGearCraftingHelper;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.GearSealDeals;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.IVaultUsesItem;
import selnenor.vault.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Vorpal Focus: seals a piece of gear so its modifiers can no longer change.
 * <p>
 * On unsealed gear with all affix slots filled, the focus either:
 * <ul>
 *   <li><b>Add:</b> adds a new corrupted vorpal affix as an extra prefix or suffix, or</li>
 *   <li><b>Replace:</b> replaces one random replaceable prefix/suffix with a corrupted vorpal affix.</li>
 * </ul>
 * The item is sealed either way. On already sealed gear, the sealed line is rerolled in place.
 */
public class SealGearModification extends GearModification {

    /** Total weight of one seal outcome, split across its tiers. */
    private static final double SEAL_OUTCOME_WEIGHT = 1.0;

    /** Order in which affix types are searched for the sealed line. */
    private static final List<VaultGearModifier.AffixType> SEALED_LINE_SEARCH_ORDER = List.of(
            VaultGearModifier.AffixType.PREFIX,
            VaultGearModifier.AffixType.SUFFIX,
            VaultGearModifier.AffixType.IMPLICIT);

    /** The vorpal operations with their relative weights, as used by {@link #replaceShare()}. */
    private enum Operation {
        /**
         * ADD_VORPAL rolls with no required type or exclusion, so the line's field comes from the
         * coin flip in sealOptions (or from any generic group's field in the fallback). An empty
         * roll becomes the no_modifiers action error and leaves the data untouched.
         */
        ADD_VORPAL(1, (stack, data, cfg, player, random) -> rollSealOutcome(stack, data, cfg, null, null, random)
                .map(result -> {
                    VaultGearModifier.AffixType type = result.m_14418_();
                    VaultGearModifier<?> modifier = result.m_14419_();
                    // Raises the stored prefix or suffix count by one before inserting the
                    // modifier, counting from 0 when the attribute is absent; a result of any
                    // other type is inserted with no count change. Example: 3 stored prefixes
                    // becomes 4.
                    if (type.equals(VaultGearModifier.AffixType.PREFIX)) {
                        data.createOrReplaceAttributeValue(ModGearAttributes.PREFIXES,
                                data.getFirstValue(ModGearAttributes.PREFIXES).orElse(0) + 1);
                    } else if (type.equals(VaultGearModifier.AffixType.SUFFIX)) {
                        data.createOrReplaceAttributeValue(ModGearAttributes.SUFFIXES,
                                data.getFirstValue(ModGearAttributes.SUFFIXES).orElse(0) + 1);
                    }
                    // Inserted at the front of its field and written straight to the stack, so the
                    // data that doModification compares afterwards already holds the new line.
                    data.addModifierFirst(type, modifier);
                    data.write(stack);
                    return GearModification.Result.makeSuccess();
                })
                .orElse(Result.makeActionError("no_modifiers"))
        ),
        /**
         * REPLACE_WITH_VORPAL picks a replaceable explicit, then rolls a vorpal pinned to that
         * explicit's type; the pair of current and replacement carries both into the next step.
         * Either step coming up empty falls through to no_modifiers.
         */
        REPLACE_WITH_VORPAL(9, (stack, data, cfg, player, random) -> pickRandomExplicit(stack, data, random)
                .flatMap(selected -> {
                    // Pick the Vorpal replacement.
                    VaultGearModifier.AffixType type = selected.m_14418_();
                    VaultGearModifier<?> current = selected.m_14419_();
                    return rollSealOutcome(stack, data, cfg, type, null, random)
                            .map(replacement -> new Tuple<>(current, replacement));
                })
                .map(replacement -> {
                    // Unpacks the pair: the modifier being replaced, then the rolled vorpal and
                    // its type. That type equals the replaced line's type because the roll was
                    // pinned to it.
                    VaultGearModifier<?> current = replacement.m_14418_();
                    VaultGearModifier<?> vorpal = replacement.m_14419_().m_14419_();
                    VaultGearModifier.AffixType type = replacement.m_14419_().m_14418_();

                    // Removal is checked before insertion, so a failed removal never leaves an
                    // extra line on the gear; nothing is written in that case.
                    if (!data.removeModifier(current)) {
                        return GearModification.Result.makeActionError("no_modifiers");
                    }

                    data.addModifierFirst(type, vorpal);
                    data.write(stack);
                    return GearModification.Result.makeSuccess();
                })
                .orElse(Result.makeActionError("no_modifiers"))
        );

        /**
         * Relative share of this operation in replaceShare: 1 for add and 9 for replace.
         */
        private final int weight;
        /**
         * Performs the whole change, including writing the stack, and reports the outcome as a
         * Result.
         */
        private final PentaFunction<ItemStack, VaultGearData, VaultGearTierConfig, Player, Random, Result> applyFn;

        Operation(int weight, PentaFunction<ItemStack, VaultGearData, VaultGearTierConfig, Player, Random, Result> applyFn) {
            this.weight = weight;
            this.applyFn = applyFn;
        }

        private Result apply(ItemStack stack, VaultGearData data, VaultGearTierConfig cfg, Player player, Random random) {
            return this.applyFn.apply(stack, data, cfg, player, random);
        }
    }

    /**
     * Replace's weight over the sum of all operation weights: 9 / (1 + 9) = 0.9.
     */
    public static float replaceShare() {
        int total = 0;
        for (Operation operation : Operation.values()) {
            total += operation.weight;
        }
        return (float) Operation.REPLACE_WITH_VORPAL.weight / total;
    }

    public SealGearModification() {
        // Registers under the corrupt_gear id.
        super(VaultMod.id("corrupt_gear"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.VORPAL_FOCUS);
    }

    @Override
    public List<Component> getDescription(ItemStack materialStack) {
        // Appends a gray description.2 line after the entries built by the parent.
        List<Component> comp = super.getDescription(materialStack);
        comp.add(this.makeModificationComponent("description.2").m_130940_(ChatFormatting.GRAY));
        return comp;
    }

    @Override
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        // Once sealed, the only remaining use is rerolling the sealed affix.
        if (GearMarks.has(stack, GearMark.SEALED)) {
            // Sealed gear skips the potential, item-type, modifiable and open-slot checks below.
            // It passes only if canReseal finds at least one other outcome for the sealed line.
            return canReseal(stack, VaultGearData.read(stack), rand)
                    ? Result.makeSuccess()
                    : Result.errorUnmodifiable();
        }

        // Check that enough potential remains (on a copy, so nothing is consumed here).
        if (!VaultGearCraftingHelper.reducePotential(stack.m_41777_(), player, this)) {
            return Result.makeGenericError("out_of_potential");
        }

        // Check that the gear item is supported by our sealing.
        if (stack.m_41720_() instanceof IVaultUsesItem) {
            return Result.makeGenericError("dont_support_uses");
        }

        VaultGearData data = VaultGearData.read(stack);

        if (!data.isModifiable()) {
            return Result.errorUnmodifiable();
        }

        // All affix slots must be filled.
        if (data.hasOpenAffixSlots()) {
            return Result.makeActionError("missing_affixes");
        }

        return Result.makeSuccess();
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        VaultGearData data = VaultGearData.read(stack);

        // Gear without a tier config cannot be rolled, so the error is logged and returned before
        // any data is changed.
        VaultGearTierConfig cfg = VaultGearTierConfig.getConfig(stack).orElse(null);

        if (cfg == null) {
            VaultMod.LOGGER.error("[VorpalFocus] Unknown VaultGear: {}", stack);
            return Result.errorInternal();
        }

        // Once sealed: reroll the sealed affix in place.
        if (GearMarks.of(data).contains(GearMark.SEALED)) {
            // Resealing skips the living removal, the seal lock and recordSeal below; it only
            // rewrites the sealed line.
            return reseal(stack, data, cfg, rand);
        }

        if (!data.isModifiable()) {
            return Result.errorUnmodifiable();
        }

        // All affix slots must be filled.
        if (data.hasOpenAffixSlots()) {
            return Result.makeActionError("missing_affixes");
        }

        // Add with the deal's add share, or whenever no explicit can be replaced.
        boolean adds = rand.nextFloat() < GearSealDeals.addShare(stack)
                || replaceableExplicits(stack, data).isEmpty();
        // The float is always drawn first, and replaceableExplicits is evaluated only when that
        // roll misses. Example: with an add share of 0.1, a roll of 0.05 adds; a roll of 0.5
        // replaces, unless no explicit is replaceable, in which case it adds anyway. So
        // REPLACE_WITH_VORPAL always has a candidate to pick.
        Operation operation = adds ? Operation.ADD_VORPAL : Operation.REPLACE_WITH_VORPAL;

        // Count prefixes and suffixes before applying, to detect which row an added vorpal went into.
        int prefixesBefore = data.getModifiers(VaultGearModifier.AffixType.PREFIX).size();
        // Example: 3 prefixes before and 4 after gives PREFIX below. A replace, a failed add, or
        // an add into a field other than prefix or suffix leaves both counts equal and gives null.
        int suffixesBefore = data.getModifiers(VaultGearModifier.AffixType.SUFFIX).size();

        // On success the operation writes the stack itself. On failure it has changed nothing, and
        // the steps below still run.
        Result result = operation.apply(stack, data, cfg, player, rand);

        // For an add: the row the new affix landed in.
        VaultGearModifier.AffixType addedRowType = result.success() && operation == Operation.ADD_VORPAL
                ? (data.getModifiers(VaultGearModifier.AffixType.PREFIX).size() > prefixesBefore
                        ? VaultGearModifier.AffixType.PREFIX
                        : data.getModifiers(VaultGearModifier.AffixType.SUFFIX).size() > suffixesBefore
                                ? VaultGearModifier.AffixType.SUFFIX
                                : null)
                : null;

        // The living attribute doesn't survive being sealed.
        if (data.hasAttribute(ModGearAttributes.LIVING)) {
            // Runs whether or not the operation succeeded and writes on its own, since a failed
            // operation wrote nothing.
            data.removeAttribute(ModGearAttributes.LIVING);
            data.write(stack);
        }

        // Vorpal Focus always sets the seal lock, even when the outcome failed to apply.
        Result lockResult = VaultGearModifierHelper.setGearSealed(stack);

        // Only a failed lock aborts here. recordSeal and the operation's own result are handled
        // after it, so a seal is recorded only on locked gear.
        if (!lockResult.success()) {
            return lockResult;
        }

        // Receives the row that gained the added line, or null when no prefix or suffix row grew.
        GearSealDeals.recordSeal(stack, addedRowType);

        // A failed outcome still returns an error, even though the item is now sealed and
        // recorded.
        if (!result.success()) {
            VaultMod.LOGGER.warn("Vorpal Focus failed to apply a special outcome to {}, item has been locked regardless.", stack);
            return Result.makeGenericError("failed_to_apply");
        }

        return Result.makeSuccess();
    }

    /**
     * Rerolls the item's sealed vorpal line in place with a different outcome of the same affix type.
     */
    private static Result reseal(ItemStack stack, VaultGearData data, VaultGearTierConfig cfg, Random random) {
        // Without a corrupted line there is nothing to reroll, so sealed gear lacking one reports
        // unmodifiable.
        Optional<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> sealedLine = sealedLineOf(data);

        if (sealedLine.isEmpty()) {
            return Result.errorUnmodifiable();
        }

        VaultGearModifier.AffixType type = sealedLine.get().m_14418_();
        VaultGearModifier<?> current = sealedLine.get().m_14419_();

        // Pinned to the line's own type and excluding its current identifier, so with configured
        // seal outcomes the draw yields a different outcome in the same field. The fallback pool
        // receives no exclusion.
        return rollSealOutcome(stack, data, cfg, type, current.getModifierIdentifier(), random)
                .map(replacement -> {
                    // In place, so the line keeps its position.
                    if (!data.replaceModifierInPlace(current, replacement.m_14419_())) {
                        // A false return from replaceModifierInPlace means nothing changed, and
                        // the stack is not written.
                        return Result.makeActionError("no_modifiers");
                    }

                    data.write(stack);
                    return Result.makeSuccess();
                })
                .orElse(Result.makeActionError("no_modifiers"));
    }

    /**
     * Builds the same pool reseal would use but draws nothing from it. Returns true only with a
     * tier config, a sealed line and a non-empty option list. Because the type is always given,
     * sealOptions consumes nothing from random here.
     */
    private static boolean canReseal(ItemStack stack, VaultGearData data, Random random) {
        VaultGearTierConfig cfg = VaultGearTierConfig.getConfig(stack).orElse(null);
        Optional<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> sealedLine = sealedLineOf(data);
        return cfg != null
                && sealedLine.isPresent()
                && !sealOptions(stack, data, cfg, sealedLine.get().m_14418_(),
                        sealedLine.get().m_14419_().getModifierIdentifier(), random)
                        .isEmpty();
    }

    /** Field order Prefixes -> Suffixes -> Implicits; the first corrupted modifier wins. */
    public static Optional<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> sealedLineOf(VaultGearData data) {
        // Prefixes are scanned fully before suffixes, so a corrupted prefix wins over any
        // corrupted suffix or implicit.
        for (VaultGearModifier.AffixType type : SEALED_LINE_SEARCH_ORDER) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                if (modifier.hasCategory(VaultGearModifier.AffixCategory.CORRUPTED)) {
                    return Optional.of(new Tuple<>(type, modifier));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * One eligible vorpal outcome: the affix field plus the tier to roll on it.
     */
    public record VorpalOption(VaultGearModifier.AffixType type, VaultGearTierConfig.ModifierOutcome<?> outcome) {}

    /**
     * The options a seal may roll: the config's seal outcomes whose effect is on a live unique and which
     * proficiency allows, each outcome's tiers sharing one weight. Falls back to the generic groups when
     * no seal outcomes are configured.
     *
     * @param requiredType pins the options to one field (the reseal path, which keeps its line)
     * @param excludedOutcome identifier of the item's current vorpal outcome, excluded from rerolls
     */
    private static WeightedList<VorpalOption> sealOptions(ItemStack stack, VaultGearData data, VaultGearTierConfig cfg,
            @Nullable VaultGearModifier.AffixType requiredType,
            @Nullable ResourceLocation excludedOutcome, Random random) {
        // An empty seal outcome list switches entirely to the generic groups. requiredType still
        // applies there, but excludedOutcome does not.
        if (cfg.getSealOutcomes().isEmpty()) {
            return fallbackSealOptions(stack, data, cfg, requiredType);
        }

        // Without a required type, the line is a prefix or suffix at random.
        VaultGearModifier.AffixType lineType = requiredType != null
                ? requiredType
                : (random.nextBoolean() ? VaultGearModifier.AffixType.PREFIX : VaultGearModifier.AffixType.SUFFIX);

        // Every option built in one call shares lineType, chosen once above, so the field does not
        // depend on which outcome is later drawn.
        WeightedList<VorpalOption> options = new WeightedList<>();
        // Computed once per call from the unique-effect and unique-gear configs, then tested
        // against each outcome identifier.
        Set<ResourceLocation> liveUniqueEffects = ModConfigs.UNIQUE_EFFECTS.getEffectIdsOnLiveUniques(ModConfigs.UNIQUE_GEAR);

        for (VaultGearTierConfig.ModifierTierGroup outcome : cfg.getSealOutcomes()) {
            // Skip the outcome being rerolled.
            if (outcome.getIdentifier().equals(excludedOutcome)) {
                continue;
            }

            // Only outcomes on live uniques that proficiency allows.
            if (!liveUniqueEffects.contains(outcome.getIdentifier())
                    || !VaultGearCraftingConfig.ProficiencyStep.isModifierAllowed(stack, outcome.getIdentifier())) {
                continue;
            }

            // Keeps the tiers for the item's level whose minimum level is below 101 and whose
            // weight is positive. An outcome with no tiers left adds nothing, and the division
            // below is never reached for it.
            List<VaultGearTierConfig.ModifierTier<?>> tiers = outcome.getModifiersForLevel(data.getItemLevel()).stream()
                    .filter(candidate -> candidate.getMinLevel() < 101 && candidate.getWeight() > 0)
                    .toList();
            int outcomeWeight = tiers.stream().mapToInt(VaultGearTierConfig.ModifierTier::getWeight).sum();

            // Each tier gets the outcome's fixed weight times its share of the outcome's total
            // tier weight, so every outcome totals SEAL_OUTCOME_WEIGHT however many tiers it has.
            // Example: tiers weighted 3 and 1 sum to 4 and get 0.75 and 0.25.
            for (VaultGearTierConfig.ModifierTier<?> tier : tiers) {
                options.add(new VorpalOption(lineType, new VaultGearTierConfig.ModifierOutcome<>(tier, outcome)),
                        SEAL_OUTCOME_WEIGHT * tier.getWeight() / outcomeWeight);
            }
        }

        return options;
    }

    /** Fallback when no seal outcomes are configured: allowed generic groups without the noLegendary tag, on the required field if any. */
    private static WeightedList<VorpalOption> fallbackSealOptions(ItemStack stack, VaultGearData data,
            VaultGearTierConfig cfg, @Nullable VaultGearModifier.AffixType requiredType) {
        WeightedList<VorpalOption> options = new WeightedList<>();
        // Filters groups by tag first. Each surviving pair then passes the checks below, and a
        // return skips only that pair.
        cfg.getGenericGroupsFulfilling(group -> !group.getTags().contains("noLegendary"))
                .forEach(tuple -> {
                    VaultGearTierConfig.ModifierAffixTagGroup affixGroup = tuple.m_14418_();
                    VaultGearTierConfig.ModifierTierGroup tierGroup = tuple.m_14419_();
                    VaultGearModifier.AffixType type = affixGroup.getTargetAffixType();

                    // Non-generic groups and groups with no target field give no option.
                    if (!affixGroup.isGenericGroup() || type == null) {
                        return;
                    }

                    // On the reseal path only groups targeting the sealed line's field remain.
                    if (requiredType != null && type != requiredType) {
                        return;
                    }

                    if (!VaultGearCraftingConfig.ProficiencyStep.isModifierAllowed(stack, tierGroup.getIdentifier())) {
                        return;
                    }

                    // Unlike the seal-outcome pool, tiers keep their raw weights and are not
                    // filtered by minimum level or zero weight. Groups with more or heavier tiers
                    // are therefore drawn more often.
                    tierGroup.getModifiersForLevel(data.getItemLevel())
                            .forEach(tier -> options.add(
                                    new VorpalOption(type, new VaultGearTierConfig.ModifierOutcome<>(tier, tierGroup)),
                                    tier.getWeight()));
                });

        return options;
    }

    /**
     * Draws one seal option (see {@link #sealOptions}) and builds its corrupted modifier.
     *
     * @param requiredType pins the roll to one affix field (the reseal path)
     * @param excludedOutcome identifier of the current outcome, excluded from the pool
     */
    private static Optional<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> rollSealOutcome(
            ItemStack stack, VaultGearData data, VaultGearTierConfig cfg,
            @Nullable VaultGearModifier.AffixType requiredType,
            @Nullable ResourceLocation excludedOutcome, Random random) {
        // An empty pool or a null modifier from makeModifier gives an empty result, which every
        // caller turns into a no_modifiers error.
        return sealOptions(stack, data, cfg, requiredType, excludedOutcome, random)
                .getRandom(random)
                .flatMap(option -> createVorpalModifier(option, random));
    }

    private static Optional<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> createVorpalModifier(
            VorpalOption option, Random random) {
        VaultGearModifier<?> modifier = option.outcome().makeModifier(random);

        if (modifier == null) {
            return Optional.empty();
        }

        // The CORRUPTED category is what sealedLineOf searches for, so this tag is how a later
        // reseal finds the line again.
        modifier.addCategory(VaultGearModifier.AffixCategory.CORRUPTED);
        return Optional.of(new Tuple<>(option.type(), modifier));
    }

    /** Uniform pick among the replaceable explicits. */
    private static Optional<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> pickRandomExplicit(
            ItemStack stack, VaultGearData data, Random random) {
        // ofNullable turns a null entry into an empty Optional, which REPLACE_WITH_VORPAL reports
        // as no_modifiers.
        return Optional.ofNullable(MiscUtils.getRandomEntry(replaceableExplicits(stack, data), random));
    }

    /**
     * Explicits a Replace roll may consume: prefixes and suffixes that can be modified and are not warded.
     */
    private static List<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> replaceableExplicits(
            ItemStack stack, VaultGearData data) {
        // Copied into an ArrayList because Stream.toList returns an unmodifiable list, and
        // removeIf below must change it.
        List<Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>> existing = new ArrayList<>(
                Stream.concat(
                        data.getModifiers(VaultGearModifier.AffixType.PREFIX).stream()
                                .map(mod -> new Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>(
                                        VaultGearModifier.AffixType.PREFIX, mod)),
                        data.getModifiers(VaultGearModifier.AffixType.SUFFIX).stream()
                                .map(mod -> new Tuple<VaultGearModifier.AffixType, VaultGearModifier<?>>(
                                        VaultGearModifier.AffixType.SUFFIX, mod)))
                        .toList());
        // Drops explicits that cannot be modified or that GearSealDeals marks as warded. An empty
        // result forces the add path in doModification.
        existing.removeIf(tuple -> !tuple.m_14419_().canBeModified()
                || GearSealDeals.isWarded(stack, tuple.m_14419_()));
        return existing;
    }

    /**
     * Lets each Operation hold its body as one lambda taking stack, data, config, player and
     * random.
     */
    @FunctionalInterface
    public interface PentaFunction<A, B, C, D, E, R> {
        R apply(A t, B u, C v, D w, E x);
    }
}
