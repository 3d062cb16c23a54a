/*
 * Stores a fallen player's profile, carried items, two optional inventory snapshots, vault and
 * player levels, a recyclable flag and a rescued bonus, all written to NBT. The profile doubles as
 * the occupied marker: recoverItems does nothing without it and only gives items to the player
 * whose UUID equals its id, after which removeSpirit resets every field and calls m_7260_ on the
 * level. Only setGameProfile, setItems and removeSpirit call m_6596_; the other setters just
 * assign their field.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.InventorySnapshot;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Holds a fallen player's spirit: whose it is, the items it carried, the inventory snapshots taken
 * at death and at joining, and the levels. The spirit's owner recovers the items from it (which
 * empties the extractor); the stored profile marks it occupied.
 */
public class SpiritExtractorTileEntity extends BlockEntity {
    @Nullable
    private GameProfile gameProfile;
    /**
     * Holds only non-empty stacks, since both setItems and load filter empties out.
     */
    private final NonNullList<ItemStack> items = NonNullList.m_122779_();
    @Nullable
    private InventorySnapshot inventorySnapshot;
    @Nullable
    private InventorySnapshot joinInventorySnapshot;
    private int vaultLevel;
    private int playerLevel;
    private boolean recyclable;
    private float rescuedBonus;

    public SpiritExtractorTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SPIRIT_EXTRACTOR_TILE_ENTITY, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SpiritExtractorTileEntity tile) {
    }

    public Optional<GameProfile> getGameProfile() {
        return Optional.ofNullable(this.gameProfile);
    }

    public void setGameProfile(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
        this.m_6596_();
    }

    public NonNullList<ItemStack> getItems() {
        return this.items;
    }

    public void setItems(List<ItemStack> items) {
        this.items.clear();
        // Each kept stack is copied, so later changes to the caller's stacks don't reach the
        // stored ones; empties are skipped, so five inputs with two empty store three.
        items.stream().filter(stack -> !stack.m_41619_()).map(ItemStack::m_41777_).forEach(this.items::add);
        this.m_6596_();
    }

    @Nullable
    public InventorySnapshot getInventorySnapshot() {
        return this.inventorySnapshot;
    }

    public void setInventorySnapshot(@Nullable InventorySnapshot inventorySnapshot) {
        this.inventorySnapshot = inventorySnapshot;
    }

    @Nullable
    public InventorySnapshot getJoinInventorySnapshot() {
        return this.joinInventorySnapshot;
    }

    public void setJoinInventorySnapshot(@Nullable InventorySnapshot joinInventorySnapshot) {
        this.joinInventorySnapshot = joinInventorySnapshot;
    }

    public int getVaultLevel() {
        return this.vaultLevel;
    }

    public void setVaultLevel(int vaultLevel) {
        this.vaultLevel = vaultLevel;
    }

    public int getPlayerLevel() {
        return this.playerLevel;
    }

    public void setPlayerLevel(int playerLevel) {
        this.playerLevel = playerLevel;
    }

    public boolean isRecyclable() {
        return this.recyclable;
    }

    public void setRecyclable(boolean recyclable) {
        this.recyclable = recyclable;
    }

    public float getRescuedBonus() {
        return this.rescuedBonus;
    }

    public void setRescuedBonus(float rescuedBonus) {
        this.rescuedBonus = rescuedBonus;
    }

    /** Hands the stored items to the spirit's owner and empties the extractor. */
    public void recoverItems(ServerPlayer player) {
        // No profile means no spirit is stored, so there is nothing to recover and no message is
        // shown.
        if (this.gameProfile == null) {
            return;
        }
        // Anyone whose UUID differs from the profile id gets a status message naming the owner,
        // and the items stay stored.
        if (!player.m_142081_().equals(this.gameProfile.getId())) {
            player.m_5661_(new TextComponent("Only " + this.gameProfile.getName() + " can recover these items"), true);
            return;
        }
        for (ItemStack stack : this.items) {
            // Hands over copies while iterating the stored list; the Forge helper drops near the
            // player whatever doesn't fit in the inventory.
            ItemHandlerHelper.giveItemToPlayer(player, stack.m_41777_());
        }
        // Runs only after every stack has been given, so one recovery empties the extractor.
        this.removeSpirit();
    }

    /** Clears everything the spirit left here. */
    public void removeSpirit() {
        // Every field returns to the value a new entity starts with: null, empty, zero or false.
        this.gameProfile = null;
        this.items.clear();
        this.inventorySnapshot = null;
        this.joinInventorySnapshot = null;
        this.vaultLevel = 0;
        this.playerLevel = 0;
        this.recyclable = false;
        this.rescuedBonus = 0.0F;
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The profile key is optional; without it the extractor loads with no spirit.
        this.gameProfile = tag.m_128441_("GameProfile") ? NbtUtils.m_129228_(tag.m_128469_("GameProfile")) : null;
        // Cleared first so loading over an existing entity replaces the list instead of appending.
        this.items.clear();
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) {
                this.items.add(stack);
            }
        }
        this.vaultLevel = tag.m_128451_("VaultLevel");
        this.playerLevel = tag.m_128451_("PlayerLevel");
        this.recyclable = tag.m_128471_("Recyclable");
        // Missing numeric keys read as 0, the same values removeSpirit leaves.
        this.rescuedBonus = tag.m_128457_("RescuedBonus");
        this.inventorySnapshot = readSnapshot(tag, "InventorySnapshot");
        this.joinInventorySnapshot = readSnapshot(tag, "JoinInventorySnapshot");
    }

    @Nullable
    private static InventorySnapshot readSnapshot(CompoundTag tag, String key) {
        // A missing key yields null rather than an empty snapshot, keeping absent and empty apart.
        if (!tag.m_128441_(key)) {
            return null;
        }
        InventorySnapshot snapshot = new InventorySnapshot();
        snapshot.deserializeNBT(tag.m_128469_(key));
        return snapshot;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Written only when present, mirroring the key check in load.
        if (this.gameProfile != null) {
            tag.m_128365_("GameProfile", NbtUtils.m_129230_(new CompoundTag(), this.gameProfile));
        }
        ListTag list = new ListTag();
        this.items.forEach(stack -> list.add(stack.m_41739_(new CompoundTag())));
        tag.m_128365_("Items", list);
        tag.m_128405_("VaultLevel", this.vaultLevel);
        tag.m_128405_("PlayerLevel", this.playerLevel);
        tag.m_128379_("Recyclable", this.recyclable);
        tag.m_128350_("RescuedBonus", this.rescuedBonus);
        // Leaving the key out is how readSnapshot knows to return null.
        if (this.inventorySnapshot != null) {
            tag.m_128365_("InventorySnapshot", this.inventorySnapshot.serializeNBT());
        }
        if (this.joinInventorySnapshot != null) {
            tag.m_128365_("JoinInventorySnapshot", this.joinInventorySnapshot.serializeNBT());
        }
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
