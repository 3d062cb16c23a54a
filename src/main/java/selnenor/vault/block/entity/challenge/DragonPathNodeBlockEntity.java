/*
 * Block entity for one node of a named, numbered path. It stores a path key, an index and a
 * visualise flag, and opens a DragonPathNodeContainer menu. Each setter stores the new value,
 * marks the entity changed, pushes a block update from the server and resets the client line
 * cache. Clients receive the three fields through the update tag and packet, which reuse the saved
 * data. On the client, clientTick draws dust lines from a visualising node to nearby nodes with
 * the same key and the next index, rebuilding that list through ensureVisualCache once per cache
 * window.
 */
package selnenor.vault.block.entity.challenge;

import com.mojang.math.Vector3f;

import selnenor.vault.container.DragonPathNodeContainer;
import selnenor.vault.init.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class DragonPathNodeBlockEntity extends BlockEntity implements MenuProvider {
    private static final String TAG_KEY = "PathKey";
    private static final String TAG_INDEX = "PathIndex";
    private static final String TAG_VISUALISE = "Visualise";

    /**
     * Search radius in blocks. It sets the square of chunks to scan and is squared again for the
     * distance filter in findNextNodes.
     */
    private static final int VISUAL_SEARCH_RADIUS = 48;
    /**
     * Cached neighbour lists stay valid for this many game ticks past the tick they were built.
     */
    private static final long VISUAL_CACHE_TICKS = 20L;
    /**
     * Spacing in blocks between dust particles along a drawn line.
     */
    private static final double VISUAL_LINE_STEP = 0.5D;

    private String pathKey = "";
    private int pathIndex = 0;
    private boolean visualise = false;

    /**
     * Long.MIN_VALUE makes the next ensureVisualCache call rebuild, because any game time is
     * greater than it.
     */
    private long visualizeCacheExpiryTick = Long.MIN_VALUE;
    private List<BlockPos> cachedNextNodes = java.util.Collections.emptyList();

    public DragonPathNodeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.DRAGON_PATH_NODE_TILE_ENTITY, pos, state);
    }

    public String getPathKey() {
        return this.pathKey;
    }

    /**
     * A null key becomes the empty string and surrounding whitespace is trimmed. An unchanged
     * value returns early, so no update is sent and the cache is kept.
     */
    public void setPathKey(String pathKey) {
        String key = pathKey == null ? "" : pathKey.trim();
        if (Objects.equals(this.pathKey, key)) {
            return;
        }
        this.pathKey = key;
        this.markUpdated();
        this.clearVisualCache();
    }

    public int getPathIndex() {
        return this.pathIndex;
    }

    public void setPathIndex(int pathIndex) {
        if (this.pathIndex == pathIndex) {
            return;
        }
        this.pathIndex = pathIndex;
        this.markUpdated();
        this.clearVisualCache();
    }

    public boolean isVisualising() {
        return this.visualise;
    }

    public void setVisualise(boolean visualise) {
        if (this.visualise == visualise) {
            return;
        }
        this.visualise = visualise;
        this.markUpdated();
        this.clearVisualCache();
    }

    private void clearVisualCache() {
        this.visualizeCacheExpiryTick = Long.MIN_VALUE;
        this.cachedNextNodes = java.util.Collections.emptyList();
    }

    /**
     * The block update is sent only when a level is attached and it is not client side. The state
     * is passed as both old and new, so only the entity data is resynced.
     */
    private void markUpdated() {
        this.m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            BlockState state = this.m_58900_();
            this.f_58857_.m_7260_(this.f_58858_, state, state, 3);
        }

    }

    /**
     * The cache is cleared after reading so that a node whose key or index changed through a sync
     * does not keep drawing stale lines.
     */
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.pathKey = tag.m_128461_("PathKey");
        this.pathIndex = tag.m_128451_("PathIndex");
        this.visualise = tag.m_128471_("Visualise");
        this.clearVisualCache();
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("PathKey", this.pathKey);
        tag.m_128405_("PathIndex", this.pathIndex);
        tag.m_128379_("Visualise", this.visualise);
    }

    /**
     * The update tag is the full saved data, so clients get the key, index and flag that
     * clientTick and getVisualColor read.
     */
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    public Component m_5446_() {
        return new TextComponent("Dragon Path Node");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        Level world = inventory.f_35978_.m_20193_();
        return new DragonPathNodeContainer(id, world, this.f_58858_, inventory);
    }

    @OnlyIn(Dist.CLIENT)
    public static <T extends BlockEntity> void clientTick(Level world, BlockPos pos, BlockState state, T blockEntity) {
        DragonPathNodeBlockEntity tile;
        if ((blockEntity instanceof DragonPathNodeBlockEntity)) {
            tile = (DragonPathNodeBlockEntity) blockEntity;

            if (!tile.visualise) {
                return;
            }

            // Lines are shown only to a local player who passes the creative check and is within
            // 64 blocks. The 64.0 * 64.0 comparison is against squared distance.
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null || !player.m_7500_()) {
                return;
            }

            if (player.m_20238_(Vec3.m_82512_(pos)) > 64.0 * 64.0) {
                return;
            }

            tile.ensureVisualCache(world);

            Vec3 start = Vec3.m_82512_(pos);
            Vector3f color = tile.getVisualColor();
            boolean drewLine = false;
            for (BlockPos nextPos : tile.cachedNextNodes) {
                tile.spawnLine(world, start, Vec3.m_82512_(nextPos), color);
                drewLine = true;
            }

            // The marker below the node appears every tick when it has no outgoing line. Once a
            // line is drawn, it appears only on ticks divisible by 5.
            if (!drewLine || world.m_46467_() % 5L == 0L) {
                world.m_7106_(new DustParticleOptions(color, 1.0F), start.f_82479_, start.f_82480_ - 0.4D, start.f_82481_, 0.0D,
                    0.0D, 0.0D);
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    private Vector3f getVisualColor() {
        if (this.pathKey.isEmpty()) {
            return new Vector3f(0.7F, 0.7F, 0.7F);
        }

        // The colour comes from the mixed hash of the key, one byte per channel, so nodes sharing
        // a key get the same colour.
        int seed = Mth.m_14183_(this.pathKey.hashCode());
        float red = ((seed >> 16) & 0xFF) / 255.0F;
        float green = ((seed >> 8) & 0xFF) / 255.0F;
        float blue = (seed & 0xFF) / 255.0F;

        float max = Math.max(red, Math.max(green, blue));
        // Dim colours are scaled so the brightest channel reaches 0.6. For example, (0.3, 0.15,
        // 0.0) is scaled by 2 to (0.6, 0.3, 0.0), and the clamp below then raises blue to 0.2.
        if (max < 0.6F) {
            float scale = 0.6F / Math.max(0.001F, max);
            red *= scale;
            green *= scale;
            blue *= scale;
        }

        return new Vector3f(
            Mth.m_14036_(red, 0.2F, 1.0F),
            Mth.m_14036_(green, 0.2F, 1.0F),
            Mth.m_14036_(blue, 0.2F, 1.0F)
        );
    }

    @OnlyIn(Dist.CLIENT)
    private void ensureVisualCache(Level world) {
        long now = world.m_46467_();
        // With expiry at now + 20, a list built at tick 100 is reused through tick 120 and rebuilt
        // at tick 121.
        if (now <= this.visualizeCacheExpiryTick) {
            return;
        }

        this.visualizeCacheExpiryTick = now + VISUAL_CACHE_TICKS;
        this.cachedNextNodes = this.findNextNodes(world);
    }

    /**
     * Returns an empty list off the client or for an empty key. Otherwise it returns every other
     * node sharing this key with index pathIndex + 1, nearest first. Several nodes may match, and
     * each gets its own line.
     */
    private List<BlockPos> findNextNodes(Level world) {
        if (!(world instanceof ClientLevel)) {
            return java.util.Collections.emptyList();
        }

        ClientLevel level = (ClientLevel) world;
        if (this.pathKey.isEmpty()) {
            return java.util.Collections.emptyList();
        }

        int expectedIndex = this.pathIndex + 1;
        int radius = VISUAL_SEARCH_RADIUS;

        // For x = 100 and radius 48, this gives chunks 52 >> 4 = 3 through 148 >> 4 = 9, so 7
        // chunks along each axis.
        int minChunkX = (this.f_58858_.m_123341_() - radius) >> 4;
        int maxChunkX = (this.f_58858_.m_123341_() + radius) >> 4;
        int minChunkZ = (this.f_58858_.m_123343_() - radius) >> 4;
        int maxChunkZ = (this.f_58858_.m_123343_() + radius) >> 4;

        List<BlockPos> found = new ArrayList<>();

        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                ChunkAccess chunkAccess = level.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, false);
                // Only chunks returned as LevelChunk are scanned. Any other result is skipped.
                if (chunkAccess instanceof LevelChunk chunk) {
                    Iterator<BlockEntity> entities = chunk.m_62954_().values().iterator();

                    while (entities.hasNext()) {
                        BlockEntity tile = entities.next();
                        if (!(tile instanceof DragonPathNodeBlockEntity other)) {
                            continue;
                        }
                        if (other == this) {
                            continue;
                        }
                        if (!other.isVisualizableWith(this.pathKey, expectedIndex)) {
                            continue;
                        }
                        // The chunk scan covers a square in x and z, but this check uses squared
                        // 3D distance. Nodes in the corners, or far above or below, are dropped.
                        if (tile.m_58899_().m_123331_(this.f_58858_) <= (double) (radius * radius)) {
                            found.add(tile.m_58899_());
                        }
                    }
                }
            }
        }

        // Sorts by squared distance, which gives the same order as true distance.
        found.sort(Comparator.comparingDouble(pos -> pos.m_123331_(this.f_58858_)));
        return found;
    }

    /**
     * An empty key never matches, even against another empty key.
     */
    private boolean isVisualizableWith(String key, int index) {
        return !this.pathKey.isEmpty() && this.pathKey.equals(key) && this.pathIndex == index;
    }

    @OnlyIn(Dist.CLIENT)
    private void spawnLine(Level world, Vec3 start, Vec3 end, Vector3f color) {
        Vec3 delta = end.m_82546_(start);
        double totalLength = delta.m_82553_();

        // Lines shorter than 0.01 blocks are skipped, which also avoids dividing by a zero length
        // below.
        if (totalLength <= 0.01D) {
            return;
        }

        Vec3 dir = delta.m_82490_(1.0D / totalLength);
        // For a length of 3.0, this gives ceil(6) = 6 steps and 7 particles from t = 0 to t = 1.
        // Short lines get at least 2 steps, so 3 particles.
        int steps = Math.max(2, Mth.m_14165_(totalLength / VISUAL_LINE_STEP));

        for (int i = 0; i <= steps; ++i) {
            double t = i / (double) steps;
            Vec3 point = start.m_82549_(dir.m_82490_(totalLength * t));
            world.m_7106_(new DustParticleOptions(color, 1.0F), point.f_82479_, point.f_82480_ - 0.4D, point.f_82481_, 0.0D,
                0.0D, 0.0D);
        }
    }

    /**
     * Delegates to getUpdatePacket, so both paths build the same data packet from this entity.
     */
    public @Nullable Packet m_183216_() {
        return this.getUpdatePacket();
    }
}
