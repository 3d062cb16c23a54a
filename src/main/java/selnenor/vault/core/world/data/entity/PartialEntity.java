package selnenor.vault.core.world.data.entity;

public class PartialEntity {
}
