/*
 * Keeps, for each tier and party size, the fastest time and the highest score seen so far. The two
 * are tracked on their own, so one Best may pair the time of one run with the score of another.
 * record merges a new result into the map and returns the Best that was there before. write and
 * read turn the map into a tag and back, with one nested compound per key.
 */
package selnenor.vault.world.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class VesselRecords {
    private final Map<String, Best> bestByTierAndPartySize = new HashMap<>();

    /**
     * NONE uses -1 for ticks, and exists checks only ticks, so a missing record is beaten by any
     * time and by any score.
     */
    public record Best(int ticks, int score) {
        public static final Best NONE = new Best(-1, -1);

        public boolean exists() {
            return this.ticks >= 0;
        }

        public boolean isBeatenByTime(int otherTicks) {
            return !this.exists() || otherTicks < this.ticks;
        }

        public boolean isBeatenByScore(int otherScore) {
            return !this.exists() || otherScore > this.score;
        }
    }

    /**
     * Tier 3 with a party of 2 gives the key "3:2"; read reuses the saved key strings exactly as
     * they are.
     */
    private static String key(int tier, int partySize) {
        return tier + ":" + partySize;
    }

    public Best get(int tier, int partySize) {
        return this.bestByTierAndPartySize.getOrDefault(key(tier, partySize), Best.NONE);
    }

    /**
     * Example: a previous Best of (1200, 50) and a new run of (1500, 80) stores (1200, 80) and
     * returns (1200, 50). The comparisons are strict, so a tie keeps the old value.
     */
    public Best record(int tier, int partySize, int ticks, int score) {
        var previous = this.get(tier, partySize);
        var bestTicks = previous.isBeatenByTime(ticks) ? ticks : previous.ticks;
        var bestScore = previous.isBeatenByScore(score) ? score : previous.score;
        this.bestByTierAndPartySize.put(key(tier, partySize), new Best(bestTicks, bestScore));
        return previous;
    }

    public CompoundTag write() {
        var tag = new CompoundTag();
        this.bestByTierAndPartySize.forEach((key, best) -> {
            var bestTag = new CompoundTag();
            bestTag.m_128405_("ticks", best.ticks);
            bestTag.m_128405_("score", best.score);
            tag.m_128365_(key, bestTag);
        });
        return tag;
    }

    public static VesselRecords read(CompoundTag tag) {
        var records = new VesselRecords();
        for (var key : tag.m_128431_()) {
            var bestTag = tag.m_128469_(key);
            records.bestByTierAndPartySize.put(key, new Best(bestTag.m_128451_("ticks"), bestTag.m_128451_("score")));
        }
        return records;
    }
}
