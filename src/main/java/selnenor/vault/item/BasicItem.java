package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * A plain item of the mod, named by its id: in the mod's creative tab, stacking to 64 unless the
 * properties given say otherwise.
 */
public class BasicItem extends Item {
    public BasicItem(ResourceLocation id) {
        this(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(64));
    }

    public BasicItem(ResourceLocation id, Item.Properties properties) {
        super(properties);
        this.setRegistryName(id);
    }
}
