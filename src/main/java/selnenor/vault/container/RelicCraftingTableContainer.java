/*
 * Adapts ForgeRecipeContainer to the relic crafting table: it names the tile class the base looks
 * for, shifts the layout by (8, 23), and returns null for every slot's filter and background
 * texture.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.RelicCraftingTableTileEntity;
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

public class RelicCraftingTableContainer extends ForgeRecipeContainer<RelicCraftingTableTileEntity> {


    public RelicCraftingTableContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.RELIC_CRAFTING_TABLE_CONTAINER, windowId, world, pos, playerInventory);
    }

    @Override
    protected Class<RelicCraftingTableTileEntity> getTileClass() {
        return RelicCraftingTableTileEntity.class;
    }

    @Override
    public Point getOffset() {
        // A new Point on each call, so a caller that modifies it does not change later results.
        return new Point(8,23);
    }

    @Override
    protected @Nullable Predicate<ItemStack> getFilterForSlot(int slot) {
        return null;
    }

    @Override
    protected @Nullable ResourceLocation getBackgroundTextureForSlot(int slot) {
        return null;
    }
}
