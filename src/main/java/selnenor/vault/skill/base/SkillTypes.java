package selnenor.vault.skill.base;

/**
 * The type ids of every kind of skill, for reading and writing skills with their type.
 */
final class SkillTypes {

    private SkillTypes() {
    }

    static void registerAll(Skill.Adapter adapter) {
    }
}
