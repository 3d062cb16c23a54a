package selnenor.vault.block.entity;

import selnenor.vault.block.storage.VaultStorageChestInventory;
import selnenor.vault.block.storage.VaultStorageChestItemHandler;
import selnenor.vault.block.storage.VaultStorageChestKind;
import selnenor.vault.container.VaultStorageChestContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.EnigmaChestData;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * The one tile entity behind every vault storage chest kind; the kind comes from the block.
 *
 * Kinds linked to a player hold no storage of their own and read the storage kept in
 * {@link EnigmaChestData}, keyed by the viewer or, for automation, by the owner. Other kinds
 * keep their own counted storage with the block.
 */
public class VaultStorageChestTileEntity extends ChestBlockEntity {

    /** The chest's kind; resolved once from the block at construction. */
    private final VaultStorageChestKind kind;
    /**
     * This chest's own counted storage, or null for kinds linked to a player, which read the
     * storage in {@link EnigmaChestData} instead.
     */
    @Nullable
    private final VaultStorageChestInventory localStorage;
    /**
     * Null means linked kinds give automation no storage, and isOwnedBy is false for every player.
     */
    @Nullable
    private UUID ownerId;
    /** Whether pipes may take items out of a linked chest. Locked by default. */
    private boolean pipesCanTakeOut;
    /** Set once {@link #spillContentsAndDetach} has run; the container view then reads empty. */
    private boolean detachedForRemoval;

    /**
     * Starts empty and is built on the first capability request; setOwner resets it.
     */
    private LazyOptional<IItemHandler> itemHandler = LazyOptional.empty();
    /**
     * Plays open and close sounds and keeps the open count. Only players whose current menu is a
     * storage chest container for this very chest are counted.
     */
    private final ContainerOpenersCounter storageOpenersCounter = new ContainerOpenersCounter() {
        protected void m_142292_(Level world, BlockPos pos, BlockState state) {
            VaultStorageChestTileEntity.playChestSound(world, pos, SoundEvents.f_11749_);
        }

        protected void m_142289_(Level world, BlockPos pos, BlockState state) {
            VaultStorageChestTileEntity.playChestSound(world, pos, SoundEvents.f_11747_);
        }

        protected void m_142148_(Level world, BlockPos pos, BlockState state, int oldCount, int newCount) {
            VaultStorageChestTileEntity.this.m_142151_(world, pos, state, oldCount, newCount);
        }

        protected boolean m_142718_(Player player) {
            return player.f_36096_ instanceof VaultStorageChestContainer container && container.isFor(VaultStorageChestTileEntity.this);
        }
    };

    public VaultStorageChestTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_STORAGE_CHEST_TILE_ENTITY, pos, state);
        // A block without a kind fails at construction instead of giving a chest with no kind.
        this.kind = VaultStorageChestKind.forChestBlock(state.m_60734_()).orElseThrow(() ->
            new IllegalStateException("No storage chest kind for " + state.m_60734_().getRegistryName()));
        // Linked kinds get no storage here. The own storage is given m_6596_ as its callback, so
        // changes to it mark this block for saving.
        this.localStorage = this.kind.has(VaultStorageChestKind.Trait.LINKED_TO_PLAYER)
            ? null : new VaultStorageChestInventory(this.kind, this::m_6596_);
    }

    public VaultStorageChestKind getKind() {
        return this.kind;
    }

    // -- Ownership ----------------------------------------------------------

    public void setOwner(UUID ownerId) {
        this.ownerId = ownerId;
        // The cached lazy optional was built against the old owner's storage.
        this.itemHandler.invalidate();
        // Reset to empty so the next capability request rebuilds against the new owner's storage.
        this.itemHandler = LazyOptional.empty();
        this.m_6596_();
    }

    public boolean isOwnedBy(Player player) {
        return player.m_142081_().equals(this.ownerId);
    }

    public boolean allowsPipesToTakeOut() {
        // A chest with its own storage always lets pipes take out; only linked kinds use the flag.
        return this.localStorage != null || this.pipesCanTakeOut;
    }

    public void setPipesCanTakeOut(boolean pipesCanTakeOut) {
        this.pipesCanTakeOut = pipesCanTakeOut;
        this.m_6596_();
    }

    // -- Storage ------------------------------------------------------------

    /**
     * The storage the viewer sees: the chest's own, or for linked kinds the viewer's storage in
     * {@link EnigmaChestData}. The linked read is server-side only.
     */
    public VaultStorageChestInventory getStorageFor(Player viewer) {
        if (this.localStorage != null) return this.localStorage;
        // No server means the client side, where linked storage cannot be read.
        if (viewer.m_20194_() == null) throw new IllegalStateException(
            "Linked vault storage chests are only read on the server");
        // Keyed by the viewer, not the owner, so each player sees their own linked storage through
        // any linked chest.
        return EnigmaChestData.get(viewer.m_20194_()).getStorage(viewer.m_142081_());
    }

    /** The storage automation moves items through, or null without an owner or off the server. */
    @Nullable
    private VaultStorageChestInventory getStorageForAutomation() {
        if (this.localStorage != null) return this.localStorage;
        // Without an owner, or off the server, linked kinds give automation nothing.
        if (this.ownerId != null && this.f_58857_ instanceof ServerLevel level) {
            return EnigmaChestData.get(level.m_142572_()).getStorage(this.ownerId);
        }
        return null;
    }

    /**
     * Backs the vanilla {@code Container} methods: empty once detached, the chest's own storage,
     * or the owner's linked storage only while pipes may take out.
     */
    private Container getContainerView() {
        // Once detached, every Container call sees an empty inventory. This includes linked kinds,
        // whose shared storage is never spilled.
        if (this.detachedForRemoval) return OverSizedInventory.EMPTY;
        if (this.localStorage != null) return this.localStorage;
        // For linked kinds the shared storage is shown to Container callers only while pipes may
        // take out; otherwise they see an empty inventory.
        VaultStorageChestInventory shared = this.pipesCanTakeOut ? this.getStorageForAutomation() : null;
        return shared != null ? shared : OverSizedInventory.EMPTY;
    }

    /** Whether the chest's own storage holds more than one stack in any slot. */
    public boolean isTooFullToBreak() {
        // Linked kinds are never too full to break.
        return this.localStorage != null && this.localStorage.holdsMoreThanOneStackInAnySlot();
    }

    /** Whether the chest survives explosions: blast-proof kinds, or a chest too full to break. */
    public boolean resistsExplosions() {
        return this.kind.has(VaultStorageChestKind.Trait.BLAST_PROOF) || this.isTooFullToBreak();
    }

    /** Whether anyone has the chest open. */
    public boolean isOpenByAnyone() {
        return this.storageOpenersCounter.m_155450_() > 0;
    }

    /** Takes one stack from the first filled slot of the storage the slicer sees. */
    public ItemStack sliceOneStackFor(Player slicer) {
        return this.getStorageFor(slicer).takeOneStackFromFirstFilledSlot();
    }

    public int getComparatorSignal() {
        // Linked kinds always give 0.
        return this.localStorage == null ? 0 : this.localStorage.getComparatorSignal();
    }

    /**
     * Drops the chest's own contents into the world, empties that storage, and detaches the chest
     * so its container view reads empty from then on.
     */
    public void spillContentsAndDetach() {
        if (this.localStorage != null && this.f_58857_ != null) {
            for (OverSizedItemStack stack : this.localStorage.getOverSizedContents()) {
                // Oversized stacks drop as normal-sized stacks; for example 200 of an item that
                // stacks to 64 drops as 64, 64, 64 and 8.
                for (ItemStack chunk : stack.splitByStackSize()) {
                    Containers.m_18992_(this.f_58857_, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), chunk);
                }
            }
            // Cleared after dropping so the same items cannot drop a second time.
            this.localStorage.m_6211_();
        }
        // Set even when nothing was spilled: for linked kinds, or with no level.
        this.detachedForRemoval = true;
    }

    /**
     * Opens the menu on the storage the player sees and sends the open data, including whether the
     * player owns the chest.
     */
    public void openFor(ServerPlayer player) {
        // The storage is chosen once, at open time, and the menu keeps it.
        VaultStorageChestInventory storage = this.getStorageFor(player);
        // Worked out before opening so it can go to the client with the open data.
        boolean owner = this.isOwnedBy(player);
        NetworkHooks.openGui(player, new SimpleMenuProvider((windowId, inventory, opener) ->
            new VaultStorageChestContainer(windowId, inventory, this, storage), this.m_5446_()),
            (Consumer<FriendlyByteBuf>) buf -> VaultStorageChestContainer.writeOpenData(buf, this, owner));
    }

    // -- Open count ---------------------------------------------------------

    @Override
    public void m_5856_(@Nonnull Player player) {
        // Spectators and removed chests do not change the open count.
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.storageOpenersCounter.m_155452_(player, this.f_58857_, this.m_58899_(), this.m_58900_());
        }
    }

    @Override
    public void m_5785_(@Nonnull Player player) {
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.storageOpenersCounter.m_155468_(player, this.f_58857_, this.m_58899_(), this.m_58900_());
        }
    }

    public void m_155350_() {
        if (!this.f_58859_ && this.f_58857_ != null) {
            this.storageOpenersCounter.m_155476_(this.f_58857_, this.m_58899_(), this.m_58900_());
        }
    }

    private static void playChestSound(Level world, BlockPos pos, SoundEvent sound) {
        // Volume 0.5, with pitch picked at random between 0.9 and 1.0.
        world.m_6263_(null, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, SoundSource.BLOCKS, 0.5F, world.f_46441_.nextFloat() * 0.1F + 0.9F);
    }

    @Nonnull
    protected Component m_6820_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Nullable
    protected AbstractContainerMenu m_6555_(int id, @Nonnull Inventory playerInventory) {
        // No menu comes from this path; menus are opened through openFor.
        return null;
    }

    // -- Vanilla Container delegation ---------------------------------------

    @Override
    public int m_6643_() {
        // Every Container method goes through getContainerView, so the detach and the pipe lock
        // apply to all of them.
        return this.getContainerView().m_6643_();
    }

    @Override
    public int m_6893_() {
        return this.getContainerView().m_6893_();
    }

    @Override
    public boolean m_7983_() {
        return this.getContainerView().m_7983_();
    }

    @Override
    @Nonnull
    public ItemStack m_8020_(int slot) {
        return this.getContainerView().m_8020_(slot);
    }

    @Override
    @Nonnull
    public ItemStack m_7407_(int slot, int amount) {
        return this.getContainerView().m_7407_(slot, amount);
    }

    @Override
    @Nonnull
    public ItemStack m_8016_(int slot) {
        return this.getContainerView().m_8016_(slot);
    }

    @Override
    public void m_6836_(int slot, @Nonnull ItemStack stack) {
        this.getContainerView().m_6836_(slot, stack);
    }

    @Override
    public boolean m_7013_(int slot, @Nonnull ItemStack stack) {
        return this.getContainerView().m_7013_(slot, stack);
    }

    @Override
    public void m_6211_() {
        this.getContainerView().m_6211_();
    }

    // -- Automation face (pipes) -------------------------------------------

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
        // A removed chest falls through to the parent.
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY && !this.f_58859_) {
            // Built once and reused until invalidated.
            if (!this.itemHandler.isPresent()) {
                VaultStorageChestInventory storage = this.getStorageForAutomation();
                // Empty is returned without caching, so a later request can still build the
                // handler once an owner is set.
                if (storage == null) return LazyOptional.empty();
                // The storage is captured now. The take-out check is asked on every call, so
                // setPipesCanTakeOut needs no rebuild.
                this.itemHandler = LazyOptional.of(() -> new VaultStorageChestItemHandler(storage, this::allowsPipesToTakeOut));
            }
            return this.itemHandler.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemHandler.invalidate();
    }

    // -- Persistence -------------------------------------------------------

    @Override
    public void m_142466_(@Nonnull CompoundTag tag) {
        super.m_142466_(tag);
        // Only chests with their own storage save contents, under "storage"; linked storage is
        // kept elsewhere.
        if (this.localStorage != null) this.localStorage.load("storage", tag);
        this.ownerId = tag.m_128403_("owner") ? tag.m_128342_("owner") : null;
        // A missing flag loads as false, so pipes stay locked.
        this.pipesCanTakeOut = tag.m_128471_("pipesCanTakeOut");
    }

    @Override
    protected void m_183515_(@Nonnull CompoundTag tag) {
        super.m_183515_(tag);
        if (this.localStorage != null) this.localStorage.save("storage", tag);
        if (this.ownerId != null) tag.m_128362_("owner", this.ownerId);
        tag.m_128379_("pipesCanTakeOut", this.pipesCanTakeOut);
    }
}
