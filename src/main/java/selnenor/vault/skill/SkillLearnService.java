/*
 * Learns a skill by id from a SkillTree after checking SkillGates on the skill and on any tiered
 * or specialized parent. The learn target climbs from the requested skill to its specialized
 * parent, then to a grouped parent, before canLearn and learn run on it.
 */
package selnenor.vault.skill;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.SkillTree;

import java.util.Optional;

public final class SkillLearnService {

    private SkillLearnService() {
    }

    /**
     * Learns (or raises) the given skill, honouring {@link SkillGates}. Returns whether anything
     * was learned. Covers plain learnable skills as well as specialized ones.
     */
    public static boolean tryLearn(SkillTree tree, String skillId, SkillContext context) {
        SkillGates gates = ModConfigs.SKILL_GATES.getGates();

        // The gate is checked before lookup, so a locked id returns false even when the tree lacks
        // it.
        if (gates.isLocked(skillId, tree)) return false;

        Optional<Skill> forId = tree.getForId(skillId);
        if (forId.isEmpty()) return false;

        Skill skill = forId.get();

        if (skill.getParent() instanceof TieredSkill tiered && gates.isLocked(tiered.getId(), tree))
            return false;

        if (skill.getParent() instanceof SpecializedSkill specialized) {
            // Choosing a specialization learns the specialized skill itself, so its id must be open too.
            if (gates.isLocked(specialized.getId(), tree)) return false;
            // The chosen child must itself be a LearnableSkill whose canLearn passes, even though
            // its parent is what gets learned.
            if (!(skill instanceof LearnableSkill learnable) || !learnable.canLearn(context))
                return false;

            // Once a specialization is chosen, any other child is refused. The first pick calls
            // specialize before the parent's own canLearn check below.
            if (specialized.isUnlocked()) {
                if (specialized.getSpecialization() != skill) return false;
            } else {
                specialized.specialize(skill.getId(), context);
            }

            // The grouped check below now looks at the specialized skill's parent.
            skill = specialized;
        }

        if (skill.getParent() instanceof GroupedSkill grouped) {
            // The selected id is that of the current skill, which is the specialized parent's id
            // when reached through it.
            grouped.select(skill.getId());
            skill = grouped;
        }

        if (skill instanceof LearnableSkill learnable && learnable.canLearn(context)) {
            learnable.learn(context);
            return true;
        }

        return false;
    }
}
