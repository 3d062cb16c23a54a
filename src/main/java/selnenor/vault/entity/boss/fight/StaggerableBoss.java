package selnenor.vault.entity.boss.fight;

/** A boss that reacts to stagger sources and reports its stagger bar share. */
public interface StaggerableBoss {

    /**
     * Called for each stagger source that reaches this boss.
     */
    void onStaggerSource(BossStagger.Source source);

    double getStaggerBarShare();
}
