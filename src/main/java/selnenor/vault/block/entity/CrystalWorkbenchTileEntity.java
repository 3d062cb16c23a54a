/*
 * Backs the crystal workbench block by holding a workspace container (crystal, socket and list
 * slots) and a leftovers container, and ties them to saving, client sync and pipe insertion. Each
 * workspace change marks the entity changed and, on the server, sends a block update whose tag
 * carries only the crystal and socket slots. Saving writes the workspace and any leftovers.
 * Loading reads the workspace if its key is present; otherwise it moves older input, unique and
 * ingredient tags into it and sends whatever does not fit to leftovers. The same store and load
 * routines serve retained-inventory handling and a tooltip view of a saved tag.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.CrystalWorkbenchMenus;
import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Holder exposes the workspace, LegacyHandover hands out the leftovers, and
 * InventoryRetainerTileEntity covers the retained-contents routines further down.
 */
public class CrystalWorkbenchTileEntity extends BlockEntity implements CrystalWorkbenchWorkspace.Holder,
    CrystalWorkbenchMenus.LegacyHandover, InventoryRetainerTileEntity {

    /**
     * Tag keys of the older slot layout, read only when a saved tag has no workspace yet.
     * Anything that cannot be placed into the workspace goes to the leftovers container.
     */
    private static final String LEGACY_INPUT_KEY = "input";
    private static final String LEGACY_INGREDIENTS_KEY = "ingredients";
    private static final String LEGACY_UNIQUE_KEY = "uniqueIngredients";
    private static final String LEFTOVERS_KEY = "workbenchLeftovers";
    /**
     * Capacity of the leftovers container that receives migrated items the workspace could not
     * place.
     */
    private static final int LEFTOVER_SLOTS = 70;
    // Legacy unique-ingredient slot index -> workspace socket slot.
    private static final int[] LEGACY_UNIQUE_TO_SOCKET = {
        CrystalWorkbenchWorkspace.Socket.SEAL.slot(),
        CrystalWorkbenchWorkspace.Socket.AUGMENT.slot(),
        CrystalWorkbenchWorkspace.Socket.CAPSTONE.slot(),
        CrystalWorkbenchWorkspace.Socket.SIGIL.slot(),
        CrystalWorkbenchWorkspace.Socket.OBJECTIVE_MODIFIER.slot(),
        CrystalWorkbenchWorkspace.Socket.CAPSTONE.slot()
    };

    /**
     * The single workspace shared by the sync hooks, the persistence code and the pipe handler
     * below.
     */
    private final CrystalWorkbenchWorkspace workspace = new CrystalWorkbenchWorkspace();
    private final OverSizedInventory leftovers = new OverSizedInventory(LEFTOVER_SLOTS, this);
    /**
     * The handler is built lazily around the same workspace, so pipe insertions fire the same
     * change listener as other edits.
     */
    private final LazyOptional<IItemHandler> pipeInput = LazyOptional.of(() -> new CrystalWorkbenchPipeInput(this.workspace));

    public CrystalWorkbenchTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CRYSTAL_WORKBENCH_ENTITY, pos, state);

        // Persist and sync to clients whenever the workspace changes.
        this.workspace.m_19164_(container -> this.onWorkspaceChanged());
    }

    private void onWorkspaceChanged() {
        this.m_6596_();

        // Skipped while no level is attached, and the update is sent only from the server side;
        // the entity is still marked changed either way.
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    // ---- accessors ----

    @Override
    public CrystalWorkbenchWorkspace getCrystalWorkbenchWorkspace() {
        return this.workspace;
    }

    @Override
    public List<OverSizedInventory> takeLegacyInventories() {
        // The leftovers container is the only inventory handed over.
        return List.of(this.leftovers);
    }

    @Override
    public CrystalWorkbenchTab legacyTab() {
        return CrystalWorkbenchTab.MODIFY_CRYSTAL;
    }

    // ---- pipe automation ----

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability,
                                             @Nullable Direction side) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // The side argument is ignored, so every face gets the same pipe handler.
            return this.pipeInput.cast();
        }

        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating the handler stops holders of the old LazyOptional from reaching this entity
        // once its capabilities are dropped.
        this.pipeInput.invalidate();
    }

    // ---- persistence ----

    @Override
    protected void m_183515_(@Nonnull CompoundTag tag) {
        super.m_183515_(tag);
        // Block saves use the same format as retained-item saves, so either path can read the
        // other's tag.
        this.storeInventoryContents(tag);
    }

    @Override
    public void m_142466_(@Nonnull CompoundTag tag) {
        super.m_142466_(tag);
        // Cleared first because load only runs when the key exists, and a tag without leftovers
        // must leave the container empty rather than keep stale items.
        this.leftovers.m_6211_();

        if (tag.m_128441_(LEFTOVERS_KEY)) {
            this.leftovers.load(LEFTOVERS_KEY, tag);
        }

        if (CrystalWorkbenchWorkspace.isSavedIn(tag)) {
            this.workspace.load(tag);
        } else {
            // Cleared before migrating so the crystal-slot check at the input step starts from an
            // empty slot.
            this.workspace.m_6211_();
            this.migrateLegacySlots(tag);
        }
    }

    /**
     * Moves the contents of the legacy slot tags into the workspace.
     */
    private void migrateLegacySlots(CompoundTag tag) {
        // Whatever cannot be placed in the workspace is kept in the leftovers container.
        List<ItemStack> homeless = new ArrayList<>();

        for (OverSizedItemStack stored : OverSizedInventory.loadContents(LEGACY_INPUT_KEY, tag)) {
            ItemStack crystal = stored.overSizedStack();
            if (crystal.m_41619_()) {
                continue;
            }
            // Only the first crystal taken from the input entries goes into the crystal slot;
            // later crystals and non-crystal items become leftovers.
            if (this.workspace.crystal().m_41619_() && CrystalWorkbenchWorkspace.isCrystal(crystal)) {
                this.workspace.m_6836_(CrystalWorkbenchWorkspace.CRYSTAL_SLOT, crystal);
            } else {
                homeless.add(crystal);
            }
        }

        List<OverSizedItemStack> unique = OverSizedInventory.loadContents(LEGACY_UNIQUE_KEY, tag);
        for (int i = 0; i < unique.size() && i < LEGACY_UNIQUE_TO_SOCKET.length; i++) {
            ItemStack item = unique.get(i).overSizedStack();
            if (item.m_41619_()) {
                continue;
            }

            // Legacy indices 2 and 5 both map to the capstone socket, so the second item merges
            // only if it is stackable with the first and the sum stays within max stack size,
            // otherwise it goes to leftovers.
            int socketSlot = LEGACY_UNIQUE_TO_SOCKET[i];
            ItemStack held = this.workspace.m_8020_(socketSlot);
            if (held.m_41619_()) {
                this.workspace.m_6836_(socketSlot, item);
            } else if (ItemStack.m_150942_(held, item)
                && held.m_41613_() + item.m_41613_() <= held.m_41741_()) {
                held.m_41769_(item.m_41613_());
            } else {
                homeless.add(item);
            }
        }

        for (OverSizedItemStack stored : OverSizedInventory.loadContents(LEGACY_INGREDIENTS_KEY, tag)) {
            ItemStack ingredient = stored.overSizedStack();
            if (ingredient.m_41619_()) {
                continue;
            }

            // putInList shrinks the stack by what it took. Example: with 95 items already in the
            // list, a stack of 10 moves 5 and the remaining 5 become leftovers, and refused super
            // items stay whole.
            this.workspace.putInList(ingredient, ingredient.m_41613_());
            if (!ingredient.m_41619_()) {
                homeless.add(ingredient);
            }
        }

        for (ItemStack item : homeless) {
            this.leftovers.addItem(OverSizedItemStack.of(item));
        }
    }

    // ---- client sync ----
    // Only the crystal and socket slots are sent to clients.

    @Override
    @Nonnull
    public CompoundTag m_5995_() {
        // A fresh tag that holds only the crystal and socket slots; list rows never reach clients
        // through this path.
        CompoundTag tag = new CompoundTag();
        this.workspace.saveShown(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Overwrites only the crystal and socket slots, leaving any client-side list rows as they
        // are.
        this.workspace.loadShown(tag);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        if (packet.m_131708_() != null) {
            this.handleUpdateTag(packet.m_131708_());
        }
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from this entity's update tag, so it carries the same crystal and
        // socket data.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // ---- retained inventory ----

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        this.workspace.save(tag);

        // The leftovers key is written only when something is left over, so a later load finds no
        // key for an empty container.
        if (!this.leftovers.m_7983_()) {
            this.leftovers.save(LEFTOVERS_KEY, tag);
        }
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        // Unlike the block load, this path neither clears nor migrates: a tag without the
        // workspace key leaves the current workspace untouched.
        if (CrystalWorkbenchWorkspace.isSavedIn(tag)) {
            this.workspace.load(tag);
        }

        if (tag.m_128441_(LEFTOVERS_KEY)) {
            this.leftovers.load(LEFTOVERS_KEY, tag);
        }
    }

    @Override
    public void clearInventoryContents() {
        // Empties both containers, so nothing stays behind in either one.
        this.workspace.m_6211_();
        this.leftovers.m_6211_();
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo tooltipContents(ItemStack stack, CompoundTag tag) {
        // Other contents are passed as an empty list with a limit of 0, so the tooltip shows only
        // the saved workspace and not the leftovers.
        return CrystalWorkbenchWorkspace.tooltipWith(
            InventoryRetainerTileEntity.ContentDisplayInfo.make(List.of(), 0),
            tag);
    }

    public Packet m_183216_() {
        // Returns the same block-entity data packet as getUpdatePacket.
        return (Packet) this.getUpdatePacket();
    }
}
