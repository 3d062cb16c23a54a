package selnenor.vault.quest;

import selnenor.vault.config.quest.QuestConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.world.data.QuestStatesData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.Level;

/**
 * One player's place in the quest book: the quests in progress, those ready to be claimed, those completed, and the
 * progress made on each. A quest opens once the quest named by its unlockedBy is completed; quests naming none are
 * open from the start.
 */
public class QuestState {
    private static final int TAG_STRING = 8;

    private final Set<String> inProgress = new LinkedHashSet<>();
    private final Set<String> readyToComplete = new LinkedHashSet<>();
    private final Set<String> completed = new LinkedHashSet<>();
    private final Map<String, Float> progress = new LinkedHashMap<>();
    private boolean skyVaultWorld;

    /** The quest book last used with this state, to find the quests a completion unlocks. */
    @Nullable
    private QuestConfig config;

    public QuestState() {
    }

    /**
     * The quest book this state follows in that level (the sky vault one when the world is switched to it), with the
     * quests that are open by now put in progress. On the client the switch synced with the state decides.
     */
    public QuestConfig getConfig(@Nullable Level level) {
        if (level != null && !level.f_46443_) {
            this.skyVaultWorld = QuestStatesData.get().isForceSkyVaultWorld();
        }

        this.config = this.skyVaultWorld ? ModConfigs.SKY_QUESTS : ModConfigs.QUESTS;
        if (this.config != null && level != null && !level.f_46443_) {
            this.openUnlocked(this.config);
        }
        return this.config;
    }

    private void openUnlocked(QuestConfig config) {
        for (Quest quest : config.getQuests()) {
            String unlockedBy = quest.getUnlockedBy();
            if ((unlockedBy == null || unlockedBy.isEmpty() || this.completed.contains(unlockedBy)) && !this.isKnown(quest.getId())) {
                this.inProgress.add(quest.getId());
            }
        }
    }

    private boolean isKnown(String questId) {
        return this.inProgress.contains(questId) || this.readyToComplete.contains(questId) || this.completed.contains(questId);
    }

    public Set<String> getInProgress() {
        return Collections.unmodifiableSet(this.inProgress);
    }

    public Set<String> getReadyToComplete() {
        return Collections.unmodifiableSet(this.readyToComplete);
    }

    public Set<String> getCompleted() {
        return Collections.unmodifiableSet(this.completed);
    }

    public float getProgress(String questId) {
        return this.progress.getOrDefault(questId, 0.0F);
    }

    public void setInProgress(Quest quest) {
        this.readyToComplete.remove(quest.getId());
        this.completed.remove(quest.getId());
        this.inProgress.add(quest.getId());
    }

    /** Adds progress; a quest in progress that reaches its target becomes ready to claim. */
    public void addProgress(Quest quest, float amount) {
        float total = this.progress.merge(quest.getId(), amount, Float::sum);
        if (total >= quest.getTargetProgress() && this.inProgress.remove(quest.getId())) {
            this.readyToComplete.add(quest.getId());
        }
    }

    /** Completes the quest and opens the quests it unlocks. */
    public void setComplete(Quest quest) {
        this.inProgress.remove(quest.getId());
        this.readyToComplete.remove(quest.getId());
        this.completed.add(quest.getId());
        if (this.config != null) {
            this.openUnlocked(this.config);
        }
    }

    /**
     * Whether a quest in progress waits for the activity, that is, names it as its target (e.g.
     * {@code the_vault:item_observed}).
     */
    public boolean awaitsActivity(String activity) {
        if (this.config == null) {
            return false;
        }
        return this.inProgress.stream()
                .map(this.config::getQuestById)
                .anyMatch(quest -> quest.isPresent() && quest.get().getTargetId() != null
                        && quest.get().getTargetId().m_135815_().equals(activity));
    }

    public boolean isSkyVaultWorld() {
        return this.skyVaultWorld;
    }

    /** A player who has not completed or claimed anything yet still gets the book's introduction. */
    public boolean isIntroductionEligible() {
        return this.completed.isEmpty() && this.readyToComplete.isEmpty();
    }

    public void reset() {
        this.inProgress.clear();
        this.readyToComplete.clear();
        this.completed.clear();
        this.progress.clear();
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("InProgress", writeIds(this.inProgress));
        tag.m_128365_("ReadyToComplete", writeIds(this.readyToComplete));
        tag.m_128365_("Completed", writeIds(this.completed));
        CompoundTag progressTag = new CompoundTag();
        this.progress.forEach(progressTag::m_128350_);
        tag.m_128365_("Progress", progressTag);
        tag.m_128379_("SkyVaultWorld", this.skyVaultWorld);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        this.reset();
        readIds(tag.m_128437_("InProgress", TAG_STRING), this.inProgress);
        readIds(tag.m_128437_("ReadyToComplete", TAG_STRING), this.readyToComplete);
        readIds(tag.m_128437_("Completed", TAG_STRING), this.completed);
        CompoundTag progressTag = tag.m_128469_("Progress");
        for (String questId : progressTag.m_128431_()) {
            this.progress.put(questId, progressTag.m_128457_(questId));
        }
        this.skyVaultWorld = tag.m_128471_("SkyVaultWorld");
    }

    private static ListTag writeIds(Set<String> ids) {
        ListTag list = new ListTag();
        ids.forEach(id -> list.add(StringTag.m_129297_(id)));
        return list;
    }

    private static void readIds(ListTag list, Set<String> ids) {
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.m_128778_(i));
        }
    }
}
