package selnenor.vault.config.quest;

/**
 * The quest book of sky vault worlds; the same layout as the ordinary quest book, in its own file.
 */
public class SkyQuestConfig extends QuestConfig {

    @Override
    public String getName() {
        return "quest/sky_quests";
    }
}
