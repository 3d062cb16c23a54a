package selnenor.vault.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A god's blessing, a rare loot item; it shines like an enchanted item.
 */
public class GodBlessingItem extends BasicItem {
    public GodBlessingItem(ResourceLocation id) {
        super(id);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
