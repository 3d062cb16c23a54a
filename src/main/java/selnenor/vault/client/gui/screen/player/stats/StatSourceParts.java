/*
 * Breaks one player stat into the amount each source gave it, for the stats tooltip. The
 * constructor reads the player's attribute snapshot and collects the trinkets whose vanilla
 * attribute modifier multiplies a total, both once. partsOf visits every snapshot source plus each
 * such trinket source, and amountOf sums that source's flat values and adds its share of any
 * multiplied total described by StatMultipliers. Effect avoidance stats take their own path and
 * report the strongest chance a source gives. Parts come back largest first, with near-zero
 * amounts dropped.
 */
package selnenor.vault.client.gui.screen.player.stats;

import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreenData;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.type.EffectAvoidanceCombinedMerger;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.trinket.TrinketHelper;
import selnenor.vault.gear.trinket.effects.VanillaAttributeTrinket;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.snapshot.StatSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.Tuple;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The parts a stat is built from, by how much each source contributed. The flat
 * parts read the snapshot's per-source values; for a multiplied stat each source
 * also gets its share of the multiplied total.
 */
public final class StatSourceParts
{
    /**
     * Amounts at or below this are not parts.
     */
    private static final double NOTHING = 1e-9;

    private final Player player;
    private final AttributeSnapshot snapshot;
    /**
     * Fixed at construction, so one instance reflects the trinkets worn when it was built.
     */
    private final List<TotalMultiplierTrinket> totalMultiplierTrinkets;

    /**
     * {@code moreMultiplier} is the source's percentile plus its total
     * multiplier for the stat; zero when the source only contributed flat.
     */
    public record Part(String source, ItemStack stack, double amount, double moreMultiplier)
    {
        public boolean isGear()
        {
            return StatSource.isGear(this.source);
        }

        public boolean isMoreMultiplier()
        {
            // Uses the same threshold as amounts: a multiplier of 1e-9 or less counts as none.
            return this.moreMultiplier > NOTHING;
        }
    }

    // A trinket that multiplies the total of a vanilla attribute.
    private record TotalMultiplierTrinket(String source, Attribute attribute, double multiplier) {}

    public StatSourceParts(Player player)
    {
        this.player = player;
        this.snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        this.totalMultiplierTrinkets = findTotalMultiplierTrinkets(player);
    }

    /** Largest first; parts that are nothing are not parts. */
    public List<Part> partsOf(PlayerStatEntry entry)
    {
        // The set keeps snapshot sources in order and adds trinket sources only if new, so a
        // trinket source missing from the snapshot, such as the prestige source of a stackless
        // trinket, is still visited once.
        Set<String> sources = new LinkedHashSet<>(this.snapshot.getSources());
        this.totalMultiplierTrinkets.forEach(trinket -> sources.add(trinket.source()));

        List<Part> parts = new ArrayList<>();

        for (String source : sources) {
            double amount = amountOf(entry, source);

            if (amount > NOTHING) {
                parts.add(new Part(source, StatSource.stackOf(this.player, source), amount, moreMultiplierOf(entry, source)));
            }
        }

        // The sort is stable and descending by amount, so equal amounts keep the order sources
        // were visited in.
        parts.sort(Comparator.comparingDouble(Part::amount).reversed());
        return parts;
    }

    /** What one source put into the stat. */
    public double amountOf(PlayerStatEntry entry, String source)
    {
        VaultGearAttribute<?> attribute = entry.attribute();

        // A stat without a gear attribute has no per-source data, so every source gives 0 and
        // partsOf returns an empty list.
        if (attribute == null) {
            return 0.0;
        }

        if (entry.isAvoidance()) {
            return avoidanceOf(entry.avoidedEffects(), source);
        }

        // The flat part is the source's values for the attribute read as a list and summed; a
        // multiplied share is added only for attributes StatMultipliers lists, otherwise 0.
        double added = StatisticsElementContainerScreenData.sumOf(valuesOf(source, attribute));

        return added + StatMultipliers.of(attribute)
            .map(multipliers -> multipliedShareOf(entry, multipliers, source))
            .orElse(0.0);
    }

    /** How much of a source's part came from "more" rather than flat. */
    private double moreMultiplierOf(PlayerStatEntry entry, String source)
    {
        return StatMultipliers.of(entry.attribute())
            .map(multipliers -> sourcePercentileOf(multipliers, source) + sourceTotalMultiplierOf(multipliers, source))
            .orElse(0.0);
    }

    private double multipliedShareOf(PlayerStatEntry entry, StatMultipliers multipliers, String source)
    {
        // The source's share of the percentile-scaled total, plus its share of
        // any total multiplier.
        double total = entry.value().getAsDouble();
        double share = 0.0;

        double sourcePercentile = sourcePercentileOf(multipliers, source);

        if (sourcePercentile > NOTHING) {
            double percentileSum = multipliers.percentileAttributes().stream()
                .mapToDouble(percentile -> this.snapshot.getAttributeValue(
                    percentile,
                    VaultGearAttributeTypeMerger.floatSum()
                )
                .floatValue())
                .sum();

            // The source's percentile fraction of the offset-added total: total 130, offset 0,
            // percentile sum 0.3 of which this source holds 0.2 gives 130 × 0.2 / 1.3 = 20. For
            // healing with offset 1, total 0.5 and a lone 0.5 percentile give 1.5 × 0.5 / 1.5 =
            // 0.5.
            share += (total + multipliers.multipliedTotalOffset()) * sourcePercentile / (1 + percentileSum);
        }

        double sourceTotalMultiplier = sourceTotalMultiplierOf(multipliers, source);

        if (sourceTotalMultiplier > NOTHING) {
            // Divides by 1 plus this source's own multiplier only: total 120 with a 0.2 trinket
            // gives 120 × 0.2 / 1.2 = 20.
            share += total * sourceTotalMultiplier / (1 + sourceTotalMultiplier);
        }

        return share;
    }

    private double sourcePercentileOf(StatMultipliers multipliers, String source)
    {
        // Sums the source's value across every percentile attribute of the stat, so lucky hit
        // chance adds both of its percentile attributes.
        return multipliers.percentileAttributes().stream()
            .mapToDouble(percentile -> this.snapshot.getSourceValue(
                source,
                percentile,
                VaultGearAttributeTypeMerger.floatSum()
            )
            .floatValue())
            .sum();
    }

    private double sourceTotalMultiplierOf(StatMultipliers multipliers, String source)
    {
        // Gives 0 for stats with no vanilla attribute; trinket attributes are matched by
        // reference, and several matching trinkets from one source add up.
        return multipliers.totalMultipliedVanillaAttribute()
            .map(attribute -> this.totalMultiplierTrinkets.stream()
                .filter(trinket -> trinket.source().equals(source) && trinket.attribute() == attribute)
                .mapToDouble(TotalMultiplierTrinket::multiplier)
                .sum())
            .orElse(0.0);
    }

    private static List<TotalMultiplierTrinket> findTotalMultiplierTrinkets(Player player)
    {
        Map<ItemStack, String> curioSources = curioSourcesOf(player);
        List<TotalMultiplierTrinket> trinkets = new ArrayList<>();

        for (TrinketHelper.TrinketStack<VanillaAttributeTrinket> trinketStack : TrinketHelper.getTrinkets(
            player,
            VanillaAttributeTrinket.class
        )) {
            VanillaAttributeTrinket.Config config = trinketStack.trinket().getConfig();

            Attribute attribute = config.getAttribute();

            if (attribute == null
                || config.getModifier().getOperation() != AttributeModifier.Operation.MULTIPLY_TOTAL) {
                continue;
            }

            String source = sourceOfTrinket(trinketStack.stack(), curioSources);

            // A trinket whose stack is not among the curio stacks has no source and is skipped, as
            // is a stack that fails isUsable; a stackless trinket is kept without that check.
            if (source == null || (trinketStack.stack() != null && !trinketStack.isUsable(player))) {
                continue;
            }

            trinkets.add(new TotalMultiplierTrinket(source, attribute, config.getModifier().amount));
        }

        return trinkets;
    }

    /** Which snapshot source a trinket stack belongs to; a trinket without a stack is prestige. */
    @Nullable
    private static String sourceOfTrinket(@Nullable ItemStack stack, Map<ItemStack, String> curioSources)
    {
        // The map is identity-keyed, so only the very stack objects gathered by curioSourcesOf
        // match; an equal but separate stack gives null.
        return stack == null ? "tree:prestige" : curioSources.get(stack);
    }

    /** The source key of each curio stack, keyed by stack identity. */
    private static Map<ItemStack, String> curioSourcesOf(Player player)
    {
        // Identity keys keep two equal-looking stacks in different slots as separate sources.
        Map<ItemStack, String> sources = new IdentityHashMap<>();

        IntegrationCurios.getCuriosItemStacks(player).forEach((slot, stacks) -> {
            for (Tuple<ItemStack, Integer> stack : stacks) {
                sources.put(stack.m_14418_(), StatSource.ofCurio(slot, stack.m_14419_()));
            }
        });

        return sources;
    }

    /** The per-source view of one attribute, read off the cached snapshot. */
    private <T> List<T> valuesOf(String source, VaultGearAttribute<T> attribute)
    {
        // asList keeps every value the source holds for the attribute, so amountOf can sum them
        // through sumOf.
        return this.snapshot.getSourceValue(source, attribute, VaultGearAttributeTypeMerger.asList());
    }

    private double avoidanceOf(List<MobEffect> effects, String source)
    {
        // Both avoidance attributes for this source are merged into one set of chances before
        // reading it.
        EffectAvoidanceCombinedMerger.Avoidances avoidances = EffectAvoidanceCombinedMerger.Avoidances.empty();

        avoidances.merge(this.snapshot.getSourceValue(source, ModGearAttributes.EFFECT_AVOIDANCE, EffectAvoidanceCombinedMerger.of()));
        avoidances.merge(this.snapshot.getSourceValue(source, ModGearAttributes.EFFECT_LIST_AVOIDANCE, EffectAvoidanceCombinedMerger.of()));

        Map<MobEffect, Float> chances = avoidances.getAvoidanceChances();
        double strongest = 0.0;

        // Keeps the strongest single chance among the entry's effects, each capped at 1: chances
        // of 0.3 and 0.5 give 0.5, and no listed effect, or none this source avoids, gives 0.
        for (MobEffect effect : effects) {
            strongest = Math.max(strongest, Math.min(1, chances.getOrDefault(effect, 0f)));
        }

        return strongest;
    }
}
