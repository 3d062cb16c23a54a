package selnenor.vault.core.world.data.item;

public class PartialStack {
}
