package selnenor.vault.entity.boss.fight;

/**
 * One attack a scripted boss fight can run: an id (its config key), a display name, and the steps
 * a run goes through. start samples whatever the run needs into its state S, length says how many
 * ticks the run lasts, tick is called with the ticks elapsed since the start (0 on the start tick
 * itself), and finish is called once at the end, with cancelled true when the run was cut short.
 */
public abstract class BossFightAttack<H extends BossFightDirector<H>, S> {

    private final String id;
    private final String name;

    protected BossFightAttack(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public abstract S start(H host);

    public abstract int length(H host, S state);

    public abstract void tick(H host, S state, int tick);

    /** Nothing to clean up by default. */
    public void finish(H host, S state, boolean cancelled) {
    }

    @Override
    public String toString() {
        return this.id;
    }
}
