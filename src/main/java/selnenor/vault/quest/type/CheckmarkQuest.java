package selnenor.vault.quest.type;

import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.quest.base.Quest;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * A quest the player completes by reading it and ticking it off in the quest book; each tick adds one step.
 */
public class CheckmarkQuest extends Quest {

    public static final String CHECKMARK = "checkmark";

    public CheckmarkQuest(String id, String name, DescriptionData description, ResourceLocation icon,
                          ResourceLocation targetId, float targetProgress, String unlockedBy, QuestReward reward) {
        super(CHECKMARK, id, name, description, icon, targetId, targetProgress, unlockedBy, reward);
    }

    @Override
    public MutableComponent getTypeDescription() {
        return new TextComponent("Read and tick off.");
    }
}
