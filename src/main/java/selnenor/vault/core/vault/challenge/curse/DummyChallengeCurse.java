/*
 * Adds no behaviour to ChallengeCurse; the no-argument constructor supplies a fresh base Config.
 */
package selnenor.vault.core.vault.challenge.curse;

public class DummyChallengeCurse extends ChallengeCurse<ChallengeCurse.Config> {

    protected DummyChallengeCurse(Config config) {
        super(config);
    }

    public DummyChallengeCurse() {
        this(new Config());
    }

}
