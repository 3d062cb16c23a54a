/*
 * Shows one handed-in item, which setHeldItem copies in, and counts it down each tick on whichever
 * side ticks it. Only the server removes the item at zero: it resets the count, sends a
 * ScavengerAltarConsumeMessage to players tracking the chunk and pushes the new state to clients.
 * ticksToConsumeOld trails ticksToConsume by one tick. The hover card object lives as long as the
 * tile, and its bounds widen the render box.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ScavengerAltarConsumeMessage;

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
import net.minecraftforge.network.PacketDistributor;

/**
 * The scavenger altar where a hunt is delivered. It shows the item being handed in, which shrinks
 * away over MAX_CONSUME_TICKS, and carries the hover card of the shared hunt.
 */
public class ScavengerAltarTileEntity extends BlockEntity {
    public static final int MAX_CONSUME_TICKS = 40;

    private final HoverTextFocus hoverText = new HoverTextFocus();
    private ItemStack heldItem = ItemStack.f_41583_;
    public int ticksToConsume = MAX_CONSUME_TICKS;
    /**
     * Copied from ticksToConsume at the very start of every tick, so it holds the previous tick's
     * value.
     */
    public int ticksToConsumeOld = MAX_CONSUME_TICKS;

    public ScavengerAltarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SCAVENGER_ALTAR_TILE_ENTITY, pos, state);
    }

    public ItemStack getHeldItem() {
        return this.heldItem;
    }

    /** Shows the stack on the altar and starts its consume countdown. */
    public void setHeldItem(ItemStack stack) {
        // A copy, so later changes to the caller's stack do not show on the altar.
        this.heldItem = stack.m_41777_();
        this.ticksToConsume = MAX_CONSUME_TICKS;
        this.ticksToConsumeOld = MAX_CONSUME_TICKS;
        this.sendUpdates();
    }

    public HoverTextFocus getHoverText() {
        return this.hoverText;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ScavengerAltarTileEntity tile) {
        // Updated even while the altar is empty, so after a consume both counts settle at
        // MAX_CONSUME_TICKS.
        tile.ticksToConsumeOld = tile.ticksToConsume;
        if (tile.heldItem.m_41619_()) {
            return;
        }
        // Starting from 40, the count reaches zero after 40 ticks and the item goes on the next
        // server tick; a client that reaches zero stays there until the server's update arrives.
        if (tile.ticksToConsume > 0) {
            tile.ticksToConsume--;
        } else if (!level.m_5776_()) {
            tile.heldItem = ItemStack.f_41583_;
            tile.ticksToConsume = MAX_CONSUME_TICKS;
            sendConsumeParticles(level, pos);
            tile.sendUpdates();
        }
    }

    /** Sends the consume burst to every player tracking the altar's chunk. */
    public static void sendConsumeParticles(Level level, BlockPos pos) {
        // Only the server sends, so a call on the client does nothing.
        if (level.m_5776_()) {
            return;
        }
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(pos)), new ScavengerAltarConsumeMessage(pos));
    }

    public void sendUpdates() {
        this.m_6596_();
        // Guarded because the level can be null; the tile is still marked changed in that case.
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    public AABB getRenderBoundingBox() {
        return HoverTextFocus.renderBoxWithCard(this.f_58858_);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.heldItem = ItemStack.m_41712_(tag.m_128469_("HeldItem"));
        // A save without the count starts a full countdown; ticksToConsumeOld is not stored and
        // catches up on the next tick.
        this.ticksToConsume = tag.m_128441_("TicksToConsume") ? tag.m_128451_("TicksToConsume") : MAX_CONSUME_TICKS;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("HeldItem", this.heldItem.m_41739_(new CompoundTag()));
        tag.m_128405_("TicksToConsume", this.ticksToConsume);
    }

    @Override
    public CompoundTag m_5995_() {
        // The full saved state, so clients get the item and its count.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
