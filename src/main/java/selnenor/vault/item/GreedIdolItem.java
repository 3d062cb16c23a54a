/*
 * A plain item built from its id, adding nothing to BasicItem.
 */
package selnenor.vault.item;

import net.minecraft.resources.ResourceLocation;

public class GreedIdolItem extends BasicItem {
    public GreedIdolItem(ResourceLocation id) {
        super(id);
    }
}
