// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ServerLevel (only what the mod uses; a block update sends
// the block entity's update packet to the joined client).
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

import javax.annotation.Nullable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Entity lookups here scan the level's whole entity list, and nothing is sent to remote players,
 * whereas Minecraft keeps indexes and network connections.
 */
public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        File dir = server.dimensionPath(dimension).resolve("data").toFile();
        dir.mkdirs();
        this.dataStorage = new DimensionDataStorage(dir);
    }

    // sendBlockUpdated: the block entity's update packet reaches the joined client.
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ClientLevel client = Minecraft.m_91087_().f_91073_;
        BlockEntity blockEntity = client != null && client.m_46472_() == this.m_46472_() && newState.m_155947_() ? this.m_7702_(pos) : null;
        if (blockEntity != null && blockEntity.m_183216_() instanceof ClientboundBlockEntityDataPacket packet) {
            net.minecraftforge.fml.util.thread.EffectiveSide.runAs(net.minecraftforge.fml.LogicalSide.CLIENT, () -> client.receiveBlockEntityData(blockEntity, packet));
        }
    }

    @Override
    public MinecraftServer m_142572_() {
        return this.server;
    }

    /** getChunkSource */
    @Override
    public ServerChunkCache m_7726_() {
        return this.chunkSource;
    }

    /** tryAddFreshEntityWithPassengers */
    public boolean m_47205_(Entity entity) {
        // Only the entity's own UUID is checked here, unlike Minecraft, which refuses if the
        // entity or any of its passengers is already loaded.
        if (this.m_8791_(entity.m_142081_()) != null) {
            return false;
        }
        this.m_7967_(entity);
        for (Entity passenger : entity.m_20197_()) {
            this.m_7967_(passenger);
        }
        return true;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return this.dataStorage;
    }

    /** players */
    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : this.entities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** getEntities(EntityTypeTest, Predicate): every entity of the level the test accepts and the filter passes. */
    public <T extends Entity> List<? extends T> m_143280_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, java.util.function.Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : this.entities()) {
            T cast = test.m_141992_(entity);
            if (cast != null && filter.test(cast)) {
                result.add(cast);
            }
        }
        return result;
    }

    /** getEntity(UUID) */
    @Nullable
    public Entity m_8791_(UUID id) {
        for (Entity entity : this.entities()) {
            if (entity.m_142081_().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /** getPlayers(Predicate) */
    public List<ServerPlayer> m_8795_(java.util.function.Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : this.m_6907_()) {
            if (filter.test(player)) {
                result.add(player);
            }
        }
        return result;
    }

    /** addWithUUID */
    public void m_8847_(Entity entity) {
        this.m_7967_(entity);
    }

    /** sendParticles: no client sees them here; returns how many players would have */
    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : this.m_6907_()) {
            if (player.m_20275_(x, y, z) < 32.0 * 32.0) {
                sent++;
            }
        }
        return sent;
    }

    /** getSharedSpawnPos */
    public BlockPos m_8900_() {
        // Nothing here sets spawnPos, so it stays 0, 64, 0 with angle 0, while Minecraft reads
        // both from the level data.
        return this.spawnPos;
    }

    /** getSharedSpawnAngle */
    public float m_8901_() {
        return this.spawnAngle;
    }

    /** tick: the level's content, then nothing else (no chunk loading here) */
    public void m_8793_(java.util.function.BooleanSupplier hasTimeLeft) {
        this.tickContents();
    }

    /** save */
    public void m_8643_(@Nullable Object progress, boolean flush, boolean skip) {
        // The progress and skip arguments are ignored and only the data storage is written, unlike
        // Minecraft, which saves nothing when skip is true and otherwise saves chunks and entities
        // too.
        this.dataStorage.m_78151_();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + this.m_46472_().m_135782_() + "]";
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }
}
