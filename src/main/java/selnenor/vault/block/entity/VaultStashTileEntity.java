/*
 * Backs a stash crate block: it records the placing player's id and name, the guests they
 * admitted, and the model and particle looks along with the tint and trail derived from them.
 * placedBy sets the owner and calls applyLooks, which resolves the look ids, marks the entity
 * dirty and pushes a block update. writeShared and readShared carry the display fields in the
 * saved tag and in the update tag and packet sent to clients; the owner id and guest list only go
 * into the saved tag. Server-side callers reach the owner's stash through getOwnerStash, and item
 * access goes through a lazily built handler bound to this entity.
 */
package selnenor.vault.block.entity;

import selnenor.vault.config.VaultStashConfig;
import selnenor.vault.container.VaultStashContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.stash.PlayerStash;
import selnenor.vault.stash.StashCrateAccess;
import selnenor.vault.stash.StashCrateGuests;
import selnenor.vault.stash.StashLooks;
import selnenor.vault.stash.VaultStash;
import selnenor.vault.stash.VaultStashItemHandler;
import selnenor.vault.world.data.VaultStashData;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Tile entity for the Vault Stash crate. It stores who the crate belongs to, which players
 * may use it and which looks are applied. The looks are synced to clients through the
 * tile entity's update tag.
 */
public class VaultStashTileEntity extends BlockEntity implements MenuProvider {

    /**
     * Kept squared so stillValid can compare it directly with a squared distance; a reach of 8
     * blocks gives 64.
     */
    private static final double MAX_DISTANCE_SQUARED = 8.0 * 8.0;
    private static final double BLOCK_CENTER_OFFSET = 0.5;
    private static final String OWNER = "Owner";
    private static final String OWNER_NAME = "OwnerName";
    private static final String MODEL_LOOK = "ModelLook";
    private static final String PARTICLE_LOOK = "ParticleLook";
    private static final String TINT = "Tint";
    private static final String TRAIL = "Trail";

    /**
     * Null for a crate with no recorded owner; then accessOf gives NONE to every player and
     * getOwnerStash returns null.
     */
    @Nullable
    private UUID ownerId;
    private String ownerName = "";
    /** The looks that should be visible for this crate, independent of the viewing player. */
    private String modelLook = "";
    private String particleLook = "";
    /**
     * White, the same default readShared uses when a tag has no tint entry.
     */
    private int shownTint = 0xFFFFFF;
    private String shownTrail = "";
    /** Players the owner gave access to beyond themselves. */
    private final StashCrateGuests guests = new StashCrateGuests();

    /** The owner's stash resolved on the logical server, cached. */
    @Nullable
    private PlayerStash ownerStash;
    /** Cache of whether the stash works in this world. */
    @Nullable
    private Boolean stashWorksHere;

    /**
     * Built on first request and invalidated in invalidateCaps, so holders of the optional stop
     * using it once the capabilities are dropped.
     */
    private final LazyOptional<IItemHandler> itemHandler = LazyOptional.of(() -> new VaultStashItemHandler(this));

    public VaultStashTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_STASH_TILE_ENTITY, pos, state);
    }

    @Override
    public Component m_5446_() {
        // Uses the block's translation key, so the menu title follows the block's localized name.
        return new TranslatableComponent(this.m_58900_().m_60734_().m_7705_());
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new VaultStashContainer(containerId, playerInventory, this);
    }

    /**
     * Rejects removed entities and players whose squared distance to the block centre exceeds 64;
     * a player offset 6 blocks on two axes is at 36 + 36 = 72 and fails.
     */
    public boolean stillValid(Player player) {
        return !this.m_58901_()
                && player.m_20275_(
                        f_58858_.m_123341_() + BLOCK_CENTER_OFFSET,
                        f_58858_.m_123342_() + BLOCK_CENTER_OFFSET,
                        f_58858_.m_123343_() + BLOCK_CENTER_OFFSET
                ) <= MAX_DISTANCE_SQUARED;
    }

    /**
     * @return the player who placed the crate, or null if it has no recorded owner
     */
    @Nullable
    public UUID getOwnerId() {
        return this.ownerId;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public boolean isOwner(Player player) {
        // With no owner this is false, since a player id never equals null.
        return player.m_142081_().equals(this.ownerId);
    }

    /**
     * @return what the given player may do with this crate — the owner has full access,
     *         crates without a recorded owner grant no access to anybody else, and other
     *         players get whatever access the owner gave them
     */
    public StashCrateAccess accessOf(Player player) {
        // The owner check comes first, so the owner gets OWNER whatever the guest list says about
        // them.
        if (this.isOwner(player)) {
            return StashCrateAccess.OWNER;
        }
        // Ownerless crates stop here, so guest entries never grant access to a crate nobody owns.
        if (this.ownerId == null) {
            return StashCrateAccess.NONE;
        }
        return this.guests.accessOf(player.m_142081_());
    }

    public List<StashCrateGuests.Guest> getGuests() {
        return this.guests.list();
    }

    /**
     * Grants, changes or revokes access for a player. Changes mark the tile entity dirty.
     */
    public StashCrateGuests.Change setGuestAccess(UUID playerId, String name, StashCrateAccess access) {
        // The owner already gets access through isOwner, so an attempt to store them as a guest is
        // refused instead of recorded.
        if (playerId.equals(this.ownerId)) {
            throw new IllegalArgumentException("The crate owner can't be a guest of their own crate");
        }
        StashCrateGuests.Change change = this.guests.set(playerId, name, access);
        // Only an actual change marks the entity dirty; any other result leaves the saved state
        // alone.
        if (change == StashCrateGuests.Change.CHANGED) {
            this.m_6596_();
        }
        return change;
    }

    @Nullable
    public PlayerStash getOwnerStash() {
        // Stash data exists only on the logical server; clients and ownerless crates get null.
        if (this.ownerId == null || !(this.f_58857_ instanceof ServerLevel)) {
            return null;
        }
        // Whether stashes work in this level is looked up once and cached for this entity's
        // lifetime, so later calls skip VaultStash.worksIn.
        if (this.stashWorksHere == null) {
            this.stashWorksHere = VaultStash.worksIn((ServerLevel) this.f_58857_);
        }
        if (!this.stashWorksHere) {
            return null;
        }
        // The stash is fetched again when nothing is cached or the cached one belongs to another
        // id, so a new ownerId from placedBy or a load picks up the right stash.
        if (this.ownerStash == null || !this.ownerStash.getOwnerId().equals(this.ownerId)) {
            this.ownerStash = VaultStashData.get(((ServerLevel) this.f_58857_).m_142572_()).getStash(this.ownerId);
        }
        return this.ownerStash;
    }

    public String getLook(StashLooks.Kind kind) {
        // Any kind other than MODEL returns the particle look.
        return kind == StashLooks.Kind.MODEL ? this.modelLook : this.particleLook;
    }

    public int getShownTint() {
        return this.shownTint;
    }

    public String getShownTrail() {
        return this.shownTrail;
    }

    /**
     * Applies looks to this crate (unknown ids fall back to a default look), together with
     * everything they imply, and syncs the tile entity to nearby players. The looks are not
     * remembered for the player here.
     */
    public void applyLooks(String modelLook, String particleLook) {
        // Both ids pass through findOrDefault, so the stored ids are ones the config knows, and
        // the tint and trail come from the resolved looks rather than from the raw strings.
        VaultStashConfig.Look model = StashLooks.findOrDefault(StashLooks.Kind.MODEL, modelLook);
        VaultStashConfig.Look particles = StashLooks.findOrDefault(StashLooks.Kind.PARTICLES, particleLook);
        this.modelLook = model.id;
        this.particleLook = particles.id;
        this.shownTint = StashLooks.tintOf(model);
        this.shownTrail = StashLooks.trailOf(particles);
        // Marked dirty so the new looks are written on the next save.
        this.m_6596_();
        if (this.f_58857_ != null) {
            // 2: send the update to clients
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    /**
     * Assigns this crate to a player and copies their looks onto the crate, so a freshly placed
     * crate always renders with the player's current look right away.
     */
    public void placedBy(ServerPlayer player) {
        this.ownerId = player.m_142081_();
        // The name is kept alongside the id and sent to clients with the shared fields.
        this.ownerName = player.m_36316_().getName();
        // The placing player's last chosen looks become the crate's; applyLooks then saves and
        // syncs them.
        PlayerStash stash = VaultStash.of(player);
        this.applyLooks(stash.getLastModelLook(), stash.getLastParticleLook());
    }

    @Override
    public void m_142466_(@Nonnull CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without an owner entry clears ownerId, leaving the crate ownerless.
        this.ownerId = tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
        this.guests.load(tag);
        this.readShared(tag);
    }

    @Override
    protected void m_183515_(@Nonnull CompoundTag tag) {
        super.m_183515_(tag);
        if (this.ownerId != null) {
            // Written only when set, matching the presence check in load.
            tag.m_128362_(OWNER, this.ownerId);
        }
        this.guests.save(tag);
        this.writeShared(tag);
    }

    /**
     * Writes the fields clients need for display; the saved tag and the update tag both use it, so
     * the owner id and guests never go to clients.
     */
    private void writeShared(CompoundTag tag) {
        tag.m_128359_(OWNER_NAME, this.ownerName);
        tag.m_128359_(MODEL_LOOK, this.modelLook);
        tag.m_128359_(PARTICLE_LOOK, this.particleLook);
        tag.m_128405_(TINT, this.shownTint);
        tag.m_128359_(TRAIL, this.shownTrail);
    }

    private void readShared(CompoundTag tag) {
        this.ownerName = tag.m_128461_(OWNER_NAME);
        this.modelLook = tag.m_128461_(MODEL_LOOK);
        this.particleLook = tag.m_128461_(PARTICLE_LOOK);
        // A missing tint falls back to white; missing string keys read back as empty strings.
        this.shownTint = tag.m_128441_(TINT) ? tag.m_128451_(TINT) : 0xFFFFFF;
        this.shownTrail = tag.m_128461_(TRAIL);
    }

    @Override
    public CompoundTag m_5995_() {
        // Starts from the base update tag and adds only the shared display fields.
        CompoundTag tag = super.m_5995_();
        this.writeShared(tag);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from this entity's update tag, so it carries the same fields as
        // m_5995_.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Only the shared fields are read, so a client update leaves ownerId and guests untouched.
        this.readShared(tag);
    }

    @Override
    public void onDataPacket(Connection network, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag leaves the client-side state unchanged.
        if (packet.m_131708_() != null) {
            this.readShared(packet.m_131708_());
        }
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Drops the item handler after the base capabilities so holders see it as gone.
        this.itemHandler.invalidate();
    }

    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return this.itemHandler.cast();
        }

        return super.getCapability(cap, side);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        // Supplies the same packet as getUpdatePacket for block updates.
        return this.getUpdatePacket();
    }
}
