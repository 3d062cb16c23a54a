/*
 * Holds one offered item and counts it down on the server, one step per tick. The first tick sets
 * the consuming flag and plays a sound. Once the count has run out, the item and its placer are
 * cleared with a second sound, and a DivineAltarConsumeMessage goes to every player tracking the
 * chunk. Each server tick with an item pushes the full state to clients through the update tag,
 * which is how tickClient sees the consuming flag and spawns particles. The countdown, the flag
 * and the placer are all saved, so a reload resumes mid-countdown.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DivineAltarConsumeMessage;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

/**
 * A divine altar's offering. An item placed on it is taken by the altar's god after a countdown of
 * MAX_CONSUME_TICKS: the offering is used up with a sound and a burst of particles.
 */
public class DivineAltarTileEntity extends BlockEntity {
    /**
     * The countdown runs from this value down to zero, one step per server tick, and the item goes
     * on the tick after it reaches zero: 41 ticks after a fresh start.
     */
    public static final int MAX_CONSUME_TICKS = 40;

    private ItemStack heldItem = ItemStack.f_41583_;
    @Nullable
    private UUID itemPlacedBy;
    public int ticksToConsume = MAX_CONSUME_TICKS;
    public boolean consuming;

    public DivineAltarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.DIVINE_ALTAR_TILE_ENTITY, pos, state);
    }

    public ItemStack getHeldItem() {
        return this.heldItem;
    }

    public void setHeldItem(ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    @Nullable
    public UUID getItemPlacedBy() {
        return this.itemPlacedBy;
    }

    public void setItemPlacedBy(@Nullable UUID itemPlacedBy) {
        this.itemPlacedBy = itemPlacedBy;
    }

    public static void tickClient(Level level, BlockPos pos, BlockState state, DivineAltarTileEntity tile) {
        // About one client tick in three while consuming spawns a particle rising from above the
        // altar.
        if (tile.consuming && level.f_46441_.nextInt(3) == 0) {
            level.m_7106_(ParticleTypes.f_123760_, pos.m_123341_() + 0.5D, pos.m_123342_() + 1.2D, pos.m_123343_() + 0.5D,
                    (level.f_46441_.nextDouble() - 0.5D) * 0.5D, 0.2D, (level.f_46441_.nextDouble() - 0.5D) * 0.5D);
        }
    }

    public static void tickServer(Level level, BlockPos pos, BlockState state, DivineAltarTileEntity tile) {
        // An empty altar neither counts down nor sends updates.
        if (tile.heldItem.m_41619_()) {
            return;
        }
        if (tile.ticksToConsume > 0) {
            // The start sound plays once per offering, because consuming stays true until the
            // reset branch.
            if (!tile.consuming) {
                tile.consuming = true;
                level.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            tile.ticksToConsume--;
        } else {
            // Back to the idle state, so the next offering gets a full countdown and a fresh start
            // sound.
            tile.ticksToConsume = MAX_CONSUME_TICKS;
            tile.consuming = false;
            tile.heldItem = ItemStack.f_41583_;
            tile.itemPlacedBy = null;
            level.m_5594_(null, pos, SoundEvents.f_11871_, SoundSource.BLOCKS, 1.0F, 1.0F);
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(pos)), new DivineAltarConsumeMessage(pos));
        }
        // Runs on every tick that has an item, the resetting tick included, so clients receive
        // both the countdown and the emptied altar; flag 3 notifies neighbours and sends the
        // change to clients.
        tile.m_6596_();
        level.m_7260_(pos, state, state, 3);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.heldItem = ItemStack.m_41712_(tag.m_128469_("HeldItem"));
        this.itemPlacedBy = tag.m_128403_("ItemPlacedBy") ? tag.m_128342_("ItemPlacedBy") : null;
        // A save without the count starts a full countdown.
        this.ticksToConsume = tag.m_128441_("TicksToConsume") ? tag.m_128451_("TicksToConsume") : MAX_CONSUME_TICKS;
        this.consuming = tag.m_128471_("Consuming");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("HeldItem", this.heldItem.m_41739_(new CompoundTag()));
        // Only written when someone is set, matching the m_128403_ check on load.
        if (this.itemPlacedBy != null) {
            tag.m_128362_("ItemPlacedBy", this.itemPlacedBy);
        }
        tag.m_128405_("TicksToConsume", this.ticksToConsume);
        tag.m_128379_("Consuming", this.consuming);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full saved state, so the held item, the countdown and the flag all
        // reach the client.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
