package selnenor.vault.entity.boss.vessel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Base class for every attack; S is the live state of a run. */
public abstract class VesselAttack<S> {

    private final String id;
    private final String defaultName;
    private final Role role;
    private final boolean echoable;

    public enum Role {
        FILLER,
        RANGED_FILLER,
        ROTATION,
        GAP_CLOSER,
        TRANSITION,
        DESPERATION
    }

    /**
     * Insertion order is kept; declaring the same name twice keeps the last default.
     */
    private final Map<String, Double> defaultParams = new LinkedHashMap<>();

    protected VesselAttack(String id, String defaultName, Role role, boolean echoable) {
        this.id = id;
        this.defaultName = defaultName;
        this.role = role;
        this.echoable = echoable;
    }

    protected final void param(String name, double defaultValue) {
        this.defaultParams.put(name, defaultValue);
    }
    public String getId() { return this.id; }
    public String getDefaultName() { return this.defaultName; }
    public Role getRole() { return this.role; }
    public boolean isEchoable() { return this.echoable; }
    /**
     * A read-only view, not a copy, so later declarations show through.
     */
    public Map<String, Double> getDefaultParams() { return Collections.unmodifiableMap(this.defaultParams); }

    /** Total tick length of a run given its resolved params. */
    public abstract int length(VesselAttackParams params);

    /** Called when a run begins; returns the run's state. */
    public abstract S start(VesselFight fight, VesselAttackRun<S> run);

    /** One step of the run at the given tick since its start. */
    public abstract void tick(VesselFight fight, VesselAttackRun<S> run, S state, int tick);

    /** Called when the run completes or is interrupted; the flag says which. */
    public void finish(VesselFight fight, VesselAttackRun<S> run, S state, boolean interrupted) {}
}
