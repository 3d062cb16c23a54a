package selnenor.vault.core.world.data;

public final class BlockRegistry {
}
