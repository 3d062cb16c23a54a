/*
 * Plain item registered under the given id with ModItems.VAULT_MOD_GROUP in its properties, adding
 * nothing beyond BasicItem.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class CompanionHealItem extends BasicItem {
    public CompanionHealItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP));
    }
}
