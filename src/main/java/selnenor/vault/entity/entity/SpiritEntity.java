/*
 * Holds a downed player's look and everything they lost, as a mob that another player can carry.
 * Only the game profile reaches clients, through synched data. The items, both inventory
 * snapshots, the two levels, the recyclable flag and the rescue bonus stay on the server object
 * and in its save tag. The code that creates or empties the spirit moves them in and out through
 * the setters and getters. Carrying is riding: putInPlayersHand mounts the spirit on a player, and
 * the damage and despawn overrides keep it from ordinary harm and from despawning while it waits.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.entity.IPlayerSkinHolder;
import selnenor.vault.world.data.InventorySnapshot;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The spirit a player leaves behind when downed in a vault. It looks like that player and holds
 * what the player lost: the items, the inventory snapshots to restore, the vault and player
 * levels and the rescue bonus. Another player carries it (it rides them) to a spirit extractor,
 * which takes its data over. It cannot be hurt.
 */
public class SpiritEntity extends PathfinderMob implements IPlayerSkinHolder {

    /**
     * Synched so that every client tracking the spirit knows whose profile, and so whose skin, to
     * draw. An empty value means no player.
     */
    private static final EntityDataAccessor<Optional<GameProfile>> GAME_PROFILE =
            SynchedEntityData.m_135353_(SpiritEntity.class, OPTIONAL_GAME_PROFILE_SERIALIZER);

    /**
     * The spirit owns this list. setItems fills it with copies, but getItems hands out this same
     * list, so any change made through it changes what the spirit holds.
     */
    private final List<ItemStack> items = new ArrayList<>();
    @Nullable
    private InventorySnapshot inventorySnapshot;
    @Nullable
    private InventorySnapshot joinInventorySnapshot;
    private int vaultLevel;
    private int playerLevel;
    private boolean recyclable;
    private float rescuedBonus;
    /**
     * The skin location and the two flags below are neither synched nor saved, so they start over
     * whenever the entity is recreated or reloaded.
     */
    @Nullable
    private ResourceLocation skinLocation;
    private boolean updatingSkin;
    private boolean slimSkin;

    public SpiritEntity(EntityType<? extends SpiritEntity> type, Level level) {
        super(type, level);
    }

    /** Which items of the join-time snapshot a revive gives back: every real stack. */
    public static boolean shouldRecoverItemFromSpirit(ItemStack stack) {
        // Null and empty stacks are left out, and every other stack counts whatever its item is.
        // For example, an empty slot gives false and a single stick gives true.
        return stack != null && !stack.m_41619_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The profile entry must be defined here, with an empty default, before the getter and
        // setter can read or write it.
        this.f_19804_.m_135372_(GAME_PROFILE, Optional.empty());
    }

    @Override
    public Optional<GameProfile> getGameProfile() {
        return this.f_19804_.m_135370_(GAME_PROFILE);
    }

    @Override
    public void setGameProfile(@Nullable GameProfile profile) {
        this.f_19804_.m_135381_(GAME_PROFILE, Optional.ofNullable(profile));
    }

    @Override
    public Optional<ResourceLocation> getSkinLocation() {
        return Optional.ofNullable(this.skinLocation);
    }

    @Override
    public void setSkinLocation(ResourceLocation location) {
        this.skinLocation = location;
    }

    @Override
    public boolean isUpdatingSkin() {
        return this.updatingSkin;
    }

    @Override
    public void startUpdatingSkin() {
        this.updatingSkin = true;
    }

    @Override
    public void stopUpdatingSkin() {
        this.updatingSkin = false;
    }

    @Override
    public boolean hasSlimSkin() {
        return this.slimSkin;
    }

    @Override
    public void setSlimSkin(boolean slim) {
        this.slimSkin = slim;
    }

    public List<ItemStack> getItems() {
        return this.items;
    }

    public void setItems(List<ItemStack> items) {
        this.items.clear();
        // Clears the list first, so this replaces the contents and never appends. Each stack is
        // copied, so the caller can keep changing its own stacks without touching the spirit.
        items.forEach(stack -> this.items.add(stack.m_41777_()));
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

    /** The player carries the spirit: it rides them until it is handed to an extractor. */
    public void putInPlayersHand(Player player) {
        // The true flag forces the ride past the usual may-ride checks. The spirit stays on the
        // player until something dismounts it.
        this.m_7998_(player, true);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only out-of-world damage reaches the normal hurt handling, so the spirit can still be
        // lost to the void. Every other source is refused and returns false.
        return source == DamageSource.f_19317_ && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6785_(double distance) {
        // Returns false for any distance, so the spirit is never despawned for being far from
        // players.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The profile is written only when present, and loading treats a missing key as no
        // profile.
        this.getGameProfile().ifPresent(profile -> tag.m_128365_("GameProfile", NbtUtils.m_129230_(new CompoundTag(), profile)));
        ListTag list = new ListTag();
        // Stacks are written in list order, empty ones included. Loading drops empty stacks, so a
        // save and reload can shorten the list.
        this.items.forEach(stack -> list.add(stack.m_41739_(new CompoundTag())));
        tag.m_128365_("Items", list);
        tag.m_128405_("VaultLevel", this.vaultLevel);
        tag.m_128405_("PlayerLevel", this.playerLevel);
        tag.m_128379_("Recyclable", this.recyclable);
        tag.m_128350_("RescuedBonus", this.rescuedBonus);
        if (this.inventorySnapshot != null) {
            tag.m_128365_("InventorySnapshot", this.inventorySnapshot.serializeNBT());
        }
        if (this.joinInventorySnapshot != null) {
            tag.m_128365_("JoinInventorySnapshot", this.joinInventorySnapshot.serializeNBT());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.setGameProfile(tag.m_128441_("GameProfile") ? NbtUtils.m_129228_(tag.m_128469_("GameProfile")) : null);
        this.items.clear();
        // Only compound entries are read. A missing Items key, or one of another type, gives an
        // empty list and no items.
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) {
                this.items.add(stack);
            }
        }
        // A tag without these keys still loads, with zero levels, not recyclable and no bonus.
        this.vaultLevel = tag.m_128451_("VaultLevel");
        this.playerLevel = tag.m_128451_("PlayerLevel");
        this.recyclable = tag.m_128471_("Recyclable");
        this.rescuedBonus = tag.m_128457_("RescuedBonus");
        this.inventorySnapshot = readSnapshot(tag, "InventorySnapshot");
        this.joinInventorySnapshot = readSnapshot(tag, "JoinInventorySnapshot");
    }

    @Nullable
    private static InventorySnapshot readSnapshot(CompoundTag tag, String key) {
        if (!tag.m_128441_(key)) {
            return null;
        }
        InventorySnapshot snapshot = new InventorySnapshot();
        snapshot.deserializeNBT(tag.m_128469_(key));
        return snapshot;
    }
}
