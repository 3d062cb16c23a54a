/*
 * Keeps a wave's gates, each with its own floor, a state that moves through CLOSED, GLOWING and
 * OPEN, an open tick and an optional portal entity. pullInside moves the gates that lie outside a
 * reach circle onto nearby free floors and discards the portals. open and shiftAwayFrom then
 * choose which gates glow, based on player distance. tick turns due glowing gates open, and it
 * spawns, updates or removes each gate's MobGatewayEntity to match the state. After read, hasReach
 * is false and every gate stands on its own floor until pullInside runs again.
 */
package selnenor.vault.core.vault.wave;

import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.MobGatewayEntity;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The gates of a wave.
 *
 * <p>A gate is saved by its own floor. It can be pulled onto a free floor inside a reach circle,
 * and while it is glowing or open a {@link MobGatewayEntity} is kept standing on it, respawned
 * whenever it is missing.</p>
 */
public final class HordeGates {
    private static final String GATES = "gates";
    private static final String FLOOR = "floor";
    private static final String STATE = "state";
    private static final String OPEN_AT = "open_at";

    /**
     * Extra blocks taken off the reach radius, besides the half width, so pulled gates sit at
     * least this far inside.
     */
    private static final double REACH_MARGIN = 1;
    /**
     * Horizontal radius of the floor search around the ideal spot; the next two values bound the
     * search below and above the gate's own floor Y.
     */
    private static final double PULL_SEARCH_RADIUS = 3;
    private static final double PULL_SEARCH_BELOW = 4;
    private static final double PULL_SEARCH_ABOVE = 6;
    /**
     * Size of the box checked with world.m_45772_ above a candidate floor: 0.6 wide and 2 high.
     */
    private static final double STANDING_HALF_WIDTH = 0.3;
    private static final double STANDING_HEIGHT = 2;

    /**
     * open and shiftAwayFrom set GLOWING with an open tick, tick promotes GLOWING to OPEN once
     * due, and the closing paths return gates to CLOSED.
     */
    public enum State {
        CLOSED,
        GLOWING,
        OPEN
    }

    /**
     * The circle the gates were last pulled inside.
     */
    private record Reach(double centreX, double centreZ, double radius) {
    }

    public static final class Gate {
        private final BlockPos floor;
        private State state = State.CLOSED;
        /**
         * The tick at or after which a glowing gate becomes open; it matters only while the gate
         * is GLOWING.
         */
        private long openAtTick;

        /**
         * The portal entity of this gate while it is not closed.
         */
        private MobGatewayEntity entity;

        /**
         * Where the portal stands once the gates have been pulled inside, or null when it kept its
         * own floor.
         */
        @Nullable
        private BlockPos pulledFloor;

        /**
         * Whether no free floor inside the reach was found for this gate. Such a gate is skipped
         * when opening or shifting gates.
         */
        private boolean outOfReach;

        private Gate(BlockPos floor) {
            this.floor = floor.m_7949_();
        }

        /**
         * The floor the portal is actually built on.
         */
        private BlockPos openFloor() {
            return this.pulledFloor != null ? this.pulledFloor : this.floor;
        }

        /**
         * The centre of the portal, standing on its floor.
         */
        private Vec3 standCentre() {
            BlockPos floor = this.openFloor();
            // For example, floor (10, 64, -3) gives the centre (10.5, 65, -2.5), the middle of the
            // block above the floor.
            return new Vec3(floor.m_123341_() + 0.5, floor.m_123342_() + 1, floor.m_123343_() + 0.5);
        }
    }

    /**
     * Order matters: pullInside gives earlier gates the first claim on free spots, and
     * shiftAwayFrom walks the gates in this order.
     */
    private final List<Gate> gates = new ArrayList<>();

    /**
     * The circle {@link #pullInside} last pulled the gates inside.
     */
    @Nullable
    private Reach reach;

    public HordeGates() {
    }

    public HordeGates(List<BlockPos> floors) {
        floors.forEach(floor -> this.gates.add(new Gate(floor)));
    }

    public boolean isEmpty() {
        return this.gates.isEmpty();
    }

    /**
     * The own floor of every gate, pulled or not.
     */
    public List<BlockPos> allFloors() {
        return this.gates.stream().map(gate -> gate.floor).toList();
    }

    /**
     * The floor of every portal that is currently open.
     */
    public List<BlockPos> openFloors() {
        return this.gates.stream()
            .filter(gate -> gate.state == State.OPEN)
            .map(Gate::openFloor)
            .toList();
    }

    /**
     * Whether {@link #pullInside} has run.
     */
    public boolean hasReach() {
        return this.reach != null;
    }

    /**
     * Pulls the gates that lie outside of the reach circle onto a free floor inside it, keeping
     * the gates at least twice the half width apart. A gate for which no such floor is found is
     * marked out of reach, unless that would be every gate.
     *
     * @param halfWidth the half width used to shrink the circle and space the gates apart
     */
    public void pullInside(ServerLevel world, double centreX, double centreZ, double radius, float halfWidth, RandomSource random) {
        this.reach = new Reach(centreX, centreZ, radius);

        // For example, radius 20 and halfWidth 1.5 give an inner radius of 17.5, and a gate is
        // pulled only if its block centre lies farther than that from the centre.
        double inner = radius - halfWidth - REACH_MARGIN;
        List<BlockPos> taken = new ArrayList<>();

        // Gates already inside claim their own floor first, so every pulled gate is spaced from
        // them wherever they stand in the list.
        for (Gate gate : this.gates) {
            double dx = gate.floor.m_123341_() + 0.5 - centreX;
            double dz = gate.floor.m_123343_() + 0.5 - centreZ;
            if (Math.sqrt(dx * dx + dz * dz) <= inner) {
                taken.add(gate.floor);
            }
        }

        for (Gate gate : this.gates) {
            // Reset on every call so an earlier pull or out-of-reach flag does not linger.
            gate.pulledFloor = null;
            gate.outOfReach = false;

            double dx = gate.floor.m_123341_() + 0.5 - centreX;
            double dz = gate.floor.m_123343_() + 0.5 - centreZ;
            double distance = Math.sqrt(dx * dx + dz * dz);

            // Gates already inside keep their own floor, which was claimed above, so pulled gates
            // are spaced from them.
            if (distance <= inner) {
                continue;
            }

            // The ideal spot lies on the inner circle, on the line from the centre to the gate;
            // for example, centre (0, 0), gate offset dx 30 and dz 40 (distance 50) and inner 17.5
            // give (10.5, 14).
            double idealX = centreX + dx / distance * inner;
            double idealZ = centreZ + dz / distance * inner;

            Optional<BlockPos> pulled = pulledFloor(world, gate.floor, idealX, idealZ, centreX, centreZ, inner, random);
            // A found spot that is too close to an already claimed floor also counts as no spot;
            // crowding is checked against every inside gate and the floors pulled earlier in the list.
            if (pulled.isEmpty() || isCrowded(pulled.get(), taken, halfWidth)) {
                // No free spot inside the reach, so this gate is left out.
                gate.outOfReach = true;
                continue;
            }

            gate.pulledFloor = pulled.get().m_7949_();
            taken.add(gate.pulledFloor);
        }

        // If every gate is out of reach, all of them are used anyway.
        if (this.gates.stream().allMatch(gate -> gate.outOfReach)) {
            this.gates.forEach(gate -> gate.outOfReach = false);
        }

        // The portals are respawned at their new floors on the next tick.
        this.discardEntities();
    }

    /**
     * Searches for a free floor around the ideal spot that lies inside the inner circle and has
     * room for a standing mob above it.
     */
    private static Optional<BlockPos> pulledFloor(ServerLevel world, BlockPos realFloor, double idealX, double idealZ, double centreX, double centreZ, double inner, RandomSource random) {
        // The search starts one block above the gate's own floor, where a mob would stand.
        Vec3 ideal = new Vec3(idealX, realFloor.m_123342_() + 1, idealZ);

        // The square around the inner circle, from 4 below to 6 above the gate's floor Y; the
        // predicate below trims it to the circle.
        AABB bounds = new AABB(
            centreX - inner, realFloor.m_123342_() - PULL_SEARCH_BELOW, centreZ - inner,
            centreX + inner, realFloor.m_123342_() + PULL_SEARCH_ABOVE, centreZ + inner
        );

        // A position is accepted only if it lies within the inner circle horizontally and its
        // standing box passes world.m_45772_.
        return SpawnPlacement.floorSpotAround(world, ideal, 0, PULL_SEARCH_RADIUS, bounds, random,
            pos -> {
                double dx = pos.f_82479_ - centreX;
                double dz = pos.f_82481_ - centreZ;
                return dx * dx + dz * dz <= inner * inner
                    && world.m_45772_(new AABB(pos.f_82479_ - STANDING_HALF_WIDTH, pos.f_82480_, pos.f_82481_ - STANDING_HALF_WIDTH,
                        pos.f_82479_ + STANDING_HALF_WIDTH, pos.f_82480_ + STANDING_HEIGHT, pos.f_82481_ + STANDING_HALF_WIDTH));
            })
            .map(pos -> new BlockPos(pos).m_7495_());
    }

    /**
     * True when any claimed floor lies horizontally closer than twice the half width, and Y is
     * ignored; for example, halfWidth 1.5 gives a spacing of 3, so floors 2 apart in X and 2 apart
     * in Z (about 2.83) are crowded.
     */
    private static boolean isCrowded(BlockPos floor, List<BlockPos> taken, float halfWidth) {
        double spacing = halfWidth * 2;

        for (BlockPos other : taken) {
            double dx = other.m_123341_() - floor.m_123341_();
            double dz = other.m_123343_() - floor.m_123343_();
            if (dx * dx + dz * dz < spacing * spacing) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts glowing and open gates together.
     */
    public int countNotClosed() {
        return (int) this.gates.stream().filter(gate -> gate.state != State.CLOSED).count();
    }

    /**
     * Closes every gate and sets up to {@code wanted} of them glowing, to open after
     * {@code glowTicks}.
     *
     * <p>Gates out of reach are skipped. The gates are picked at random from the ones farthest
     * from the players, preferring those at least {@code safeRadius} away when there are enough
     * of them.</p>
     */
    public void open(int wanted, List<? extends Entity> players, double safeRadius, int glowTicks, long now, RandomSource random) {
        // Every gate closes first, out-of-reach ones included, so only the gates picked below end
        // up glowing.
        this.gates.forEach(gate -> gate.state = State.CLOSED);

        List<Gate> scored = new ArrayList<>(this.gates.stream().filter(gate -> !gate.outOfReach).toList());
        // Sorted farthest first by distance to the nearest player; with no players every distance
        // is Double.MAX_VALUE, so all gates count as safe.
        scored.sort(Comparator.comparingDouble((Gate gate) -> nearestPlayerDistance(gate, players)).reversed());

        List<Gate> safe = scored.stream()
            .filter(gate -> nearestPlayerDistance(gate, players) >= safeRadius)
            .toList();

        // Too few safe gates falls back to all reachable ones.
        List<Gate> candidates = safe.size() >= wanted ? safe : scored;

        // Picks are drawn only from the wanted + 2 farthest candidates; for example, wanted 3 with
        // 10 candidates draws 3 of the 5 farthest.
        List<Gate> pool = new ArrayList<>(candidates.subList(0, Math.min(candidates.size(), wanted + 2)));

        // Stops early when the pool runs out, so fewer than wanted may glow, and wanted 0 picks
        // none.
        for (int picked = 0; picked < wanted && !pool.isEmpty(); picked++) {
            Gate gate = pool.remove(random.nextInt(pool.size()));
            gate.state = State.GLOWING;
            gate.openAtTick = now + glowTicks;
        }
    }

    /**
     * Closes every gate that is not closed and has a player within {@code near}, and sets the
     * reachable closed gate farthest from the players glowing instead, if that one is at least
     * {@code safeRadius} away.
     *
     * @return how many gates were shifted
     */
    public int shiftAwayFrom(List<? extends Entity> players, double near, double safeRadius, int glowTicks, long now) {
        int shifted = 0;

        // A gate closed earlier in this loop can later be chosen as a replacement, and a
        // replacement set glowing is checked itself when the loop reaches it.
        for (Gate gate : this.gates) {
            if (gate.state == State.CLOSED) {
                continue;
            }

            if (nearestPlayerDistance(gate, players) > near) {
                continue;
            }

            // The replacement is the reachable closed gate whose nearest player is the farthest
            // away.
            Gate replacement = this.gates.stream()
                .filter(candidate -> candidate.state == State.CLOSED && !candidate.outOfReach)
                .max(Comparator.comparingDouble(candidate -> nearestPlayerDistance(candidate, players)))
                .orElse(null);

            // If even the best replacement lies within safeRadius, the near gate keeps its state.
            if (replacement == null || nearestPlayerDistance(replacement, players) < safeRadius) {
                continue;
            }

            // An open gate closes and its replacement starts glowing from scratch, so a shift
            // delays the opening by glowTicks.
            gate.state = State.CLOSED;

            replacement.state = State.GLOWING;
            replacement.openAtTick = now + glowTicks;

            shifted++;
        }

        return shifted;
    }

    public void closeAll() {
        this.gates.forEach(gate -> gate.state = State.CLOSED);
    }

    public void tick(ServerLevel world, long now, float halfWidth, MobGatewayEntity.Look look) {
        for (Gate gate : this.gates) {
            // Promotion happens before the state checks, so a gate that is due this tick is
            // handled as open at once.
            if (gate.state == State.GLOWING && now >= gate.openAtTick) {
                gate.state = State.OPEN;
            }

            // Closed gates drop their portal here, which is how closeAll and the closing steps of
            // open and shiftAwayFrom take effect.
            if (gate.state == State.CLOSED) {
                if (gate.entity != null) {
                    gate.entity.m_146870_();
                    gate.entity = null;
                }
                continue;
            }

            boolean glowing = gate.state == State.GLOWING;

            if (gate.entity == null || gate.entity.m_146910_()) {
                // The portal is missing or was removed, so a new one is spawned.
                MobGatewayEntity entity = ModEntities.MOB_GATEWAY.m_20615_(world);
                // When no entity is created the gate is left without one and tried again on the
                // next tick.
                if (entity == null) {
                    continue;
                }

                // A new portal is configured with the current glow state, so the glow check below
                // is skipped for it.
                entity.configureDriven(gate.standCentre(), halfWidth, look, glowing);
                world.m_7967_(entity);
                gate.entity = entity;
                continue;
            }

            // Changes the glow only when it differs, so a gate that has just opened has its
            // portal's glow turned off.
            if (gate.entity.isGlowing() != glowing) {
                gate.entity.setGlowing(glowing);
            }
        }
    }

    /**
     * Removes the portal entities of all gates.
     */
    public void discardEntities() {
        // States are kept, so tick respawns portals for glowing and open gates; pullInside relies
        // on this to move them to their new floors.
        for (Gate gate : this.gates) {
            if (gate.entity != null) {
                gate.entity.m_146870_();
                gate.entity = null;
            }
        }
    }

    /**
     * Horizontal distance from the gate's portal centre, which uses the pulled floor if there is
     * one, to the closest player; Double.MAX_VALUE when the list is empty.
     */
    private static double nearestPlayerDistance(Gate gate, List<? extends Entity> players) {
        Vec3 centre = gate.standCentre();
        double best = Double.MAX_VALUE;

        for (Entity player : players) {
            double dx = player.m_20185_() - centre.f_82479_;
            double dz = player.m_20189_() - centre.f_82481_;
            best = Math.min(best, Math.sqrt(dx * dx + dz * dz));
        }

        return best;
    }

    public CompoundTag write() {
        CompoundTag nbt = new CompoundTag();

        ListTag list = new ListTag();

        for (Gate gate : this.gates) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_(FLOOR, NbtUtils.m_129224_(gate.floor));
            // Saved by enum name and read back with valueOf, so renaming a State constant makes
            // older data throw IllegalArgumentException on read.
            entry.m_128359_(STATE, gate.state.name());
            entry.m_128356_(OPEN_AT, gate.openAtTick);

            list.add(entry);
        }

        nbt.m_128365_(GATES, list);
        return nbt;
    }

    public static HordeGates read(CompoundTag nbt) {
        HordeGates gates = new HordeGates();

        // 10 is the compound tag type
        ListTag list = nbt.m_128437_(GATES, 10);

        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);

            // Each read gate starts with no pulled floor, no out-of-reach flag and no entity.
            Gate gate = new Gate(NbtUtils.m_129239_(entry.m_128469_(FLOOR)));
            gate.state = State.valueOf(entry.m_128461_(STATE));
            gate.openAtTick = entry.m_128454_(OPEN_AT);

            gates.gates.add(gate);
        }

        return gates;
    }
}
