/*
 * Ties a player's active greed quest to vault play on the server. When a runner joins a vault, or
 * a tick finds the player in a vault world with nothing attached, the active slot's task is
 * attached with a vault-bound context, given its rolled target, and recorded per player. At the
 * end of each tick, a fully completed task is detached and its quest completed with the messages
 * held back. While the player stays in a vault, progress is resynced every 20th server tick, and
 * the task is detached once they are outside one. On leaving, the task is detached, the quest is
 * either completed or reset, and any held-back messages are sent; server stop clears both maps.
 */
package selnenor.vault.greed;

import selnenor.vault.config.greed.GreedQuestEntry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.SingleVaultTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.counter.SlidingTimedTargetTaskCounter;
import selnenor.vault.task.counter.TargetTaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.ServerVaults;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class GreedQuestVaultHandler {
	/**
	 * Keyed by player UUID, this holds each player's attached task; being in this map is what
	 * stops a second attach.
	 */
	private static final Map<UUID, Task> ATTACHED_TASKS = new HashMap<>();

	/**
	 * Completions found during a vault, held until the player leaves so that their messages are
	 * sent then.
	 */
	private static final Map<UUID, PendingQuestCompletion> PENDING_QUEST_NOTIFICATIONS = new HashMap<>();

	static {
		// Only Runner listeners get their quest attached on join; other listener kinds are
		// ignored.
		CommonEvents.LISTENER_JOIN.register(GreedQuestVaultHandler.class, data -> {
			Listener listener = data.getListener();

			if (listener instanceof Runner) {
				Runner runner = (Runner) listener;
				runner.getPlayer().ifPresent(player -> attachQuestTask(player, data.getVault()));
			}
		});

		CommonEvents.LISTENER_LEAVE.register(GreedQuestVaultHandler.class, data -> {
			Listener listener = data.getListener();

			if (listener instanceof Runner) {
				Runner runner = (Runner) listener;
				UUID playerId = runner.getId();
				// The task is detached even when no live player is available, while completing the
				// quest and sending messages need the player.
				detachQuestTask(playerId);

				runner.getPlayer().ifPresent(player -> {
					// With true, a finished quest is announced at once; an unfinished one has its
					// progress reset so it can be retried.
					checkAndCompleteQuest(player, true);
					sendPendingQuestNotification(player);
				});
			}
		});
	}

	/**
	 * Attaches the active quest's task to the player for the given vault.
	 */
	public static void attachQuestTask(ServerPlayer player, Vault vault) {
		// Only attach if not already attached
		if (ATTACHED_TASKS.containsKey(player.m_142081_())) {
			return;
		}

		PlayerGreedTreeData greedTreeData = PlayerGreedTreeData.get(player.m_183503_());
		GreedTree greedTree = greedTreeData.getGreedTree(player);

		GreedQuestSlot activeSlot = greedTree.getActiveQuestSlot();
		// Without an active slot, or a slot with no rolled task, there is nothing to track.
		if (activeSlot == null || activeSlot.getTask() == null) {
			return;
		}

		Task task = activeSlot.getTask();

		// Create task context bound to the vault
		EntityTaskSource source = EntityTaskSource.ofUuids(JavaRandom.ofNanoTime(), player.m_142081_());
		// The source gets a nanotime-seeded random and this player's UUID as its only entity.
		TaskContext context = TaskContext.of(source, player.m_20194_()).setVault(vault);

		task.onAttach(context);

		// The override runs after onAttach, and a rolled target of 0 or less leaves every counter
		// as configured.
		if (activeSlot.getRolledTarget() > 0) {
			overrideTaskTarget(task, activeSlot.getRolledTarget());
		}

		ATTACHED_TASKS.put(player.m_142081_(), task);
	}

	/**
	 * Recursively sets the target value on all TargetTaskCounter instances found in tasks.
	 * Used to override the config default with the rolled quest target.
	 */
	private static void overrideTaskTarget(Task task, int rolledTarget) {
		// Both the target and the base target are set, so a rolled 25 makes every target counter
		// in the tree expect 25.
		if (task instanceof ProgressConfiguredTask<?, ?> progressTask) {
			if (progressTask.getCounter() instanceof TargetTaskCounter<?, ?> targetCounter) {
				targetCounter.setTarget(rolledTarget);
				targetCounter.setBaseTarget(rolledTarget);
			}
		}
		for (Task child : task.getChildren()) {
			overrideTaskTarget(child, rolledTarget);
		}
		// Template children of a single-vault task are walked as well as its regular children.
		if (task instanceof SingleVaultTask<?> svt) {
			for (Task child : svt.getTemplateChildren()) {
				overrideTaskTarget(child, rolledTarget);
			}
		}
	}

	/**
	 * Detaches the quest task when the player leaves their vault.
	 */
	public static void detachQuestTask(UUID playerId) {
		// Removing from the map first and detaching only a task that was found makes repeated
		// calls harmless.
		Task task = ATTACHED_TASKS.remove(playerId);
		if (task != null) {
			task.onDetach();
		}
	}

	/**
	 * Checks if the player's quest is complete and completes it if so; otherwise resets its progress.
	 */
	public static void checkAndCompleteQuest(ServerPlayer player, boolean notifyPlayer) {
		PlayerGreedTreeData greedTreeData = PlayerGreedTreeData.get(player.m_183503_());
		GreedTree greedTree = greedTreeData.getGreedTree(player);

		GreedQuestSlot activeSlot = greedTree.getActiveQuestSlot();
		if (activeSlot == null || activeSlot.getTask() == null) {
			return;
		}

		Task task = activeSlot.getTask();
		// Completion requires the root task and every descendant to report completed.
		boolean fullyCompleted = isQuestTaskFullyCompleted(task);

		if (fullyCompleted) {
			// Get quest info before completing the quest
			int activeIndex = greedTree.getActiveQuestSlotIndex();
			int reputationReward = activeSlot.getRolledReputationReward();
			String questName = resolveQuestDisplayName(activeSlot.getQuestId());
			greedTreeData.completeQuest(player, activeIndex);

			if (notifyPlayer) {
				// Notify immediately
				sendQuestCompleteMessage(player, questName, reputationReward);
				broadcastQuestCompletion(player, questName);
			} else {
				// Defer notification until the player leaves the vault
				PENDING_QUEST_NOTIFICATIONS.put(player.m_142081_(),
					new PendingQuestCompletion(questName, reputationReward));
			}
		} else {
			// The task is reset in place inside the slot, then the greed data is updated and the
			// player's quest view resynced.
			resetQuestProgress(activeSlot.getTask());
			greedTreeData.m_77762_();
			greedTreeData.syncQuestData(player);
		}
	}

	private static boolean isQuestTaskFullyCompleted(Task task) {
		// Checks each node before its children and stops at the first incomplete task.
		if (!task.isCompleted()) {
			return false;
		}

		for (Task child : task.getChildren()) {
			if (!isQuestTaskFullyCompleted(child)) {
				return false;
			}
		}

		return true;
	}

	private static String resolveQuestDisplayName(String questId) {
		// The name falls back to the raw quest id, then to "Unknown Quest", when no config entry
		// supplies a display name.
		if (ModConfigs.GREED_TRADER != null && questId != null) {
			GreedQuestEntry entry = ModConfigs.GREED_TRADER.getQuestById(questId);
			if (entry != null && entry.getDisplayName() != null) {
				return entry.getDisplayName();
			}
		}
		return questId != null ? questId : "Unknown Quest";
	}

	/**
	 * Resets a TargetTaskCounter's current value to its group identity.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static <T> void resetTargetCounter(TargetTaskCounter<T, ?> counter) {
		// Current goes back to the group's identity value, which restarts the counter's progress.
		counter.setCurrent(counter.getGroup().getIdentity());
	}

	/**
	 * Recursively resets all TargetTaskCounter values in the task tree so the quest can be retried.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void resetQuestProgress(Task task) {
		if (task instanceof ProgressConfiguredTask<?, ?> progressTask) {
			// Sliding timed counters also drop their recorded frames before their current value is
			// reset.
			if (progressTask.getCounter() instanceof SlidingTimedTargetTaskCounter<?, ?> slidingCounter) {
				slidingCounter.clearFrames();
			}
			if (progressTask.getCounter() instanceof TargetTaskCounter<?, ?> targetCounter) {
				resetTargetCounter((TargetTaskCounter) targetCounter);
			}
		}

		// Only regular children are walked here; template children are not visited.
		for (Task child : task.getChildren()) {
			resetQuestProgress(child);
		}
	}

	private static void sendQuestCompleteMessage(ServerPlayer player, String questName, int reputationReward) {
		// Sends a gold label, the yellow quest name and the green reward to this player only.
		player.m_6352_(
			new TextComponent("Quest Complete: ").m_130940_(ChatFormatting.GOLD)
				.m_7220_(new TextComponent(questName).m_130940_(ChatFormatting.YELLOW))
				.m_7220_(new TextComponent(" +" + reputationReward + " Reputation").m_130940_(ChatFormatting.GREEN)),
			player.m_142081_()
		);
	}

	private static void broadcastQuestCompletion(ServerPlayer player, String questName) {
		// The player's display name is copied and given a fixed custom colour before the broadcast
		// message is built.
		MutableComponent playerName = player.m_7755_().m_6881_().m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x983198)));
		MutableComponent questComponent = new TextComponent(questName).m_130940_(ChatFormatting.GOLD);
		Component message = new TextComponent("").m_130940_(ChatFormatting.WHITE)
			.m_7220_(playerName)
			.m_130946_(" has completed greed quest: ")
			.m_7220_(questComponent);
		MiscUtils.broadcast(message);
	}

	private static void sendPendingQuestNotification(ServerPlayer player) {
		// Removing the entry makes each pending completion announce only once.
		PendingQuestCompletion pending = PENDING_QUEST_NOTIFICATIONS.remove(player.m_142081_());
		if (pending != null) {
			sendQuestCompleteMessage(player, pending.questName, pending.reputationReward);
			broadcastQuestCompletion(player, pending.questName);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase runs, so the work happens once per player tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		if (event.player instanceof ServerPlayer) {
			ServerPlayer player = (ServerPlayer) event.player;
			// A player counts as in a vault when their level is a VirtualWorld.
			boolean inVault = player.m_183503_() instanceof VirtualWorld;
			Task attached = ATTACHED_TASKS.get(player.m_142081_());

			if (attached != null && isQuestTaskFullyCompleted(attached)) {
				// Detach first, then complete
				detachQuestTask(player.m_142081_());
				// Passing false stores the messages in PENDING_QUEST_NOTIFICATIONS, to be sent
				// when the player leaves.
				checkAndCompleteQuest(player, false);
			} else if (attached != null && inVault) {
				// Periodically re-save the task to sync progress
				if (player.m_20194_() != null && player.m_20194_().m_129921_() % 20 == 0) {
					PlayerGreedTreeData greedTreeData = PlayerGreedTreeData.get(player.m_183503_());
					GreedTree greedTree = greedTreeData.getGreedTree(player);
					GreedQuestSlot activeSlot = greedTree.getActiveQuestSlot();
					if (activeSlot != null) {
						activeSlot.setTask(attached);
						greedTreeData.syncQuestData(player);
					}
				}
			} else if (attached != null) {
				// Outside a vault, the task is detached without completing or resetting the quest.
				detachQuestTask(player.m_142081_());
			} else if (inVault) {
				// Attaching is retried on each in-vault tick until a task sticks; attachQuestTask
				// returns early when no quest is active.
				ServerVaults.get(player.m_183503_()).ifPresent(vault -> attachQuestTask(player, vault));
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Every attached task is detached before both maps are cleared.
		for (Task task : ATTACHED_TASKS.values()) {
			task.onDetach();
		}
		ATTACHED_TASKS.clear();
		PENDING_QUEST_NOTIFICATIONS.clear();
	}

	public static void init() {
		// Forces loading of the class so event handlers get registered
	}

	/**
	 * Captures the quest name and reward at completion time for the deferred messages.
	 */
	private record PendingQuestCompletion(String questName, int reputationReward) {
	}
}
