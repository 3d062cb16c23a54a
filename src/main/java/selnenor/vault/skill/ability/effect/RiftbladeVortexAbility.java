/*
 * Shares every behaviour and setting of RiftbladeAbility; it declares only two constructors, which
 * pass all parameters straight through, so it differs from it by type alone.
 */
package selnenor.vault.skill.ability.effect;

public class RiftbladeVortexAbility extends RiftbladeAbility {
    public RiftbladeVortexAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float percentAttackDamageDealt, float percentAbilityPowerDealt, float range, float radius, int travelTicks, float pullStrength, int maxTargets) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, percentAttackDamageDealt, percentAbilityPowerDealt, range, radius, travelTicks, pullStrength, maxTargets);
    }

    public RiftbladeVortexAbility() {
    }
}
