/*
 * Holds a shop pedestal's offer item and its price, stored in NBT under Offer, Currency and
 * Initialized. setOffer is the one mutator: it replaces both values, sets the initialized flag
 * and, when the tile sits in a level, calls m_7260_ on it. Readers get the offer stack as held and
 * the price as one stack built by the oversized currency.
 */
package selnenor.vault.block.entity;

import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A shop pedestal's offer: the item sold and its price (an oversized stack, as a price may pass a
 * stack). It counts as initialized once an offer is set.
 */
public class ShopPedestalBlockTile extends BlockEntity {
    /**
     * Created once per tile and only handed out by getHoverText; this class never replaces it.
     */
    private final HoverTextFocus hoverText = new HoverTextFocus();
    /**
     * Empty until setOffer or a load replaces it, as with the currency below.
     */
    private ItemStack offer = ItemStack.f_41583_;
    private OverSizedItemStack currency = OverSizedItemStack.EMPTY;
    private boolean initialized;

    public ShopPedestalBlockTile(BlockPos pos, BlockState state) {
        super(ModBlocks.SHOP_PEDESTAL_TILE_ENTITY, pos, state);
    }

    public void setOffer(ItemStack offer, OverSizedItemStack currency) {
        this.offer = offer;
        this.currency = currency;
        this.initialized = true;
        this.m_6596_();
        // A tile not yet in a level has no level, so the notify step is skipped; the new offer is
        // still stored and written on save.
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public ItemStack getOfferStack() {
        return this.offer;
    }

    /** The price as one stack with its full count. */
    public ItemStack getCurrencyStack() {
        return this.currency.overSizedStack();
    }

    public HoverTextFocus getHoverText() {
        return this.hoverText;
    }

    public AABB getRenderBoundingBox() {
        // Uses the box HoverTextFocus builds around this position, not the block's own bounds.
        return HoverTextFocus.renderBoxWithCard(this.f_58858_);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ShopPedestalBlockTile tile) {
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.offer = ItemStack.m_41712_(tag.m_128469_("Offer"));
        this.currency = OverSizedItemStack.deserialize(tag.m_128469_("Currency"));
        // A tag without Initialized reads as false, so such a pedestal loads as uninitialized even
        // if its stacks are set.
        this.initialized = tag.m_128471_("Initialized");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Offer", this.offer.m_41739_(new CompoundTag()));
        tag.m_128365_("Currency", this.currency.serialize());
        tag.m_128379_("Initialized", this.initialized);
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
