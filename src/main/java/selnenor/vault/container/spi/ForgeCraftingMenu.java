package selnenor.vault.container.spi;

import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.container.oversized.OverSizedInventory;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;

/**
 * A forge-crafting menu - it has recipe input slots and a result slot backed by a forge recipe
 * block entity.
 */
public interface ForgeCraftingMenu {
	/**
	 * May be null, so callers must check before use.
	 */
	@Nullable
	ForgeRecipeTileEntity getTile();

	Slot getResultSlot();

	/** The menu's craft inputs. */
	OverSizedInventory getRecipeInputInventory();

	/** Whether coins are counted at their coin value rather than one per coin. */
	default boolean paysCoinsByValue() {
		return false;
	}

	/**
	 * Hook run after a forge craft. The default does nothing.
	 */
	default void onForgeCraft(ServerPlayer player) {
	}
}
