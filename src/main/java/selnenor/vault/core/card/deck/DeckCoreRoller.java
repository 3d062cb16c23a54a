/*
 * Builds random DeckCore values from the deck-core config. kindOf turns a pool reference or an old
 * id into a kind string, and roll and forCommand then branch into greed cores, plain stat cores or
 * single income lines. Every path ends in finish, which may append a colour line. Each stat line
 * draws an affix not yet on the core and a requirement that can be met alongside those already
 * rolled. Missing pools, kinds, ranges, affixes or weights surface as IllegalStateException.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.config.card.DeckCoresConfig;
import selnenor.vault.config.entry.IntRangeEntry;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;

// Rolls cores (card/cores.json): a kind out of a pool or by an old name, then the lines below
public final class DeckCoreRoller {

    public static final String STAT_KIND = "stat";
    public static final String GREED_KIND = "greed";

    /**
     * A value starting with this is a pool name to roll from; anything else is looked up as an old
     * core id.
     */
    private static final String POOL_PREFIX = "@";
    private static final int EXTRA_LEGENDARY_LINES = 2;
    /**
     * Caps the retries in rollRequirementFitting, so requirements that cannot be combined end in
     * an exception instead of looping forever.
     */
    private static final int REQUIREMENT_ROLL_ATTEMPTS = 100;

    private DeckCoreRoller() {
    }

    // Gets the kind a core rolls as, given an old name or @pool
    public static String kindOf(String poolOrOldId, RandomSource random) {
        if (poolOrOldId.startsWith(POOL_PREFIX)) {
            var poolName = poolOrOldId.substring(POOL_PREFIX.length());
            var pool = ModConfigs.DECK_CORES.getPool(poolName)
                    .orElseThrow(() -> new IllegalStateException("card/cores has no pool " + poolName));

            return pick(pool, DeckCoresConfig.PoolEntry::getWeight, random).getKind();
        }

        return ModConfigs.DECK_CORES.kindOfOldId(poolOrOldId)
                .orElseThrow(() -> new IllegalStateException("card/cores has no kind for core " + poolOrOldId));
    }

    // Rolls a core of the given kind
    public static DeckCore roll(String kind, int greedTier, RandomSource random) {
        // The greed kind skips the chance check below and always becomes a greed core of two or
        // three lines.
        if (GREED_KIND.equals(kind)) {
            return rollGreedCore(greedCoreLineCount(greedTier, random), random);
        }
        // Any kind other than stat is parsed as a line kind and given one income line; rollIncome
        // throws for kinds other than harvest and bounty.
        if (!STAT_KIND.equals(kind)) {
            return finish(kind, List.of(rollIncome(CoreLine.Kind.ofKey(kind), random)), false, random);
        }

        var greed = ModConfigs.DECK_CORES.getGreedCore();

        // From harder greed tiers a stat core might roll a greed core instead of a single line
        if (greedTier >= greed.getTwoLinesFromGreedTier() && random.nextFloat() < greed.getChance()) {
            return rollGreedCore(greedCoreLineCount(greedTier, random), random);
        }

        return rollPlainStatCore(random);
    }

    /**
     * Two lines by default; three only when the tier reaches the three-line threshold and the
     * separate three-line chance also succeeds.
     */
    private static int greedCoreLineCount(int greedTier, RandomSource random) {
        var greed = ModConfigs.DECK_CORES.getGreedCore();
        var three = greedTier >= greed.getThreeLinesFromGreedTier()
                && random.nextFloat() < greed.getThreeLinesChance();

        return three ? DeckCore.GREATER_GREED_CORE_LINES : DeckCore.GREED_CORE_LINES;
    }

    // The kinds forCommand accepts
    public static final List<String> COMMAND_KINDS = List.of(
            "greater", "legendary", "greed_two", "greed_three", "harvest", "bounty"
    );

    // Rolls a core of one of the command kinds
    public static DeckCore forCommand(String kind, RandomSource random) {
        // Unlike roll, this ignores greed tiers and chances: greater and legendary fix the stat
        // line's rank, and the greed cases fix the line count.
        return switch (kind) {
            case "greater", "legendary" -> finish(STAT_KIND,
                    List.of(rollStatLine(CoreLine.Kind.ofKey(kind), Set.of(), List.of(), random)), false, random);
            case "greed_two" -> rollGreedCore(DeckCore.GREED_CORE_LINES, random);
            case "greed_three" -> rollGreedCore(DeckCore.GREATER_GREED_CORE_LINES, random);
            default -> finish(kind, List.of(rollIncome(CoreLine.Kind.ofKey(kind), random)), false, random);
        };
    }

    // A stat core that is not rolled as a greed core, picking greater or legendary by weight
    public static DeckCore rollPlainStatCore(RandomSource random) {
        return finish(STAT_KIND, List.of(rollStatLine(Set.of(), random)), false, random);
    }

    // Rolls the colour line from the kinds it can be on (card/cores.json), colour picked evenly
    private static DeckCore finish(String coreKind, List<CoreLine> lines, boolean greed, RandomSource random) {
        // The core kind, not each line's kind, decides whether a colour line is added, and it
        // always goes after the rolled lines.
        var colourLine = ModConfigs.DECK_CORES.getColourLine();

        if (!colourLine.rollsOn(coreKind)) {
            return new DeckCore(lines, greed);
        }

        var withColour = new ArrayList<>(lines);
        var colours = CardEntry.Color.values();
        withColour.add(CoreLine.colour(colours[random.nextInt(colours.length)], colourLine.getBonus()));

        return new DeckCore(withColour, greed);
    }

    /**
     * Legendary lines come first. With three lines and the extra legendary chance hit, the ranks
     * go legendary, legendary, greater; with two lines and no hit, legendary then greater.
     */
    private static DeckCore rollGreedCore(int lineCount, RandomSource random) {
        var extraLegendary = random.nextFloat() < ModConfigs.DECK_CORES.getGreedCore().getExtraLegendaryChance();
        var legendaryLines = extraLegendary ? EXTRA_LEGENDARY_LINES : 1;
        var lines = new ArrayList<CoreLine>();
        var usedAffixes = new HashSet<String>();
        var usedRequirements = new ArrayList<CoreRequirement>();

        for (var i = 0; i < lineCount; i++) {
            var rank = i < legendaryLines ? CoreLine.Kind.LEGENDARY : CoreLine.Kind.GREATER;
            var line = rollStatLine(rank, usedAffixes, usedRequirements, random);
            // Recording each line's affix and requirement makes the following lines avoid that
            // affix and take only requirements that can be met alongside these.
            usedAffixes.add(line.attribute());
            usedRequirements.add(Objects.requireNonNull(line.requirement()));
            lines.add(line);
        }

        return finish(GREED_KIND, lines, true, random);
    }

    // A stat line of the weighted greater / legendary rank, with a not used affix and fitting requirement
    private static CoreLine rollStatLine(Set<String> usedAffixes, RandomSource random) {
        var greater = ModConfigs.DECK_CORES.getGreaterWeight();
        var legendary = ModConfigs.DECK_CORES.getLegendaryWeight();
        // With greater weight 3 and legendary weight 1, nextInt(4) yields 0 to 3 and only 0 is
        // below 1, so legendary comes up one time in four.
        var rank = random.nextInt(greater + legendary) < legendary
                ? CoreLine.Kind.LEGENDARY
                : CoreLine.Kind.GREATER;

        return rollStatLine(rank, usedAffixes, List.of(), random);
    }

    // A stat line of the given rank, with a not used affix and a fitting requirement
    private static CoreLine rollStatLine(CoreLine.Kind rank, Set<String> usedAffixes, List<CoreRequirement> otherRequirements, RandomSource random) {
        return CoreLine.stat(rank, randomAffix(usedAffixes, random),
                rollRequirementFitting(rank == CoreLine.Kind.LEGENDARY, otherRequirements, random));
    }

    // Rolls a requirement that can be met together with the other core line requirements
    private static CoreRequirement rollRequirementFitting(boolean legendary, List<CoreRequirement> otherRequirements, RandomSource random) {
        // Each attempt rolls afresh from the weighted requirements; nothing carries over between
        // attempts.
        for (var i = 0; i < REQUIREMENT_ROLL_ATTEMPTS; i++) {
            var requirement = rollRequirement(legendary, random);

            // allMatch is true on an empty list, so a first line or a plain stat core keeps its
            // first roll.
            if (otherRequirements.stream().allMatch(requirement::canBeMetWith)) {
                return requirement;
            }
        }

        throw new IllegalStateException("card/cores requirements gave no requirement that can be met together "
                + "with " + otherRequirements);
    }

    // A random affix (card/deck_rules.json) not on any other core line, so a core never repeats one
    private static String randomAffix(Set<String> usedAffixes, RandomSource random) {
        // The candidates are the rule config's line keys minus the affixes already on this core,
        // and one of them is then picked uniformly.
        var affixes = ModConfigs.DECK_RULES.getLines().keySet().stream()
                .filter(attribute -> !usedAffixes.contains(attribute))
                .toList();

        if (affixes.isEmpty()) {
            throw new IllegalStateException("card/deck_rules has no affix left for a core line");
        }

        return affixes.get(random.nextInt(affixes.size()));
    }

    // Picks a requirement (card/cores.json, by weight). Uncounted types need 1.
    private static CoreRequirement rollRequirement(boolean legendary, RandomSource random) {
        var requirement = pick(ModConfigs.DECK_CORES.getRequirements(),
                DeckCoresConfig.Requirement::getWeight, random);
        var type = CoreRequirement.Type.ofKey(requirement.getType());
        // Types that are not counted keep a need of 1; counted types need a range for the given
        // rank, or the roll fails.
        var need = 1;

        if (type.isCounted()) {
            IntRangeEntry range = requirement.getNeed(legendary)
                    .orElseThrow(() -> new IllegalStateException(
                            "card/cores requirement " + requirement.getType() + " needs a range"));
            need = range.getRandom(random);
        }

        return new CoreRequirement(type, need);
    }

    // A harvest line rounded to 2dp, a bounty line rolling its crate tier and resource card need (card/cores.json)
    public static CoreLine rollIncome(CoreLine.Kind kind, RandomSource random) {
        var income = ModConfigs.DECK_CORES.getIncome();

        return switch (kind) {
            // Rounding example: 0.0567 becomes 5.67, rounds to 6, and divides back to 0.06.
            case HARVEST -> CoreLine.harvest(
                    roundToHundredths(income.getHarvest().getRandom(random)));
            case BOUNTY -> CoreLine.bounty(
                    income.getBountyCrateTiers().getRandom(random),
                    income.getBountyResourceCards().getRandom(random));
            default -> throw new IllegalArgumentException("Not an income line: " + kind);
        };
    }

    private static float roundToHundredths(float value) {
        return Math.round(value * 100.0F) / 100.0F;
    }

    /**
     * The entries are rebuilt into a WeightedList on every call; when it yields no entry, the roll
     * fails with an exception.
     */
    private static <T> T pick(List<T> entries, ToIntFunction<T> weightOf, RandomSource random) {
        var weighted = new WeightedList<T>();
        entries.forEach(entry -> weighted.put(entry, weightOf.applyAsInt(entry)));

        return weighted.getRandom(random)
                .orElseThrow(() -> new IllegalStateException("A core pool has no weight"));
    }
}
