/*
 * Defines quests whose goal is a list of tasks kept as JSON, plus a vault task board that hands
 * those tasks to players while the quests are in progress. The board builds new Task objects from
 * the JSON on each attach and groups them under the quest id. When a group is done, it uses that
 * id to find and fill the quest.
 */
package selnenor.vault.quest.type;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.task.NodeTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.board.VaultTaskAttachments;
import selnenor.vault.world.data.QuestStatesData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class TaskQuest extends Quest {
	/**
	 * Held as unparsed JSON and serialized with the quest; createTasks turns it into Task objects
	 * on demand.
	 */
	@Expose
	private JsonArray tasks = new JsonArray();

	public TaskQuest(String title, String description, DescriptionData presentation, ResourceLocation icon, ResourceLocation targetId, float targetProgress, String unlockedBy, QuestReward reward) {
		super("task", title, description, presentation, icon, targetId, targetProgress, unlockedBy, reward);
	}

	public void setTasks(JsonArray tasks) {
		// Deep copy, so later edits to the caller's array do not reach this quest.
		this.tasks = tasks.deepCopy();
	}

	public List<Task> createTasks() {
		List<Task> result = new ArrayList<>();
		// An entry that Adapters.TASK cannot read makes orElseThrow throw NoSuchElementException.
		this.tasks.forEach(json -> result.add(Adapters.TASK.readJson(json).orElseThrow()));

		// Tasks must be present, all have an id, and the ids must be unique
		if (result.isEmpty() || result.stream().anyMatch(task -> task.getId() == null) || result.stream().map(Task::getId).distinct().count() != result.size()) {
			// For example, two tasks that both have id "a" give a distinct count of 1 against a
			// size of 2, and end up here.
			throw new IllegalArgumentException("Invalid quest tasks");
		}
		return result;
	}

	/**
	 * In a vault, attaches the tasks of each task quest the player has in progress; doing all of a
	 * quest's tasks in one vault fills the quest.
	 */
	public static final VaultTaskAttachments.Board BOARD = new VaultTaskAttachments.Board() {
		@Override
		public List<VaultTaskAttachments.BoardTask> getTasksToAttach(ServerPlayer player) {
			var state = QuestStatesData.get().getState(player);
			var config = state.getConfig(player.m_183503_());
			// In-progress ids with no quest in the config are dropped, as are quests that are not
			// TaskQuest. An exception from createTasks escapes the whole method.
			return state.getInProgress().stream().map(config::getQuestById).flatMap(Optional::stream)
				.filter(TaskQuest.class::isInstance).map(quest -> {
					NodeTask tasks = new NodeTask();
					((TaskQuest) quest).createTasks().forEach(tasks::add);
					return new VaultTaskAttachments.BoardTask(quest.getId(), tasks);
				}).toList();
		}

		@Override
		public void onTaskCompleted(ServerPlayer player, VaultTaskAttachments.BoardTask task) {
			// task.key() is the quest id set when the group was attached. If that quest is gone,
			// nothing happens; otherwise it is advanced by its whole target progress.
			QuestStatesData.get().getState(player).getConfig(player.m_183503_()).getQuestById(task.key())
				.ifPresent(quest -> quest.progress(player, quest.getTargetProgress()));
		}

		@Override
		public void onVaultLeft(MinecraftServer server, UUID playerId) {
		}

		@Override
		public void onProgressChanged(ServerPlayer player) {
		}
	};

	@Override
	public MutableComponent getTypeDescription() {
		return new TextComponent(this.getPresentation().goal());
	}
}
