package selnenor.vault.stash;

import net.minecraft.world.item.Item;

/**
 * A category of stash materials, shown with an item as its icon.
 */
public record StashCategory(String id, String name, Item icon) {
}
