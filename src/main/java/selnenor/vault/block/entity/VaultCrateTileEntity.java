/*
 * Stores a placed crate's loot as oversized stacks, along with an optional bounty crate kind and
 * an optional greed cache tag. Each take returns what the crate held and leaves that part empty,
 * so loot and greed cache can be collected once. Only the kind reaches clients, through the update
 * tag, and setting the kind pushes a block update so clients pick up the change.
 */
package selnenor.vault.block.entity;

import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A placed crate's loot, kept as oversized stacks under "items" (the same layout the crate item
 * carries under BlockEntityTag), and for bounty crates the kind that picks their model.
 */
public class VaultCrateTileEntity extends BlockEntity {
    private static final String ITEMS_KEY = "items";
    private static final String KIND_KEY = "BountyCrateKind";
    private static final String GREED_KEY = "GreedCache";

    /**
     * Loading adds only non-empty stacks to this list.
     */
    private final List<OverSizedItemStack> loot = new ArrayList<>();
    @Nullable
    private String bountyCrateKind;
    /** A greed cache's tier, jackpot and reputation as its item carried them; paid once on opening. */
    @Nullable
    private CompoundTag greedCache;

    public VaultCrateTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_CRATE_TILE_ENTITY, pos, state);
    }

    public void setLoot(List<OverSizedItemStack> loot) {
        this.loot.clear();
        this.loot.addAll(loot);
        this.m_6596_();
    }

    /** Empties the crate and hands back what it held. */
    public List<OverSizedItemStack> takeLoot() {
        // The list is copied before it is cleared, so the returned list keeps the loot.
        List<OverSizedItemStack> taken = new ArrayList<>(this.loot);
        this.loot.clear();
        this.m_6596_();
        return taken;
    }

    public void setGreedCache(@Nullable CompoundTag greedCache) {
        this.greedCache = greedCache;
        this.m_6596_();
    }

    @Nullable
    public CompoundTag takeGreedCache() {
        CompoundTag taken = this.greedCache;
        // Returns null when there is no cache or it was already taken, and any later call also
        // returns null.
        this.greedCache = null;
        this.m_6596_();
        return taken;
    }

    @Nullable
    public String getBountyCrateKind() {
        return this.bountyCrateKind;
    }

    public void setBountyCrateKind(@Nullable String kind) {
        this.bountyCrateKind = kind;
        this.m_6596_();
        if (this.f_58857_ != null) {
            // Sends the unchanged state to clients so they fetch the new update tag and read the
            // kind from it.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The list is cleared first, so a reload replaces the loot instead of adding to it.
        this.loot.clear();
        // Reads only compound entries; a missing list reads as empty.
        ListTag list = tag.m_128437_(ITEMS_KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            OverSizedItemStack stack = OverSizedItemStack.deserialize(list.m_128728_(i));
            if (!stack.isEmpty()) {
                this.loot.add(stack);
            }
        }
        this.bountyCrateKind = tag.m_128441_(KIND_KEY) ? tag.m_128461_(KIND_KEY) : null;
        this.greedCache = tag.m_128441_(GREED_KEY) ? tag.m_128469_(GREED_KEY) : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        this.loot.forEach(stack -> list.add(stack.serialize()));
        tag.m_128365_(ITEMS_KEY, list);
        if (this.greedCache != null) {
            tag.m_128365_(GREED_KEY, this.greedCache);
        }
        if (this.bountyCrateKind != null) {
            tag.m_128359_(KIND_KEY, this.bountyCrateKind);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // Loot and greed cache are left out of the client tag, and only the kind is added.
        CompoundTag tag = super.m_5995_();
        if (this.bountyCrateKind != null) {
            tag.m_128359_(KIND_KEY, this.bountyCrateKind);
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        // The packet carries the update tag, which is how clients learn the kind.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
