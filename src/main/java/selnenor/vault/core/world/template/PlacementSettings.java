package selnenor.vault.core.world.template;

public class PlacementSettings {
}
