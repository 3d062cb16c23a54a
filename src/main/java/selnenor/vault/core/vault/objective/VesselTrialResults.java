/*
 * Builds the tag that VesselReport.read turns back into a report after a Vessel fight, and pays
 * out the rewards as it goes. onKill and onFail are the two entry points: each starts from
 * baseReport, adds one playerRow per runner who has a target in the fight, and stores those rows
 * under PLAYERS. On a kill, one VesselScore is computed for the whole party; each runner's record
 * is then updated, and the runner is sent down either the first-clear or the rematch payout path.
 * Both paths share payCoinsAndGradeBonus and giveCrate, and each writes its results into the same
 * row. On a fail, nothing is paid, but every runner passed in is marked as failed.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.greed.VesselFightConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselScore;
import selnenor.vault.entity.boss.vessel.VesselTarget;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CoinPouchItem;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.VesselRecords;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Writes the result of a Vessel fight: first-clear payouts and tree advancement, rematch
 * payouts and crates, the per-player report, and the speed-clock records.
 */
public final class VesselTrialResults {

    /**
     * These are the keys the report and its rows are written under, and VesselReport.read looks up
     * the same constants, so changing a string changes the stored format that both sides must
     * agree on.
     */
    public static final String KILLED = "killed";
    public static final String REMATCH = "rematch";
    public static final String TIER = "tier";
    public static final String PARTY_SIZE = "partySize";
    public static final String TICKS = "ticks";
    public static final String GRADE = "grade";
    public static final String SCORE = "score";
    public static final String STAGGERS = "staggers";
    public static final String HOARD_SPILLED = "hoardSpilled";
    public static final String HOARD_GRABBED = "hoardGrabbed";
    public static final String KILLED_BY = "killedBy";
    public static final String HEALTH_LEFT_PERCENT = "healthLeftPercent";
    public static final String PHASE_NAME = "phaseName";
    public static final String PHASE_COLOR = "phaseColor";
    public static final String PLAYERS = "players";
    public static final String PLAYER_ID = "id";
    public static final String PLAYER_NAME = "name";
    public static final String DAMAGE_DEALT = "dealt";
    public static final String DAMAGE_TAKEN = "taken";
    public static final String HITS_TAKEN = "hits";
    public static final String COINS_GRABBED = "coins";
    public static final String FALLEN = "fallen";
    /**
     * BEST_TICKS and BEST_SCORE hold the standing from before this kill; VesselReport.read falls
     * back to -1 when a key is absent, and Row treats a negative best as having no prior record.
     */
    public static final String BEST_TICKS = "bestTicks";
    public static final String BEST_SCORE = "bestScore";
    public static final String FIRST_CLEAR_BEST_TICKS = "firstClearBestTicks";
    public static final String NEW_GREED_TIER = "newGreedTier";
    public static final String PAID = "paid";
    public static final String COINS_PAID = "coinsPaid";
    public static final String BURST_COINS = "burstCoins";
    public static final String CRATE_TIER = "crateTier";
    public static final String GRADE_BONUS_COINS = "gradeBonusCoins";
    public static final String GRADE_BONUS_REPUTATION = "gradeBonusReputation";

    /** The modifier a rematch needs for its runners to be paid. */
    public static final ResourceLocation EFFIGY_MODIFIER = VaultMod.id("vessel_effigy");

    /**
     * A CRATE_TIER of 0 means no crate was handed over, which is the same meaning Row.crateTier
     * documents.
     */
    private static final int NO_CRATE = 0;
    /**
     * Also used as the floor for the reputation roll, so a fight tier of 0 or below still rolls at
     * tier 1.
     */
    private static final int LOWEST_CRATE_TIER = 1;

    private VesselTrialResults() {
    }

    /**
     * Requires that the fight has recorded a kill result. Runners who have no target in the fight
     * are skipped entirely: they get no row, no record and no payout.
     */
    public static CompoundTag onKill(VirtualWorld world, Vault vault, VesselFight fight, boolean rematch,
                                     int tier, List<ServerPlayer> runners) {
        VesselFight.KillResult kill = fight.getKillResult();
        if (kill == null) {
            // Failing here is deliberate, because both the grade and the kill ticks come from this
            // result and there is no fallback for them.
            throw new IllegalStateException("The Greed Trial ended on a kill the fight never recorded");
        }

        int party = fight.getPartySize();
        // The score's inputs are the kill time in seconds (for example 2400 ticks / 20 = 120.0),
        // the fight tier, the average max-healths lost across all of the fight's targets, and the
        // share of the hoard that was grabbed.
        VesselScore score = VesselScore.of(
            ModConfigs.VESSEL_FIGHT,
            kill.killTicks() / 20.0,
            tier,
            averageMaxHealthsLost(fight),
            fight.getHoard().getGrabbedShare()
        );

        // On a kill the fight is always non-null, so the stagger and hoard fields are always
        // written here.
        CompoundTag report = baseReport(true, rematch, tier, party, kill.killTicks(), fight);
        report.m_128359_(GRADE, kill.grade());
        report.m_128365_(SCORE, score.write());

        PlayerVaultStatsData stats = PlayerVaultStatsData.get(world);
        ListTag players = new ListTag();
        for (ServerPlayer runner : runners) {
            VesselTarget target = fight.getTargetOf(runner.m_142081_());
            if (target == null) {
                continue;
            }

            CompoundTag row = playerRow(runner, target);
            // The returned Best is written into BEST_TICKS and BEST_SCORE, where
            // Row.beatsTimeRecord and Row.beatsScoreRecord compare it against this fight's ticks
            // and score total.
            VesselRecords.Best before = stats.recordVesselKill(runner.m_142081_(), tier, party, kill.killTicks(), score.total());
            row.m_128405_(BEST_TICKS, before.ticks());
            row.m_128405_(BEST_SCORE, before.score());
            // The burst value comes from the kill, so every runner's row carries the same rounded
            // number.
            row.m_128405_(BURST_COINS, (int) Math.round(kill.burstCoins()));

            // The rematch flag picks the payout path, and only the first-clear path advances the
            // greed tree.
            if (rematch) {
                payRematch(world, vault, runner, target, kill, tier, row);
            } else {
                payFirstClear(world, vault, runner, target, kill, tier, row);
            }

            players.add(row);
        }
        report.m_128365_(PLAYERS, players);
        // This is called once after the loop rather than once per runner, after all of their stats
        // have changed.
        stats.m_77762_();

        return report;
    }

    /**
     * The fight may be null, in which case the party size falls back to the number of runners,
     * health left is 100 and no rows are written. Every runner is still marked FAILED and gets
     * their survival ticks set.
     */
    public static CompoundTag onFail(VirtualWorld world, Vault vault, @Nullable VesselFight fight, boolean rematch,
                                     int tier, int elapsedTicks, String killedBy, List<ServerPlayer> runners) {
        CompoundTag report = baseReport(false, rematch, tier, fight == null ? runners.size() : fight.getPartySize(),
            elapsedTicks, fight);
        report.m_128359_(KILLED_BY, killedBy);
        // The health share is scaled to a percentage, so a share of 0.375 is stored as 37.5.
        report.m_128350_(HEALTH_LEFT_PERCENT, fight == null ? 100 : (float) (100 * fight.getHealthShare()));
        report.m_128359_(PHASE_NAME, fight == null ? "" : fight.getPhase().getName());
        // Without a fight, the phase name is empty and the colour defaults to white.
        report.m_128405_(PHASE_COLOR, fight == null ? 0xFFFFFF : fight.getPhase().getColor());

        PlayerVaultStatsData stats = PlayerVaultStatsData.get(world);
        ListTag players = new ListTag();
        for (ServerPlayer runner : runners) {
            markFailed(vault, runner);
            stats.setRebirthSurvivalTicks(runner.m_142081_(), elapsedTicks);

            VesselTarget target = fight == null ? null : fight.getTargetOf(runner.m_142081_());
            if (target != null) {
                players.add(playerRow(runner, target));
            }
        }
        report.m_128365_(PLAYERS, players);
        stats.m_77762_();

        return report;
    }

    // -- the report ----------------------------------------------------------

    private static CompoundTag baseReport(boolean killed, boolean rematch, int tier, int party, int ticks,
                                          @Nullable VesselFight fight) {
        CompoundTag report = new CompoundTag();
        report.m_128379_(KILLED, killed);
        report.m_128379_(REMATCH, rematch);
        report.m_128405_(TIER, tier);
        // The party size is clamped to at least 1, so a value of 0 is stored as 1; this matches
        // the clamp in VesselReport.read and the Solo label in partyLabel.
        report.m_128405_(PARTY_SIZE, Math.max(1, party));
        report.m_128405_(TICKS, ticks);

        // Without a fight these keys are absent, and VesselReport.read then gets 0 for each of
        // them.
        if (fight != null) {
            report.m_128405_(STAGGERS, fight.getStaggerCount());
            report.m_128405_(HOARD_SPILLED, (int) Math.round(fight.getHoard().getCoinValueSpilled()));
            report.m_128405_(HOARD_GRABBED, (int) Math.round(fight.getHoard().getCoinValueGrabbed()));
        }

        return report;
    }

    /**
     * Holds only the fields shared by kill and fail rows; the record and payout fields are added
     * afterwards by onKill and the two payout methods.
     */
    private static CompoundTag playerRow(ServerPlayer runner, VesselTarget target) {
        CompoundTag row = new CompoundTag();
        row.m_128362_(PLAYER_ID, runner.m_142081_());
        row.m_128359_(PLAYER_NAME, runner.m_36316_().getName());
        row.m_128347_(DAMAGE_DEALT, target.getDamageDealt());
        row.m_128347_(DAMAGE_TAKEN, target.getDamageTaken());
        row.m_128405_(HITS_TAKEN, target.getHitsTaken());
        // These coins are floored (12.9 becomes 12), while payCoinsAndGradeBonus rounds them (12.9
        // becomes 13), so COINS_GRABBED and the coins actually paid can differ by one.
        row.m_128405_(COINS_GRABBED, (int) Math.floor(target.getCoinsHeld()));
        row.m_128379_(FALLEN, target.isFallen());
        return row;
    }

    private static double averageMaxHealthsLost(VesselFight fight) {
        double total = 0;
        int runners = 0;
        for (VesselTarget target : fight.getTargets()) {
            total += target.getMaxHealthsLost();
            runners++;
        }
        // With no targets it returns 0 instead of dividing by zero; for example, three targets
        // that lost 1, 0 and 2 max-healths give 1.0.
        return runners == 0 ? 0 : total / runners;
    }

    // -- payouts -------------------------------------------------------------

    /**
     * A first clear advances the runner's greed tree one tier and pays the held reputation,
     * coins with the grade bonus, an expertise point and, when configured, a crate.
     */
    private static void payFirstClear(VirtualWorld world, Vault vault, ServerPlayer runner, VesselTarget target,
                                      VesselFight.KillResult kill, int tier, CompoundTag row) {
        PlayerGreedTreeData trees = PlayerGreedTreeData.get(world.m_142572_());

        // Checked before incrementGreedTier() ticks the tree.
        GreedTree tree = trees.getGreedTree(runner);
        // This only counts as the first run when both the current tier and the tier before the
        // last update are zero.
        boolean firstTrialRun = tree.getGreedTier() == 0 && tree.getGreedTierBeforeUpdate() == 0;

        trees.incrementGreedTier(runner);
        // The tree is fetched again so the tier read is the one after the increment; it is stored
        // as NEW_GREED_TIER, and any positive value is what Row.isFirstClear reports as a first
        // clear.
        int newTier = trees.getGreedTree(runner).getGreedTier();

        // Held reputation is added only when it is positive.
        if (target.getReputationHeld() > 0) {
            trees.addGreedReputation(runner, target.getReputationHeld());
        }

        // The greedy anchor is handed out only on the very first trial completion.
        if (firstTrialRun) {
            runner.m_150109_().m_36054_(new ItemStack(ModBlocks.GREEDY_ANCHOR));
        }

        payCoinsAndGradeBonus(runner, target, kill.grade(), tier, row);

        PlayerVaultStatsData stats = PlayerVaultStatsData.get(world);
        stats.addExpertisePoints(runner, 1);
        stats.setRebirthSurvivalTicks(runner.m_142081_(), kill.killTicks());
        // Only first-clear rows get this key, so on rematch rows it reads back as -1.
        row.m_128405_(FIRST_CLEAR_BEST_TICKS, stats.recordGreedTrialKill(runner.m_142081_(), newTier, kill.killTicks()));
        row.m_128405_(NEW_GREED_TIER, newTier);

        row.m_128379_(PAID, true);
        // CRATE_TIER is set to NO_CRATE up front so the row always has the key; giveCrate
        // overwrites it when a crate is given.
        row.m_128405_(CRATE_TIER, NO_CRATE);
        if (ModConfigs.VESSEL_FIGHT.getScore().paysFirstClearCrate()) {
            // The crate tier is clamped to at least 1, so a tier 0 fight still yields a tier 1
            // crate.
            giveCrate(vault, runner, Math.max(LOWEST_CRATE_TIER, tier), row);
        }
    }

    /**
     * A rematch pays only runners who did not fall, and only when the vault carries the
     * Effigy modifier. The crate tier is capped by the runner's greed tier; no crate at 0.
     */
    private static void payRematch(VirtualWorld world, Vault vault, ServerPlayer runner, VesselTarget target,
                                   VesselFight.KillResult kill, int tier, CompoundTag row) {
        // Both conditions must hold, so a runner who fell is unpaid even when the Effigy modifier
        // is present.
        boolean paid = !target.isFallen() && carriesEffigy(vault);
        row.m_128379_(PAID, paid);
        row.m_128405_(CRATE_TIER, NO_CRATE);

        if (!paid) {
            // Unpaid rows get only COINS_PAID set to 0; the grade bonus keys stay absent and read
            // back as 0.
            row.m_128405_(COINS_PAID, 0);
            return;
        }

        payCoinsAndGradeBonus(runner, target, kill.grade(), tier, row);

        // For example, a tier 4 fight with a runner whose greed tier is 2 gives a tier 2 crate,
        // and a greed tier of 0 gives no crate.
        int crateTier = Math.min(tier, PlayerGreedTreeData.get(world.m_142572_()).getGreedTier(runner.m_142081_()));
        if (crateTier > NO_CRATE) {
            giveCrate(vault, runner, crateTier, row);
        }
    }

    /**
     * Shared by first clear and rematch: pays the held coins plus the grade's coin bonus and
     * rolls the grade's bonus reputation, recording each in the row.
     */
    private static void payCoinsAndGradeBonus(ServerPlayer runner, VesselTarget target, String grade, int tier, CompoundTag row) {
        VesselFightConfig.Score score = ModConfigs.VESSEL_FIGHT.getScore();

        // The grade bonus multiplies the already rounded coins: 37.6 held rounds to 38, and a
        // bonus of 0.25 gives round(9.5) = 10, so 48 is paid and 10 is recorded as the bonus.
        int coins = (int) Math.round(target.getCoinsHeld());
        int gradeCoins = (int) Math.round(coins * score.getCoinBonus(grade));
        giveGreedCoins(runner, coins + gradeCoins);
        row.m_128405_(COINS_PAID, coins + gradeCoins);
        row.m_128405_(GRADE_BONUS_COINS, gradeCoins);

        // The reputation is a roll at the floored tier using the runner's random source,
        // multiplied by the grade's crate factor and rounded; the row records this value even when
        // it is not positive and nothing is added.
        int reputation = (int) Math.round(ModConfigs.GREED_BOX.rollReputation(Math.max(LOWEST_CRATE_TIER, tier), runner.m_21187_())
            * score.getReputationCrates(grade));
        if (reputation > 0) {
            PlayerGreedTreeData.get(runner.m_183503_()).addGreedReputation(runner, reputation);
        }
        row.m_128405_(GRADE_BONUS_REPUTATION, reputation);
    }

    /**
     * Rolls a greed crate of the given tier and adds it to the runner's vault rewards.
     */
    private static void giveCrate(Vault vault, ServerPlayer runner, int crateTier, CompoundTag row) {
        // The tier is recorded before the roll, and the crate reaches the runner's REWARD stats
        // only when the vault has STATS and the runner has a collector.
        row.m_128405_(CRATE_TIER, crateTier);
        ItemStack crate = VaultCrateBlock.rollGreedCrate(runner, crateTier);
        vault.ifPresent(Vault.STATS, stats -> {
            StatCollector collector = stats.get(runner.m_142081_());
            if (collector != null) {
                collector.get(StatCollector.REWARD).add(crate);
            }
        });
    }

    private static boolean carriesEffigy(Vault vault) {
        // A single modifier whose id matches EFFIGY_MODIFIER is enough.
        return vault.get(Vault.MODIFIERS).getModifiers().stream()
            .anyMatch(modifier -> EFFIGY_MODIFIER.equals(modifier.getId()));
    }

    private static void giveGreedCoins(ServerPlayer runner, int amount) {
        // An amount of zero or less hands out nothing, so a runner who held no coins and got no
        // bonus receives no stack.
        if (amount <= 0) {
            return;
        }

        ItemStack coins = new ItemStack(ModItems.GREED_COIN, amount);
        // The coin pouch gets the first chance at the stack; the inventory receives it only when
        // the pouch does not take it, and whatever does not fit is dropped at the runner.
        if (!CoinPouchItem.interceptPlayerInventoryItemAddition(runner.m_150109_(), coins) && !coins.m_41619_()) {
            runner.m_150109_().m_36054_(coins);
            if (!coins.m_41619_()) {
                runner.m_36176_(coins, false);
            }
        }
    }

    /**
     * Sets the runner's completion to FAILED only when the vault has STATS and the runner has a
     * collector; otherwise it does nothing.
     */
    private static void markFailed(Vault vault, ServerPlayer runner) {
        vault.ifPresent(Vault.STATS, stats -> {
            StatCollector collector = stats.get(runner.m_142081_());
            if (collector != null) {
                collector.set(StatCollector.COMPLETION, Completion.FAILED);
            }
        });
    }
}
