package selnenor.vault.item;

import selnenor.vault.init.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * A crystal seal: set into a vault crystal at the crystal workbench, it gives the crystal the
 * objective it stands for (see ObjectiveSealLook).
 */
public class ItemVaultCrystalSeal extends BasicItem {
    public ItemVaultCrystalSeal(ResourceLocation id, int maxStackSize) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(maxStackSize));
    }
}
