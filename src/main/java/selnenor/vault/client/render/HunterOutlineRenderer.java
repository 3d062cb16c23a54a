/*
 * Tracks and draws, on the client only, the blocks highlighted by the hunter ability.
 * addHighlightPositions records each block with a colour, a start and expiry game time and a fade
 * length. The client tick drops expired entries, a client world unload clears them all, and
 * forgetLootedChest removes a single block. Each frame, depending on the display mode option,
 * either each block's outline is drawn with a fading alpha, or the positions are grouped by target
 * and colour into nearby clusters drawn as camera-facing diamond markers. Any change to the
 * position map marks the cluster list stale, so it is rebuilt lazily before the next grouped draw.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.block.entity.VaultChestTileEntity;
import selnenor.vault.client.render.hunter.HunterDisplayMode;
import selnenor.vault.client.render.hunter.HunterOutlineThickness;
import selnenor.vault.client.util.FrustumSource;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModRenderTypes;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public class HunterOutlineRenderer {
    /**
     * Serves as both the largest per-axis gap between linked positions and the cell size of the
     * grid in cellKeyOf; keeping the two equal is what lets a search of the 27 surrounding cells
     * find every linkable neighbour.
     */
    private static final int CLUSTER_LINK_DISTANCE = 6;
    /**
     * Upper bounds on member counts that select the marker sizes in getClusterMarkerSize.
     */
    private static final int GROUP_SMALL_MAX = 5;
    private static final int GROUP_MEDIUM_MAX = 12;
    private static final int GROUP_LARGE_MAX = 20;
    /**
     * Centred half-size cube, from 0.25 to 0.75 on each axis, used by the CUBE_SMALL outline mode.
     */
    private static final VoxelShape CUBE_SMALL = Shapes.m_83048_(0.25, 0.25, 0.25, 0.75, 0.75, 0.75);
    /**
     * One entry per block; a new highlight for a block replaces or extends the existing entry
     * rather than adding a second one.
     */
    private static final Map<BlockPos, HighlightPosition> POSITIONS = new HashMap<>();
    /**
     * Derived from POSITIONS and valid only while clustersOutdated is false; clusters hold the
     * same HighlightPosition objects, so in-place timing changes show up without a rebuild.
     */
    private static final List<HighlightCluster> CLUSTERS = new ArrayList<>();
    private static boolean clustersOutdated = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the end phase, and does nothing while no blocks are highlighted.
        if (event.phase != TickEvent.Phase.END || POSITIONS.isEmpty())
            return;

        ClientLevel world = Minecraft.m_91087_().f_91073_;

        // With no world loaded, the leftover highlights are discarded rather than kept for the
        // next world.
        if (world == null) {
            forgetEverything();
            return;
        }

        long age = world.m_46467_();

        // Entries whose expiry game time has been reached are dropped; clusters need rebuilding
        // only when something was actually removed.
        if (POSITIONS.values().removeIf(hp -> hp.expireAge <= age))
            clustersOutdated = true;
    }

    @SubscribeEvent
    public static void onChangeDimension(WorldEvent.Unload event) {
        // Unload also fires for server levels; only the unload of a client level clears the
        // highlights.
        if (event.getWorld().m_5776_())
            forgetEverything();
    }

    /**
     * Removes one block's highlight at once instead of waiting for expiry; clusters are marked
     * stale only if an entry existed.
     */
    public static void forgetLootedChest(BlockPos pos) {
        if (POSITIONS.remove(pos) != null)
            clustersOutdated = true;
    }

    private static void forgetEverything() {
        POSITIONS.clear();
        CLUSTERS.clear();
        // The flag is reset because the emptied cluster list already matches the emptied position
        // map.
        clustersOutdated = false;
    }

    @SubscribeEvent
    public static void renderHunterOutlines(RenderLevelLastEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel world = minecraft.f_91073_;

        if (world == null || POSITIONS.isEmpty())
            return;

        // A fresh stack seeded with the event's current pose matrix, so the pushes and
        // translations below leave the event's own stack untouched.
        PoseStack matrixStack = new PoseStack();
        matrixStack.m_85850_().m_85861_().m_162210_(event.getPoseStack().m_85850_().m_85861_());
        matrixStack.m_85836_();
        // Depth testing is switched off so highlights show through blocks, and the shader colour
        // is reset to white so vertex colours pass through unchanged; both paths below turn depth
        // testing back on before returning.
        RenderSystem.m_69465_();
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        Frustum cameraFrustum = ((FrustumSource) minecraft.f_91060_).getFrustum();

        double x = camPos.f_82479_;
        double y = camPos.f_82480_;
        double z = camPos.f_82481_;

        // Shifting by the negative camera position lets vertices be given in world coordinates;
        // e.g. a block at x=100 seen from camera x=98.5 ends up at 1.5.
        matrixStack.m_85837_(-x, -y, -z);

        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
        long age = minecraft.f_91073_.m_46467_();

        if (ModOptions.HUNTER_DISPLAY_MODE.getValue() == HunterDisplayMode.GROUPED) {
            // Clusters are rebuilt only here and only when stale, so many updates between frames
            // cost a single rebuild.
            if (clustersOutdated)
                rebuildClusters();

            renderHunterClusters(matrixStack, buffer, cameraFrustum, age);
            // Pops the pose pushed above; the outline path below does the same at its end.
            matrixStack.m_85849_();
            RenderSystem.m_69482_();
            return;
        }

        RenderType renderType = getRenderType(ModOptions.HUNTER_OUTLINE_THICKNESS.getValue());
        VertexConsumer vb = buffer.m_6299_(renderType);

        for (HighlightPosition hp : POSITIONS.values()) {
            // An entry can pass its expiry between the tick cleanup and this frame, so it is
            // skipped here as well.
            if (hp.expireAge <= age)
                continue;

            BlockPos pos = hp.blockPos;
            BlockState state = minecraft.f_91073_.m_8055_(pos);

            // When the block has become air, an entry that was never drawn stays hidden, while a
            // drawn one has its expiry pulled in so it fades out within fadeTicks; e.g. at time
            // 1000 with expiry 1100 and fadeTicks 25, the expiry becomes 1025.
            if (state.m_60795_()) {
                if (!hp.rendered)
                    continue;

                if (hp.expireAge - age > hp.fadeTicks)
                    hp.expireAge = age + hp.fadeTicks;
            }

            VoxelShape shape = switch (ModOptions.HUNTER_OUTLINE_MODE.getValue()) {
                case DETAILED -> {
                    // The detailed shape is computed once per entry and cached; an air block falls
                    // back to a full cube so a fading outline still has edges.
                    if (hp.shape == null) {
                        hp.shape = state.m_60795_()
                                ? Shapes.m_83144_()
                                : state.m_60812_(minecraft.f_91073_, hp.blockPos);
                    }
                    yield hp.shape;
                }

                case CUBE -> Shapes.m_83144_();
                case CUBE_SMALL -> CUBE_SMALL;
            };

            // An empty shape has no edges to draw and no bounds to cull.
            if (shape.m_83281_())
                continue;

            // The shape's local bounds, moved to the block's position, give the world box used for
            // frustum culling.
            AABB boundingBox = shape.m_83215_().m_82338_(pos);

            if (!cameraFrustum.m_113029_(boundingBox))
                continue;

            // Fully opaque by default; only the fade-in and fade-out windows lower it.
            int alpha = 0xFF000000;

            long ageDiff = hp.expireAge - age;
            long duration = age - hp.startAge();

            // Fade-in over the first fadeTicks; e.g. 10 ticks into a 25-tick fade gives 255 × 0.4
            // = 102.
            if (duration <= hp.fadeTicks) {
                double scale = (double) duration / hp.fadeTicks;
                alpha = (int) (255D * scale) << 24;
            }

            // Where fade-in and fade-out overlap, the lower value wins, as in getAlpha.
            if (ageDiff <= hp.fadeTicks) {
                // The unsigned shift is needed because 0xFF000000 is a negative int, and it yields
                // 255 rather than -1; e.g. 5 ticks left of 25 gives 51.
                double scale = (double) ageDiff / hp.fadeTicks;
                alpha = Math.min(alpha >>> 24, (int) (255D * scale)) << 24;
            }

            // Marks the entry as drawn, which stops startAge() from restarting and enables the air
            // fade-out above.
            hp.rendered = true;
            renderShape(matrixStack, vb, shape, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), hp.color & 0x00FFFFFF | alpha);
        }

        // Flushes the batched lines while depth testing is still off.
        buffer.m_109912_(renderType);
        matrixStack.m_85849_();
        RenderSystem.m_69482_();
    }

    /**
     * Draws one marker per cluster, skipping clusters past their latest member's expiry and those
     * whose marker box lies outside the frustum, with alpha taken from getAlpha over the members'
     * combined time span.
     */
    private static void renderHunterClusters(PoseStack matrixStack, MultiBufferSource.BufferSource buffer, Frustum cameraFrustum, long age) {
        RenderType renderType = ModRenderTypes.HUNTER_MARKER;
        VertexConsumer vb = buffer.m_6299_(renderType);

        for (HighlightCluster cluster : CLUSTERS) {
            long expireAge = cluster.expireAge();

            if (expireAge <= age)
                continue;

            // The marker's half-size also sets the half-width of the culling box around the
            // cluster centre.
            float size = getClusterMarkerSize(cluster.count);
            AABB boundingBox = new AABB(
                    cluster.x - size, cluster.y - size, cluster.z - size,
                    cluster.x + size, cluster.y + size, cluster.z + size
            );

            if (!cameraFrustum.m_113029_(boundingBox))
                continue;

            int alpha = getAlpha(cluster.startAge(), expireAge, cluster.fadeTicks(), age);
            renderMarker(matrixStack, vb, cluster.x, cluster.y, cluster.z, size, cluster.color & 0x00FFFFFF | alpha);
        }

        buffer.m_109912_(renderType);
    }

    /**
     * For every edge of the shape, emits a two-vertex line offset by the block position, using the
     * edge's unit direction as the normal that line render types need; e.g. an edge from (0,0,0)
     * to (0,0,1) gets the normal (0,0,1).
     */
    @OnlyIn(Dist.CLIENT)
    private static void renderShape(PoseStack pPoseStack, VertexConsumer pConsumer, VoxelShape pShape, double pX, double pY, double pZ, int color) {
        PoseStack.Pose pose = pPoseStack.m_85850_();
        pShape.m_83224_((minX, minY, minZ, maxX, maxY, maxZ) -> {
            float dX = (float)(maxX - minX);
            float dY = (float)(maxY - minY);
            float dZ = (float)(maxZ - minZ);
            float length = Mth.m_14116_(dX * dX + dY * dY + dZ * dZ);
            dX /= length;
            dY /= length;
            dZ /= length;
            pConsumer.m_85982_(pose.m_85861_(), (float)(minX + pX), (float)(minY + pY), (float)(minZ + pZ)).m_193479_(color).m_85977_(pose.m_85864_(), dX, dY, dZ).m_5752_();
            pConsumer.m_85982_(pose.m_85861_(), (float)(maxX + pX), (float)(maxY + pY), (float)(maxZ + pZ)).m_193479_(color).m_85977_(pose.m_85864_(), dX, dY, dZ).m_5752_();
        });
    }

    /**
     * Rotating by the camera orientation after moving to the cluster centre makes the diamonds
     * face the viewer; the push and pop keep this from leaking into later markers.
     */
    private static void renderMarker(PoseStack matrixStack, VertexConsumer vb, double x, double y, double z, float size, int color) {
        matrixStack.m_85836_();
        matrixStack.m_85837_(x, y, z);
        matrixStack.m_85845_(Minecraft.m_91087_().f_91063_.m_109153_().m_90591_());

        PoseStack.Pose entry = matrixStack.m_85850_();
        renderDiamond(vb, entry, size, color);
        // A smaller, brighter diamond at 42% of the size is drawn over the outer one.
        renderDiamond(vb, entry, size * 0.42F, brighten(color));

        matrixStack.m_85849_();
    }

    /**
     * Emits the four corners of a diamond in the local XY plane, in the order top, right, bottom,
     * left, as one quad.
     */
    private static void renderDiamond(VertexConsumer vb, PoseStack.Pose entry, float size, int color) {
        vb.m_85982_(entry.m_85861_(), 0.0F, size, 0.0F).m_193479_(color).m_5752_();
        vb.m_85982_(entry.m_85861_(), size, 0.0F, 0.0F).m_193479_(color).m_5752_();
        vb.m_85982_(entry.m_85861_(), 0.0F, -size, 0.0F).m_193479_(color).m_5752_();
        vb.m_85982_(entry.m_85861_(), -size, 0.0F, 0.0F).m_193479_(color).m_5752_();
    }

    /**
     * Scales each colour channel by 1.35 and clamps it at 255 while keeping alpha; e.g. a channel
     * of 100 becomes 135 and one of 200 becomes 255.
     */
    private static int brighten(int color) {
        int alpha = color & 0xFF000000;
        int red = Math.min(255, (int) (((color >> 16) & 0xFF) * 1.35F));
        int green = Math.min(255, (int) (((color >> 8) & 0xFF) * 1.35F));
        int blue = Math.min(255, (int) ((color & 0xFF) * 1.35F));
        return alpha | (red << 16) | (green << 8) | blue;
    }

    /**
     * Uses the same fade scheme as the outline path but is capped at 208 instead of 255, and the
     * result is already shifted into the alpha byte; e.g. with fadeTicks 25, 10 ticks after the
     * start gives 83, and 5 ticks before expiry gives 41.
     */
    private static int getAlpha(long startAge, long expireAge, int fadeTicks, long age) {
        int alpha = 208;
        long ageDiff = expireAge - age;
        long duration = age - startAge;

        if (duration <= fadeTicks) {
            double scale = (double) duration / fadeTicks;
            alpha = (int) (alpha * scale);
        }

        if (ageDiff <= fadeTicks) {
            double scale = (double) ageDiff / fadeTicks;
            alpha = Math.min(alpha, (int) (208D * scale));
        }

        return alpha << 24;
    }

    /**
     * Maps the member count to a marker half-size: 1–5 gives 0.35, 6–12 gives 0.55, 13–20 gives
     * 0.75, and more gives 0.95.
     */
    private static float getClusterMarkerSize(int count) {
        if (count <= GROUP_SMALL_MAX)
            return 0.35F;
        if (count <= GROUP_MEDIUM_MAX)
            return 0.55F;
        if (count <= GROUP_LARGE_MAX)
            return 0.75F;
        return 0.95F;
    }

    /**
     * duration is in game ticks, and the fade length is a quarter of it rounded down; e.g. 100
     * ticks gives 25.
     */
    public static void addHighlightPositions(Collection<HunterAbility.HighlightPosition> positions, int duration) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;

        if (world == null || positions.isEmpty())
            return;

        long startAge = world.m_46467_();
        long expireAge = startAge + duration;
        int fadeTicks = Math.floorDiv(duration, 4);

        for (HunterAbility.HighlightPosition newHp : positions) {
            BlockPos pos = newHp.blockPos();
            int color = ModOptions.getHunterColor(newHp.target(), newHp.color());
            HighlightPosition oldHp = POSITIONS.get(pos);

            // With the same target and colour, the existing entry is extended in place, keeping
            // its start, cached shape and drawn state; clusters already reference this object, so
            // no rebuild is flagged.
            if (oldHp != null && oldHp.target == newHp.target() && oldHp.color == color) {
                oldHp.expireAge = expireAge;
                oldHp.fadeTicks = fadeTicks;
                continue;
            }

            // A block with no existing entry is not highlighted when its block entity is a vault
            // chest whose loot is already generated.
            if (oldHp == null && isLootedChest(world, pos))
                continue;

            // A changed target or colour replaces the entry but keeps the old start time and drawn
            // state, so the outline does not fade in again.
            HighlightPosition hp = new HighlightPosition(
                    pos,
                    newHp.target(),
                    color,
                    fadeTicks,
                    oldHp == null ? startAge : oldHp.startAge,
                    expireAge
            );
            hp.rendered = oldHp != null && oldHp.rendered;
            POSITIONS.put(pos, hp);
            clustersOutdated = true;
        }
    }

    /**
     * The pattern match makes a missing or different block entity count as not looted.
     */
    private static boolean isLootedChest(ClientLevel world, BlockPos pos) {
        return world.m_7702_(pos) instanceof VaultChestTileEntity chest && chest.isLootGenerated();
    }

    /**
     * Positions are grouped by target and colour first, so only highlights of the same kind merge
     * into one marker.
     */
    private static void rebuildClusters() {
        CLUSTERS.clear();
        clustersOutdated = false;

        Map<ClusterKey, List<HighlightPosition>> positionsByType = new HashMap<>();

        for (HighlightPosition hp : POSITIONS.values()) {
            positionsByType.computeIfAbsent(
                    new ClusterKey(hp.target, hp.color),
                    key -> new ArrayList<>()
            ).add(hp);
        }

        for (List<HighlightPosition> positionsOfType : positionsByType.values())
            linkIntoClusters(positionsOfType);
    }

    /**
     * A breadth-first search links positions transitively: two positions are neighbours when they
     * differ by at most CLUSTER_LINK_DISTANCE on every axis, so positions at x=0, 6 and 12 form
     * one cluster even though the ends are 12 apart.
     */
    private static void linkIntoClusters(List<HighlightPosition> positions) {
        // Positions are bucketed by grid cell so each search step checks only the 27 cells around
        // a position instead of every position.
        Map<Long, List<HighlightPosition>> positionsByCell = new HashMap<>();

        for (HighlightPosition hp : positions) {
            positionsByCell.computeIfAbsent(
                    cellKeyOf(hp.blockPos, 0, 0, 0),
                    key -> new ArrayList<>()
            ).add(hp);
        }

        // Positions already assigned to a cluster, compared by reference; add returning false
        // means the position is already taken.
        Set<HighlightPosition> linked = Collections.newSetFromMap(new IdentityHashMap<>());

        for (HighlightPosition head : positions) {
            // A head already reached from an earlier head belongs to that cluster and starts no
            // new one.
            if (!linked.add(head))
                continue;

            List<HighlightPosition> members = new ArrayList<>();
            Queue<HighlightPosition> queue = new ArrayDeque<>();
            queue.add(head);

            while (!queue.isEmpty()) {
                HighlightPosition hp = queue.remove();
                members.add(hp);

                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            List<HighlightPosition> cell = positionsByCell.get(cellKeyOf(hp.blockPos, dx, dy, dz));

                            if (cell == null)
                                continue;

                            for (HighlightPosition other : cell) {
                                if (isWithinLinkDistance(hp.blockPos, other.blockPos) && linked.add(other))
                                    queue.add(other);
                            }
                        }
                    }
                }
            }

            CLUSTERS.add(HighlightCluster.of(members));
        }
    }

    /**
     * Packs the cell coordinate plus an offset into one long; floorDiv keeps negative coordinates
     * in their own cells, e.g. x=-1 falls in cell -1 and x=5 in cell 0.
     */
    private static long cellKeyOf(BlockPos pos, int cellOffsetX, int cellOffsetY, int cellOffsetZ) {
        return BlockPos.m_121882_(
                Math.floorDiv(pos.m_123341_(), CLUSTER_LINK_DISTANCE) + cellOffsetX,
                Math.floorDiv(pos.m_123342_(), CLUSTER_LINK_DISTANCE) + cellOffsetY,
                Math.floorDiv(pos.m_123343_(), CLUSTER_LINK_DISTANCE) + cellOffsetZ
        );
    }

    private static boolean isWithinLinkDistance(BlockPos first, BlockPos second) {
        return Math.abs(first.m_123341_() - second.m_123341_()) <= CLUSTER_LINK_DISTANCE
                && Math.abs(first.m_123342_() - second.m_123342_()) <= CLUSTER_LINK_DISTANCE
                && Math.abs(first.m_123343_() - second.m_123343_()) <= CLUSTER_LINK_DISTANCE;
    }

    /**
     * Grouping key for rebuildClusters; the same target with different colours lands in separate
     * groups, and target may be null.
     */
    private record ClusterKey(@Nullable HunterAbility.Target target, int color) {
    }

    /**
     * State of one highlighted block: target and colour are fixed, fade length and expiry can be
     * extended, the outline shape is cached on the first detailed draw, and rendered is set only
     * by the per-block outline path.
     */
    private static class HighlightPosition {
        private final BlockPos blockPos;
        @Nullable
        private final HunterAbility.Target target;
        private final int color;

        private int fadeTicks;
        private long startAge;
        private long expireAge;
        private VoxelShape shape;
        private boolean rendered = false;

        public HighlightPosition(BlockPos blockPos, @Nullable HunterAbility.Target target, int color, int fadeTicks, long startAge, long expireAge) {
            this.blockPos = blockPos;
            this.target = target;
            this.color = color;
            this.fadeTicks = fadeTicks;
            this.startAge = startAge;
            this.expireAge = expireAge;
        }

        // Until first rendered, the fade-in keeps restarting from the current game time.
        public long startAge() {
            if (!this.rendered)
                this.startAge = Minecraft.m_91087_().f_91073_.m_46467_();

            return this.startAge;
        }
    }

    /**
     * A cluster's marker sits at the mean of its members' block centres, raised to 0.8 of a block;
     * e.g. blocks at (0,0,0) and (2,0,0) give (1.5, 0.8, 0.5). The colour comes from the first
     * member, and grouping makes it shared by all members.
     */
    private record HighlightCluster(int color, int count, double x, double y, double z, List<HighlightPosition> members) {
        private static HighlightCluster of(List<HighlightPosition> members) {
            HighlightPosition head = members.get(0);
            double x = 0;
            double y = 0;
            double z = 0;

            for (HighlightPosition hp : members) {
                x += hp.blockPos.m_123341_() + 0.5;
                y += hp.blockPos.m_123342_() + 0.8;
                z += hp.blockPos.m_123343_() + 0.5;
            }

            int count = members.size();
            return new HighlightCluster(head.color, count, x / count, y / count, z / count, members);
        }

        /**
         * Reads the stored start field directly, so unlike HighlightPosition.startAge() it never
         * resets it; the cluster fades in from its earliest member.
         */
        private long startAge() {
            long minimum = Long.MAX_VALUE;

            for (HighlightPosition hp : members)
                minimum = Math.min(minimum, hp.startAge);

            return minimum;
        }

        /**
         * The cluster lasts until its last member expires and fades over the longest member fade.
         */
        private long expireAge() {
            long maximum = Long.MIN_VALUE;

            for (HighlightPosition hp : members)
                maximum = Math.max(maximum, hp.expireAge);

            return maximum;
        }

        private int fadeTicks() {
            int maximum = 0;

            for (HighlightPosition hp : members)
                maximum = Math.max(maximum, hp.fadeTicks);

            return maximum;
        }
    }

    /**
     * Maps the thickness option to one of three outline render types.
     */
    private static RenderType getRenderType(HunterOutlineThickness thickness) {
        return switch (thickness) {
            case THIN -> ModRenderTypes.OUTLINE_THIN;
            case NORMAL -> ModRenderTypes.OUTLINE_NORMAL;
            case THICK -> ModRenderTypes.OUTLINE_THICK;
        };
    }
}
