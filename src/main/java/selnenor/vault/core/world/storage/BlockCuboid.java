package selnenor.vault.core.world.storage;

public class BlockCuboid {
}
