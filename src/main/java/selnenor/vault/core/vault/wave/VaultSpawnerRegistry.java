/*
 * Hosts are registered by position and ticked each server tick, but only those near a
 * non-spectating player, as picked by a rescan every 20 ticks, and all of them share one per-tick
 * spawn budget. Spawned mobs are recorded per spawner in a Tally, and deaths and removals take
 * them out again. Once a spawner has reported that it finished and its alive set is empty, the
 * tally is dropped and the cleared event fires. A spawner that spawns again after that starts a
 * fresh tally. Concurrent maps, sets, atomics and volatile fields let tallies be read and changed
 * without outside locking.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.VaultSpawnerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ticks the spawner hosts of a vault and counts the mobs each spawner has spawned and still has
 * alive, firing {@link CommonEvents#VAULT_SPAWNER} when a spawner finishes spawning and when it is
 * cleared. Nothing here is persisted.
 */
public final class VaultSpawnerRegistry {

    /** Spawns shared by all hosts in one tick. */
    public static final int SPAWNS_PER_TICK = 8;

    /** How often the hosts near players are rescanned. */
    private static final int SCAN_INTERVAL_TICKS = 20;

    /** Hosts this far beyond their wake radius are still ticked, as asleep. */
    private static final double SCAN_MARGIN_BLOCKS = 16.0;

    /**
     * Something that spawns for a position. A retired host is skipped by ticking and ambush
     * springing but stays mapped until it is unregistered.
     */
    public interface Host {
        BlockPos hostPos();

        /** A radius of zero or less keeps the host always awake. */
        double wakeRadius();

        boolean isRetired();

        void tick(ServerLevel level, boolean awake, SpawnBudget budget);

        default void onCleared(ServerLevel level) {
        }

        default boolean isAmbush() {
            return false;
        }

        default void trySpringAmbush(ServerLevel level, BlockPos usedPos, BlockState usedState) {
        }
    }

    /**
     * One budget is shared by all hosts ticked in a call, and take() succeeds only while spawns
     * remain. Hosts ticked earlier can use up what later hosts would get, and the count never goes
     * below zero.
     */
    public static final class SpawnBudget {
        private int left;

        public SpawnBudget(int left) {
            this.left = left;
        }

        public boolean take() {
            if (this.left <= 0) {
                return false;
            }

            this.left--;
            return true;
        }

        public boolean isSpent() {
            return this.left <= 0;
        }
    }

    /**
     * spawned grows only in onMobSpawned, so reloaded mobs add to alive but not to spawned. group
     * is empty until one is reported.
     */
    public static final class Tally {
        private final Set<UUID> alive = ConcurrentHashMap.newKeySet();
        private final AtomicInteger spawned = new AtomicInteger();

        private volatile String group = "";
        private volatile boolean finishedSpawning;
        private volatile boolean ghosted;
    }

    private final Map<BlockPos, Host> hosts = new ConcurrentHashMap<>();
    private final Map<BlockPos, Host> ambushHosts = new ConcurrentHashMap<>();
    private final Map<BlockPos, Tally> tallies = new ConcurrentHashMap<>();

    /**
     * Hosts chosen by the last scan, reused between scans. A host registered in the meantime is
     * not ticked until the next scan.
     */
    private List<Host> candidates = List.of();
    private int ticks;

    /**
     * A later host at the same position replaces the earlier one in hosts. A host is added to
     * ambushHosts only if isAmbush is true when it registers.
     */
    public void register(Host host) {
        BlockPos pos = host.hostPos().m_7949_();

        this.hosts.put(pos, host);

        if (host.isAmbush()) {
            this.ambushHosts.put(pos, host);
        }
    }

    /**
     * Removes by key and value, so a host that has since been replaced at its position does not
     * take its successor out.
     */
    public void unregister(Host host) {
        this.hosts.remove(host.hostPos(), host);
        this.ambushHosts.remove(host.hostPos(), host);
    }

    /**
     * Read-only live view over the map's values.
     */
    public Collection<Host> hosts() {
        return Collections.unmodifiableCollection(this.hosts.values());
    }

    public void tick(ServerLevel level) {
        // Clearing candidates stops hosts from an earlier scan from being ticked once all hosts
        // are unregistered.
        if (this.hosts.isEmpty()) {
            this.candidates = List.of();
            return;
        }

        List<ServerPlayer> players = awakePlayers(level);

        // The counter starts at 0, so the first tick scans, and after that every twentieth tick
        // does.
        if (this.ticks++ % SCAN_INTERVAL_TICKS == 0) {
            this.candidates = this.scanCandidates(players);
        }

        SpawnBudget budget = new SpawnBudget(SPAWNS_PER_TICK);

        for (Host host : this.candidates) {
            if (host.isRetired()) {
                continue;
            }

            // Awake is checked every tick against the exact wake radius, while candidate
            // membership uses the wider scan radius.
            host.tick(level, isAwake(host, players), budget);
        }
    }

    public void springAmbushes(ServerLevel level, BlockPos usedPos, BlockState usedState) {
        if (this.ambushHosts.isEmpty()) {
            return;
        }

        /* Copied, since springing may unregister hosts. */
        for (Host host : List.copyOf(this.ambushHosts.values())) {
            if (!host.isRetired()) {
                host.trySpringAmbush(level, usedPos, usedState);
            }
        }
    }

    /**
     * Creates the tally on the first spawn, and each call overwrites group with the latest value.
     */
    public void onMobSpawned(BlockPos spawner, UUID mob, String group) {
        Tally tally = this.tallyOf(spawner);

        tally.group = group;
        tally.alive.add(mob);
        tally.spawned.incrementAndGet();
    }

    /**
     * Counts a mob loaded from disk as alive again. If its spawner is known to be gone, the spawner
     * is treated as finished spawning.
     */
    public void reattach(BlockPos spawner, UUID mob, String group, boolean spawnerGone) {
        Tally tally = this.tallyOf(spawner);

        tally.group = group;
        tally.alive.add(mob);

        if (spawnerGone) {
            tally.finishedSpawning = true;
        }
    }

    /**
     * Only a mob still in the alive set leads to the cleared check, so repeated or unknown reports
     * change nothing.
     */
    public void onMobGone(ServerLevel level, BlockPos spawner, UUID mob) {
        Tally tally = this.tallies.get(spawner);

        if (tally == null) {
            return;
        }

        if (!tally.alive.remove(mob)) {
            return;
        }

        this.fireIfCleared(level, spawner, tally);
    }

    /**
     * Only the first call per tally fires DONE_SPAWNING, and an empty group keeps the stored one.
     * If no mobs are alive, for example 5 spawned and all already dead, CLEARED fires right after
     * in the same call. A tally already marked finished by reattach skips DONE_SPAWNING here.
     */
    public void onSpawningFinished(ServerLevel level, BlockPos spawner, String group, boolean blockStays) {
        Tally tally = this.tallyOf(spawner);

        if (tally.finishedSpawning) {
            return;
        }

        tally.finishedSpawning = true;

        if (!group.isEmpty()) {
            tally.group = group;
        }

        CommonEvents.VAULT_SPAWNER.invoke(level, spawner.m_7949_(), tally.group, VaultSpawnerEvent.Phase.DONE_SPAWNING,
                tally.spawned.get(), tally.alive.size(), blockStays);

        this.fireIfCleared(level, spawner, tally);
    }

    /**
     * Never creates a tally, so marking a spawner with no recorded mobs does nothing.
     */
    public void markGhosted(BlockPos spawner) {
        Tally tally = this.tallies.get(spawner);

        if (tally != null) {
            tally.ghosted = true;
        }
    }

    /**
     * Zero both before any spawn and after the tally has been dropped on clearing.
     */
    public int aliveFrom(BlockPos spawner) {
        Tally tally = this.tallies.get(spawner);

        return tally == null ? 0 : tally.alive.size();
    }

    private Tally tallyOf(BlockPos spawner) {
        return this.tallies.computeIfAbsent(spawner.m_7949_(), ignored -> new Tally());
    }

    /**
     * Once a spawner has finished spawning and none of its mobs are alive, its tally is dropped, the
     * cleared event fires once, its ghost is hidden and its host is told.
     */
    private void fireIfCleared(ServerLevel level, BlockPos spawner, Tally tally) {
        if (!tally.finishedSpawning || !tally.alive.isEmpty()) {
            return;
        }

        // The conditional removal lets only one caller fire for this tally, and it leaves alone a
        // newer tally already stored at the position.
        if (!this.tallies.remove(spawner, tally)) {
            return;
        }

        // The cleared phase always reports 0 alive and false for the block staying.
        CommonEvents.VAULT_SPAWNER.invoke(level, spawner.m_7949_(), tally.group, VaultSpawnerEvent.Phase.CLEARED,
                tally.spawned.get(), 0, false);

        if (tally.ghosted) {
            SpawnerGhosts.hideForEveryone(level, spawner);
        }

        // The host is looked up only after the event has fired, and a retired host is not told.
        Host host = this.hosts.get(spawner);

        if (host != null && !host.isRetired()) {
            host.onCleared(level);
        }
    }

    private List<Host> scanCandidates(List<ServerPlayer> players) {
        List<Host> near = new ArrayList<>();

        for (Host host : this.hosts.values()) {
            if (host.isRetired()) {
                continue;
            }

            // Example: a host with wake radius 24 stays a candidate while a player is within 40
            // blocks but ticks awake only within 24. A radius of zero or less is always a
            // candidate.
            if (host.wakeRadius() > 0.0 && !isWithin(host, players, host.wakeRadius() + SCAN_MARGIN_BLOCKS)) {
                continue;
            }

            near.add(host);
        }

        return near;
    }

    private static boolean isAwake(Host host, List<ServerPlayer> players) {
        return host.wakeRadius() <= 0.0 || isWithin(host, players, host.wakeRadius());
    }

    private static boolean isWithin(Host host, List<ServerPlayer> players, double radius) {
        BlockPos pos = host.hostPos();
        double radiusSquared = radius * radius;

        for (ServerPlayer player : players) {
            // Compares squared distances, so a radius of 24 gives 576. A player exactly on the
            // radius counts as outside, and an empty player list makes every check false.
            if (player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) < radiusSquared) {
                return true;
            }
        }

        return false;
    }

    /** The level's players that are not spectating. */
    private static List<ServerPlayer> awakePlayers(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();

        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_()) {
                players.add(player);
            }
        }

        return players;
    }
}
