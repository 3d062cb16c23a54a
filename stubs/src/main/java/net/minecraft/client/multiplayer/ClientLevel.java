// Stand-in for Minecraft 1.18.2: net.minecraft.client.multiplayer.ClientLevel (only what the mod uses; the chunks the
// server sends it are read from the server's level of the same dimension, as they stand, and block entity updates
// reach the copies made from them, which tick on the client).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.server.ServerLifecycleHooks;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final List<Entity> entities = new ArrayList<>();
    /** The client's copy of each server block entity it was sent, made from its update tag. */
    private final Map<BlockEntity, BlockEntity> received = new WeakHashMap<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, new net.minecraft.world.level.GameRules(), true);
        this.connection = connection;
    }

    public Iterable<Entity> m_104735_() {
        return this.entities;
    }

    // The players in the level; on the client every player is a client player.
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Player player : super.m_6907_()) {
            if (player instanceof AbstractClientPlayer clientPlayer) {
                players.add(clientPlayer);
            }
        }
        return players;
    }

    // Where the client has set no block of its own, it has the block the server sent with the chunk.
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = super.m_8055_(pos);
        Level server = this.serverLevel();
        return state.m_60795_() && server != null ? server.m_8055_(pos) : state;
    }

    // A sent block's block entity, as the chunk data builds it on the client: a new one loaded from the update tag.
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        Level server = this.serverLevel();
        if (server == null || !super.m_8055_(pos).m_60795_()) {
            return super.m_7702_(pos);
        }
        BlockEntity sent = server.m_7702_(pos);
        BlockEntity copy = sent == null ? null : this.received.get(sent);
        if (sent != null && copy == null && sent.m_58900_().m_60734_() instanceof EntityBlock block
                && (copy = block.m_142194_(sent.m_58899_(), sent.m_58900_())) != null) {
            copy.m_142339_(this);
            copy.handleUpdateTag(sent.m_5995_());
            this.received.put(sent, copy);
        }
        return copy;
    }

    // The client's block entities tick, and so do its copies of those the server sent, through the client's ticker.
    @Override
    @SuppressWarnings("unchecked")
    public void m_46463_() {
        super.m_46463_();
        Level server = this.serverLevel();
        for (BlockEntity sent : server == null ? List.<BlockEntity>of() : server.blockEntities()) {
            BlockEntity copy = super.m_8055_(sent.m_58899_()).m_60795_() ? this.m_7702_(sent.m_58899_()) : null;
            BlockEntityTicker<BlockEntity> ticker = copy == null ? null : ((EntityBlock) copy.m_58900_().m_60734_())
                    .m_142354_(this, copy.m_58900_(), (BlockEntityType<BlockEntity>) copy.m_58903_());
            if (ticker != null) {
                ticker.m_155252_(this, copy.m_58899_(), copy.m_58900_(), copy);
            }
        }
    }

    /** The block entity data the server sends when a block is updated: the client's copy, once it has one, loads it. */
    public void receiveBlockEntityData(BlockEntity sent, ClientboundBlockEntityDataPacket packet) {
        BlockEntity copy = this.received.get(sent);
        if (copy != null) {
            copy.onDataPacket(this.connection.m_6198_(), packet);
        }
    }

    private Level serverLevel() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129880_(this.m_46472_());
    }
}
