/*
 * Groups child tasks so they count only for players currently inside a vault flagged as a bingo
 * bust vault. On first attach it copies the context and empties the copy's entity source. Each
 * server tick it refreshes that copy's server, vault and a fresh copy of the source. It then
 * refills the UUIDs with the original source's players whose vault id is flagged in the team task
 * data. Children are attached to the filtered copy, so their source matching sees only those
 * players.
 */
package selnenor.vault.task;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.TeamTaskData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class BingoBustVaultTask extends NodeTask {
    private TaskContext filteredContext; //Copied context with the source only involving players in the bingo vault, lazily initialised on first attach

    @Override
    public boolean isCompleted() {
        // Completed only when every child and all of its descendants report completion; with no
        // children it returns true.
        for (Task task : this.getChildren()) {
            if (!task.streamSelfAndDescendants().allMatch(Task::isCompleted))
                return false;
        }

        return true;
    }

    @Override
    public boolean hasActiveChildren() {
        // Active whenever there is no parent; otherwise it defers to the parent's own answer.
        return this.parent == null || this.parent.hasActiveChildren();
    }

    @Override
    public void onAttach(TaskContext context) {
        CommonEvents.SERVER_TICK.register(this, data -> {
            TaskSource source = context.getSource();
            if (!(source instanceof EntityTaskSource _originalSource)) return;
            // Skipped until the filtered copy created further down exists.
            if (filteredContext == null)
                return;

            filteredContext.setServer(context.getServer());
            filteredContext.setVault(context.getVault());
            // A fresh copy each tick, cleared next, so players who leave a flagged vault drop out
            // of the set.
            filteredContext.setSource(context.getSource().copy());
            TaskSource taskSource = filteredContext.getSource();
            if (!(taskSource instanceof EntityTaskSource _filtered)) return;

            _filtered.getUuids().clear();
            MinecraftServer minecraftServer = context.getServer();
            if (minecraftServer == null) return;
            TeamTaskData taskData = TeamTaskData.get(minecraftServer);
            for (ServerPlayer player : _originalSource.getEntities(minecraftServer, ServerPlayer.class)) {
                Vault vault = ServerVaults.get(player.m_183503_()).orElse(null);
                if (vault != null && vault.has(Vault.ID)) {
                    UUID vaultId = vault.get(Vault.ID);
                    if (taskData.isBingoBustVault(vaultId))
                        _filtered.getUuids().add(player.m_142081_());
                }
            }
        });

        // Created once, so a repeat attach keeps handing children the same context object.
        if (filteredContext == null) {
            this.filteredContext = context.copy();
            insertFilterToSource(this.filteredContext);
        }

        for (Task child : children) {
            child.onAttach(this.filteredContext);
        }
    }

    private static void insertFilterToSource(TaskContext filteredContext) {
        TaskSource source = filteredContext.getSource();
        if (!(source instanceof EntityTaskSource _source)) return;
        _source.getUuids().clear();
    }
}
