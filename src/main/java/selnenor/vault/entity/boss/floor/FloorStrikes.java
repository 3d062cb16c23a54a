/*
 * Runs timed floor strikes for a room without a boss. Each strike adds a damaging telegraph to
 * this object's own BossFloor and records when it is due. tick() advances the RoomFloorHost clock
 * itself, so it must be called once per room tick and nothing else should call advance. Impacts,
 * progress callbacks and telegraph ticking all happen in that one call; waves and hazards are not
 * ticked here.
 */
package selnenor.vault.entity.boss.floor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Schedules telegraphed floor strikes on a private {@link BossFloor} driven by a
 * {@link RoomFloorHost}. Each strike shows its telegraph for {@code telegraphTicks}
 * and then impacts, damaging the players inside its shape.
 */
public final class FloorStrikes {

    /**
     * One scheduled strike. {@code whileFalling} is called every tick before the impact; may be null.
     */
    private record Strike(
        FloorTelegraph telegraph,
        int resolveAtTick,
        String source,
        @Nullable FloorStrikes.WhileFalling whileFalling
    ) {}

    /**
     * Called once per tick for a strike that has not impacted yet, with the
     * telegraph and the ticks left until impact.
     */
    @FunctionalInterface
    public interface WhileFalling {
        void tick(FloorTelegraph telegraph, int ticksLeft);
    }

    private final RoomFloorHost host;
    private final BossFloor floor;
    /**
     * Pending strikes in scheduling order; a strike leaves when it impacts or when clear() runs.
     */
    private final List<FloorStrikes.Strike> strikes = new ArrayList<>();

    public FloorStrikes(RoomFloorHost host) {
        this.host = host;
        this.floor = new BossFloor(host);
    }

    /**
     * Schedules one strike that impacts after {@code telegraphTicks}.
     */
    public FloorTelegraph strike(FloorShape tile, FloorDamage floorDamage, int telegraphTicks, String attackKind) {
        return strike(tile, floorDamage, telegraphTicks, attackKind, null);
    }

    public FloorTelegraph strike(
        FloorShape tile,
        FloorDamage floorDamage,
        int telegraphTicks,
        String attackKind,
        @Nullable FloorStrikes.WhileFalling whileFalling
    ) {
        FloorTelegraph telegraph = floor
            .telegraph(tile)
            .damage(floorDamage)
            .impactIn(telegraphTicks)
            .add();
        // resolveAtTick matches the telegraph's own impact tick: a strike added at tick 10 with
        // telegraphTicks 20 has both set to 30.
        strikes.add(new FloorStrikes.Strike(telegraph, host.getTick() + telegraphTicks, attackKind, whileFalling));
        return telegraph;
    }

    /**
     * Advances the clock, impacts every strike that is due, ticks the rest, then
     * ticks the floor's telegraphs.
     */
    public void tick() {
        // The clock moves before the due checks, so a strike with telegraphTicks 0 impacts on the
        // next tick() and whileFalling never sees ticksLeft below 1. For a strike due at 30,
        // whileFalling gets 2 at tick 28 and 1 at tick 29, and the impact happens at 30.
        host.advance();
        int now = host.getTick();
        Iterator<FloorStrikes.Strike> it = strikes.iterator();
        while (it.hasNext()) {
            FloorStrikes.Strike s = it.next();
            if (now >= s.resolveAtTick()) {
                // Each due strike impacts on its own with the host's default impact sound and
                // strength 1.0. Removing through the iterator keeps the loop valid.
                floor.impact(s.telegraph(), s.source(), null, 1.0F);
                it.remove();
            } else if (s.whileFalling() != null) {
                s.whileFalling().tick(s.telegraph(), s.resolveAtTick() - now);
            }
        }

        // Telegraph ticking comes after the impacts, so resolved telegraphs are checked for expiry
        // on the same tick.
        floor.tickTelegraphs();
    }

    /**
     * Telegraphs still lingering on the floor do not count; only pending strikes do.
     */
    public boolean isIdle() {
        return strikes.isEmpty();
    }

    /**
     * Drops every scheduled strike and clears the floor.
     */
    public void clear() {
        strikes.clear();
        floor.clearAll();
    }
}
