/*
 * Holds a cauldron's owner and a client-visible copy of that owner's demanded item, remaining
 * amount and multiplier. The setters mark the entity changed and, when a level is present, push a
 * block update. m_183515_ and m_142466_ save and restore the fields, and the same tag reaches
 * clients through m_5995_ and getUpdatePacket.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class GreedCauldronTileEntity extends BlockEntity {
    private static final String OWNER_UUID_KEY = "OwnerUuid";

    private UUID ownerUuid;
    @Nullable
    private Item demandedItem;
    private int remainingAmount;
    /**
     * Starts at 1.0; m_142466_ also restores 1.0 when the tag has no Multiplier key.
     */
    private double multiplier = 1.0D;

    public GreedCauldronTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GREED_CAULDRON_TILE_ENTITY, pos, state);
    }

    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        this.m_6596_();

        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    /** Mirrors the owner's demand from PlayerGreedCauldronData so the renderer can show it. */
    public void syncFromSavedData(@Nullable Item demandedItem, int remainingAmount, double multiplier) {
        this.demandedItem = demandedItem;
        this.remainingAmount = remainingAmount;
        this.multiplier = multiplier;
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    @Nullable
    public Item getDemandedItem() {
        return this.demandedItem;
    }

    public int getRemainingAmount() {
        return this.remainingAmount;
    }

    public double getMultiplier() {
        return this.multiplier;
    }

    /**
     * An unowned cauldron (null owner) answers false for every player, so it is never treated as
     * someone else's.
     */
    public boolean isOwnedBySomeoneOtherThan(UUID playerUuid) {
        return this.ownerUuid != null && !this.ownerUuid.equals(playerUuid);
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        if (this.ownerUuid != null) {
            tag.m_128362_(OWNER_UUID_KEY, this.ownerUuid);
        }
        // An item without a registry name is not written, so after a reload demandedItem becomes
        // null.
        if (this.demandedItem != null && this.demandedItem.getRegistryName() != null) {
            tag.m_128359_("DemandedItem", this.demandedItem.getRegistryName().toString());
        }
        tag.m_128405_("RemainingAmount", this.remainingAmount);
        tag.m_128347_("Multiplier", this.multiplier);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // Missing keys restore to null, so a tag saved before an owner was set leaves the cauldron
        // unowned.
        this.ownerUuid = tag.m_128403_(OWNER_UUID_KEY) ? tag.m_128342_(OWNER_UUID_KEY) : null;
        this.demandedItem = tag.m_128441_("DemandedItem")
                ? net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(tag.m_128461_("DemandedItem")))
                : null;
        this.remainingAmount = tag.m_128451_("RemainingAmount");
        this.multiplier = tag.m_128441_("Multiplier") ? tag.m_128459_("Multiplier") : 1.0D;
    }

    @NotNull
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Builds the packet from m_187482_, the same source m_5995_ uses, so initial data and
        // later updates carry identical fields.
        return ClientboundBlockEntityDataPacket.m_195642_(this, BlockEntity::m_187482_);
    }

    @Override
    @NotNull
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_183216_() {
        return this.getUpdatePacket();
    }
}
