/*
 * Keeps a vault's rune boss fights in insertion order, finds fights by origin, player or boss, and
 * ticks them. While any fight is unfinished, the tick also pauses and hides the vault clock. The
 * list is written and read in two bit formats, a full one and a fury-only one, and each reader
 * must pair with its own writer. The small static helpers fold values into a 64-bit hash that both
 * this class and RuneHoard use to summarise client-visible state.
 */
package selnenor.vault.core.vault.objective.rune;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class RuneBossFights {
    private static final long OFFSET = -3750763034362895579L;
    private static final long PRIME = 1099511628211L;

    /**
     * Order matters: each lookup returns the first match, and the sync hash is chained in this
     * order.
     */
    private final List<RuneBossFight> fights = new ArrayList<>();

    /**
     * An empty list has no pending fight.
     */
    public boolean hasPendingFight() {
        return this.fights.stream().anyMatch(fight -> !fight.isCompleted());
    }

    public void add(RuneBossFight fight) {
        this.fights.add(fight);
    }

    /**
     * Completed fights are skipped here, so a finished fight at the same origin does not hide a
     * newer one.
     */
    public Optional<RuneBossFight> getFightAt(BlockPos origin) {
        for (RuneBossFight fight : this.fights) {
            if (origin.equals(fight.getOrigin()) && !fight.isCompleted()) {
                return Optional.of(fight);
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike getFightAt, this also returns completed fights, taking the first listed one that
     * contains the player.
     */
    public Optional<RuneBossFight> getFight(UUID player) {
        for (RuneBossFight fight : this.fights) {
            if (fight.getPlayers().contains(player)) {
                return Optional.of(fight);
            }
        }
        return Optional.empty();
    }

    /**
     * The boss id must not be null, because equals is called on it.
     */
    public Optional<RuneBossFight> getFightOfBoss(UUID bossId) {
        for (RuneBossFight fight : this.fights) {
            if (bossId.equals(fight.getBossId())) {
                return Optional.of(fight);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the live list, so changes made by callers change this object.
     */
    public List<RuneBossFight> getFights() {
        return this.fights;
    }

    /**
     * Every fight ticks before the pending check, so a fight that completes during this tick no
     * longer counts. This method only pauses and hides the clock and never resumes or shows it.
     */
    public void onTick(VirtualWorld world, Vault vault, RuneBossObjective objective) {
        for (RuneBossFight fight : this.fights) {
            fight.onTick(world, vault, objective);
        }

        if (this.hasPendingFight()) {
            TickClock clock = vault.get(Vault.CLOCK);
            // The flags are changed only when they differ from the target state.
            if (!clock.has(TickClock.PAUSED)) {
                clock.set(TickClock.PAUSED);
            }
            if (clock.has(TickClock.VISIBLE)) {
                clock.remove(TickClock.VISIBLE);
            }
        }
    }

    public void onDetach() {
        for (RuneBossFight fight : this.fights) {
            fight.onDetach();
        }
    }

    public void writeBits(BitBuffer buffer, SyncContext context) {
        Adapters.INT_SEGMENTED_3.writeBits(this.fights.size(), buffer);
        for (RuneBossFight fight : this.fights) {
            fight.writeBits(buffer, context);
        }
        // A second count section that is always zero here. readBits reads that count and that many
        // more fights, which keeps reader and writer aligned.
        Adapters.INT_SEGMENTED_3.writeBits(0, buffer);
    }

    public void readBits(BitBuffer buffer, SyncContext context) {
        // Reading replaces the list rather than appending to it.
        this.fights.clear();
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int index = 0; index < size; index++) {
            RuneBossFight fight = new RuneBossFight();
            fight.readBits(buffer, context);
            this.fights.add(fight);
        }

        int scheduled = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int index = 0; index < scheduled; index++) {
            RuneBossFight fight = new RuneBossFight();
            fight.readBits(buffer, context);
            this.fights.add(fight);
        }
    }

    /**
     * Has a single count section, unlike writeBits, so it must be read back with readFuryBits.
     */
    public void writeFuryBits(BitBuffer buffer, SyncContext context) {
        Adapters.INT_SEGMENTED_3.writeBits(this.fights.size(), buffer);
        for (RuneBossFight fight : this.fights) {
            fight.writeFuryBits(buffer, context);
        }
    }

    public void readFuryBits(BitBuffer buffer, SyncContext context) {
        this.fights.clear();
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int index = 0; index < size; index++) {
            RuneBossFight fight = new RuneBossFight();
            fight.readFuryBits(buffer, context);
            this.fights.add(fight);
        }
    }

    public long getClientSyncState() {
        // The seed is mixed with the fight count, then each fight chains its own state onto the
        // running hash.
        long hash = mix(OFFSET, this.fights.size());
        for (RuneBossFight fight : this.fights) {
            hash = fight.appendClientSyncState(hash);
        }
        return hash;
    }

    static long appendBlockPos(long hash, BlockPos pos) {
        if (pos == null) {
            // A null position mixes a single zero. Otherwise x, y and z are mixed in that order.
            return mix(hash, 0L);
        }
        long next = mix(hash, pos.m_123341_());
        next = mix(next, pos.m_123342_());
        return mix(next, pos.m_123343_());
    }

    static long appendString(long hash, String value) {
        if (value == null) {
            return mix(hash, 0L);
        }
        // The length is mixed first, so "ab" followed by "c" hashes differently from "a" followed
        // by "bc". A null string and an empty string both reduce to mix(hash, 0) and hash the
        // same.
        long next = mix(hash, value.length());
        for (int index = 0; index < value.length(); index++) {
            next = mix(next, value.charAt(index));
        }
        return next;
    }

    static long appendUuidSet(long hash, Iterable<UUID> uuids) {
        List<UUID> sorted = new ArrayList<>();
        uuids.forEach(sorted::add);
        // Sorting makes the result independent of the iteration order of the set. Duplicates in
        // the iterable are kept and counted.
        sorted.sort(Comparator.naturalOrder());

        long next = mix(hash, sorted.size());
        for (UUID uuid : sorted) {
            next = appendString(next, uuid.toString());
        }
        return next;
    }

    /**
     * XORs the value in, then multiplies by PRIME, and the product wraps silently modulo 2^64.
     * Example: mix(0, 1) = 1099511628211, while mix(1, 1) = 0 * PRIME = 0.
     */
    static long mix(long hash, long value) {
        long mixed = hash ^ value;
        return mixed * PRIME;
    }
}
