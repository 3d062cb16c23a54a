package selnenor.vault.skill.talent.type;

import selnenor.vault.skill.base.LearnableSkill;

/**
 * Lets the player's javelins conduct (see Spearhead); learning it is all it takes.
 */
public class JavelinConductTalent extends LearnableSkill {

    public JavelinConductTalent(int unlockLevel, int learnPointCost, int regretPointCost) {
        super(unlockLevel, learnPointCost, regretPointCost);
    }

    public JavelinConductTalent() {
    }
}
