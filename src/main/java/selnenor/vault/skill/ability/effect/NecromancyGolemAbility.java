/*
 * Necromancy variant that passes every setting unchanged to NecromancyAbility and differs only in
 * reporting the GOLEM minion kind.
 */
package selnenor.vault.skill.ability.effect;

public class NecromancyGolemAbility extends NecromancyAbility {

    /**
     * Parameters go to the parent in the same order. Any change to the parent's constructor must
     * be mirrored here and in the archer and warrior variants.
     */
    public NecromancyGolemAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost,
                                  int curseDurationTicks, int soulRequirement, int summonCap, int summonLifetimeTicks, int attackIntervalTicks, int projectileColor,
                                  float percentAbilityPowerDealt, float throwPower, float distance, float minionHealthMultiplier, float minionMovementSpeed,
                                  float ownerMovementSpeedMultiplier, float aoeRadius, float aoeDamageMultiplier, float minionScale, float golemScalePerStack) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, curseDurationTicks, soulRequirement, summonCap,
                summonLifetimeTicks, attackIntervalTicks, projectileColor, percentAbilityPowerDealt, throwPower, distance, minionHealthMultiplier,
                minionMovementSpeed, ownerMovementSpeedMultiplier, aoeRadius, aoeDamageMultiplier, minionScale, golemScalePerStack);
    }

    /**
     * Leaves every field as the parent's no-argument constructor sets it.
     */
    public NecromancyGolemAbility() {
    }

    /**
     * This return value is the only behaviour this variant adds over NecromancyAbility.
     */
    @Override
    public NecromancyAbility.MinionKind getKind() {
        return NecromancyAbility.MinionKind.GOLEM;
    }
}
