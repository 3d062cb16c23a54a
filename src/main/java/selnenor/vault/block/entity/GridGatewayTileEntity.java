package selnenor.vault.block.entity;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.GridGatewayUpdateEvent;
import selnenor.vault.init.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The grid gateway's tile: it marks the gateway for rendering and shows how many bingos the
 * vault's objective has completed, which it asks for on every server tick.
 */
public class GridGatewayTileEntity extends BlockEntity implements GridGatewayUpdateEvent.Gateway {
    private static final String COMPLETED_BINGOS_KEY = "CompletedBingos";

    private int completedBingos;

    public GridGatewayTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GRID_GATEWAY_TILE_ENTITY, pos, state);
    }

    /**
     * The objective of the gateway's vault answers through setCompletedBingos.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, GridGatewayTileEntity tile) {
        if (!level.m_5776_()) {
            CommonEvents.GRID_GATEWAY_UPDATE.invoke(level, tile);
        }
    }

    /**
     * A changed count is saved and sent to the clients.
     */
    @Override
    public void setCompletedBingos(int completedBingos) {
        if (this.completedBingos != completedBingos) {
            this.completedBingos = completedBingos;
            this.m_6596_();
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.completedBingos = tag.m_128451_(COMPLETED_BINGOS_KEY);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(COMPLETED_BINGOS_KEY, this.completedBingos);
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * The gateway's tint: a hue that cycles every ten seconds, each gateway offset by its
     * position so neighbours shimmer out of step. Only tint index 0 is coloured.
     */
    public int getTintColor(int tintIndex, GridGatewayTileEntity tile) {
        if (tintIndex != 0) {
            return 0xFFFFFF;
        }
        float offset = (Math.floorMod(tile.f_58858_.hashCode(), 1000)) / 1000.0F;
        float hue = (System.currentTimeMillis() % 10000L) / 10000.0F + offset;
        return java.awt.Color.HSBtoRGB(hue - (float) Math.floor(hue), 0.6F, 1.0F) & 0xFFFFFF;
    }
}
