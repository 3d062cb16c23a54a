/*
 * Reports a god altar task to listeners along with its vault, position, context and whether it
 * completed. Data is read-only apart from reputationGained, which lets a listener pass a number
 * back to the caller through the Data that invoke returns.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.task.GodAltarTask;
import selnenor.vault.task.TaskContext;

import net.minecraft.core.BlockPos;

public class GodAltarEvent extends Event<GodAltarEvent, GodAltarEvent.Data> {
	public GodAltarEvent() {
	}

	protected GodAltarEvent(GodAltarEvent parent) {
		super(parent);
	}

	@Override
	public GodAltarEvent createChild() {
		return new GodAltarEvent(this);
	}

	public Data invoke(GodAltarTask task, Vault vault, BlockPos pos, TaskContext context, boolean completed) {
		return this.invoke(new Data(task, vault, pos, context, completed));
	}

	public static class Data {
		private final GodAltarTask task;
		private final Vault vault;
		private final BlockPos pos;
		private final TaskContext context;
		private final boolean completed;
		/**
		 * Starts at 0, so the caller reads 0 when no listener calls setReputationGained; a later
		 * call overwrites an earlier one rather than adding to it.
		 */
		private int reputationGained = 0;

		public Data(GodAltarTask task, Vault vault, BlockPos pos, TaskContext context, boolean completed) {
			this.task = task;
			this.vault = vault;
			this.pos = pos;
			this.context = context;
			this.completed = completed;
		}

		public GodAltarTask getTask() {
			return task;
		}

		public Vault getVault() {
			return vault;
		}

		public BlockPos getPos() {
			return pos;
		}

		public TaskContext getContext() {
			return context;
		}

		public boolean isCompleted() {
			return completed;
		}

		public void setReputationGained(int reputationGained) {
			this.reputationGained = reputationGained;
		}

		public int getReputationGained() {
			return reputationGained;
		}
	}
}
