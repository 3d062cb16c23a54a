package selnenor.vault.skill.ability.effect.spi.core;

import selnenor.vault.skill.base.SkillContext;

/**
 * An ability cast at once when its key goes down.
 */
public abstract class InstantAbility extends Ability {

    public InstantAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks);
    }

    protected InstantAbility() {
    }

    @Override
    public void onKeyDown(SkillContext context) {
        this.onAction(context);
    }
}
