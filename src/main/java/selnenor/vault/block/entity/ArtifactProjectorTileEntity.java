/*
 * Tracks which numbered artifacts are in the projector as one boolean per number, at index number
 * minus one. Placing the last missing one sets completed; consume then starts a countdown that
 * tickServer runs down, after which every slot is cleared and the owner's greed data is marked as
 * having completed artifacts. Each change goes through sync, and the full state is saved and sent
 * to clients, where tickClient shows particles while consuming.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.VaultArtifactBlock;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.PlayerGreedData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The artifact projector. Its owner places the 25 vault artifacts in it, each number once; with all
 * of them in place it is completed. Using a completed projector consumes the set over
 * CONSUME_TICKS, after which the owner has completed the artifacts.
 */
public class ArtifactProjectorTileEntity extends BlockEntity {
    private static final int CONSUME_TICKS = 100;

    @Nullable
    private UUID owner;
    /**
     * Slot i holds artifact number i + 1; the array length sets how many artifacts complete the
     * set.
     */
    private final boolean[] placed = new boolean[VaultArtifactBlock.ARTIFACT_COUNT];
    public boolean completed;
    public boolean consuming;
    private int consumeTicks;

    public ArtifactProjectorTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ARTIFACT_PROJECTOR_ENTITY, pos, state);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        this.sync();
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    public boolean isPlaced(int order) {
        // Numbers outside 1 to the slot count return false instead of indexing out of range.
        return order >= 1 && order <= this.placed.length && this.placed[order - 1];
    }

    public int getPlacedCount() {
        int count = 0;
        for (boolean slot : this.placed) {
            count += slot ? 1 : 0;
        }
        return count;
    }

    /** Takes the held artifact into its place, unless that number is already there. */
    public void tryPlaceArtifact(ServerLevel level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        int order = VaultArtifactBlock.getArtifactOrder(held);
        // Any number outside 1 to the slot count is ignored without a message.
        if (order < 1 || order > this.placed.length) {
            return;
        }
        if (this.placed[order - 1]) {
            player.m_5661_(new TextComponent("Artifact #" + order + " is already in place"), true);
            return;
        }
        this.placed[order - 1] = true;
        // Creative players keep the artifact they placed.
        if (!player.m_7500_()) {
            held.m_41774_(1);
        }
        level.m_5594_(null, this.f_58858_, SoundEvents.f_12013_, SoundSource.BLOCKS, 1.0F, 1.0F);
        // The set completes only when every slot is filled; with five slots and four placed,
        // placing the fifth sets completed and plays the second sound.
        if (this.getPlacedCount() == this.placed.length) {
            this.completed = true;
            level.m_5594_(null, this.f_58858_, SoundEvents.f_11871_, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        this.sync();
    }

    /** Starts consuming a completed set; an incomplete projector tells how many are missing. */
    public void consume(Player player) {
        if (!this.completed) {
            player.m_5661_(new TextComponent((this.placed.length - this.getPlacedCount()) + " artifacts are still missing"), true);
            return;
        }
        // A projector with no owner can be consumed by anyone.
        if (this.owner != null && !this.owner.equals(player.m_142081_())) {
            player.m_5661_(new TextComponent("Only the projector's owner can consume the artifacts"), true);
            return;
        }
        this.consuming = true;
        // The countdown starts fresh at CONSUME_TICKS on every accepted call, even if consuming
        // was already running.
        this.consumeTicks = CONSUME_TICKS;
        this.sync();
    }

    public static void tickClient(Level level, BlockPos pos, BlockState state, ArtifactProjectorTileEntity tile) {
        if (tile.consuming) {
            level.m_7106_(ParticleTypes.f_123810_, pos.m_123341_() + level.f_46441_.nextDouble(), pos.m_123342_() + 1.0D,
                    pos.m_123343_() + level.f_46441_.nextDouble(), 0.0D, 0.1D, 0.0D);
        }
    }

    public static void tickServer(Level level, BlockPos pos, BlockState state, ArtifactProjectorTileEntity tile) {
        if (!tile.consuming) {
            return;
        }
        // The decrement comes first, so the set is used up on the CONSUME_TICKS-th server tick:
        // starting from 100, ticks take it to 99, 98 and so on, and the tick that reaches 0
        // finishes.
        if (--tile.consumeTicks > 0) {
            return;
        }
        tile.consuming = false;
        tile.completed = false;
        // Clearing the slots and flags lets the projector be filled again from scratch.
        java.util.Arrays.fill(tile.placed, false);
        if (tile.owner != null) {
            // With no owner the artifacts are still cleared but no player gets credit.
            PlayerGreedData.get().get(tile.owner).setCompletedArtifacts(true);
        }
        level.m_5594_(null, pos, SoundEvents.f_11871_, SoundSource.BLOCKS, 1.0F, 0.5F);
        tile.sync();
    }

    private void sync() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The owner is restored only when a UUID is stored under Owner; otherwise it is cleared.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        int[] orders = tag.m_128465_("Placed");
        java.util.Arrays.fill(this.placed, false);
        // A missing Placed array reads as empty, and numbers outside the slot range are skipped.
        for (int order : orders) {
            if (order >= 1 && order <= this.placed.length) {
                this.placed[order - 1] = true;
            }
        }
        // Completed is loaded as saved, not recomputed from the slots.
        this.completed = tag.m_128471_("Completed");
        this.consuming = tag.m_128471_("Consuming");
        this.consumeTicks = tag.m_128451_("ConsumeTicks");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        // Placed is written as the list of filled numbers, so slots 0 and 4 being set become the
        // array 1, 5.
        java.util.List<Integer> orders = new java.util.ArrayList<>();
        for (int i = 0; i < this.placed.length; i++) {
            if (this.placed[i]) {
                orders.add(i + 1);
            }
        }
        tag.m_128385_("Placed", orders.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128379_("Completed", this.completed);
        tag.m_128379_("Consuming", this.consuming);
        tag.m_128405_("ConsumeTicks", this.consumeTicks);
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
