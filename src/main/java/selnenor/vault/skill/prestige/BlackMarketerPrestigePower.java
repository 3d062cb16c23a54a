/*
 * Adds no fields or behaviour to PrestigePower. Its three constructors forward unchanged, so the
 * parent's costs can be given with or without a knowledge cost.
 */
package selnenor.vault.skill.prestige;

import selnenor.vault.skill.prestige.core.PrestigePower;

public class BlackMarketerPrestigePower extends PrestigePower {

    public BlackMarketerPrestigePower() {
        super();
    }

    public BlackMarketerPrestigePower(int unlockLevel, int learnPointCost, int regretCost) {
        super(unlockLevel, learnPointCost, regretCost);
    }

    public BlackMarketerPrestigePower(
        int unlockLevel,
        int learnPointCost,
        int knowledgeCost,
        int regretCost
    ) {
        super(unlockLevel, learnPointCost, knowledgeCost, regretCost);
    }
}
