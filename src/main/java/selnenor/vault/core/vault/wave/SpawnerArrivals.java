/*
 * Stages the visible arrival of one spawner's mobs in three parts that a caller drives each tick.
 * telegraph spawns a rune over a mob's spot and queues the arrival, and tickTelegraphs counts the
 * queue down and returns what is due, leaving the spawn itself to the caller. The caller may then
 * call beginRise, so that tickRisers steps a MobRise until the mob is up. An ambush instead uses
 * openGate, gateArrival to pick drop points, and tickGate to shut the gate once the wave is over
 * and nothing is rising. release tears all three parts down at once.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.MobGatewayEntity;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The visual half of a group spawner's firing: telegraph marks on the floor, mob rises, and
 * the arena gateway an ambush drops mobs out of.
 */
public final class SpawnerArrivals {

    /** Telegraph lead time — a full second of warning before anything rises. */
    public static final int TELEGRAPH_TICKS = 20;

    /** How long a mob takes to reach the surface. */
    public static final int RISE_TICKS = 20;

    /** How long the gateway glows when it opens. */
    public static final int GATE_GLOW_TICKS = 30;

    /** Half the width of the ambush gate, in blocks. */
    public static final float GATE_HALF_WIDTH = 1.0F;

    /** Furthest a mob is dropped from the gate centre, in blocks. */
    private static final double GATE_SPREAD = 1.8;

    /** Smallest rune half-width, so a runt still reads as a gate. */
    private static final float RUNE_MIN_HALF_WIDTH = 7 / 16f;

    /** Slack around the mob's footprint, so it does not clip the ring. */
    private static final float RUNE_MARGIN = 0.15f;

    /** How long a rise whose mob cannot be found is kept before it is dropped. */
    private static final int MISSING_RISER_TICKS = 40;

    /** One mob on the way out of the ground. */
    private static final class Riser {
        /**
         * The MobRise that tickRisers steps each tick; its step result decides when the mob has
         * arrived.
         */
        private final MobRise rise;
        /**
         * Consecutive ticks the mob could not be found alive. It is reset to 0 whenever the mob is
         * seen, so only an unbroken absence of MISSING_RISER_TICKS drops the rise.
         */
        private int missingTicks;

        private Riser(final MobRise rise) {
            this.rise = rise;
        }
    }

    /** Telegraphs waiting out their lead time; a mob's spawn fires when its timer runs out. */
    public record PendingArrival(
            SpawnerMob mob,
            Entity entity,
            Vec3 at,
            MobGatewayEntity rune,
            int ticksLeft
    ) {
    }

    /**
     * Kept in the order telegraph was called. Entries are immutable records, so each tick replaces
     * an entry with a copy whose counter is one lower.
     */
    private final List<PendingArrival> telegraphs = new ArrayList<>();
    /**
     * Keyed by mob UUID, so a second rise for the same mob replaces the first. LinkedHashMap keeps
     * rises stepped in the order they began.
     */
    private final Map<UUID, Riser> risers = new LinkedHashMap<>();

    /** The arena gateway, when the arrival is an ambush: a {@link HordeGates} over one floor. */
    private @Nullable HordeGates gate;

    /** Nothing held, rising, or standing open. */
    public boolean isIdle() {
        // A gate counts as busy while the field is set, even after all its floors have closed;
        // only closeGate clears it.
        return this.telegraphs.isEmpty() && this.risers.isEmpty() && this.gate == null;
    }

    /** Mobs still waiting out a telegraph. */
    public List<SpawnerMob> heldMobs() {
        return this.telegraphs.stream()
                .map(PendingArrival::mob)
                .toList();
    }

    // Telegraphs

    /** Starts the warning marks over a mob's arrival spot. The spawn itself happens later. */
    public void telegraph(
            final ServerLevel level, final SpawnerMob mob, final Entity entity, final Vec3 at
    ) {
        // This may produce no rune. The arrival is still queued with a null rune, which is why
        // every later use of rune() checks for null.
        MobGatewayEntity rune = ModEntities.MOB_GATEWAY.m_20615_(level);
        if (rune != null) {
            // Sized from the mob itself, so the ring is never smaller than its footprint.
            float halfWidth = Math.max(RUNE_MIN_HALF_WIDTH, entity.m_20205_() / 2f + RUNE_MARGIN);
            // Example: a mob 0.6 wide gives 0.3 + 0.15 = 0.45, which is above the 7/16 (0.4375)
            // floor; a mob 0.5 wide gives 0.4 and is raised to 0.4375.
            rune.configureDriven(at, halfWidth, MobGatewayEntity.Look.TRAP, true);
            level.m_7967_(rune);
        }
        // The rune is in the level now, but the mob entity is only held here; the caller spawns it
        // once the telegraph comes due.
        this.telegraphs.add(new PendingArrival(
                mob,
                entity,
                at,
                rune,
                TELEGRAPH_TICKS
        ));
    }

    /** Ticks the warnings and hands back the arrivals that have waited out their lead time. */
    public List<PendingArrival> tickTelegraphs() {
        List<PendingArrival> due = new ArrayList<>();
        for (int i = 0; i < this.telegraphs.size(); i++) {
            PendingArrival pending = this.telegraphs.get(i);
            // Due at 1 rather than 0 so that the number of calls matches TELEGRAPH_TICKS: starting
            // at 20, nineteen calls bring it to 1 and the twentieth returns it.
            if (pending.ticksLeft() <= 1) {
                due.add(pending);
                // The i-- undoes the loop's increment, so the entry that shifts into this index is
                // not skipped.
                this.telegraphs.remove(i--);
                // The rune goes as the arrival is handed back; the mob entity in the returned
                // record is left to the caller.
                if (pending.rune() != null) pending.rune().m_146870_();
            } else {
                this.telegraphs.set(i, new PendingArrival(
                        pending.mob(),
                        pending.entity(),
                        pending.at(),
                        pending.rune(),
                        pending.ticksLeft() - 1
                ));
            }
        }
        return due;
    }

    // Risers

    /** Starts a mob's rise to {@code at} and marks it as rising. */
    public void beginRise(final Mob mob, final Vec3 at, final float yaw) {
        // The rise is keyed by UUID rather than holding the Mob, so tickRisers looks the mob up in
        // the level each tick and notices when it has unloaded or died.
        this.risers.put(mob.m_142081_(), new Riser(MobRise.begin(
                mob,
                at.f_82479_,
                at.f_82480_,
                at.f_82481_,
                yaw,
                RISE_TICKS
        )));
        // Also stores the target Y on the mob's persistent data, so risingStandY reports the rise
        // outside this tracker; tickRisers or release clears it.
        SpawnerLink.markRising(mob, at.f_82480_);
    }

    /** Advances every rise, dropping the ones whose mob is gone or that have arrived. */
    public void tickRisers(final ServerLevel level) {
        Iterator<Map.Entry<UUID, Riser>> entries = this.risers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Riser> entry = entries.next();
            Riser riser = entry.getValue();
            // A mob that is not loaded, is not a Mob, or is not alive counts as missing. Its rise
            // is kept, so a mob that reappears within 40 ticks resumes where it was.
            if (!(level.m_8791_(entry.getKey()) instanceof Mob mob) || !mob.m_6084_()) {
                // Mob missing or dead: drop the rise once it has been gone long enough.
                if (++riser.missingTicks >= MISSING_RISER_TICKS) {
                    // Dropped without touching the mob, since it cannot be looked up.
                    entries.remove();
                }
                continue;
            }
            riser.missingTicks = 0;
            // Once step reports arrival, the marker is cleared and the entry removed; until then
            // the rise stays in the map.
            if (riser.rise.step(mob)) {
                SpawnerLink.clearRising(mob);
                entries.remove();
            }
        }
    }

    // The arena gateway

    /** An ambush gate is open and mobs can land in it. */
    public boolean isGateOpen() {
        // Also checks openFloors, because the field stays set while a gate keeps ticking with no
        // floor open.
        return this.gate != null && !this.gate.openFloors().isEmpty();
    }

    /** A gate exists, open or not. */
    public boolean hasGate() {
        return this.gate != null;
    }

    /** Opens a one-floor ambush gate over {@code floor}. */
    public void openGate(
            final ServerLevel level, final BlockPos floor, final List<? extends Player> audience,
            final RandomSource random
    ) {
        // Replaces the gate field with a gate over this single floor; GATE_GLOW_TICKS and the
        // level's current game time are passed to open.
        this.gate = new HordeGates(List.of(floor));
        this.gate.open(1, audience, 0.0, GATE_GLOW_TICKS, level.m_46467_(), random);
    }

    /**
     * Where a mob arriving from the open floor gate is dropped: scattered around the gate centre
     * with its footprint kept on open ground.
     */
    public Vec3 gateArrival(final ServerLevel level, final Entity entity, final RandomSource random) {
        // Call only while a gate is set. Because get(0) is read, at least one floor must also be
        // open, which isGateOpen confirms.
        if (this.gate == null) throw new IllegalStateException("No spawner gate is open");
        BlockPos floor = this.gate.openFloors().get(0);
        // The top centre of the floor block: block (10, 64, -3) gives (10.5, 65.0, -2.5).
        Vec3 centre = new Vec3(floor.m_123341_() + 0.5, floor.m_123342_() + 1.0, floor.m_123343_() + 0.5);
        // Clamped so a big mob's whole footprint stays over the gate.
        double maxSpread = Math.max(0, Math.min(
                GATE_SPREAD,
                GATE_HALF_WIDTH - entity.m_20205_() / 2.0
        ));
        // Example: a 0.6-wide mob gets min(1.8, 1.0 - 0.3) = 0.7 blocks of spread, while a mob 2
        // or more blocks wide gets max(0, 0) = 0 and is placed at the centre.
        return SpawnPlacement.spreadAround(level, entity, centre, maxSpread, random);
    }

    /**
     * Ticks the gate glow and shuts the gate once it is spent — spent = the wave is over and
     * nothing rises out of the floor.
     */
    public void tickGate(final ServerLevel level, final boolean waveStillComing) {
        if (this.gate == null) return;
        // Risers are checked so the gate never shuts under a mob still coming up; the caller
        // reports whether more of the wave is due.
        boolean spent = !waveStillComing && this.risers.isEmpty();
        // A spent gate closes whether or not any floor is still open; otherwise it keeps ticking.
        if (spent) {
            this.closeGate();
        } else {
            // Ticks with the TRAP look, the same look the telegraph runes use.
            this.gate.tick(level, level.m_46467_(), 1f, MobGatewayEntity.Look.TRAP);
        }
    }

    /**
     * Closes the floors, discards the gate's entities, then clears the field so that hasGate and
     * isIdle change. Does nothing when no gate is set.
     */
    private void closeGate() {
        if (this.gate == null) return;
        this.gate.closeAll();
        this.gate.discardEntities();
        this.gate = null;
    }

    // Around the world

    /**
     * Lets everything we show go at once: the telegraphs are dropped, the gate closes, and the
     * risers are handed back with {@link MobRise#release} so no mob is left wedged in the ground.
     *
     * <p>Returns the mobs that were waiting on a telegraph.
     */
    public List<SpawnerMob> release(final ServerLevel level) {
        // Read before the list is cleared, since heldMobs reads the telegraphs.
        List<SpawnerMob> held = this.heldMobs();
        this.telegraphs.forEach(pending -> {
            if (pending.rune() != null) {
                pending.rune().m_146870_();
            }
            // Unlike tickTelegraphs, release also discards each held mob entity, since no spawn
            // will follow.
            pending.entity().m_146870_();
        });
        this.telegraphs.clear();

        // A riser whose mob is not loaded is dropped without release or clearRising.
        this.risers.forEach((id, riser) -> {
            Entity entity = level.m_8791_(id);
            if (entity instanceof Mob mob) {
                riser.rise.release(mob);
                SpawnerLink.clearRising(mob);
            }
        });
        // Cleared after the loop, because removing entries inside forEach would break the
        // iteration.
        this.risers.clear();
        this.closeGate();
        return held;
    }
}
