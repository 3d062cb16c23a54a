package selnenor.vault.task;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.task.source.TaskSource;

import net.minecraft.server.MinecraftServer;

/**
 * What a task tree runs against: the source whose actions count, the server, and the vault it
 * runs in, if any.
 */
public class TaskContext {
    private TaskSource source;
    private MinecraftServer server;
    private Vault vault;

    protected TaskContext(TaskSource source, MinecraftServer server) {
        this.source = source;
        this.server = server;
    }

    public static TaskContext of(TaskSource source, MinecraftServer server) {
        return new TaskContext(source, server);
    }

    public TaskSource getSource() {
        return this.source;
    }

    public TaskContext setSource(TaskSource source) {
        this.source = source;
        return this;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public TaskContext setServer(MinecraftServer server) {
        this.server = server;
        return this;
    }

    public Vault getVault() {
        return this.vault;
    }

    public TaskContext setVault(Vault vault) {
        this.vault = vault;
        return this;
    }

    /** The level of the vault the tasks run in, 0 outside a vault. */
    public int getLevel() {
        return this.vault == null || !this.vault.has(Vault.LEVEL) ? 0 : this.vault.get(Vault.LEVEL).get();
    }

    /** A context with the same server and vault and a copy of the source. */
    public TaskContext copy() {
        TaskContext context = new TaskContext(this.source == null ? null : this.source.copy(), this.server);
        context.vault = this.vault;
        return context;
    }
}
