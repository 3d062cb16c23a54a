package selnenor.vault.quest.base;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestSyncMessage;
import selnenor.vault.quest.QuestState;
import selnenor.vault.world.data.QuestStatesData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * One entry of the quest book: what to do (a target id and how much of it), what it shows, which quest unlocks it
 * and what it rewards. Progress is kept per player in their {@link QuestState}.
 */
public abstract class Quest {
    @Expose
    protected String type;
    @Expose
    protected String id;
    @Expose
    protected String name;
    @Expose
    protected DescriptionData description;
    @Expose
    protected ResourceLocation icon;
    @Expose
    protected ResourceLocation targetId;
    @Expose
    protected float targetProgress;
    @Expose
    protected String unlockedBy;
    @Expose
    protected QuestReward reward;
    @Expose
    protected Presentation presentation;

    protected Quest(String type, String id, String name, DescriptionData description, ResourceLocation icon,
                    ResourceLocation targetId, float targetProgress, String unlockedBy, QuestReward reward) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.targetId = targetId;
        this.targetProgress = targetProgress;
        this.unlockedBy = unlockedBy;
        this.reward = reward;
        this.presentation = new Presentation();
    }

    public String getType() {
        return this.type;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /** The description text; empty when the config gives none. */
    public Component getDescription() {
        MutableComponent component = this.description == null ? null : this.description.getComponent();
        return component == null ? new TextComponent("") : component;
    }

    public ResourceLocation getIcon() {
        return this.icon;
    }

    public ResourceLocation getTargetId() {
        return this.targetId;
    }

    public float getTargetProgress() {
        return this.targetProgress;
    }

    /** The id of the quest whose completion unlocks this one; empty or null for a quest open from the start. */
    public String getUnlockedBy() {
        return this.unlockedBy;
    }

    public QuestReward getReward() {
        return this.reward;
    }

    public boolean hasReward() {
        return this.reward != null && !this.reward.isEmpty();
    }

    public Presentation getPresentation() {
        return this.presentation == null ? new Presentation() : this.presentation;
    }

    /** What to do, for a quest whose presentation names no goal. */
    public abstract MutableComponent getTypeDescription();

    /**
     * Adds the amount to the player's progress on this quest if it is in progress, and sends the player the new
     * state.
     */
    public void progress(ServerPlayer player, float amount) {
        QuestState state = QuestStatesData.get().getState(player);
        if (!state.getInProgress().contains(this.id)) {
            return;
        }

        state.addProgress(this, amount);
        ModNetwork.sendTo(new QuestSyncMessage(state), player);
    }

    /** How the quest is shown in the book: the goal line, items to show, the preview style and its key. */
    public static class Presentation {
        @Expose
        private String goal;
        @Expose
        private List<ItemStack> items;
        @Expose
        private String visualStyle;
        @Expose
        private String preview;

        public String goal() {
            return this.goal == null ? "" : this.goal;
        }

        public List<ItemStack> items() {
            return this.items == null ? List.of() : this.items;
        }

        public String visualStyle() {
            return this.visualStyle == null ? "" : this.visualStyle;
        }

        public String preview() {
            return this.preview == null ? "" : this.preview;
        }
    }

    /** What claiming a completed quest gives: items, vault experience and skill points. */
    public static class QuestReward {
        @Expose
        private List<ItemStack> items;
        @Expose
        private int vaultExp;
        @Expose
        private int skillPoints;

        public QuestReward(List<ItemStack> items, int vaultExp, int skillPoints) {
            this.items = new ArrayList<>(items);
            this.vaultExp = vaultExp;
            this.skillPoints = skillPoints;
        }

        public List<ItemStack> getItems() {
            return this.items == null ? List.of() : this.items;
        }

        public int getVaultExp() {
            return this.vaultExp;
        }

        public int getSkillPoints() {
            return this.skillPoints;
        }

        public boolean isEmpty() {
            return this.getItems().isEmpty() && this.vaultExp <= 0 && this.skillPoints <= 0;
        }
    }
}
