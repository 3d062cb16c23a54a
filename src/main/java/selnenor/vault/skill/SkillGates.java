package selnenor.vault.skill;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.skillgate.TalentPointsSpentSkillGate;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.tree.SkillTree;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rules between skills: a skill may need others first (each requirement is a list of options,
 * any one of which will do), may be locked out by others, and a talent may need a number of
 * points spent on the talents below its row (those with a smaller requirement).
 */
public class SkillGates {

    @Expose
    private Map<String, List<List<String>>> dependencies = new LinkedHashMap<>();
    @Expose
    private Map<String, List<String>> lockedBy = new LinkedHashMap<>();
    @Expose
    private Map<String, TalentPointsSpentSkillGate> talentPointsSpent = new LinkedHashMap<>();

    public SkillGates() {
    }

    public List<List<String>> getDependencyOptions(String skillId) {
        return this.dependencies == null ? List.of() : this.dependencies.getOrDefault(skillId, List.of());
    }

    /**
     * Every skill named in the skill's requirements, each once, in the order the requirements list
     * them.
     */
    public List<String> getDependencySkills(String skillId) {
        List<String> skills = new java.util.ArrayList<>();
        for (List<String> options : this.getDependencyOptions(skillId)) {
            for (String option : options) {
                if (!skills.contains(option)) {
                    skills.add(option);
                }
            }
        }
        return skills;
    }

    public List<String> getLockedBySkills(String skillId) {
        return this.lockedBy == null ? List.of() : this.lockedBy.getOrDefault(skillId, List.of());
    }

    public int getRequiredTalentPointsSpent(String skillId) {
        TalentPointsSpentSkillGate gate = this.talentPointsSpent == null ? null : this.talentPointsSpent.get(skillId);
        return gate == null ? 0 : gate.getAmount();
    }

    /**
     * Whether the rules keep the skill from being learned in the tree as it is now.
     */
    public boolean isLocked(String skillId, SkillTree tree) {
        Set<String> learned = new HashSet<>();
        tree.iterate(Skill.class, skill -> {
            if (skill != tree && skill.getId() != null && skill.isUnlocked()) {
                learned.add(skill.getId());
            }
        });

        for (String locker : this.getLockedBySkills(skillId)) {
            if (learned.contains(locker)) {
                return true;
            }
        }

        for (List<String> options : this.getDependencyOptions(skillId)) {
            if (!options.isEmpty() && options.stream().noneMatch(learned::contains)) {
                return true;
            }
        }

        int required = this.getRequiredTalentPointsSpent(skillId);

        if (required > 0) {
            int below = 0;

            for (Skill skill : tree.skills) {
                if (skill instanceof LearnableSkill learnable && skill.getId() != null
                        && this.getRequiredTalentPointsSpent(skill.getId()) < required) {
                    below += learnable.getSpentLearnPoints();
                }
            }

            return below < required;
        }

        return false;
    }
}
