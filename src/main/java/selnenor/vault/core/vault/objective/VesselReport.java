package selnenor.vault.core.vault.objective;

import selnenor.vault.entity.boss.vessel.VesselScore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * What {@link VesselTrialResults} wrote about a finished Greed Trial: one {@link Row} per
 * runner, the party's coin-hoard outcome, the score {@link VesselScore breakdown} (when it
 * was a kill), and, on a wipe, where the fight stood when it ended.
 */
public record VesselReport(
    boolean killed,
    boolean rematch,
    int tier,
    int partySize,
    int ticks,
    String grade,
    @Nullable VesselScore score,
    int staggers,
    int hoardSpilled,
    int hoardGrabbed,
    String killedBy,
    float healthLeftPercent,
    String phaseName,
    int phaseColor,
    List<Row> rows
) {

    /**
     * One row per runner who had a fight target; runners without one never get a row, so rowOf
     * returns empty for them.
     */
    public record Row(
        UUID id,
        String name,
        double damageDealt,
        double damageTaken,
        int hitsTaken,
        int coinsGrabbed,
        boolean fallen,
        int bestTicks,
        int bestScore,
        int firstClearBestTicks,
        /** The greed tree tier after a first clear; {@code 0} on a rematch. */
        int newGreedTier,
        boolean paid,
        int coinsPaid,
        /** Burst coins of the kill. */
        int burstCoins,
        /** 0 = no crate, else the tier of the crate handed over. */
        int crateTier,
        int gradeBonusCoins,
        int gradeBonusReputation
    ) {
        /**
         * Damage per second over the fight. Zero when the fight has no ticks to count.
         */
        public double damagePerSecond(int fightTicks) {
            // Twenty ticks make a second, so 1500 damage over 600 ticks (30 s) is 50 per second.
            return fightTicks <= 0 ? 0 : this.damageDealt / (fightTicks / 20.0);
        }

        /** {@code true} when a record stood before this run. */
        public boolean hadRecordBefore() {
            // A missing key reads back as -1, and wipe rows never carry one, so -1 always means
            // there was no earlier record to beat.
            return this.bestTicks >= 0;
        }

        /** {@code true} when this run broke the previous fastest kill. */
        public boolean beatsTimeRecord(int fightTicks) {
            return this.hadRecordBefore() && fightTicks < this.bestTicks;
        }

        /** {@code true} when this run broke the previous best score. */
        public boolean beatsScoreRecord(int fightScore) {
            return this.hadRecordBefore() && fightScore > this.bestScore;
        }

        /** {@code true} when this kill advanced the Greed Trial tree — the "first clear" stamp. */
        public boolean isFirstClear() {
            return this.newGreedTier > 0;
        }
    }

    /**
     * Counterpart of the writer: every key is a VesselTrialResults constant, so a renamed constant
     * stops older reports from reading that field.
     */
    public static VesselReport read(CompoundTag tag) {
        List<Row> rows = new ArrayList<>();
        // 10 is the NBT compound tag type; an absent list yields no rows.
        ListTag list = tag.m_128437_(VesselTrialResults.PLAYERS, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.m_128728_(i);
            rows.add(new Row(
                row.m_128342_(VesselTrialResults.PLAYER_ID),
                row.m_128461_(VesselTrialResults.PLAYER_NAME),
                row.m_128459_(VesselTrialResults.DAMAGE_DEALT),
                row.m_128459_(VesselTrialResults.DAMAGE_TAKEN),
                row.m_128451_(VesselTrialResults.HITS_TAKEN),
                row.m_128451_(VesselTrialResults.COINS_GRABBED),
                row.m_128471_(VesselTrialResults.FALLEN),
                intOr(row, VesselTrialResults.BEST_TICKS, -1),
                intOr(row, VesselTrialResults.BEST_SCORE, -1),
                intOr(row, VesselTrialResults.FIRST_CLEAR_BEST_TICKS, -1),
                row.m_128451_(VesselTrialResults.NEW_GREED_TIER),
                row.m_128471_(VesselTrialResults.PAID),
                row.m_128451_(VesselTrialResults.COINS_PAID),
                row.m_128451_(VesselTrialResults.BURST_COINS),
                row.m_128451_(VesselTrialResults.CRATE_TIER),
                row.m_128451_(VesselTrialResults.GRADE_BONUS_COINS),
                row.m_128451_(VesselTrialResults.GRADE_BONUS_REPUTATION)
            ));
        }
        // Only kills write a score, so a wipe report carries null here.
        VesselScore score = tag.m_128425_(VesselTrialResults.SCORE, 10)
            ? VesselScore.read(tag.m_128469_(VesselTrialResults.SCORE))
            : null;
        // Party size is clamped to at least 1, matching the writer, so partyLabel never shows "0
        // Players".
        return new VesselReport(
            tag.m_128471_(VesselTrialResults.KILLED),
            tag.m_128471_(VesselTrialResults.REMATCH),
            tag.m_128451_(VesselTrialResults.TIER),
            Math.max(1, tag.m_128451_(VesselTrialResults.PARTY_SIZE)),
            tag.m_128451_(VesselTrialResults.TICKS),
            tag.m_128461_(VesselTrialResults.GRADE),
            score,
            tag.m_128451_(VesselTrialResults.STAGGERS),
            tag.m_128451_(VesselTrialResults.HOARD_SPILLED),
            tag.m_128451_(VesselTrialResults.HOARD_GRABBED),
            tag.m_128461_(VesselTrialResults.KILLED_BY),
            tag.m_128457_(VesselTrialResults.HEALTH_LEFT_PERCENT),
            tag.m_128461_(VesselTrialResults.PHASE_NAME),
            tag.m_128451_(VesselTrialResults.PHASE_COLOR),
            rows
        );
    }

    /**
     * 3 is the NBT int tag type. Used where 0 is a real value and absence must stay
     * distinguishable.
     */
    private static int intOr(CompoundTag tag, String key, int fallback) {
        return tag.m_128425_(key, 3) ? tag.m_128451_(key) : fallback;
    }

    public Optional<Row> rowOf(UUID playerId) {
        return this.rows.stream().filter(row -> row.id().equals(playerId)).findFirst();
    }

    public String partyLabel() {
        return this.partySize <= 1 ? "Solo" : this.partySize + " Players";
    }

    public int scoreTotal() {
        return this.score == null ? 0 : this.score.total();
    }
}
