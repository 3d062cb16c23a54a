package selnenor.vault.entity.boss.fight;

public record BossArena(double centreX, double centreZ, double floorY, double radius) {
    /** Ticks for the barrier walls to rise fully. */
    public static final int CURTAIN_RISE_TICKS = 30;
    /** Ticks for the barrier walls to sink again after the fight ends. */
    public static final int CURTAIN_SINK_TICKS = 20;
    /** Ticks between hits on a player outside the arena. */
    public static final int OUTSIDE_DAMAGE_INTERVAL_TICKS = 10;

    /**
     * How far the arena-curtain wall has risen: ramps 0→1 over {@link #CURTAIN_RISE_TICKS}, holds
     * at 1, then once the fight has ended sinks back to 0 over {@link #CURTAIN_SINK_TICKS}.
     * {@code endTick == -1} means the fight is still running.
     */
    public static double curtainRaisedShare(double ticksSinceStart, int endTick) {
        // The rise is clamped to 0..1, so tick 15 gives 0.5.
        double raised = Math.min(1, Math.max(0, ticksSinceStart / (double) CURTAIN_RISE_TICKS));
        boolean ending = endTick != -1;
        if (!ending) {
            return raised;
        }
        // Sinking is measured from endTick. With endTick 100, tick 110 gives raised × 0.5. A wall
        // that had not fully risen sinks from its partial height.
        return raised * (1 - Math.min(1, Math.max(0, (ticksSinceStart - endTick) / (double) CURTAIN_SINK_TICKS)));
    }

    public double distanceFromCentre(double x, double z) {
        double dx = x - centreX;
        double dz = z - centreZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public boolean isOutside(double x, double z) {
        // A point exactly on the radius counts as inside.
        return distanceFromCentre(x, z) > radius;
    }

    /**
     * Whether a step is safe to take: it either lands comfortably inside the wall
     * ({@code keepFromEdge} short of it) or at least moves closer to the centre.
     */
    public boolean keepsInside(double fromX, double fromZ, double stepX, double stepZ, double keepFromEdge) {
        double from = distanceFromCentre(fromX, fromZ);
        double to = distanceFromCentre(fromX + stepX, fromZ + stepZ);
        // The second clause lets someone already past the edge step back in, even while still
        // outside the keep-from-edge band.
        return to < radius - keepFromEdge || to < from;
    }

    /**
     * Clamp a position to at most {@code radius - keepFromEdge} from the centre, returning the
     * {@code {x, z}} it should sit at (unchanged when it is already allowed to be there).
     */
    public double[] pulledInside(double x, double z, double keepFromEdge) {
        double distance = distanceFromCentre(x, z);
        // This is floored at 0, so a keepFromEdge larger than the radius pulls positions to the
        // centre.
        double allowed = Math.max(0, radius - keepFromEdge);
        // The distance <= 0 check keeps the scale below from dividing by zero.
        if (distance <= allowed || distance <= 0) {
            return new double[]{x, z};
        }

        // With radius 10, keepFromEdge 2 and a distance of 12, the scale is 8/12, which puts the
        // point 8 from the centre on the same line.
        double scale = allowed / distance;
        return new double[]{centreX + (x - centreX) * scale, centreZ + (z - centreZ) * scale};
    }
}
