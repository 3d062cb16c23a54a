/*
 * Builds raid contract cards, each pairing an optional boon with an optional bane and a mob group
 * index, then attaches the concrete reward the boon grants. deal draws boons and banes separately
 * from weighted config rows, filtered by wave, greed tier and once-per-raid history, and keeps
 * kinds distinct per side within one batch; it may then swap one card's boon for a War Chest.
 * withGrant maps each boon kind to a hoard kind, count, item stack and display name, drawing from
 * the config's reward lists. All randomness comes from the one RandomSource passed in, and greed
 * rolls use java.util.Random instances seeded from it. Bad config, such as an empty reward list or
 * a missing greed tier, surfaces as IllegalStateException.
 */
package selnenor.vault.core.vault.objective.raid;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.raid.RaidVaultConfig;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.greed.trader.GreedRewardRolls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/** Deals contract batches and resolves the grant of each boon. Counts come from the pact row, loot tables from the
 *  {@code rewards} block of the raid config. */
public final class RaidPacts {

    // Weights for the hoard chest rolled by a chest tribute; wooden chests are the commonest.
    private static final int WOODEN_TRIBUTE_WEIGHT = 12;
    /**
     * Shared by each of the three rich chests, so wooden wins 12 of 33 weight, about 36%, and each
     * rich chest 7 of 33.
     */
    private static final int RICH_TRIBUTE_WEIGHT = 7;

    private static final String CATALYST_CRATE_NAME = "Catalyst Crate";
    /**
     * Used instead of the plain name whenever the rare catalyst variant is rolled.
     */
    private static final String RARE_CATALYST_CRATE_NAME = "Catalyst Crate (rare catalyst inside)";
    private static final String GREED_CRATE_NAME = "Greed Crate";

    private RaidPacts() {}

    /** Deals {@code count} contracts with distinct kinds on each side. One card may then be turned into a
     *  War Chest, depending on {@code gloryChance}. */
    public static List<RaidPactCard> deal(RaidVaultConfig cfg, int wave, int count, Set<RaidPactKind> takenOnce,
                                          int vaultLevel, int greedTier, float gloryChance, RandomSource rand) {
        List<RaidPactCard> out = new ArrayList<>();
        // Tracked per side, so a kind never repeats among the boons of one batch, nor among its
        // banes.
        Set<RaidPactKind> usedBoons = new HashSet<>();
        Set<RaidPactKind> usedBanes = new HashSet<>();

        for (int i = 0; i < count; i++) {
            RaidPactKind boon = pick(cfg, cfg.getBoons(), wave, greedTier, takenOnce, usedBoons, rand);
            RaidPactKind bane = pick(cfg, cfg.getBanes(), wave, greedTier, takenOnce, usedBanes, rand);
            // Rolled for every card, even one with no boon and no bane; -1 when no mob group has
            // positive weight.
            int group = pickGroup(cfg, rand);

            // Once a side runs out of eligible kinds, its remaining cards get no kind on that side.
            if (boon != null) usedBoons.add(boon);
            if (bane != null) usedBanes.add(bane);
            // A null boon makes withGrant return a card that carries only the bane and group, with
            // no reward.
            out.add(withGrant(cfg, boon, bane, group, wave, vaultLevel, greedTier, rand));
        }

        // The short-circuit order matters: nextFloat is drawn only when the batch is non-empty and
        // gloryChance is positive, so the later random sequence depends on it. For example, with
        // gloryChance 0.25 a draw of 0.2 passes, and a draw of 0.3 leaves the batch unchanged.
        if (!out.isEmpty() && gloryChance > 0.0F && rand.nextFloat() < gloryChance
                && gloryEligible(cfg, wave, takenOnce)
                && out.stream().noneMatch(card -> card.getBoon() == RaidPactKind.WAR_CHEST)) {
            // The replaced card keeps its bane and group but has its grant rebuilt, which draws
            // further random values.
            int replaceAt = rand.nextInt(out.size());
            RaidPactCard replaced = out.get(replaceAt);
            out.set(replaceAt, withGrant(cfg, RaidPactKind.WAR_CHEST, replaced.getBane(), replaced.getGroupIndex(),
                    wave, vaultLevel, greedTier, rand));
        }
        return out;
    }

    /**
     * Repeats pick's row filters for WAR_CHEST, but without the greed-tier check or the per-batch
     * used set.
     */
    private static boolean gloryEligible(RaidVaultConfig cfg, int wave, Set<RaidPactKind> takenOnce) {
        RaidVaultConfig.PactRow row = cfg.getRow(RaidPactKind.WAR_CHEST);
        return row != null && row.weight > 0 && row.fromWave <= wave
                && (!row.oncePerRaid || !takenOnce.contains(RaidPactKind.WAR_CHEST));
    }

    /**
     * Returns null when no row is eligible, which is how deal lets a side run dry.
     */
    private static RaidPactKind pick(RaidVaultConfig cfg, List<RaidVaultConfig.PactRow> rows, int wave, int greedTier,
                                     Set<RaidPactKind> takenOnce, Set<RaidPactKind> used, RandomSource rand) {
        WeightedList<RaidPactKind> list = new WeightedList<>();
        for (RaidVaultConfig.PactRow row : rows) {
            RaidPactKind kind = RaidPactKind.fromId(row.key);
            // Rows with unknown keys, non-positive weight or a later fromWave are skipped, as are
            // kinds already dealt on this side.
            if (kind == null || row.weight <= 0 || row.fromWave > wave || used.contains(kind)) continue;
            if (kind.needsGreedTier() && greedTier <= 0) continue; // needs a locked Greed Tier above 0
            if (row.oncePerRaid && takenOnce.contains(kind)) continue;
            list.add(kind, row.weight);
        }
        return list.getRandom(rand).orElse(null);
    }

    /** Deals one card for a single kind: a boon with its grant, or a plain bane, without mob group. */
    public static RaidPactCard single(RaidVaultConfig cfg, RaidPactKind kind, int wave, int vaultLevel,
                                      int greedTier, RandomSource rand) {
        // A bane-only card gets group -1, no hoard kind, an empty stack and an empty name.
        return kind.isBoon()
                ? withGrant(cfg, kind, null, -1, wave, vaultLevel, greedTier, rand)
                : new RaidPactCard(null, kind, -1, null, 0, ItemStack.f_41583_, "");
    }

    /**
     * Returns an index into getMobGroups; groups with zero or negative weight are never chosen.
     */
    private static int pickGroup(RaidVaultConfig cfg, RandomSource rand) {
        WeightedList<Integer> list = new WeightedList<>();
        List<RaidVaultConfig.MobGroup> groups = cfg.getMobGroups();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).weight > 0) {
                list.add(i, groups.get(i).weight);
            }
        }
        return list.getRandom(rand).orElse(-1);
    }

    private static RaidPactCard withGrant(RaidVaultConfig cfg, RaidPactKind kind, RaidPactKind bane,
                                          int group, int wave, int vaultLevel, int greedTier, RandomSource rand) {
        if (kind == null) {
            return new RaidPactCard(null, bane, group, null, 0, ItemStack.f_41583_, "");
        }

        // The row is read only by the coin, chest, catalyst and jewel cases.
        RaidVaultConfig.PactRow row = cfg.getRow(kind);
        RaidVaultConfig.Rewards rewards = cfg.getRewards();

        return switch (kind) {
            // The coin count is inclusive of both row bounds; the stack stays empty and the pile
            // is described only by its hoard kind.
            case COIN_TRIBUTE -> new RaidPactCard(kind, bane, group, RaidHoardKind.COIN_PILE,
                    between(row.countMin, row.countMax, rand), ItemStack.f_41583_,
                    RaidHoardKind.COIN_PILE.getDisplayName());

            case CHEST_TRIBUTE -> {
                // The count of wooden chests is scaled by the row value, never below the rolled count.
                RaidHoardKind reward = new WeightedList<RaidHoardKind>()
                        .add(RaidHoardKind.WOODEN_CHEST, WOODEN_TRIBUTE_WEIGHT)
                        .add(RaidHoardKind.GILDED_CHEST, RICH_TRIBUTE_WEIGHT)
                        .add(RaidHoardKind.LIVING_CHEST, RICH_TRIBUTE_WEIGHT)
                        .add(RaidHoardKind.ORNATE_CHEST, RICH_TRIBUTE_WEIGHT)
                        .getRandom(rand).orElse(RaidHoardKind.WOODEN_CHEST);
                int count = between(row.countMin, row.countMax, rand);
                if (reward == RaidHoardKind.WOODEN_CHEST) {
                    // For example, a rolled count of 3 with value 1.5 gives round(4.5) = 5, while
                    // a value of 0.5 is raised to 1.0 and leaves 3.
                    count = Math.round(count * Math.max(1.0F, row.value));
                }
                yield new RaidPactCard(kind, bane, group, reward, count, ItemStack.f_41583_, reward.getDisplayName());
            }

            case CATALYST_CRATE -> {
                // A rareFromWave of 0 or less turns off the rare variant. With rareFromWave 5,
                // waves from 5 onward pass 2 to the crate lookup instead of 1.
                boolean rare = row.rareFromWave > 0 && wave >= row.rareFromWave;
                ItemStack stack = VaultCrateBlock.getBountyCrateOfKind(rewards.catalystCrateKind, rare ? 2 : 1);
                yield new RaidPactCard(kind, bane, group, RaidHoardKind.CATALYST_CRATE, 0,
                        stack, rare ? RARE_CATALYST_CRATE_NAME : CATALYST_CRATE_NAME);
            }

            case GREED_CRATE -> {
                // Throws before rolling when the greed tier is 0 or less. The fresh Random is
                // seeded from rand, so the crate still follows the caller's random sequence.
                ItemStack stack = VaultCrateBlock.rollGreedCrate(
                        requireGreedTier(kind, greedTier), vaultLevel, new Random(rand.nextLong()));
                yield new RaidPactCard(kind, bane, group, RaidHoardKind.GREED_CRATE, 0,
                        stack, withGreedTier(GREED_CRATE_NAME, greedTier));
            }

            case ETCHING -> etching(kind, bane, group, greedTier, rand);

            // The pouch amount goes into the stack itself, so the card's count field stays 0.
            case JEWEL_POUCHES -> item(kind, bane, group, RaidHoardKind.JEWEL_POUCH, rewards.jewelPouch,
                    between(row.countMin, row.countMax, rand));
            // Booster pack, focus and relic each pick one entry uniformly from their reward lists,
            // and one throws when a list is empty.
            case BOOSTER_PACK -> item(kind, bane, group, RaidHoardKind.BOOSTER_PACK,
                    one(rewards.boosterPacks, rand), 1);
            case FOCUS -> item(kind, bane, group, RaidHoardKind.FOCUS, one(rewards.foci, rand), 1);
            case RAID_RELIC -> item(kind, bane, group, RaidHoardKind.RAID_UNIQUE, one(rewards.raidUniques, rand), 1);
            case RAID_ROCK -> item(kind, bane, group, RaidHoardKind.RAID_ROCK, rewards.raidRock, 1);

            case LEGENDARY_LOOT -> legendary(kind, bane, group, one(rewards.legendaryGear, rand), vaultLevel, rand);

            // Boon kinds without a case here, WAR_CHEST among them, get a card with no hoard,
            // stack or name.
            default -> new RaidPactCard(kind, bane, group, null, 0, ItemStack.f_41583_, "");
        };
    }

    /**
     * Picks uniformly by index; an empty list is treated as a config error, not as having no
     * reward.
     */
    public static RaidVaultConfig.NamedStack one(List<RaidVaultConfig.NamedStack> list, RandomSource rand) {
        if (list.isEmpty()) {
            throw new IllegalStateException("raid_vault.json has an empty reward list");
        }
        return list.get(rand.nextInt(list.size()));
    }

    private static RaidPactCard item(RaidPactKind kind, RaidPactKind bane, int group, RaidHoardKind hoard,
                                     RaidVaultConfig.NamedStack target, int count) {
        ItemStack stack = target.item.m_41777_();
        // The value passed is clamped to at least 1, so a zero or negative count still grants one
        // item.
        stack.m_41764_(Math.max(1, count));
        return new RaidPactCard(kind, bane, group, hoard, 0, stack, target.name);
    }

    private static RaidPactCard legendary(RaidPactKind kind, RaidPactKind bane, int group,
                                          RaidVaultConfig.NamedStack target, int vaultLevel, RandomSource rand) {
        // The display name is taken from the rolled stack, not from the config entry's name.
        ItemStack roll = RaidLegendaryGear.roll(target, vaultLevel, rand);
        return new RaidPactCard(kind, bane, group, RaidHoardKind.LEGENDARY_GEAR, 0, roll,
                RaidLegendaryGear.nameOf(roll));
    }

    private static RaidPactCard etching(RaidPactKind kind, RaidPactKind bane, int group, int greedTier,
                                        RandomSource rand) {
        // A null roll means no etching exists for this tier, and it becomes an exception naming
        // the tier and pact kind.
        ItemStack rolled = GreedRewardRolls.rollRandomEtching(requireGreedTier(kind, greedTier), new Random(rand.nextLong()));
        if (rolled == null) {
            throw new IllegalStateException("No etching can roll at Greed Tier " + greedTier + " for the raid "
                    + kind.getId() + " pact");
        }
        return new RaidPactCard(kind, bane, group, RaidHoardKind.ETCHING, 0, rolled,
                withGreedTier(rolled.m_41786_().getString(), greedTier));
    }

    /**
     * Guards every greed-based grant; pick already filters these kinds out at tier 0, but single
     * and withGrant can still reach them.
     */
    private static int requireGreedTier(RaidPactKind kind, int greedTier) {
        if (greedTier <= 0) {
            throw new IllegalStateException("The raid " + kind.getId() + " pact needs a locked Greed Tier above 0, got "
                    + greedTier);
        }
        return greedTier;
    }

    /**
     * For example, "Greed Crate" at tier 3 becomes "Greed Crate (Greed Tier 3)".
     */
    private static String withGreedTier(String name, int greedTier) {
        return name + " (Greed Tier " + greedTier + ")";
    }

    private static int between(int min, int max, RandomSource rand) {
        // Reversed bounds are swapped, and both ends are inclusive. For min 5 and max 2, lo is 2,
        // hi is 5 and nextInt(4) gives 2 to 5. Equal bounds always return that value.
        int lo = Math.min(min, max);
        int hi = Math.max(min, max);
        return lo + rand.nextInt(hi - lo + 1);
    }
}
