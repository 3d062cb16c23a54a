package selnenor.vault.client.gui.helper;

/**
 * The frame drawn around a skill's icon on the skill screens.
 */
public enum SkillFrame {
    SQUARE,
    CIRCLE,
    STAR
}
