package selnenor.vault.dynamodel;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * An item that shows one of the dynamic models, chosen per stack.
 */
public interface DynamicModelItem {
    Optional<ResourceLocation> getDynamicModelId(ItemStack itemStack);
}
