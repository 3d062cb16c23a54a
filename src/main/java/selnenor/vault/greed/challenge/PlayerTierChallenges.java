/*
 * Keeps one player's challenge state: a live progress task per row, the config snapshot each task
 * was built from, finished and claimed row ids, and the tiers whose crate was paid. progressTaskOf
 * reconciles before returning a task, so a changed row definition swaps in a fresh copy that
 * carries over compatible progress. A row moves from progress to finished through markFinished,
 * then to claimed through markClaimed, and reconcile leaves rows in either set alone. writeNbt and
 * readNbt share the same keys.
 */
package selnenor.vault.greed.challenge;

import selnenor.vault.config.greed.GreedChallengesConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.task.SingleVaultTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.board.TaskTargets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * One player's Greed Achievement state.
 *
 * Progress is kept as a copy of each row's {@code Task}, alongside the
 * config definition it was copied from, so that config changes can be
 * reconciled without losing compatible progress.
 */
public class PlayerTierChallenges {

	/** Live progress, one copy of each row's task (created lazily). */
	private final Map<String, Task> progressTasks = new HashMap<>();
	/** The config definition each progress task was copied from. */
	private final Map<String, CompoundTag> definitions = new HashMap<>();
	/**
	 * markClaimed moves an id from finished to claimed, so an id normally sits in one of these
	 * sets at a time.
	 */
	private final Set<String> finished = new HashSet<>();
	private final Set<String> claimed = new HashSet<>();

	/** Tiers whose bonus crate has been paid. */
	private final Set<Integer> claimedTierCrates = new HashSet<>();

	/** The live progress {@code Task} for a row, copied from the config the first time. */
	public Task progressTaskOf(GreedChallengesConfig.Row row) {
		this.reconcile(row);
		return this.progressTasks.computeIfAbsent(row.getId(), id -> row.getTask().copy());
	}

	/**
	 * Returns true only when a new definition snapshot was stored. Rows with no task, and finished
	 * or claimed rows, are skipped.
	 */
	public boolean reconcile(GreedChallengesConfig.Row row) {
		if (row.getTask() == null || this.isFinished(row.getId()) || this.isClaimed(row.getId())) return false;
		// The task is serialised so it can be compared by value, and orElseThrow fails if the
		// adapter yields nothing.
		CompoundTag definition = Adapters.TASK.writeNbt(row.getTask()).map(CompoundTag.class::cast).orElseThrow();
		// An equal snapshot means the progress already matches this config.
		if (definition.equals(this.definitions.get(row.getId()))) return false;

		Task previous = this.progressTasks.get(row.getId());
		// With no progress yet, only the snapshot is stored, and progressTaskOf then makes the
		// copy lazily.
		if (previous != null) {
			Task replacement = row.getTask().copy();
			TaskTargets.copyCompatibleProgress(previous, replacement);
			this.progressTasks.put(row.getId(), replacement);
		}
		this.definitions.put(row.getId(), definition);
		return true;
	}

	public Optional<Task> findProgressTask(String rowId) {
		return Optional.ofNullable(this.progressTasks.get(rowId));
	}

	/**
	 * The snapshots are kept, so the next progressTaskOf for such a row sees an unchanged
	 * definition and makes a fresh copy through computeIfAbsent.
	 */
	public boolean forgetSingleVaultProgress() {
		return this.progressTasks.values().removeIf(SingleVaultTask.class::isInstance);
	}

	public boolean isFinished(String rowId) { return this.finished.contains(rowId); }

	/** The ids of every finished challenge row. */
	public Set<String> getFinished() { return java.util.Collections.unmodifiableSet(this.finished); }

	public boolean isClaimed(String rowId) { return this.claimed.contains(rowId); }

	/**
	 * The progress task is discarded, but the definition snapshot stays.
	 */
	public void markFinished(String rowId) {
		this.progressTasks.remove(rowId);
		this.finished.add(rowId);
	}

	/**
	 * The id is moved whether or not it was finished before.
	 */
	public void markClaimed(String rowId) {
		this.finished.remove(rowId);
		this.claimed.add(rowId);
	}

	public boolean hasClaimedTierCrate(int tier) { return this.claimedTierCrates.contains(tier); }

	public void markTierCrateClaimed(int tier) { this.claimedTierCrates.add(tier); }

	public CompoundTag writeNbt() {
		CompoundTag nbt = new CompoundTag();
		CompoundTag progress = new CompoundTag();
		this.progressTasks.forEach((id, task) ->
				Adapters.TASK.writeNbt(task).ifPresent(tag -> progress.m_128365_(id, tag)));
		nbt.m_128365_("progress", progress);
		CompoundTag definitions = new CompoundTag();
		this.definitions.forEach(definitions::m_128365_);
		nbt.m_128365_("definitions", definitions);
		nbt.m_128365_("finished", stringList(this.finished));
		nbt.m_128365_("claimed", stringList(this.claimed));
		nbt.m_128365_("claimedTierCrates",
				new IntArrayTag(this.claimedTierCrates.stream().mapToInt(i -> i).toArray()));
		return nbt;
	}

	/**
	 * Rebuilds the state from the layout writeNbt produces, and progress entries the adapter
	 * cannot read are skipped.
	 */
	public static PlayerTierChallenges readNbt(CompoundTag nbt) {
		PlayerTierChallenges challenges = new PlayerTierChallenges();
		CompoundTag progress = nbt.m_128469_("progress");
		for (String id : progress.m_128431_())
			Adapters.TASK.readNbt(progress.m_128423_(id)).ifPresent(task -> challenges.progressTasks.put(id, task));
		CompoundTag definitions = nbt.m_128469_("definitions");
		// Snapshots are stored as they were read, so reconcile compares against them directly.
		for (String id : definitions.m_128431_()) challenges.definitions.put(id, definitions.m_128469_(id));
		// 8 is the NBT string tag type
		readStrings(nbt.m_128437_("finished", 8), challenges.finished);
		readStrings(nbt.m_128437_("claimed", 8), challenges.claimed);
		// Tier order is not kept, and repeated tiers collapse into the set.
		for (int tier : nbt.m_128465_("claimedTierCrates")) challenges.claimedTierCrates.add(tier);
		return challenges;
	}

	private static ListTag stringList(Set<String> values) {
		ListTag list = new ListTag();
		values.forEach(value -> list.add(StringTag.m_129297_(value)));
		return list;
	}

	private static void readStrings(ListTag list, Set<String> into) {
		for (int index = 0; index < list.size(); index++) into.add(list.m_128778_(index));
	}
}
