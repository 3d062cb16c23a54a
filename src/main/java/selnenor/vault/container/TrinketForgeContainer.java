/*
 * Specialises ForgeRecipeContainer for the trinket forge block entity. It supplies the menu type
 * and the tile class to match, places the slot layout at offset (8, 23), and returns null for both
 * the per-slot item filter and the per-slot background texture, for every slot index.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.TrinketForgeTileEntity;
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

public class TrinketForgeContainer extends ForgeRecipeContainer<TrinketForgeTileEntity> {

    public TrinketForgeContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory) {
        super(ModContainers.TRINKET_FORGE_CONTAINER, windowId, world, pos, playerInventory);
    }

    /**
     * The superclass receives this class object as the block entity type it expects to find at the
     * given position.
     */
    @Override
    protected Class<TrinketForgeTileEntity> getTileClass() {
        return TrinketForgeTileEntity.class;
    }

    @Override
    public Point getOffset() {
        return new Point(8, 23);
    }

    @Nullable
    @Override
    protected Predicate<ItemStack> getFilterForSlot(int slotIndex) {
        return null;
    }

    @Nullable
    @Override
    protected ResourceLocation getBackgroundTextureForSlot(int slotIndex) {
        return null; // Use default slot texture
    }
}
