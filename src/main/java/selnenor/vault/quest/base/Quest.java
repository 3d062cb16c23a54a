package selnenor.vault.quest.base;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestSyncMessage;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.type.TaskQuest;
import selnenor.vault.world.data.QuestStatesData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /** Builds a quest of one type from the fields every quest has. */
    public interface Factory {
        Quest create(String id, String name, DescriptionData description, ResourceLocation icon, ResourceLocation targetId,
                     float targetProgress, String unlockedBy, QuestReward reward);
    }

    /** The config JSON form of a quest: its exposed fields, read back as the class its "type" names. */
    public static class Codec implements JsonSerializer<Quest>, JsonDeserializer<Quest> {
        private final Map<String, Factory> factories;

        public Codec(Map<String, Factory> factories) {
            this.factories = factories;
        }

        @Override
        public JsonElement serialize(Quest quest, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("type", quest.type);
            json.addProperty("id", quest.id);
            json.addProperty("name", quest.name);
            json.add("description", context.serialize(quest.description));
            json.add("icon", context.serialize(quest.icon));
            json.add("targetId", context.serialize(quest.targetId));
            json.addProperty("targetProgress", quest.targetProgress);
            json.addProperty("unlockedBy", quest.unlockedBy);
            json.add("reward", context.serialize(quest.reward));
            json.add("presentation", context.serialize(quest.presentation));
            return json;
        }

        @Override
        public Quest deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) {
            JsonObject json = element.getAsJsonObject();
            String type = json.has("type") ? json.get("type").getAsString() : "";
            Factory factory = this.factories.get(type);
            if (factory == null) {
                throw new JsonParseException("Unknown quest type " + type);
            }
            Quest quest = factory.create(
                    string(json, "id"),
                    string(json, "name"),
                    context.deserialize(json.get("description"), DescriptionData.class),
                    context.deserialize(json.get("icon"), ResourceLocation.class),
                    context.deserialize(json.get("targetId"), ResourceLocation.class),
                    json.has("targetProgress") ? json.get("targetProgress").getAsFloat() : 0.0F,
                    string(json, "unlockedBy"),
                    context.deserialize(json.get("reward"), QuestReward.class));
            if (json.has("presentation")) {
                quest.presentation = context.deserialize(json.get("presentation"), Presentation.class);
            }
            if (quest instanceof TaskQuest task && json.has("tasks")) {
                task.setTasks(json.getAsJsonArray("tasks"));
            }
            return quest;
        }

        private static String string(JsonObject json, String key) {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
        }
    }
}
