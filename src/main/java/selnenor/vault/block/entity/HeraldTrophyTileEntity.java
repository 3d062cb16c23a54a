/*
 * Stores the trophy owner's UUID and name, a time and a difficulty, and reads and writes them
 * under the public NBT_ keys. writeToEntityTag is the only writer and the block save uses it too,
 * so a tag made for the item and the block's own save share one shape. The full saved state also
 * serves as the client update tag.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A placed Herald trophy: who won it, in what time and at which difficulty. The same keys are used
 * in the trophy item's BlockEntityTag, so the data survives breaking and placing.
 */
public class HeraldTrophyTileEntity extends BlockEntity {
    public static final String NBT_OWNER_UUID = "OwnerUUID";
    public static final String NBT_OWNER_NAME = "OwnerName";
    public static final String NBT_TIME = "Time";
    public static final String NBT_DIFFICULTY = "Difficulty";

    @Nullable
    private UUID ownerUUID;
    /**
     * Empty rather than null when no name is stored, matching what loading an absent key gives.
     */
    private String ownerNickname = "";
    private int time;
    @Nullable
    private String difficulty;

    public HeraldTrophyTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.HERALD_TROPHY_TILE_ENTITY, pos, state);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    public String getOwnerNickname() {
        return this.ownerNickname;
    }

    public int getTime() {
        return this.time;
    }

    @Nullable
    public String getDifficulty() {
        return this.difficulty;
    }

    /** Writes the trophy data under the item keys. */
    public void writeToEntityTag(CompoundTag tag) {
        // The UUID is stored as a string; an absent owner is left out rather than written empty.
        if (this.ownerUUID != null) {
            tag.m_128359_(NBT_OWNER_UUID, this.ownerUUID.toString());
        }
        tag.m_128359_(NBT_OWNER_NAME, this.ownerNickname);
        tag.m_128405_(NBT_TIME, this.time);
        if (this.difficulty != null) {
            tag.m_128359_(NBT_DIFFICULTY, this.difficulty);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // An absent key reads as an empty string, which means no owner; a non-empty string that is
        // not a UUID makes UUID.fromString throw.
        String uuid = tag.m_128461_(NBT_OWNER_UUID);
        this.ownerUUID = uuid.isEmpty() ? null : UUID.fromString(uuid);
        this.ownerNickname = tag.m_128461_(NBT_OWNER_NAME);
        this.time = tag.m_128451_(NBT_TIME);
        // Checked with m_128441_ so an absent difficulty stays null instead of becoming an empty
        // string.
        this.difficulty = tag.m_128441_(NBT_DIFFICULTY) ? tag.m_128461_(NBT_DIFFICULTY) : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Delegating keeps the block save and the item tag on one format.
        this.writeToEntityTag(tag);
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
