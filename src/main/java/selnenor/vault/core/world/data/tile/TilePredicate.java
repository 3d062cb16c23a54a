package selnenor.vault.core.world.data.tile;

public interface TilePredicate {
}
