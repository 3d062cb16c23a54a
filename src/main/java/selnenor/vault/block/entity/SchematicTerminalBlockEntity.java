/*
 * Keeps a one-slot terminal that holds an overworld inscription, together with the placement
 * settings for its schematic: three offsets, a rotation index, two mirror flags, centre mode and
 * bounds display. Changes made through the slot or the setters share one path: they call m_6596_
 * and, once a level is attached, push the unchanged block state through m_7260_ with flag 3. The
 * same nine tag keys are written for saving, for the client update tag and for item retention, and
 * they are read back by two matching loaders. The inventory is offered to other code both through
 * the item handler capability and through getInventory.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.SchematicTerminalContainer;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.OverworldInscriptionItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SchematicTerminalBlockEntity extends BlockEntity implements MenuProvider, InventoryRetainerTileEntity {

    /**
     * The single slot accepts a stack only when its m_41720_() is the very same object as
     * ModItems.OVERWORLD_INSCRIPTION, compared with ==.
     */
    protected ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return stack.m_41720_() == ModItems.OVERWORLD_INSCRIPTION;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every slot change, including setStackInSlot and deserializeNBT, reaches
            // onInventoryChanged through this hook.
            super.onContentsChanged(slot);
            SchematicTerminalBlockEntity.this.onInventoryChanged();
        }
    };

    /**
     * One lazy wrapper is built per block entity and handed out to every caller, so all of them
     * work on the same inventory object.
     */
    private final LazyOptional<IItemHandler> handler = LazyOptional.of(() -> this.inventory);

    // Schematic placement state
    private int offsetX = 0;
    private int offsetY = 0;
    private int offsetZ = 0;
    private int rotationIndex = 0;
    private boolean mirrorX = false;
    private boolean mirrorZ = false;
    /**
     * centerMode and showBounds start true, and the loaders fall back to true when their keys are
     * absent, so the two stay in line.
     */
    private boolean centerMode = true; // Default to center mode on
    private boolean showBounds = true; // Default to showing bounds on

    public SchematicTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SCHEMATIC_TERMINAL_BLOCK_ENTITY, pos, state);
    }

    private void onInventoryChanged() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            BlockState state = this.m_58900_();
            this.f_58857_.m_7260_(this.f_58858_, state, state, 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        tag.m_128405_("offsetX", this.offsetX);
        tag.m_128405_("offsetY", this.offsetY);
        tag.m_128405_("offsetZ", this.offsetZ);
        tag.m_128405_("rotationIndex", this.rotationIndex);
        tag.m_128379_("mirrorX", this.mirrorX);
        tag.m_128379_("mirrorZ", this.mirrorZ);
        tag.m_128379_("centerMode", this.centerMode);
        tag.m_128379_("showBounds", this.showBounds);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        this.offsetX = tag.m_128451_("offsetX");
        this.offsetY = tag.m_128451_("offsetY");
        this.offsetZ = tag.m_128451_("offsetZ");
        this.rotationIndex = tag.m_128451_("rotationIndex");
        this.mirrorX = tag.m_128471_("mirrorX");
        this.mirrorZ = tag.m_128471_("mirrorZ");
        // For a tag without the key, !has gives true; with the key present, the stored value
        // decides. For example, a missing key gives true and a stored false gives false.
        this.centerMode = !tag.m_128441_("centerMode") || tag.m_128471_("centerMode");
        this.showBounds = !tag.m_128441_("showBounds") || tag.m_128471_("showBounds");
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // The side argument is never checked, so the same handler is returned for every face and
        // for a null side.
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return this.handler.cast();
        }
        return super.getCapability(cap, side);
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public boolean stillValid(Player player) {
        // Fails when no level is attached, or when the block entity now at f_58858_ is not this
        // one, for example after the block was replaced.
        if (this.f_58857_ == null) {
            return false;
        }
        if (this.f_58857_.m_7702_(this.f_58858_) != this) {
            return false;
        }
        // Distance is measured from the block's centre, hence the +0.5 on each axis, and is
        // accepted up to and including 64.0.
        return player.m_20275_(this.f_58858_.m_123341_() + 0.5, this.f_58858_.m_123342_() + 0.5,
                this.f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Nullable
    public ResourceLocation getStructureId() {
        ItemStack stack = this.inventory.getStackInSlot(0);
        // Returns whatever OverworldInscriptionItem derives from slot 0, which may be null, for
        // example when the slot is empty.
        return OverworldInscriptionItem.getStructureId(stack);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return (Packet<ClientGamePacketListener>) ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Routes the client's update tag through the same loader used for saved data, so the two
        // tags must keep the same keys.
        this.m_142466_(tag);
    }

    @Override
    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Override
    public CompoundTag m_5995_() {
        // This tag holds the same keys as m_183515_, so the client gets the slot contents and the
        // placement state together.
        CompoundTag tag = super.m_5995_();
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        // Sync placement state to client
        tag.m_128405_("offsetX", this.offsetX);
        tag.m_128405_("offsetY", this.offsetY);
        tag.m_128405_("offsetZ", this.offsetZ);
        tag.m_128405_("rotationIndex", this.rotationIndex);
        tag.m_128379_("mirrorX", this.mirrorX);
        tag.m_128379_("mirrorZ", this.mirrorZ);
        tag.m_128379_("centerMode", this.centerMode);
        tag.m_128379_("showBounds", this.showBounds);
        return tag;
    }

    // Getters for placement state
    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getOffsetZ() {
        return offsetZ;
    }

    public int getRotationIndex() {
        return rotationIndex;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorZ() {
        return mirrorZ;
    }

    public boolean isCenterMode() {
        return centerMode;
    }

    public boolean isShowBounds() {
        return showBounds;
    }

    // Setters for placement state
    public void setOffset(int x, int y, int z) {
        this.offsetX = x;
        this.offsetY = y;
        this.offsetZ = z;
        this.onStateChanged();
    }

    /**
     * The rotation index is stored as given, with no range applied here.
     */
    public void setRotationIndex(int rotationIndex) {
        this.rotationIndex = rotationIndex;
        this.onStateChanged();
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
        this.onStateChanged();
    }

    public void setMirrorZ(boolean mirrorZ) {
        this.mirrorZ = mirrorZ;
        this.onStateChanged();
    }

    /**
     * Sets all eight values first and notifies once at the end, so a client sees one consistent
     * update instead of one per field.
     */
    public void updateState(int offsetX, int offsetY, int offsetZ, int rotationIndex, boolean mirrorX, boolean mirrorZ,
            boolean centerMode, boolean showBounds) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.rotationIndex = rotationIndex;
        this.mirrorX = mirrorX;
        this.mirrorZ = mirrorZ;
        this.centerMode = centerMode;
        this.showBounds = showBounds;
        this.onStateChanged();
    }

    /**
     * Has the same body as onInventoryChanged. With no level, only the m_6596_ call happens.
     */
    private void onStateChanged() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            BlockState state = this.m_58900_();
            this.f_58857_.m_7260_(this.f_58858_, state, state, 3);
        }
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int pContainerId, Inventory pInventory, Player pPlayer) {
        // Returns no menu when no level is attached. The container is given the level and position
        // rather than this inventory.
        if (this.f_58857_ == null) {
            return null;
        }
        return new SchematicTerminalContainer(pContainerId, this.f_58857_, this.f_58858_, pInventory);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // An infinite box means rendering of this block entity is never skipped for lying outside
        // its bounds.
        return INFINITE_EXTENT_AABB;
    }

    @Override
    public void storeInventoryContents(CompoundTag tag) {
        tag.m_128365_("inventory", this.inventory.serializeNBT());
        tag.m_128405_("offsetX", this.offsetX);
        tag.m_128405_("offsetY", this.offsetY);
        tag.m_128405_("offsetZ", this.offsetZ);
        tag.m_128405_("rotationIndex", this.rotationIndex);
        tag.m_128379_("mirrorX", this.mirrorX);
        tag.m_128379_("mirrorZ", this.mirrorZ);
        tag.m_128379_("centerMode", this.centerMode);
        tag.m_128379_("showBounds", this.showBounds);
    }

    @Override
    public void loadInventoryContents(CompoundTag tag) {
        // Applies the values without calling onStateChanged. The inventory's own change hook still
        // runs through deserializeNBT.
        this.inventory.deserializeNBT(tag.m_128469_("inventory"));
        this.offsetX = tag.m_128451_("offsetX");
        this.offsetY = tag.m_128451_("offsetY");
        this.offsetZ = tag.m_128451_("offsetZ");
        this.rotationIndex = tag.m_128451_("rotationIndex");
        this.mirrorX = tag.m_128471_("mirrorX");
        this.mirrorZ = tag.m_128471_("mirrorZ");
        this.centerMode = !tag.m_128441_("centerMode") || tag.m_128471_("centerMode");
        this.showBounds = !tag.m_128441_("showBounds") || tag.m_128471_("showBounds");
    }

    @Override
    public void clearInventoryContents() {
        for (int i = 0; i < this.inventory.getSlots(); i++) {
            // Each setStackInSlot fires onContentsChanged, so notification happens here, before
            // the placement fields below are reset.
            this.inventory.setStackInSlot(i, ItemStack.f_41583_);
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
        this.rotationIndex = 0;
        this.mirrorX = false;
        this.mirrorZ = false;
        // Restores the same defaults the fields are declared with.
        this.centerMode = true;
        this.showBounds = true;
    }

    public static InventoryRetainerTileEntity.ContentDisplayInfo addInventoryTooltip(ItemStack stack, CompoundTag tag) {
        // Builds a throwaway one-slot handler from the tag's "inventory" entry instead of touching
        // a live block entity. The inscription is added only when m_41619_() is false, so an empty
        // slot yields no entry.
        return InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> {
            CompoundTag invTag = tag.m_128469_("inventory");
            ItemStackHandler handler = new ItemStackHandler(1);
            handler.deserializeNBT(invTag);
            ItemStack inscriptionStack = handler.getStackInSlot(0);
            if (!inscriptionStack.m_41619_()) {
                stacks.add(OverSizedItemStack.of(inscriptionStack));
            }
        });
    }
}
