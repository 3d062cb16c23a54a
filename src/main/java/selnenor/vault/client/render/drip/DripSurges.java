package selnenor.vault.client.render.drip;

import selnenor.vault.gear.data.AttributeGearData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Remembers each item's level across ticks and turns a level change into a surge or a fizzle. */
@OnlyIn(Dist.CLIENT)
final class DripSurges {

    /** How a stack's drip is flaring right now, both clocks already through the envelope. */
    record Moment(float surge, float dim, long sparkedAt) {

        static final Moment NONE = new Moment(0f, 0f, LONG_AGO);
    }

    static final int SURGE_MS = 1100;
    static final int FIZZLE_MS = 650;
    private static final float SURGE_RISE_SHARE = 0.10f;
    private static final float FIZZLE_DEPTH = 0.65f;

    /** How many items are remembered before the least recently seen is dropped. */
    private static final int REMEMBERED_ITEMS = 128;

    /** Parks a stamp outside the envelope's reach, so a running clock contributes nothing. */
    private static final long LONG_AGO = -(1L << 61);

    /**
     * Access order (the `true`) makes every `get` count as a sighting, so once more than 128 items
     * are held, the one looked up least recently is evicted and its next appearance counts as a
     * first sighting again.
     */
    private static final Map<UUID, Seen> SEEN = new LinkedHashMap<>(16, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Seen> eldest) {
            return size() > REMEMBERED_ITEMS;
        }
    };

    private DripSurges() {}

    static Moment momentFor(ItemStack stack, int level, long now) {
        if (AttributeGearData.isLean(stack)) return Moment.NONE;
        Optional<UUID> uuid = AttributeGearData.readUUID(stack);
        if (uuid.isEmpty()) return Moment.NONE;

        Seen seen = SEEN.get(uuid.get());
        // First sighting only records the level, so nothing flares.
        if (seen == null) {
            SEEN.put(uuid.get(), new Seen(level));
            return Moment.NONE;
        }
        // An unchanged level touches neither stamp, and a rise and a fall each keep their own
        // stamp, so a surge and a fizzle can play at the same time.
        if (level > seen.level) seen.surgeAt = now;
        else if (level < seen.level) seen.fizzleAt = now;
        seen.level = level;

        // With a stamp still at LONG_AGO, `now - stamp` is about 2^61 ms, far past either
        // duration, so that envelope returns 0.
        return new Moment(surgeEnvelope(now - seen.surgeAt), fizzleEnvelope(now - seen.fizzleAt), seen.surgeAt);
    }

    /** A quick rise to full, then an eased fall. */
    private static float surgeEnvelope(long since) {
        return riseThenFall(since / (float) SURGE_MS, SURGE_RISE_SHARE);
    }

    /** 0 at the edges, 1 at {@code riseShare} of the way along; 0 again outside, so stale stamps read flat. */
    static float riseThenFall(float share, float riseShare) {
        if (share < 0f || share > 1f) return 0f;
        if (share < riseShare) return share / riseShare;
        // Squared fall with riseShare 0.10: share 0.55 gives fall 1 - 0.45/0.9 = 0.5, so the
        // result is 0.25.
        float fall = 1f - (share - riseShare) / (1f - riseShare);
        return fall * fall;
    }

    private static float fizzleEnvelope(long since) {
        if (since < 0 || since > FIZZLE_MS) return 0f;
        // A half sine that peaks at FIZZLE_DEPTH at the halfway point: 325 ms in gives 0.65.
        return FIZZLE_DEPTH * (float) Math.sin(since / (double) FIZZLE_MS * Math.PI);
    }

    /** The last level seen for one item, and when it last rose or fell; updated in place. */
    private static final class Seen {
        private int level;
        private long surgeAt = LONG_AGO;
        private long fizzleAt = LONG_AGO;

        private Seen(int level) {
            this.level = level;
        }
    }
}
