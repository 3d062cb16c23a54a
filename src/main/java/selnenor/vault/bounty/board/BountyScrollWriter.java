/*
 * Turns a player context into an offered bounty scroll through a chain of weighted draws that all
 * share one Random. write picks an open task entry, rollPay decides the pay, numberFor resolves
 * the target, and the copied task, title and flavor go into a BountyScroll. Vault bounties pay an
 * item from rollReward plus renown, while greed bounties pay reputation scaled by greed tier. An
 * empty draw at any step makes write return empty rather than a partial scroll.
 */
package selnenor.vault.bounty.board;

import selnenor.vault.config.bounty.BountyBoardConfig;
import selnenor.vault.config.bounty.BountyBoardRewardsConfig;
import selnenor.vault.config.bounty.BountyBoardTasksConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.greed.trader.GreedRewardRolls;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.Task;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.TextUtil;
import selnenor.vault.world.VaultDifficulty;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/** Builds a {@link BountyScroll} from a board-task entry and the player context. */
public final class BountyScrollWriter {

    private static final int SECONDS_PER_MINUTE = 60;

    private BountyScrollWriter() {
    }

    /**
     * Greed is only tried when ctx.greedTier() is above zero, so tier 0 always gets a standard
     * card. Empty means no task of either kind is open or no reward could be drawn at any rarity.
     */
    public static Optional<BountyScroll> write(BountyPlayerContext ctx, boolean greedBounty, Random rng) {
        boolean wantedGreed = greedBounty && ctx.greedTier() > 0;
        Optional<BountyBoardTasksConfig.Entry> picked = pickTask(ctx, wantedGreed, rng);
        if (picked.isEmpty() && wantedGreed) {
            // Fall back to a standard bounty if no greed task is open.
            picked = pickTask(ctx, false, rng);
        }
        if (picked.isEmpty()) {
            return Optional.empty();
        }
        BountyBoardTasksConfig.Entry task = picked.get();
        Optional<ScrollPay> pay = rollPay(task, ctx, rng);
        if (pay.isEmpty()) {
            return Optional.empty();
        }
        ScrollPay roll = pay.get();
        // The resolved number feeds the locked target, the "{n}" in the title and progressMax, so
        // the three stay in step. A TIME card resolving to 7 locks 420 seconds, reads "7" and has
        // progressMax 1.
        int number = numberFor(task, ctx.difficulty(), ctx.greedTier());

        // Targets are locked on the object from copy(), not on getTask() itself, so later scrolls
        // start from the entry's own settings. FIXED cards keep whatever target the task already
        // has.
        Task taskConfig = task.getTask().copy();
        switch (task.getKind()) {
            case COUNT -> TaskTargets.lockCountTarget(taskConfig, number);
            case TIME -> TaskTargets.lockDurationSeconds(taskConfig, number * SECONDS_PER_MINUTE);
            default -> { }
        }

        String title = scopedTitle(task.getTitle().replace("{n}", TextUtil.fullNumber(number)), task.getKind());
        String flavor = pickFlavor(task, rng);

        // TIME tasks complete once; COUNT and FIXED tasks count up to the resolved number.
        int progressMax = task.getKind() == BountyBoardTasksConfig.Kind.TIME ? 1 : number;

        // Greed cards fill only reputation, and vault cards only reward and renown. Every scroll
        // starts OFFERED with progress 0 under a fresh random UUID.
        return Optional.of(new BountyScroll(
                UUID.randomUUID(), task.getId(), taskConfig, null, title, flavor,
                task.getType(), ctx.difficulty(), roll.reward(), roll.rarity(), roll.renown(), roll.reputation(),
                BountyScroll.Status.OFFERED, 0, progressMax));
    }

    /**
     * Each sub-roll seeds its own JavaRandom from rng.nextLong(), so one Random still drives the
     * whole result.
     */
    private static Optional<ScrollPay> rollPay(BountyBoardTasksConfig.Entry task, BountyPlayerContext ctx, Random rng) {
        // Rarity from the rank curve, ceilinged by the card's own rarity.
        VaultGearRarity raw = rollRarity(ctx.bountyHunterRank(), task.getMaxRarity(), rng);
        if (task.isGreedBounty()) {
            VaultGearRarity rarity = raw;
            // Base reputation times greed tier: a base of 12 at tier 3 pays 36. Greed entries are
            // only picked when the tier is above zero, so the multiplier is at least 1.
            int base = ModConfigs.BOUNTY_BOARD.rollReputation(rarity, task.getEffort(), JavaRandom.ofInternal(rng.nextLong()));
            return Optional.of(new ScrollPay(ItemStack.f_41583_, rarity, 0, base * ctx.greedTier()));
        }
        // Renown uses the rarity the reward was actually drawn at, so a step-down in rollReward
        // also lowers the renown roll.
        return rollReward(raw, ctx, rng)
                .map(r -> new ScrollPay(r.stack(), r.rarity(),
                        ModConfigs.BOUNTY_BOARD.rollRenown(r.rarity(), task.getEffort(), JavaRandom.ofInternal(rng.nextLong())), 0));
    }

    /** The reward drawn for a roll, plus the rarity it was actually drawn at (which a small pool
     *  may settle below the rolled rarity). */
    public record RolledReward(ItemStack stack, VaultGearRarity rarity) {
    }

    /** What a freshly written bounty pays: an item for vault kinds, reputation for greed kinds. */
    public record ScrollPay(ItemStack reward, VaultGearRarity rarity, int renown, int reputation) {
    }

    /**
     * An entry's greed flag must match exactly, and the entry must be open for the player's level
     * and greed tier. An empty pool yields empty, which write treats as no bounty of that kind.
     */
    private static Optional<BountyBoardTasksConfig.Entry> pickTask(BountyPlayerContext ctx, boolean greed, Random rng) {
        WeightedList<BountyBoardTasksConfig.Entry> pool = new WeightedList<>();
        for (BountyBoardTasksConfig.Entry t : ModConfigs.BOUNTY_BOARD_TASKS.getTasks()) {
            if (t.isGreedBounty() != greed) {
                continue;
            }
            if (!t.isOpenFor(ctx.playerLevel(), ctx.greedTier())) {
                continue;
            }
            pool.add(t, t.getWeight());
        }
        return pool.getRandom(rng);
    }

    /** Resolves the concrete number a task card targets. */
    static int numberFor(BountyBoardTasksConfig.Entry entry, VaultDifficulty difficulty, int greedTier) {
        int base = entry.getNormalNumber();
        // COUNT: 50 × a 1.5 difficulty multiplier × a greed factor of 2 = 150, then snapped by
        // roundToReadable. TIME divides by the difficulty divisor and rounds, never below 1: 10 /
        // 1.5 = 6.67 gives 7 minutes. FIXED is the base as is.
        int resolved = switch (entry.getKind()) {
            case COUNT -> roundToReadable(base * difficulty.getBountyCountMultiplier()
                    * entry.getGreedTierTargetFactor(greedTier));
            case TIME -> Math.max(1, Math.round(base / difficulty.getBountyTimeDivisor()));
            case FIXED -> base;
        };
        return resolved;
    }

    /** Snap a scaled count to a "readable" value instead of an awkward number: small counts stay
     *  exact, larger ones round to the nearest friendly step (multiples of 5 → 10 → 100 → 1000),
     *  so a bounty reads "150", not "146". */
    private static int roundToReadable(double scaled) {
        // Traced: 0.3 becomes 1, 13.6 becomes 14, 146 becomes 145 (29.2 fives round to 29), 1,234
        // becomes 1,230, 5,678 becomes 5,700 and 23,456 becomes 23,000. Products are taken in long
        // before the int cast.
        if (scaled < 20) return Math.max(1, (int) Math.round(scaled));
        if (scaled < 200) return (int) (Math.round(scaled / 5.0) * 5L);
        if (scaled < 2000) return (int) (Math.round(scaled / 10.0) * 10L);
        if (scaled < 20000) return (int) (Math.round(scaled / 100.0) * 100L);
        return (int) (Math.round(scaled / 1000.0) * 1000L);
    }

    /** The rolled rarity, ceilinged by the card's own rarity. */
    private static VaultGearRarity rollRarity(int bountyHunterRank, VaultGearRarity maxRarity, Random rng) {
        List<VaultGearRarity> universe = BountyBoardConfig.REWARD_RARITIES;

        WeightedList<VaultGearRarity> weights = new WeightedList<>();
        ModConfigs.BOUNTY_BOARD.getRarityWeights(bountyHunterRank).forEach(weights::add);
        // With no weights for this rank the roll falls back to COMMON.
        VaultGearRarity rolled = weights.getRandom(rng).orElse(VaultGearRarity.COMMON);

        int rolledIdx = universe.indexOf(rolled);
        // Lower indexes count as lower rarities here and in rollReward, so a rolled index of 3
        // under a cap at index 1 returns index 1. A maxRarity outside REWARD_RARITIES leaves the
        // roll uncapped.
        int cap = universe.indexOf(maxRarity);
        if (cap < 0) {
            cap = universe.size() - 1;
        }
        return universe.get(Math.min(rolledIdx, cap));
    }

    /** Weighted reward pick from the rarity-bucketed {@link BountyBoardRewardsConfig} source,
     *  stepping down a rarity tier if a bucket comes up empty for this level/greed tier.
     *  The returned rarity may be lower than {@code startRarity} if the pool had to step down
     *  to find anything. */
    private static Optional<RolledReward> rollReward(VaultGearRarity startRarity, BountyPlayerContext ctx, Random rng) {
        BountyBoardRewardsConfig rewards = ModConfigs.BOUNTY_BOARD_REWARDS;
        List<VaultGearRarity> universe = BountyBoardConfig.REWARD_RARITIES;
        // Walks indexes downward to 0, so an empty bucket at index 2 moves on to index 1. A
        // startRarity not in REWARD_RARITIES gives -1, so nothing runs and the result is empty.
        for (int idx = universe.indexOf(startRarity); idx >= 0; idx--) {
            VaultGearRarity tier = universe.get(idx);
            WeightedList<BountyBoardRewardsConfig.Entry> open = new WeightedList<>();
            rewards.getRewardsOpenFor(tier, ctx.playerLevel(), ctx.greedTier())
                    .forEach(e -> open.add(e, e.getWeight()));
            // Each entry whose roll gives m_41619_ is removed, so a bucket is tried until it is
            // used up before stepping down a tier.
            while (!open.isEmpty()) {
                BountyBoardRewardsConfig.Entry entry = open.getRandom(rng).orElseThrow();
                ItemStack rolled = GreedRewardRolls.rollRewardStack(entry, ctx.greedTier(), ctx.playerLevel(), rng);
                if (rolled.m_41619_()) {
                    open.remove(entry); // rolled to nothing, try another
                    continue;
                }
                // Multiplies m_41613_ by the greed tier, treating tier 0 as 1: 4 at tier 3 becomes
                // 12.
                if (entry.scalesWithGreedTier()) {
                    rolled.m_41764_(rolled.m_41613_() * Math.max(1, ctx.greedTier()));
                }
                // Run the rolled stack through the vault-loot initialization for the player's level.
                ItemStack reward = LootInitialization.initializeVaultLoot(rolled, ctx.playerLevel());
                if (entry.isIdentified()) {
                    identifyWithoutDiscovering(reward, ctx);
                }
                return Optional.of(new RolledReward(reward, tier));
            }
        }
        return Optional.empty();
    }

    /** Instant-identifies {@code stack} for the offering player. No-op if this isn't identifiable
     *  gear, or is already identified. */
    private static void identifyWithoutDiscovering(ItemStack stack, BountyPlayerContext ctx) {
        if (!(stack.m_41720_() instanceof IdentifiableItem identifiable)) {
            return;
        }
        if (identifiable.getState(stack) != VaultGearState.UNIDENTIFIED) {
            return;
        }
        identifiable.instantIdentify(ctx.player(), stack, false);
    }

    private static String pickFlavor(BountyBoardTasksConfig.Entry entry, Random rng) {
        // The entry's own non-blank flavor wins. Otherwise a uniformly random line configured for
        // its type is used, or an empty string when none are configured.
        if (entry.getFlavor() != null && !entry.getFlavor().isBlank()) {
            return entry.getFlavor();
        }
        List<String> lines = ModConfigs.BOUNTY_BOARD.getFlavorLines(entry.getType());
        if (lines.isEmpty()) {
            return "";
        }
        return lines.get(rng.nextInt(lines.size()));
    }

    private static final String ONE_VAULT_SCOPE = " in one vault";

    /**
     * COUNT bounties always run inside a single vault, say so unless the title already does.
     *
     * @param title the bounty's (already "{n}"-substituted) title
     * @param kind  which kind of bounty this is, single-vault scoping only applies to COUNT
     * @return {@code title} with "in one vault" appended, if it isn't already implied
     */
    private static String scopedTitle(String title, BountyBoardTasksConfig.Kind kind) {
        if (kind != BountyBoardTasksConfig.Kind.COUNT) {
            return title;
        }
        // Brackets are stripped and case folded in Locale.ROOT only for the check, so "[Kill 150
        // Zombies] In One Vault" is kept as is, while "Kill 150 Zombies" becomes "Kill 150 Zombies
        // in one vault". Titles ending in "vault" or containing " minutes" are also left alone.
        String normalized = title.replace("[", "").replace("]", "").trim().toLowerCase(Locale.ROOT);
        if (normalized.contains(ONE_VAULT_SCOPE.trim()) || normalized.endsWith("vault") || normalized.contains(" minutes")) {
            return title;
        }
        return title + ONE_VAULT_SCOPE;
    }
}
