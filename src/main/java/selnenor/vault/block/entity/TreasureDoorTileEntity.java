/*
 * Stores a treasure door's generated room bounds and a one-way opened flag. On the server, tick
 * sets opened on the first tick the block state's open property is true, and nothing here clears
 * it. Subclasses set the bounds through setGeneratedBounds. Both values are saved, and the update
 * tag carries the full saved data to clients.
 */
package selnenor.vault.block.entity;

import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A treasure door. It remembers the box of the room generated behind it (saved as
 * "GeneratedBounds"), and whether it has been opened, which it notes on the first tick it
 * stands open.
 */
public class TreasureDoorTileEntity extends BlockEntity {
    private static final String BOUNDS_KEY = "GeneratedBounds";
    private static final String OPENED_KEY = "Opened";

    @Nullable
    private BlockCuboid generatedBounds;
    private boolean opened;

    public TreasureDoorTileEntity(BlockPos pos, BlockState state) {
        this(ModBlocks.TREASURE_DOOR_TILE_ENTITY, pos, state);
    }

    protected TreasureDoorTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TreasureDoorTileEntity tile) {
        // Skips the client, doors already marked opened, and states without or with a false open
        // property; closing the door later leaves opened true.
        if (level.m_5776_() || tile.opened || !state.m_61138_(DoorBlock.f_52727_) || !state.m_61143_(DoorBlock.f_52727_)) {
            return;
        }
        tile.opened = true;
        tile.m_6596_();
    }

    public boolean wasOpened() {
        return this.opened;
    }

    @Nullable
    public BlockCuboid getGeneratedBounds() {
        return this.generatedBounds;
    }

    protected void setGeneratedBounds(@Nullable BlockCuboid bounds) {
        this.generatedBounds = bounds;
        this.m_6596_();
    }

    public AABB getRenderBoundingBox() {
        // A 3×3×3 block cube centred on the door's block.
        return new AABB(this.f_58858_).m_82400_(1.0D);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Tag type 11 is an int array; an array whose length is not six reads as no bounds.
        if (tag.m_128425_(BOUNDS_KEY, 11)) {
            int[] box = tag.m_128465_(BOUNDS_KEY);
            this.generatedBounds = box.length == 6 ? BlockCuboid.of(box[0], box[1], box[2], box[3], box[4], box[5]) : null;
        } else {
            this.generatedBounds = null;
        }
        this.opened = tag.m_128471_(OPENED_KEY);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.generatedBounds != null) {
            // Stored as min x, y, z, then max x, y, z, the index order load reads back.
            tag.m_128385_(BOUNDS_KEY, new int[] {
                    this.generatedBounds.getMinX(), this.generatedBounds.getMinY(), this.generatedBounds.getMinZ(),
                    this.generatedBounds.getMaxX(), this.generatedBounds.getMaxY(), this.generatedBounds.getMaxZ() });
        }
        tag.m_128379_(OPENED_KEY, this.opened);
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
