/*
 * Stores the state of a pedestal block, a banked flag with an integer kind and a facing, saves it
 * to NBT and mirrors it to clients. bank and clear both go through setBanked, which marks the
 * block dirty and sends a block update only when the banked flag or the kind actually changes. The
 * update tag is the full saved tag, so clients receive all three values.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Pedestal tile holding whether something is banked on it, its kind and its facing. */
public class TemplePedestalBlockEntity extends BlockEntity {

    private boolean banked;
    private int bankedKind;
    /**
     * Stays SOUTH until bank or a load sets it.
     */
    private Direction facing = Direction.SOUTH;

    public TemplePedestalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TEMPLE_PEDESTAL_TILE_ENTITY, pos, state);
    }

    public boolean isBanked() {
        return this.banked;
    }

    public int getBankedKind() {
        return this.bankedKind;
    }

    public Direction getFacing() {
        return this.facing;
    }

    /** Marks the pedestal banked with the given kind, facing {@code facing}. */
    public void bank(int kind, Direction facing) {
        // Facing is written first but is not part of setBanked's change test, so banking again
        // with the same kind and a new facing updates the field without marking dirty or syncing.
        this.facing = facing;
        this.setBanked(true, kind);
    }

    /** Vacates the pedestal. */
    public void clear() {
        // Kind resets to 0, so a cleared pedestal compares equal to the default state and clearing
        // it again is a no-op.
        this.setBanked(false, 0);
    }

    private void setBanked(boolean banked, int kind) {
        // An unchanged state returns before marking dirty, so repeated bank or clear calls send no
        // update.
        if (this.banked == banked && this.bankedKind == kind) {
            return;
        }

        this.banked = banked;
        this.bankedKind = kind;

        this.m_6596_();
        // Only the side where f_46443_ is false sends the update; the client copy is changed only
        // locally.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            // send the new state to clients
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        this.banked = nbt.m_128471_("banked");
        this.bankedKind = nbt.m_128451_("bankedKind");
        // Facing is stored as the integer from m_122416_ and read back through m_122407_.
        this.facing = Direction.m_122407_(nbt.m_128451_("facing"));
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128379_("banked", this.banked);
        nbt.m_128405_("bankedKind", this.bankedKind);
        nbt.m_128405_("facing", this.facing.m_122416_());
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag reuses the full saved tag, so clients get banked, bankedKind and facing
        // together.
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
