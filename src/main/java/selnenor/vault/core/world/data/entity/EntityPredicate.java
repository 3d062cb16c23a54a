package selnenor.vault.core.world.data.entity;

public interface EntityPredicate {
}
