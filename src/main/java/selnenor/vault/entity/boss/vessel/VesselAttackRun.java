/*
 * Holds one execution of an attack. It keeps the attack, its resolved params, its start tick, a
 * length fixed at construction and its chain data. The fight calls start once, which builds the
 * state and runs tick 0, then tick for later run ticks, then finish. The finished flag is separate
 * and changes only through markFinished.
 */
package selnenor.vault.entity.boss.vessel;

import javax.annotation.Nullable;

/**
 * One execution of an attack, with its resolved params and live state.
 */
public final class VesselAttackRun<S> {

    private final VesselAttack<S> attack;
    private final VesselAttackParams params;
    private final int startTick;
    private final int length;
    private final boolean chained;
    private final int holdExposedTicks;
    @Nullable
    private final String chainTo;
    private final int chainHeadExposedTicks;
    /**
     * Null until start runs. tick and finish pass it through as it is, so start must be called
     * first.
     */
    private S state;
    private boolean finished;

    /**
     * An unchained run has no exposed hold, no follow-up attack and no chain-head exposed ticks.
     */
    VesselAttackRun(VesselAttack<S> attack, VesselAttackParams params, int startTick) {
        this(attack, params, startTick, false, 0, null, 0);
    }

    /**
     * A run that may be part of a chain of attacks.
     */
    VesselAttackRun(VesselAttack<S> attack, VesselAttackParams params, int startTick,
            boolean chained, int holdExposedTicks, @Nullable String chainTo, int chainHeadExposedTicks) {
        this.attack = attack;
        this.params = params;
        this.startTick = startTick;
        // Length is computed once here from the params given to this run.
        this.length = attack.length(params);
        this.chained = chained;
        this.holdExposedTicks = holdExposedTicks;
        this.chainTo = chainTo;
        this.chainHeadExposedTicks = chainHeadExposedTicks;
    }

    void start(VesselFight fight) {
        this.state = this.attack.start(fight, this);
        // Tick 0 runs in the same call as setup, right after the state exists.
        this.attack.tick(fight, this, this.state, 0);
    }

    void tick(VesselFight fight, int runTick) {
        this.attack.tick(fight, this, this.state, runTick);
    }

    void finish(VesselFight fight, boolean interrupted) {
        this.attack.finish(fight, this, this.state, interrupted);
    }

    public VesselAttack<S> getAttack() { return this.attack; }
    public VesselAttackParams params() { return this.params; }
    public int getStartTick() { return this.startTick; }
    public int getLength() { return this.length; }
    public boolean isChained() { return this.chained; }
    public int getHoldExposedTicks() { return this.holdExposedTicks; }

    @Nullable
    public String getChainTo() { return this.chainTo; }

    public int getChainHeadExposedTicks() { return this.chainHeadExposedTicks; }
    public boolean isFinished() { return this.finished; }
    public void markFinished() { this.finished = true; }
}
