/*
 * Declares a reroll item that adds nothing beyond what BasicItem provides.
 */
package selnenor.vault.item;

import net.minecraft.resources.ResourceLocation;

public class GreedTraderRerollItem extends BasicItem {

    public GreedTraderRerollItem(ResourceLocation id) {
        super(id);
    }
}
