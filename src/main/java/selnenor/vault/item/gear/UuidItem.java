package selnenor.vault.item.gear;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * An item whose stacks each carry an identity of their own.
 */
public interface UuidItem {
    Optional<UUID> getUuid(ItemStack stack);
}
