/*
 * Block entity for the augment station that keeps an eight-slot oversized inventory and a crystal
 * workbench workspace. Item pipes reach only the workspace, through a lazily built handler that is
 * returned as the item handler capability on every side. The inventory is handed to the crystal
 * workbench as a legacy inventory under the augments tab. Both are saved and loaded together: the
 * inventory under its own key and the workspace straight in the root tag.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.CrystalWorkbenchMenus;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.init.ModBlocks;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

public class AugmentStationTileEntity extends BlockEntity implements CrystalWorkbenchWorkspace.Holder, CrystalWorkbenchMenus.LegacyHandover {
    private final OverSizedInventory inventory = new OverSizedInventory(8, this);
    private final CrystalWorkbenchWorkspace workspace = new CrystalWorkbenchWorkspace();
    /**
     * Built on first request and then shared by all sides. It wraps the workspace, so piped items
     * never land in the legacy inventory.
     */
    private final LazyOptional<IItemHandler> pipeInput = LazyOptional.of(() -> new CrystalWorkbenchPipeInput(workspace));

    /** The station stays usable while it is in place and the player within 8 blocks. */

    public boolean stillValid(net.minecraft.world.entity.player.Player player) {

        return selnenor.vault.container.oversized.OverSizedInventory.stillValidTile().test(this, player);

    }


    public AugmentStationTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.AUGMENT_STATION_ENTITY, pPos, pBlockState);
        // Registers a callback so each change the workspace reports marks this tile as changed,
        // which lets workspace edits be saved.
        workspace.m_19164_(container -> this.m_6596_());
    }

    public OverSizedInventory getInventory() {
        return inventory;
    }

    @Override
    public CrystalWorkbenchWorkspace getCrystalWorkbenchWorkspace() {
        return workspace;
    }

    @Override
    public List<OverSizedInventory> takeLegacyInventories() {
        return List.of(inventory);
    }

    @Override
    public CrystalWorkbenchTab legacyTab() {
        return CrystalWorkbenchTab.AUGMENTS;
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return pipeInput.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidated after the parent's caps so that neighbours holding the pipe handler drop it
        // when the tile goes away.
        pipeInput.invalidate();
    }

    public void m_142466_(@Nonnull CompoundTag compound) {
        super.m_142466_(compound);
        // The inventory is loaded only when an entry of the expected tag type is present;
        // otherwise it keeps its current contents.
        if (compound.m_128425_("inventory", 10)) {
            inventory.load(compound.m_128469_("inventory"));
        }
        // The workspace reads from the root tag, matching where m_183515_ writes it.
        workspace.load(compound);
    }

    protected void m_183515_(@Nonnull CompoundTag compound) {
        super.m_183515_(compound);
        compound.m_128365_("inventory", inventory.save());
        workspace.save(compound);
    }
}
