package selnenor.vault.config.quest;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.Config;
import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.quest.type.CheckmarkQuest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The quest book: every quest, and the chapters (tabs) that show them grouped by subject. A
 * chapter unlocks at a vault level, and so do the quests in it.
 */
public class QuestConfig extends Config {

    @Expose
    protected List<Quest> quests;
    @Expose
    protected List<Chapter> chapters;

    @Override
    public String getName() {
        return "quest/quests";
    }

    @Override
    protected void reset() {
        this.quests = new ArrayList<>();
        this.chapters = new ArrayList<>();
        // One quest, the welcome quest the quest book selects after its introduction: read it and
        // tick it off.
        this.quests.add(new CheckmarkQuest("welcome_quest", "Welcome",
                DescriptionData.of(new TextComponent("Read the quest book and tick this off to begin.")), null,
                VaultMod.id("welcome_quest"), 1.0F, "", new Quest.QuestReward(List.of(), 0, 0)));
        this.chapters.add(new Chapter("getting_started", "Start", "Getting Started", 0,
                new ArrayList<>(List.of(new Subject("Welcome", new ArrayList<>(List.of("welcome_quest")))))));
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        // Some quests follow the player on their own (greed progress, spent prestige points) and
        // listen on the event bus; a reload swaps the previous book's quests for this one's.
        QuestConfig previous = this instanceof SkyQuestConfig ? ModConfigs.SKY_QUESTS : ModConfigs.QUESTS;
        if (previous != null && previous != this) {
            previous.quests.forEach(MinecraftForge.EVENT_BUS::unregister);
        }
        this.quests.forEach(MinecraftForge.EVENT_BUS::register);
    }

    @Override
    protected boolean isValid() {
        return this.quests != null && this.chapters != null && !this.chapters.isEmpty();
    }

    public List<Quest> getQuests() {
        return this.quests;
    }

    public Optional<Quest> getQuestById(String id) {
        for (Quest quest : this.quests) {
            if (quest.getId().equals(id)) {
                return Optional.of(quest);
            }
        }
        return Optional.empty();
    }

    public List<Chapter> getChapters() {
        return this.chapters;
    }

    /**
     * The chapters to show: those with at least one quest this config knows. The first chapter is
     * always kept, so the book never opens empty.
     */
    public List<Chapter> getChapters(QuestState state) {
        List<Chapter> shown = new ArrayList<>();
        for (Chapter chapter : this.chapters) {
            boolean hasQuest = chapter.subjects().stream()
                .flatMap(subject -> subject.quests().stream())
                .anyMatch(id -> this.getQuestById(id).isPresent());
            if (hasQuest || shown.isEmpty() && chapter == this.chapters.get(0)) {
                shown.add(chapter);
            }
        }
        return shown;
    }

    /** The level of the first chapter that lists the quest; 0 for a quest in no chapter. */
    public int getRequiredLevel(Quest quest) {
        for (Chapter chapter : this.chapters) {
            for (Subject subject : chapter.subjects()) {
                if (subject.quests().contains(quest.getId())) {
                    return chapter.requiredLevel();
                }
            }
        }
        return 0;
    }

    public boolean isUnlockedAt(Quest quest, int vaultLevel) {
        return vaultLevel >= this.getRequiredLevel(quest);
    }

    /** A tab of the quest book. */
    public static class Chapter {
        @Expose
        private String id;
        @Expose
        private String tab;
        @Expose
        private String title;
        @Expose
        private int requiredLevel;
        @Expose
        private List<Subject> subjects;

        public Chapter(String id, String tab, String title, int requiredLevel, List<Subject> subjects) {
            this.id = id;
            this.tab = tab;
            this.title = title;
            this.requiredLevel = requiredLevel;
            this.subjects = subjects;
        }

        public String id() {
            return this.id;
        }

        /** The short text on the tab. */
        public String tab() {
            return this.tab;
        }

        public String title() {
            return this.title;
        }

        public int requiredLevel() {
            return this.requiredLevel;
        }

        public List<Subject> subjects() {
            return this.subjects == null ? List.of() : this.subjects;
        }

        public boolean isUnlockedAt(int vaultLevel) {
            return vaultLevel >= this.requiredLevel;
        }
    }

    /** A heading within a chapter and the ids of its quests, in order. */
    public static class Subject {
        @Expose
        private String title;
        @Expose
        private List<String> quests;

        public Subject(String title, List<String> quests) {
            this.title = title;
            this.quests = quests;
        }

        public String title() {
            return this.title;
        }

        public List<String> quests() {
            return this.quests == null ? List.of() : this.quests;
        }
    }
}
