package selnenor.vault.core.world.threading;

public final class NamedDaemonThreads {
}
