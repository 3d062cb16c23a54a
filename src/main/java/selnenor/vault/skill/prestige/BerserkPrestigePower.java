/*
 * Adds no state or behaviour to PrestigePower; both constructors pass their arguments straight to
 * the parent's.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.skill.prestige.core.PrestigePower;

public class BerserkPrestigePower extends PrestigePower {

    public BerserkPrestigePower(int unlockLevel, int learnCost, int regretCost) {
        super(unlockLevel, learnCost, regretCost);
    }

    public BerserkPrestigePower() {
        super();
    }
}
