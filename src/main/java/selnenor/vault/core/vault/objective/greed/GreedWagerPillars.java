/*
 * Places Greed Wager pillar blocks on free, supported spots near the player start, then rolls what
 * each pillar offers. placePillars gathers PillarSpot records in a fixed order: the time-cost row,
 * then the bar-cost row, then an optional bet pillar. It sets every spot to the open pillar state
 * and returns the list. rollWagers takes that list and walks it in the same order, so a given seed
 * always yields the same wagers for the same layout. Each non-bet wager goes through createWager,
 * which applies filter rules, an unlock-tier check and an item fallback. rollMidRunWager reuses
 * that same path for one pillar at a time.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.block.GreedWagerBlock;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.greed.GreedWagerConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.greed.trader.GreedRewardRolls;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.GreedKeyItem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places the Greed Wager pillars around the player start and rolls the wager offered on each:
 * a time-cost row on one side, a bar-cost row on the other, and by chance a single bet pillar.
 */
public class GreedWagerPillars {

    // Forward offset of the first pillar row from the player start, and the spacing between rows.
    private static final int FIRST_ROW_FORWARD_OFFSET = -1;
    private static final int ROW_SPACING = 3;
    // Sideways distances a pillar may sit at from the row center, in the order they are tried.
    private static final int[] LATERAL_DISTANCES = {4, 3, 5};
    // Vertical shifts to try per column: same height first, then a block up, then a block down.
    private static final int[] VERTICAL_OFFSETS = {0, 1, -1};
    // Row shifts, relative to the last pillar row, that the bet-pillar search tries in order.
    private static final int[] BET_ROW_SHIFTS = {0, 1, -1};

    private GreedWagerPillars() {}

    /**
     * One placed pillar: where it stands, which cost row it came from, and whether it is the bet
     * pillar (bet spots always carry BAR).
     */
    public record PillarSpot(BlockPos pos, GreedWager.Cost cost, boolean bet) {}

    /**
     * Places the wager pillars relative to the player start and facing: a time-cost row to one
     * side, a bar-cost row to the other, and, by configured chance, a bet pillar in line with the
     * rows. Returns the placed spots.
     */
    public static List<PillarSpot> placePillars(VirtualWorld world, BlockPos playerStart, Direction wallFacing) {
        // Pillar counts and the bet chance come from the shared config, so a config reload changes
        // layouts for later calls.
        GreedWagerConfig config = ModConfigs.GREED_WAGERS;
        List<PillarSpot> spots = new ArrayList<>();

        // The time row is added before the bar row, and rollWagers depends on this order because
        // it rolls wagers in list order from one seed.
        addRow(world, playerStart, wallFacing, wallFacing.m_122428_(), GreedWager.Cost.TIME, config.getTimeWagerPillars(), spots);
        addRow(world, playerStart, wallFacing, wallFacing.m_122427_(), GreedWager.Cost.BAR, config.getBarWagerPillars(), spots);
        // The bet roll draws from the world's own random, not from a wager seed, so whether a bet
        // pillar appears is not tied to the wager seed.
        if (config.getBetPillars() > 0 && world.m_5822_().nextDouble() < config.getBetPillarChance()) {
            // Points the bet search at the last risk row. With 3 time and 2 bar pillars, max is 3
            // and behindRisk is 2, so the first try is at forward -1 + 2*3 = 5. With no risk
            // pillars, max(1, 0) - 1 gives 0, so the first try is at forward -1.
            int behindRisk = Math.max(1, Math.max(config.getTimeWagerPillars(), config.getBarWagerPillars())) - 1;
            findBetPillarSpot(world, playerStart, wallFacing, behindRisk)
                    .ifPresent(pos -> spots.add(new PillarSpot(pos, GreedWager.Cost.BAR, true)));
        }

        // Every pillar is placed already open.
        BlockState openPillar = openPillarState();
        // Blocks are written only after every spot is found, so the searches look at the world
        // before any pillar goes in; a row's own earlier pillars never block a later spot.
        IZonedWorld.runWithBypass(world, true, () ->
                spots.forEach(spot -> world.m_7731_(spot.pos(), openPillar, 3)));
        return spots;
    }

    public static BlockState openPillarState() {
        return ModBlocks.GREED_WAGER.m_49966_().m_61124_(GreedWagerBlock.OPEN, true);
    }

    /**
     * A row whose spot search fails is skipped, so a row may end up with fewer pillars than count,
     * and the spots list can be shorter than the configured totals.
     */
    private static void addRow(VirtualWorld world, BlockPos playerStart, Direction wallFacing, Direction laneSide,
                               GreedWager.Cost risk, int count, List<PillarSpot> out) {
        for (int row = 0; row < count; row++) {
            // Rows step forward along wallFacing by ROW_SPACING. Row 0 sits at -1, row 1 at 2 and
            // row 2 at 5.
            int forward = FIRST_ROW_FORWARD_OFFSET + row * ROW_SPACING;
            BlockPos rowCenter = playerStart.m_5484_(wallFacing, forward);
            findPillarSpot(world, rowCenter, laneSide).ifPresent(pos -> out.add(new PillarSpot(pos, risk, false)));
        }
    }

    /**
     * First free, supported spot for a pillar beside the row center: each sideways distance is
     * tried with the same/up/down height shifts.
     */
    private static Optional<BlockPos> findPillarSpot(VirtualWorld world, BlockPos rowCenter, Direction laneSide) {
        // Distance wins over height: all three heights at distance 4 are tried before any height
        // at distance 3, and 5 is tried last.
        for (int lateral : LATERAL_DISTANCES) {
            for (int yShift : VERTICAL_OFFSETS) {
                BlockPos pos = rowCenter.m_5484_(laneSide, lateral).m_6630_(yShift);
                if (isFreeStandingSpot(world, pos)) {
                    return Optional.of(pos);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike the risk rows, the bet pillar stands on the row-center line itself, with no sideways
     * offset.
     */
    private static Optional<BlockPos> findBetPillarSpot(VirtualWorld world, BlockPos playerStart,
                                                        Direction wallFacing, int behindRisk) {
        for (int rowShift : BET_ROW_SHIFTS) {
            // With behindRisk 2, the shifts 0, 1 and -1 try forward offsets 5, 8 and 2 in that
            // order. Each of those is tried at heights 0, +1 and -1 before moving to the next
            // offset.
            int forward = FIRST_ROW_FORWARD_OFFSET + (behindRisk + rowShift) * ROW_SPACING;
            for (int yShift : VERTICAL_OFFSETS) {
                BlockPos pos = playerStart.m_5484_(wallFacing, forward).m_6630_(yShift);
                if (isFreeStandingSpot(world, pos)) {
                    return Optional.of(pos);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A spot qualifies when both it and the block above pass m_46859_, and the block below passes
     * m_60783_ for its upward face.
     */
    private static boolean isFreeStandingSpot(VirtualWorld world, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return world.m_46859_(pos)
                && world.m_46859_(pos.m_7494_())
                && world.m_8055_(below).m_60783_(world, below, Direction.UP);
    }

    /**
     * Rolls the wager for every placed pillar from the same seed. Offers the vault can't take are
     * filtered out of the roll: greed keys past the configured maximum, cluster-only offers outside
     * a cluster vault, disallowed greedy resets or unbroken offers, a second performance offer and
     * repeats of once-per-vault offers.
     */
    public static List<GreedWager> rollWagers(List<PillarSpot> spots, UUID vaultId, int baseVaultLevel, int vaultLevel,
                                              long seed, boolean clusterVault, boolean greedyResetAllowed,
                                              boolean unbrokenAllowed) {
        GreedWagerConfig config = ModConfigs.GREED_WAGERS;
        // Two generators share the seed: javaRandom drives offers, costs, amounts and target bars,
        // while random drives item rolls. Adding or reordering draws on either one shifts every
        // later result for that seed.
        JavaRandom javaRandom = JavaRandom.ofInternal(seed);
        Random random = new Random(seed);
        List<GreedWager> wagers = new ArrayList<>();
        Set<GreedWager.Offer> used = EnumSet.noneOf(GreedWager.Offer.class);
        int greedKeysUsed = 0;
        boolean performanceTaken = false; // at most one performance offer
        // Bet spots bypass the filters, and they do not count toward the greed-key cap, the
        // performance limit or the used set.
        for (PillarSpot spot : spots) {
            if (spot.bet()) {
                wagers.add(createBet(spot, vaultId, baseVaultLevel, vaultLevel, javaRandom, random));
                continue;
            }
            // These are copied into locals so the lambda can capture them as effectively final.
            // The used set, by contrast, is read at test time.
            boolean greedKeyAllowed = greedKeysUsed < config.getMaxGreedKeyOffers();
            boolean performanceAllowed = !performanceTaken;
            GreedWager wager = createWager(spot.pos(), spot.cost(), vaultId, baseVaultLevel, vaultLevel, javaRandom, random,
                    offer -> (greedKeyAllowed || offer != GreedWager.Offer.GREED_KEY)
                            && (clusterVault || !offer.needsClusterVault())
                            && (greedyResetAllowed || offer != GreedWager.Offer.GREEDY_RESET)
                            && (unbrokenAllowed || offer != GreedWager.Offer.UNBROKEN)
                            && (performanceAllowed || !offer.isPerformance())
                            && (!offer.isOncePerVault() || !used.contains(offer)));
            // The counters are updated from the offer that was actually created. A fallback to
            // greed coins therefore adds no greed key.
            if (wager.getOffer() == GreedWager.Offer.GREED_KEY) {
                greedKeysUsed++;
            }
            if (wager.isPerformance()) {
                performanceTaken = true;
            }
            // Every offer goes into used, but the filter consults it only for offers marked once
            // per vault.
            used.add(wager.getOffer());
            wagers.add(wager);
        }
        return wagers;
    }

    /**
     * Rolls a single wager for a pillar during the run, with a random cost type. Bets, greedy
     * resets and performance offers are excluded, as are cluster-only offers outside a cluster vault.
     */
    public static GreedWager rollMidRunWager(BlockPos pillarPos, UUID vaultId, int baseVaultLevel, int vaultLevel,
                                             long seed, boolean clusterVault) {
        JavaRandom javaRandom = JavaRandom.ofInternal(seed);
        Random random = new Random(seed);
        // The cost type is drawn first from javaRandom, so it comes before the offer roll in the
        // stream.
        GreedWager.Cost risk = javaRandom.nextBoolean() ? GreedWager.Cost.TIME : GreedWager.Cost.BAR;
        return createWager(pillarPos, risk, vaultId, baseVaultLevel, vaultLevel, javaRandom, random,
                        offer -> offer != GreedWager.Offer.BET
                                && offer != GreedWager.Offer.GREEDY_RESET
                                && !offer.isPerformance()
                                && (clusterVault || !offer.needsClusterVault()))
                .markMidRun();
    }

    private static GreedWager createWager(BlockPos pillarPos, GreedWager.Cost risk, UUID vaultId,
                                          int baseVaultLevel, int vaultLevel, JavaRandom javaRandom, Random random,
                                          Predicate<GreedWager.Offer> accept) {
        GreedWagerConfig config = ModConfigs.GREED_WAGERS;
        // The caller's filter is combined with the tier-unlock check. When the config's roll
        // returns no offer, the wager falls back to greed coins.
        GreedWager.Offer offer = config.rollOffer(javaRandom,
                        candidate -> accept.test(candidate) && isUnlockedAt(candidate, baseVaultLevel))
                .orElse(GreedWager.Offer.GREED_COINS);
        // An offer without an item falls back to greed coins.
        Optional<ItemStack> reward = createOfferItem(offer, vaultId, baseVaultLevel, vaultLevel, random);
        // TIER_ITEM never has an item, and ETCHING lacks one when the etching roll returns null.
        // In those cases the offer becomes greed coins, and the retry draws from random again.
        if (reward.isEmpty()) {
            offer = GreedWager.Offer.GREED_COINS;
            reward = createOfferItem(offer, vaultId, baseVaultLevel, vaultLevel, random);
        }
        // Performance offers cost nothing. Otherwise the cost is a rolled tick count for TIME or a
        // rolled percent for BAR, both drawn from javaRandom.
        int cost = offer.isPerformance() ? 0
                : risk == GreedWager.Cost.TIME ? config.rollTimeCostTicks(javaRandom)
                : config.rollBarCostPercent(javaRandom);
        // Any remaining empty reward is stored as the empty item stack rather than null.
        GreedWager wager = GreedWager.create(pillarPos, offer, reward.orElse(ItemStack.f_41583_), risk, cost);
        // Reputation and spark amounts are drawn after the cost, so they come later in the
        // javaRandom stream.
        if (offer == GreedWager.Offer.GREED_REPUTATION) {
            wager.setRewardAmount(config.rollGreedReputationPerCrateTier(javaRandom));
        }
        if (offer == GreedWager.Offer.GREEDY_SPARKS) {
            // Rolled spark count scaled by the house's plain spark price.
            wager.setRewardAmount(config.rollGreedySparksPerOffer(javaRandom)
                    * selnenor.vault.greed.house.HousePrices.plainSpark(
                            selnenor.vault.init.ModConfigs.GREED_TRADER.getHouse(), 0.0f));
        }
        return wager;
    }

    /** A bet pillar: shows a greed cache and rolls the target bar count. */
    private static GreedWager createBet(PillarSpot spot, UUID vaultId, int baseVaultLevel, int vaultLevel,
                                        JavaRandom javaRandom, Random random) {
        GreedWagerConfig config = ModConfigs.GREED_WAGERS;
        // Uses the same crate construction as the BET case in createOfferItem. The cost is fixed
        // at BAR with zero, and the target bar count is the only value rolled from javaRandom.
        ItemStack crate = createOfferItem(GreedWager.Offer.BET, vaultId, baseVaultLevel, vaultLevel, random)
                .orElse(ItemStack.f_41583_);
        return GreedWager.create(spot.pos(), GreedWager.Offer.BET, crate, GreedWager.Cost.BAR, 0)
                .setTargetBars(config.rollBetTargetBars(javaRandom));
    }

    /**
     * The item an offer shows, or empty when it has none (tier items, or no etching rolled).
     */
    private static Optional<ItemStack> createOfferItem(GreedWager.Offer offer, UUID vaultId, int baseVaultLevel,
                                                       int vaultLevel, Random random) {
        return switch (offer) {
            // The coin count is clamped to one stack: 100 coins for the cache gives 64, and 0
            // gives 1.
            case GREED_COINS -> Optional.of(new ItemStack(ModItems.GREED_COIN,
                    Math.min(64, Math.max(1, GreedWager.getCoinsForCache(baseVaultLevel)))));
            case GREED_REPUTATION -> Optional.of(new ItemStack(ModItems.GREEDY_CAPSTONE));
            case GREED_KEY -> Optional.of(GreedKeyItem.create(vaultId));
            case SEAL_KEY -> Optional.of(GreedKeyItem.createSealKey(vaultId));
            case TAXMAN_DOUBLE -> Optional.of(new ItemStack(Items.f_42417_));
            case TIMEKEEPER_TRIAL_DOUBLE -> Optional.of(new ItemStack(Items.f_42524_));
            case HOARDKEEPER_TRIAL_DOUBLE -> Optional.of(new ItemStack(Items.f_41912_));
            case TIER_ITEM -> Optional.empty();
            // Only this branch can yield empty by chance. It is also the only item branch besides
            // GREEDY_CHARM that draws from random.
            case ETCHING -> Optional.ofNullable(GreedRewardRolls.rollRandomEtching(baseVaultLevel, random));
            // A single coin is shown here; the spark amount itself is set separately in
            // createWager.
            case GREEDY_SPARKS -> Optional.of(new ItemStack(ModItems.GREED_COIN));
            case GREEDY_CHARM -> Optional.of(selnenor.vault.item.gear.GreedyCharmItem.create(
                    selnenor.vault.config.gear.EtchingTierConfig.RollMode.RANDOM, random));
            case VESSEL_EFFIGY -> Optional.of(new ItemStack(ModItems.VESSEL_EFFIGY));
            case BET -> Optional.of(VaultCrateBlock.getGreedCacheWithLoot(baseVaultLevel, false, java.util.List.of()));
            case GREEDY_RESET -> Optional.of(new ItemStack(ModBlocks.GREEDY_ANCHOR));
            case UNBROKEN -> Optional.of(createCrateStack(baseVaultLevel, ModConfigs.GREED_WAGERS.getUnbrokenBonusCrates()));
            case TAXMANS_BOUNTY -> Optional.of(createCrateStack(baseVaultLevel, ModConfigs.GREED_WAGERS.getTaxmansBountyCrates()));
        };
    }

    /** A greed cache stack of the given number of crates, at least one. */
    private static ItemStack createCrateStack(int baseVaultLevel, int payoffMargin) {
        ItemStack crate = VaultCrateBlock.getGreedCacheWithLoot(baseVaultLevel, false, java.util.List.of());
        crate.m_41764_(Math.max(1, payoffMargin));
        return crate;
    }

    /**
     * Whether an offer is available at the given tier: greedy sparks need the trader's drip
     * unlock tier, greedy charms the charm's cache-drop tier; all others are always available.
     */
    private static boolean isUnlockedAt(GreedWager.Offer offer, int baseVaultLevel) {
        return switch (offer) {
            // The unlock is checked against the base vault level, not the current vault level.
            case GREEDY_SPARKS -> baseVaultLevel >= ModConfigs.GREED_TRADER.getDripUnlockTier();
            case GREEDY_CHARM -> baseVaultLevel >= ModConfigs.GREEDY_CHARM.getCacheDropFromTier();
            default -> true;
        };
    }

}
