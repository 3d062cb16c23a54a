/*
 * Stores one quest slot: the quest id, flags for active, completed and abandoned, the rolled task
 * carrying its progress, and the rolled target and reputation reward. The derived checks isEmpty,
 * isAvailable and getSortOrder read only the id and the flags. writeNbt and readNbt persist every
 * field to a compound tag and write the task only when one is set. writeBits and readBits stream
 * the same fields in a fixed order for syncing, with a presence flag before the task.
 */
package selnenor.vault.greed;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.Task;

import net.minecraft.nbt.CompoundTag;

/**
 * A single quest slot in the Greed Tree.
 * Follows the same pattern as GreedChallengeSlot.
 */
public class GreedQuestSlot {
	private String questId;
	/**
	 * The flags are set independently, so the checks below settle precedence by the order in which
	 * they test them.
	 */
	private boolean active;
	private boolean completed;
	private boolean abandoned;
	private Task task;  // Rolled task with progress state
	private int rolledTarget;  // Rolled target value (e.g., kills required, 0 = use config default)
	private int rolledReputationReward;  // Rolled reputation reward

	public GreedQuestSlot() {
		this.questId = null;
		this.active = false;
		this.completed = false;
		this.abandoned = false;
		this.task = null;
		this.rolledTarget = 0;
		this.rolledReputationReward = 0;
	}

	public GreedQuestSlot(String questId, int rolledTarget, int rolledReputationReward) {
		this.questId = questId;
		this.active = false;
		this.completed = false;
		this.abandoned = false;
		this.task = null;
		this.rolledTarget = rolledTarget;
		this.rolledReputationReward = rolledReputationReward;
	}

	public String getQuestId() {
		return questId;
	}

	public void setQuestId(String questId) {
		this.questId = questId;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isAbandoned() {
		return abandoned;
	}

	public void setAbandoned(boolean abandoned) {
		this.abandoned = abandoned;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public boolean isEmpty() {
		// An empty string counts as empty, just as null does.
		return questId == null || questId.isEmpty();
	}

	public boolean isAvailable() {
		// Available means a filled slot that is not yet taken, finished or abandoned.
		return !isEmpty() && !active && !completed && !abandoned;
	}

	public int getRolledTarget() {
		return rolledTarget;
	}

	public void setRolledTarget(int rolledTarget) {
		this.rolledTarget = rolledTarget;
	}

	public int getRolledReputationReward() {
		return rolledReputationReward;
	}

	public void setRolledReputationReward(int rolledReputationReward) {
		this.rolledReputationReward = rolledReputationReward;
	}

	/**
	 * Returns the sorting priority order for a quest slot.
	 * Active (0) → Available (1) → Completed (2) → anything else (4)
	 */
	public int getSortOrder() {
		// Active wins over every other flag, so a slot with both active and completed set sorts as
		// 0; abandoned and empty slots fall through to 4, and no branch returns 3.
		if (active) return 0;
		if (isAvailable()) return 1;
		if (completed) return 2;
		return 4;
	}

	public CompoundTag writeNbt() {
		CompoundTag nbt = new CompoundTag();
		if (questId != null) {
			nbt.m_128359_("questId", questId);
		}
		nbt.m_128379_("active", active);
		nbt.m_128379_("completed", completed);
		nbt.m_128379_("abandoned", abandoned);
		nbt.m_128405_("rolledTarget", rolledTarget);
		nbt.m_128405_("rolledReputationReward", rolledReputationReward);
		// The task key is written only when a task exists and the adapter yields a tag for it;
		// otherwise readNbt leaves the task null.
		if (task != null) {
			Adapters.TASK.writeNbt(task).ifPresent(taskNbt -> nbt.m_128365_("task", taskNbt));
		}
		return nbt;
	}

	public static GreedQuestSlot readNbt(CompoundTag nbt) {
		GreedQuestSlot slot = new GreedQuestSlot();
		// Absent keys read back as false or 0, so a slot saved without rolled values gets a target
		// of 0.
		slot.questId = nbt.m_128441_("questId") ? nbt.m_128461_("questId") : null;
		slot.active = nbt.m_128471_("active");
		slot.completed = nbt.m_128471_("completed");
		slot.abandoned = nbt.m_128471_("abandoned");
		slot.rolledTarget = nbt.m_128451_("rolledTarget");
		slot.rolledReputationReward = nbt.m_128451_("rolledReputationReward");
		if (nbt.m_128441_("task")) {
			slot.task = Adapters.TASK.readNbt(nbt.m_128423_("task")).orElse(null);
		}
		return slot;
	}

	public void writeBits(BitBuffer buffer) {
		// Writes the nullable id, the three flags, the two ints, then the task behind a presence
		// flag, matching the order in readBits.
		Adapters.UTF_8.asNullable().writeBits(questId, buffer);
		Adapters.BOOLEAN.writeBits(active, buffer);
		Adapters.BOOLEAN.writeBits(completed, buffer);
		Adapters.BOOLEAN.writeBits(abandoned, buffer);
		Adapters.INT.writeBits(rolledTarget, buffer);
		Adapters.INT.writeBits(rolledReputationReward, buffer);
		// Serialize task if present
		boolean taskPresent = task != null;
		Adapters.BOOLEAN.writeBits(taskPresent, buffer);
		if (taskPresent) {
			// Over the wire the task goes through the TASK_NBT adapter, while saving uses the TASK
			// adapter.
			Adapters.TASK_NBT.writeBits(task, buffer);
		}
	}

	public static GreedQuestSlot readBits(BitBuffer buffer) {
		GreedQuestSlot slot = new GreedQuestSlot();
		// Fields that fail to decode take defaults, and a false presence flag leaves the task
		// null.
		slot.questId = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
		slot.active = Adapters.BOOLEAN.readBits(buffer).orElse(false);
		slot.completed = Adapters.BOOLEAN.readBits(buffer).orElse(false);
		slot.abandoned = Adapters.BOOLEAN.readBits(buffer).orElse(false);
		slot.rolledTarget = Adapters.INT.readBits(buffer).orElse(0);
		slot.rolledReputationReward = Adapters.INT.readBits(buffer).orElse(0);
		// Deserialize task if present
		boolean taskPresent = Adapters.BOOLEAN.readBits(buffer).orElse(false);
		if (taskPresent) {
			slot.task = Adapters.TASK_NBT.readBits(buffer).orElse(null);
		}
		return slot;
	}
}
