package selnenor.vault.client.render.portal;

import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.client.particles.GreedPixelBaseParticle;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.client.util.color.ShaderPackLook;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.integration.IntegrationOculus;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.model.NullCrystalModel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A single long-lived particle that paints every visible vault portal as a grid of coloured texels and drives the
 * portals' effects each tick.
 */
@OnlyIn(Dist.CLIENT)
public class VaultPortalSurfaceLayer extends GreedPixelBaseParticle {

    /**
     * Only passed to the base constructor; this layer's rendering reads each portal's own colors.
     */
    private static final int[] UNUSED_PIXEL_COLORS = new int[] { 0xffffff };
    /** Game ticks without a particle tick after which the layer is considered dropped and is replaced. */
    private static final int MISSED_TICKS_BEFORE_REPLACING = 20;
    /** Effects only run for portals drawn within this many game ticks. */
    private static final int EMIT_WHILE_SEEN_WITHIN_TICKS = 10;
    private static final int FORGET_AFTER_UNSEEN_TICKS = 40;
    /** The painting is recomputed at most this often outside of the ignition. */
    private static final double REPAINT_EVERY_TICKS = 0.5;
    /** Reported as the time since ignition of a portal that was never ignited. */
    private static final double NEVER_IGNITED_TICKS = 1_000_000_000;
    private static final float SEALED_COLOUR_SHARE = 0.9F;
    private static final float PASTEL_RAINBOW_SHARE = 0.65F;
    private static final int WHITE = 0xFFFFFF;
    /** A texel is an eighth of a block: eight texels per block side. */
    private static final float TEXEL = 1.0F / 8.0F;

    /** The one painter; {@link #keepAlive} revives it rather than adding another. */
    private static VaultPortalSurfaceLayer sharedLayer;

    /**
     * One state per portal, keyed by the minimum corner of its extent.
     */
    private final Long2ObjectOpenHashMap<PortalState> portalsByMinimum = new Long2ObjectOpenHashMap<>();
    /**
     * Every drawn block's key points at its portal's state, so many keys share one state. Entries
     * go when that state is forgotten in the tick or replaced at its minimum corner.
     */
    private final Long2ObjectOpenHashMap<PortalState> portalsByBlock = new Long2ObjectOpenHashMap<>();
    private final RandomSource effectsRandom = JavaRandom.ofNanoTime();
    private long lastTickGameTime;

    private VaultPortalSurfaceLayer(ClientLevel level) {
        super(level, 0.0D, 0.0D, 0.0D, UNUSED_PIXEL_COLORS, JavaRandom.ofNanoTime());
        // Lives until it removes itself, and takes no part in collisions.
        this.f_107225_ = Integer.MAX_VALUE;
        this.f_107219_ = false;
        // Starting from the creation time keeps a fresh layer from counting as dropped before its
        // first tick.
        this.lastTickGameTime = level.m_46467_();
    }

    /**
     * Queues one portal block to be drawn this frame with the given crystal.
     */
    public static void drawThisFrame(VaultPortalTileEntity portalBlock, CrystalData crystal) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || portalBlock.m_58904_() != level) {
            // Blocks of a level other than the current one are not painted.
            return;
        }

        VaultPortalSurfaceLayer layer = keepAlive(level);

        BlockPos pos = portalBlock.m_58899_();
        PortalState portal = layer.portalFor(level, pos, VaultPortalExtent.Plane.of(portalBlock.m_58900_()));
        portal.crystal = crystal;
        portal.lastSeenGameTime = level.m_46467_();

        portalBlock.getIgnitedAtGameTime().ifPresent(ignitedAt -> {
            // Runs only when the ignition time changes, so redrawing the same ignition each frame
            // does not restart it.
            if (portal.ignitedAtGameTime.isEmpty() || portal.ignitedAtGameTime.getAsLong() != ignitedAt) {
                portal.ignitedAtGameTime = OptionalLong.of(ignitedAt);

                // A portal seen after it was ignited continues from where it is, not from the start.
                long alreadyIgnitedFor = Math.max(0, level.m_46467_() - ignitedAt);
                portal.ignitionStartClientTicks = ClientScheduler.INSTANCE.getTick() - alreadyIgnitedFor;

                // A new ignition plays its burst and cue again.
                portal.burstDone = false;
                portal.cueDone = false;
            }
        });

        // Being a set, a block queued twice in a frame is drawn once; rendering clears it after
        // drawing.
        portal.blocksThisFrame.add(pos.m_121878_());
    }

    /**
     * Returns the shared painter, replacing it when it is gone, belongs to another level or has stopped being ticked.
     */
    private static VaultPortalSurfaceLayer keepAlive(ClientLevel level) {
        // The layer is reused only if all four hold; otherwise a new one is built for this level.
        if (VaultPortalSurfaceLayer.sharedLayer != null
                && VaultPortalSurfaceLayer.sharedLayer.m_107276_()
                && VaultPortalSurfaceLayer.sharedLayer.f_107208_ == level
                && !VaultPortalSurfaceLayer.sharedLayer.wasDroppedByParticleEngine()) {
            return VaultPortalSurfaceLayer.sharedLayer;
        }

        // The old layer is removed first so two layers never paint the same portals.
        if (VaultPortalSurfaceLayer.sharedLayer != null) {
            VaultPortalSurfaceLayer.sharedLayer.m_107274_();
        }

        VaultPortalSurfaceLayer.sharedLayer = new VaultPortalSurfaceLayer(level);
        Minecraft.m_91087_().f_91061_.m_107344_(VaultPortalSurfaceLayer.sharedLayer);
        return VaultPortalSurfaceLayer.sharedLayer;
    }

    /**
     * True when the particle engine has not ticked this layer for a while.
     */
    private boolean wasDroppedByParticleEngine() {
        // The limit is strict: exactly 20 missed ticks still counts as alive.
        return this.f_107208_.m_46467_() - this.lastTickGameTime > MISSED_TICKS_BEFORE_REPLACING;
    }

    private PortalState portalFor(ClientLevel level, BlockPos pos, VaultPortalExtent.Plane plane) {
        // A block already known to a still-matching portal skips the extent search.
        PortalState known = this.portalsByBlock.get(pos.m_121878_());
        // Plane and containment are rechecked because the block may now belong to a different or
        // reshaped portal.
        if (known != null && known.extent.contains(pos) && known.extent.plane() == plane) {
            return known;
        }

        VaultPortalExtent extent = VaultPortalExtent.find(level, pos, plane);
        PortalState portal = this.portalsByMinimum.get(extent.minimum().m_121878_());
        // A different extent at the same minimum gets a fresh state, which also resets colours and
        // ignition.
        if (portal == null || !portal.extent.equals(extent)) {
            portal = new PortalState(extent);
            PortalState replaced = this.portalsByMinimum.put(extent.minimum().m_121878_(), portal);
            if (replaced != null) {
                // Blocks of the replaced state look their portal up again on their next draw.
                this.portalsByBlock.values().removeIf(state -> state == replaced);
            }
        }
        this.portalsByBlock.put(pos.m_121878_(), portal);
        return portal;
    }

    /**
     * The layer is never culled.
     */
    @Override
    public boolean shouldCull() {
        return false;
    }

    @Override
    public void m_5989_() {
        this.lastTickGameTime = this.f_107208_.m_46467_();
        float time = ClientScheduler.INSTANCE.getTick();

        // Keys are gathered and removed after the loop so the map is not changed while it is
        // iterated.
        List<Long> forgotten = new ArrayList<>();
        for (Long2ObjectMap.Entry<PortalState> entry : this.portalsByMinimum.long2ObjectEntrySet()) {
            PortalState portal = entry.getValue();

            long unseenTicks = this.lastTickGameTime - portal.lastSeenGameTime;
            if (unseenTicks > FORGET_AFTER_UNSEEN_TICKS) {
                forgotten.add(entry.getLongKey());
                continue;
            }

            // Effects only run for portals that were drawn recently.
            if (unseenTicks <= EMIT_WHILE_SEEN_WITHIN_TICKS && portal.crystal != null) {
                // Refreshed every tick because the objective colour, and so UNSEALED, depends on
                // time.
                portal.flavour = VaultPortalFlavour.of(portal.crystal, time);
                VaultPortalEffects.tick(this.f_107208_, portal, portal.tint(time), this.effectsRandom);
            }
        }

        for (long key : forgotten) {
            PortalState removed = this.portalsByMinimum.remove(key);
            // Identity match drops every block key that pointed at the forgotten state.
            this.portalsByBlock.values().removeIf(portal -> portal == removed);
        }

        // The layer removes itself once no portal is left.
        if (this.portalsByMinimum.isEmpty()) {
            // A later drawThisFrame goes through keepAlive again and builds a new layer.
            this.m_107274_();
        }
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cameraPosition = camera.m_90583_();
        double ticks = ClientScheduler.INSTANCE.getTick() + partialTicks;
        boolean shadersOn = IntegrationOculus.isShaderPackInUse();

        for (PortalState portal : this.portalsByMinimum.values()) {
            // Portals not queued this frame are neither repainted nor drawn.
            if (portal.blocksThisFrame.isEmpty() || portal.crystal == null) {
                continue;
            }

            paintIfDue(portal, ticks);

            for (LongIterator iterator = portal.blocksThisFrame.iterator(); iterator.hasNext(); ) {
                drawBlock(buffer, portal, BlockPos.m_122022_(iterator.nextLong()), cameraPosition, shadersOn);
            }
            // Cleared so the next frame draws only blocks queued again.
            portal.blocksThisFrame.clear();
        }
    }

    private void paintIfDue(PortalState portal, double ticks) {
        // Repainted every frame while igniting, otherwise at most every REPAINT_EVERY_TICKS.
        double since = portal.ticksSinceIgnition(ticks);
        // Anything under 28.4 ticks counts as igniting, including a negative value. A
        // never-ignited portal reports NEVER_IGNITED_TICKS and never qualifies.
        boolean igniting = since < 28.4;
        // paintedAtTicks starts at negative infinity, so the first call always paints. The
        // absolute value also repaints after the clock jumps back by half a tick or more.
        if (!igniting && Math.abs(ticks - portal.paintedAtTicks) < REPAINT_EVERY_TICKS) {
            return;
        }
        portal.paintedAtTicks = ticks;

        float time = (float) ticks;
        portal.flavour = VaultPortalFlavour.of(portal.crystal, time);

        VaultPortalExtent extent = portal.extent;
        VaultPortalSurfaceLook.Paint paint = new VaultPortalSurfaceLook.Paint(
                extent.width(),
                extent.height(),
                ticks / 20.0D,
                VaultPortalSurfaceLook.portalFrame(ticks),
                portal.tint(time),
                VaultPortalEffects.fillShare(since),
                VaultPortalEffects.flash(since),
                VaultPortalEffects.pulse(portal.flavour, ticks),
                portal.flavour.glints() ? 1.0D : 0.0D,
                VaultPortalEffects.depthDark(portal.flavour)
        );
        // Row-major, row index times width*8 plus column. A 2x3 portal fills 16x24 = 384 entries.
        VaultPortalSurfaceLook.paint(paint, portal.colors, extent.width() * 8, extent.height() * 8);
    }

    /**
     * Submits the eight-by-eight texels this block shows of its portal's painting.
     */
    private void drawBlock(VertexConsumer buffer, PortalState portal, BlockPos block, Vec3 cameraPosition, boolean shadersOn) {
        VaultPortalExtent extent = portal.extent;

        int blockAlong = extent.blocksAlong(block);
        int blockUp = extent.blocksUp(block);
        // Blocks outside the extent have no texels in colors and are skipped.
        if (blockAlong < 0 || blockAlong >= extent.width() || blockUp < 0 || blockUp >= extent.height()) {
            return;
        }

        int texelsWide = extent.width() * 8;
        TexelGrid grid = TexelGrid.of(extent, cameraPosition);

        for (int row = 0; row < 8; row++) {
            int texelUp = blockUp * 8 + row;

            int column = 0;
            while (column < 8) {
                int texelAlong = blockAlong * 8 + column;
                // Width 2, block (1,2), row 3, column 5 gives texelUp 19, texelAlong 13 and index
                // 19*16+13 = 317.
                int argb = portal.colors[texelUp * texelsWide + texelAlong];

                // Neighbouring texels of the same colour in a row are drawn as one quad.
                int runEnd = column + 1;
                // A run stops at the block edge, so one block's quads never reach into its
                // neighbour.
                while (runEnd < 8 && portal.colors[texelUp * texelsWide + texelAlong + (runEnd - column)] == argb) {
                    runEnd++;
                }

                // Fully transparent texels produce no quad.
                if ((argb >>> 24) > 0) {
                    // The end texel is exclusive: a run of columns 2..4 spans boundaries 2 to 5 of
                    // this block.
                    emitTexelRun(buffer, grid, texelAlong, blockAlong * 8 + runEnd, texelUp, argb, shadersOn);
                }
                column = runEnd;
            }
        }
    }

    private static void emitTexelRun(VertexConsumer buffer,
                                     TexelGrid grid,
                                     int startTexel, int endTexel, int texelUp, int argb,
                                     boolean shadersOn) {
        int alpha = argb >>> 24;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;

        // With a shader pack in use the colour and alpha are adjusted by ShaderPackLook.
        if (shadersOn) {
            // All three channels are shaded from the unshaded values before any is replaced.
            // Assigning in place would feed shaded red into green and blue.
            int shadedRed = ShaderPackLook.shadeChannel(red, green, blue, red);
            int shadedGreen = ShaderPackLook.shadeChannel(red, green, blue, green);
            int shadedBlue = ShaderPackLook.shadeChannel(red, green, blue, blue);
            red = shadedRed;
            green = shadedGreen;
            blue = shadedBlue;
            alpha = ShaderPackLook.shadeAlpha(alpha);
        }

        // A texel spans the boundaries texelUp to texelUp+1 on the up axis.
        int texelTop = texelUp + 1;
        emitQuadBothSides(
                buffer,
                grid.x(startTexel, texelUp), grid.y(startTexel, texelUp), grid.z(startTexel, texelUp),
                grid.x(startTexel, texelTop), grid.y(startTexel, texelTop), grid.z(startTexel, texelTop),
                grid.x(endTexel, texelTop), grid.y(endTexel, texelTop), grid.z(endTexel, texelTop),
                grid.x(endTexel, texelUp), grid.y(endTexel, texelUp), grid.z(endTexel, texelUp),
                red, green, blue, alpha,
                // full block and sky light
                15728880
        );
    }

    /**
     * World positions of every texel boundary on a plane, relative to the camera.
     */
    private record TexelGrid(float originX, float originY, float originZ,
                             float alongX, float alongY, float alongZ,
                             float upX, float upY, float upZ) {

        static TexelGrid of(VaultPortalExtent extent, Vec3 cameraPosition) {
            // Subtracting the camera in double before the float casts keeps precision far from the
            // world origin.
            Vec3 origin = extent.worldPoint(0.0, 0.0, 0.0).m_82546_(cameraPosition);
            Vec3 alongStep = extent.alongVector(TEXEL);
            Vec3 upStep = extent.upVector(TEXEL);

            return new TexelGrid(
                    (float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_,
                    (float) alongStep.f_82479_, (float) alongStep.f_82480_, (float) alongStep.f_82481_,
                    (float) upStep.f_82479_, (float) upStep.f_82480_, (float) upStep.f_82481_
            );
        }

        float x(int texelsAlong, int texelsUp) {
            // Texel boundary n along and m up; texel n runs from boundary n to n+1.
            return this.originX + texelsAlong * this.alongX + texelsUp * this.upX;
        }

        float y(int texelsAlong, int texelsUp) {
            return this.originY + texelsAlong * this.alongY + texelsUp * this.upY;
        }

        float z(int texelsAlong, int texelsUp) {
            return this.originZ + texelsAlong * this.alongZ + texelsUp * this.upZ;
        }
    }

    /**
     * One vault portal's plane and its painting.
     */
    public static final class PortalState {

        private final VaultPortalExtent extent;
        private final int[] colors;
        private final LongSet blocksThisFrame = new LongOpenHashSet();

        private CrystalData crystal;
        private OptionalLong ignitedAtGameTime = OptionalLong.empty();
        /**
         * Ignored until ignitedAtGameTime is set; ticksSinceIgnition reports NEVER_IGNITED_TICKS
         * until then.
         */
        private double ignitionStartClientTicks = -NEVER_IGNITED_TICKS;
        private VaultPortalFlavour flavour = VaultPortalFlavour.PLAIN;

        private double paintedAtTicks = Double.NEGATIVE_INFINITY;
        /**
         * Zero until drawThisFrame sets it, which happens right after the state is created.
         */
        private long lastSeenGameTime;

        private boolean burstDone;
        private boolean cueDone;

        private PortalState(VaultPortalExtent extent) {
            this.extent = extent;
            // Texels are width*8 by height*8. The array never resizes; a changed extent gets a new
            // state.
            this.colors = new int[extent.width() * 8 * extent.height() * 8];
        }

        VaultPortalExtent extent() {
            return this.extent;
        }

        VaultPortalFlavour flavour() {
            return this.flavour;
        }

        /**
         * Callers must pass the client tick clock that ignitionStartClientTicks was set from.
         */
        double ticksSinceIgnition(double clientTicks) {
            return this.ignitedAtGameTime.isPresent()
                    ? clientTicks - this.ignitionStartClientTicks
                    : NEVER_IGNITED_TICKS;
        }

        boolean isBurstDone() {
            return this.burstDone;
        }

        void markBurstDone() {
            this.burstDone = true;
        }

        boolean isCueDone() {
            return this.cueDone;
        }

        void markCueDone() {
            this.cueDone = true;
        }

        /**
         * The portal's base colour as RGB.
         */
        int tint(float time) {
            // The crystal must be set; callers only call this once it is non-null. Alpha bits are
            // masked off before blending.
            if (this.flavour.isPastel()) {
                return ColorUtil.blendColors(this.crystal.getModel().getBlockColor(this.crystal, time) & 0xFFFFFF,
                        WHITE, PASTEL_RAINBOW_SHARE);
            }

            // Without a crystal model, the objective's colour blended with white is used when there is one.
            if (this.crystal.getModel() instanceof NullCrystalModel) {
                Optional<Integer> objectiveColour = this.crystal.getObjective().getColor(time);
                if (objectiveColour.isPresent()) {
                    return ColorUtil.blendColors(objectiveColour.get() & 0xFFFFFF, WHITE, SEALED_COLOUR_SHARE);
                }
            }

            // Model colour with alpha masked off, used when neither branch above applies.
            return this.crystal.getModel().getBlockColor(this.crystal, time) & 0xFFFFFF;
        }
    }
}
