/*
 * Block entity for a wardrobe that stores an owner, a skin name and a map from equipment slot to
 * unique gear key, and saves them under "Owner", "DisplaySkinName" and "DisplayedUniques". As a
 * MenuProvider it opens a UniqueWardrobeContainer and tells it whether the player is the owner.
 * When a tag is loaded while m_5776_ holds for the level, a SkinProfile created on first use is
 * refreshed from the skin name. The sync tag is the full tag from m_187482_, and handleUpdateTag
 * reuses the load path, so both sides read one format.
 */
package selnenor.vault.block.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.container.UniqueWardrobeContainer;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.SkinProfile;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class UniqueWardrobeTileEntity extends BlockEntity implements MenuProvider {
    private UUID owner;
    /**
     * Never null: setDisplaySkinName turns null into "", and the save writes it without a check.
     */
    private String displaySkinName = "";
    private Map<EquipmentSlot, ResourceLocation> displayedUniques = new EnumMap<>(EquipmentSlot.class);

    @OnlyIn(Dist.CLIENT)
    private SkinProfile skinProfile;

    public UniqueWardrobeTileEntity(BlockPos pWorldPosition, BlockState state) {
        super(ModBlocks.UNIQUE_WARDROBE_ENTITY, pWorldPosition, state);
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        this.m_6596_();
    }

    public String getDisplaySkinName() {
        return displaySkinName;
    }

    public void setDisplaySkinName(String skinName) {
        this.displaySkinName = skinName != null ? skinName : "";
        this.m_6596_();
    }

    public Map<EquipmentSlot, ResourceLocation> getDisplayedUniques() {
        return displayedUniques;
    }

    public void setDisplayedUniques(Map<EquipmentSlot, ResourceLocation> uniques) {
        // A new map is always built, and an empty argument gets a fresh EnumMap because copying an
        // empty map that is not an EnumMap would throw IllegalArgumentException; later changes to
        // the caller's map do not reach this one.
        this.displayedUniques = uniques.isEmpty() ? new EnumMap<>(EquipmentSlot.class) : new EnumMap<>(uniques);
        this.m_6596_();
    }

    @OnlyIn(Dist.CLIENT)
    public SkinProfile getSkinProfile() {
        if (skinProfile == null) {
            skinProfile = new SkinProfile();
        }
        return skinProfile;
    }

    public static boolean isInCollectionPool(ResourceLocation uniqueKey) {
        // True only when a "collection" pool exists in the unique gear config and contains the
        // key.
        Map<ResourceLocation, WeightedList<ResourceLocation>> pools = ModConfigs.UNIQUE_GEAR.getPools();
        WeightedList<ResourceLocation> collectionPool = pools.get(VaultMod.id("collection"));
        return collectionPool != null && collectionPool.containsKey(uniqueKey);
    }

    public void sendUpdates() {
        if (this.f_58857_ == null) {
            return;
        }
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.m_6596_();
    }

    public boolean stillValid(Player player) {
        if (this.f_58857_ == null || this.f_58857_.m_7702_(this.f_58858_) != this) {
            return false;
        }
        // Measures from the block's centre, offset by 0.5 on each axis, against a limit of 64.0.
        return player.m_20275_(this.f_58858_.m_123341_() + 0.5D, this.f_58858_.m_123342_() + 0.5D, this.f_58858_.m_123343_() + 0.5D) <= 64.0;
    }

    @Override
    public Component m_5446_() {
        return new TextComponent("Unique Safe");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
        if (this.m_58904_() == null) {
            return null;
        }
        // Compares the player's UUID with the stored owner, so a wardrobe with no owner opens as
        // not owned for everyone.
        boolean isOwner = player.m_142081_().equals(this.owner);
        return new UniqueWardrobeContainer(windowId, this.m_58904_(), this.m_58899_(), playerInventory, isOwner);
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // The owner is read only when m_128403_ holds for "Owner"; otherwise the previous owner is
        // kept.
        if (tag.m_128403_("Owner")) {
            this.owner = tag.m_128342_("Owner");
        }

        this.displaySkinName = tag.m_128461_("DisplaySkinName");

        // Cleared first so that slots missing from the tag are dropped and not kept from an
        // earlier load.
        this.displayedUniques.clear();
        if (tag.m_128441_("DisplayedUniques")) {
            CompoundTag slotsTag = tag.m_128469_("DisplayedUniques");
            for (String slotName : slotsTag.m_128431_()) {
                // An entry whose parsing throws IllegalArgumentException is skipped, while the
                // rest of the entries still load.
                try {
                    EquipmentSlot slot = EquipmentSlot.m_20747_(slotName);
                    ResourceLocation key = new ResourceLocation(slotsTag.m_128461_(slotName));
                    this.displayedUniques.put(slot, key);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        if (this.f_58857_ != null && this.f_58857_.m_5776_()) {
            this.getSkinProfile().updateSkin(this.displaySkinName);
        }
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }

        tag.m_128359_("DisplaySkinName", this.displaySkinName);

        CompoundTag slotsTag = new CompoundTag();
        // Slots are saved under the name from m_20751_ and read back through
        // EquipmentSlot.m_20747_, so both must stay matched.
        this.displayedUniques.forEach((slot, uniqueKey) -> slotsTag.m_128359_(slot.m_20751_(), uniqueKey.toString()));
        tag.m_128365_("DisplayedUniques", slotsTag);
    }

    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Runs the full load, so the client rebuilds its uniques and refreshes the skin from the
        // synced tag.
        this.m_142466_(tag);
    }

    @Override
    @Nullable
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }
}
