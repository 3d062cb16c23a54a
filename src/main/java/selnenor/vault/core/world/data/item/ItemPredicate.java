package selnenor.vault.core.world.data.item;

public interface ItemPredicate {
}
