/*
 * Adds up the damage bonus a living entity gets from its learned talents: the current low-mana and
 * low-health bonuses, plus each purist talent's per-count bonus.
 */
package selnenor.vault.skill.talent;

import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.talent.type.PuristTalent;
import selnenor.vault.skill.talent.type.health.LowHealthDamageTalent;
import selnenor.vault.skill.talent.type.mana.LowManaDamageTalent;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public final class TalentDamageIncrease {

    private TalentDamageIncrease() {
    }

    public static float sum(LivingEntity entity, List<TieredSkill> learnedTalents) {
        float increase = activeThresholdIncrease(entity, learnedTalents);

        for (TieredSkill tieredTalent : learnedTalents) {
            if (!(tieredTalent.getChild() instanceof PuristTalent purist)) {
                continue;
            }

            // Each purist adds its increase times its count for this entity; for example, 0.05
            // with a count of 3 adds 0.15.
            increase += purist.getDamageIncrease() * purist.getCount(entity);
        }

        return increase;
    }

    public static float activeThresholdIncrease(LivingEntity entity, List<TieredSkill> learnedTalents) {
        float increase = 0;

        // Every list entry is counted, so two entries for the same talent add its bonus twice; the
        // else-if lets a child add at most one of the two bonuses.
        for (TieredSkill tieredTalent : learnedTalents) {
            LearnableSkill child = tieredTalent.getChild();
            if (child instanceof LowManaDamageTalent depleted) {
                increase += depleted.getActiveDamageIncrease(entity);
            } else if (child instanceof LowHealthDamageTalent berserking) {
                increase += berserking.getActiveDamageIncrease(entity);
            }
        }

        return increase;
    }
}
