package selnenor.vault.entity.boss.fight;

/**
 * One live attack, holding its state and start tick. A run is started from the definition, ticked
 * by the fight, asked when it is done, and finished.
 */
public final class BossFightAttackRun<H extends BossFightDirector<H>, S> {
    private final BossFightAttack<H, S> attack;
    private final S state;
    private final int startTick;
    private final int length;

    private BossFightAttackRun(BossFightAttack<H, S> attack, S state, int startTick, int length) {
        this.attack = attack;
        this.state = state;
        this.startTick = startTick;
        this.length = length;
    }

    static <H extends BossFightDirector<H>, S> BossFightAttackRun<H, S> start(BossFightAttack<H, S> attack, H host) {
        S state = attack.start(host);
        // The length is fixed once at start, so later changes to host or state don't shorten or
        // extend the run.
        BossFightAttackRun<H, S> run = new BossFightAttackRun<>(attack, state, host.getTick(), attack.length(host, state));
        // The first tick runs right away with elapsed 0, so the attack acts on its start tick.
        attack.tick(host, state, 0);
        return run;
    }

    void tick(H host) {
        attack.tick(host, state, elapsed(host));
    }

    boolean isDone(H host) {
        // A length of 0 or less makes the run done the first time it is checked.
        return elapsed(host) >= length;
    }

    void finish(H host, boolean cancelled) {
        attack.finish(host, state, cancelled);
    }

    private int elapsed(H host) {
        return host.getTick() - startTick;
    }

    public BossFightAttack<H, S> getAttack() {
        return attack;
    }
}
