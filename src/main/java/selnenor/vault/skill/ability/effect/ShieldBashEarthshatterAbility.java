/*
 * A shield bash variant that passes every setting through to ShieldBashAbility unchanged and
 * differs only in the cone half-angle cosine it reports.
 */
package selnenor.vault.skill.ability.effect;

public class ShieldBashEarthshatterAbility extends ShieldBashAbility {

    public ShieldBashEarthshatterAbility(
            int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, int manaCost,
            float damageDistance, float blockChanceDamageScalar, float knockbackStrength, float stunChance, int stunDurationTicks
    ) {
        // This class adds no fields and overrides no serialization, so the parent's formats apply
        // unchanged.
        super(
                unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost,
                damageDistance, blockChanceDamageScalar, knockbackStrength, stunChance, stunDurationTicks
        );
    }

    public ShieldBashEarthshatterAbility() {
    }

    // cos(90°) = 0: the cone covers the whole front half
    @Override
    protected float getConeHalfAngleCos() {
        return 0f;
    }
}
