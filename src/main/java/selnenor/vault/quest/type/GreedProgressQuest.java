/*
 * Advances a quest from the player's greed tree by polling player ticks. Each qualifying tick
 * reads the player's quest state and then the greed tree, and tops the stored progress up to the
 * current count.
 */
package selnenor.vault.quest.type;

import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.QuestStatesData;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class GreedProgressQuest extends Quest {
    public GreedProgressQuest(String title, String description, DescriptionData presentation, ResourceLocation icon, ResourceLocation targetId, float targetProgress, String unlockedBy, QuestReward reward) {
        super("greed_progress", title, description, presentation, icon, targetId, targetProgress, unlockedBy, reward);
    }

    @SubscribeEvent
    public void onTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, only for server-side players, and only when f_19797_ is a
        // multiple of 20, so the tree is sampled at most once per 20 of those ticks.
        if (event.phase != TickEvent.Phase.END || event.player.f_19797_ % 20 != 0 || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        QuestState   state     = QuestStatesData.get().getState(player);
        // Quests not in progress for this player are skipped before any tree lookup.
        if (!state.getInProgress().contains(this.id)) {
            return;
        }

        GreedTree tree = PlayerGreedTreeData.get(player.m_20194_()).getGreedTree(player);
        // Target path "tier" tracks the greed tier, anything else counts learned nodes
        int current = this.targetId.m_135815_().equals("tier") ? tree.getGreedTier() : tree.getLearnedNodes().size();
        // Only the difference is passed to progress, which lifts the stored value to the current
        // one. A lower count changes nothing. For example, a stored value of 3 with 5 learned
        // nodes gives progress(player, 2).
        if (current > state.getProgress(this.id)) {
            this.progress(player, current - state.getProgress(this.id));
        }
    }

    @Override
    public MutableComponent getTypeDescription() {
        return new TextComponent(this.getPresentation().goal());
    }
}
