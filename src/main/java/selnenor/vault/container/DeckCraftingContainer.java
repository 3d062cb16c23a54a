/*
 * Binds the shared forge recipe menu to the deck crafting block entity, drawing its slots at
 * offset (8, 23) with no per-slot filter or background icon.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.DeckCraftingTileEntity;
import selnenor.vault.container.spi.ForgeRecipeContainer;
import selnenor.vault.init.ModContainers;

import java.awt.Point;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class DeckCraftingContainer extends ForgeRecipeContainer<DeckCraftingTileEntity> {

    public DeckCraftingContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.DECK_CRAFTING_CONTAINER, windowId, world, pos, playerInventory);
    }

    @Override
    protected Class<DeckCraftingTileEntity> getTileClass() {
        return DeckCraftingTileEntity.class;
    }

    @Override
    public Point getOffset() {
        return new Point(8, 23);
    }

    @Nullable
    @Override
    protected Predicate<ItemStack> getFilterForSlot(int index) {
        // Returning null gives every slot no item filter, whatever the index.
        return null;
    }

    @Nullable
    @Override
    protected ResourceLocation getBackgroundTextureForSlot(int index) {
        // Null for every index, so no slot gets a background texture.
        return null;
    }
}
