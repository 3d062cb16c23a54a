/*
 * Animates loot being pulled to a living entity on the client. An item model or an orb entity
 * travels from its spawn point to the taker's feet along a path chosen by MagnetFlightStyle. It
 * can drag a fading glow ribbon and carry a shrinking loot beam. The lifetime is fixed at
 * construction from the start delay, a per-style lead-in and a distance-based flight time, while
 * the target is re-read from the taker every frame. Each tick advances the age; on reaching the
 * lifetime the particle marks itself landed, reports to MagnetFlights.onLanded and, if trailed,
 * lingers only until the ribbon fades. Each render computes the current position, draws loot, beam
 * and trail into the shared buffer source, then flushes it.
 */
package selnenor.vault.client.render.magnet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

import selnenor.vault.client.particles.ParticlePassState;
import selnenor.vault.client.render.lootbeam.LootBeamLook;
import selnenor.vault.client.render.lootbeam.LootBeamRenderer;
import selnenor.vault.init.ModRenderTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class MagnetFlightParticle extends Particle {
    /**
     * Tuning values in ticks and blocks; the path and trail methods below write the same numbers
     * inline rather than reading these fields.
     */
    private static final double LIFT_TICKS = 2.0;
    private static final double LIFT_HEIGHT = 0.15;
    private static final double BASE_FLIGHT_TICKS = 5.0;
    private static final double FLIGHT_TICKS_PER_BLOCK = 0.35;
    private static final double MOST_FLIGHT_TICKS = 14.0;
    private static final double ARC_HEIGHT = 0.25;
    private static final double FULL_ARC_DISTANCE = 8.0;
    private static final double LANDING_HEIGHT = 0.44;
    private static final double CEILING_HEIGHT = 0.85;
    private static final double SPIN_PER_TICK = 0.075;
    private static final float LANDING_SCALE = 0.5F;
    private static final double TRAIL_TICKS = 6.0;
    private static final double TRAIL_WIDTH = 0.16;
    private static final double TRAIL_THINNEST_SHARE = 0.35;
    private static final int TRAIL_MOST_POINTS = 48;
    private static final double BEAM_FOOT_BELOW_ITEM = 0.225;
    private static final double FLOOR_LANDING_HEIGHT = 0.1;
    private static final double FLOOR_DROP_SHARE = 0.35;
    private static final double DROP_FALL_TICKS = 4.0;
    private static final double DROP_REST_TICKS = 4.0;
    private static final double DROP_MOST_FALL = 3.0;
    private final LivingEntity taker;
    private final MagnetFlightStyle style;
    private final Vec3 from;
    /**
     * Where the pull begins after any initial fall: the floor found under from for DROP_AND_PULL,
     * otherwise from itself.
     */
    private final Vec3 restPoint;
    private final double startDelayTicks;
    /**
     * Fixed at construction from the spawn-time distance, so a taker who moves later changes the
     * target but not the duration.
     */
    private final double flightTicks;
    /**
     * Peak extra height of the ARC bulge, scaled with distance: 4 blocks gives 0.25 × 0.5 = 0.125,
     * while 8 or more gives the full 0.25.
     */
    private final double arcHeight;
    private final float startSpin;
    @Nullable
    private final ItemStack stack;
    @Nullable
    private final BakedModel model;
    @Nullable
    private final Entity orb;
    private final int trailRgb;
    private final boolean trailed;
    @Nullable
    private final LootBeamLook ridingBeam;
    /**
     * Stacks gathered while this flight is in the air; pickupNotices() hands out this same list,
     * not a copy.
     */
    private final List<ItemStack> pickupNotices = new ArrayList();
    /**
     * Newest point first; trimmed from the back both by the 48-point cap and by age in
     * renderTrail.
     */
    private final Deque<MagnetFlightParticle.TrailPoint> trail = new ArrayDeque();
    private boolean landed;

    private MagnetFlightParticle(
        ClientLevel level,
        LivingEntity taker,
        MagnetFlightStyle style,
        Vec3 from,
        double startDelayTicks,
        float startSpin,
        @Nullable ItemStack stack,
        @Nullable BakedModel model,
        @Nullable Entity orb,
        boolean trailed,
        int trailRgb,
        @Nullable LootBeamLook ridingBeam
    ) {
        super(level, from.f_82479_, from.f_82480_, from.f_82481_);
        // VANISH has no flight to animate, so it is rejected here and never reaches positionAt.
        if (style == MagnetFlightStyle.VANISH) {
            throw new IllegalArgumentException("Magnet Flight Style Vanish takes items without a flight");
        } else {
            this.taker = taker;
            this.style = style;
            this.from = from;
            this.restPoint = style == MagnetFlightStyle.DROP_AND_PULL ? floorBelow(level, from) : from;
            this.startDelayTicks = startDelayTicks;
            this.startSpin = startSpin;
            this.stack = stack;
            this.model = model;
            this.orb = orb;
            this.trailed = trailed;
            this.trailRgb = trailRgb;
            this.ridingBeam = ridingBeam;
            // Distance to the taker at spawn drives flight time, arc height and lifetime; e.g. ARC
            // with delay 3 and distance 10 gives 3 + 2 + 8.5 = 13.5, which Mth.m_14165_ turns into
            // f_107225_.
            double distance = from.m_82554_(taker.m_20182_());
            this.flightTicks = flightTicksFor(distance);
            this.arcHeight = 0.25 * Math.min(1.0, distance / 8.0);
            this.f_107225_ = Mth.m_14165_(totalTicks(style, startDelayTicks, distance));
            this.f_107219_ = false;
        }
    }

    public static MagnetFlightParticle ofItem(
        ClientLevel level,
        LivingEntity taker,
        MagnetFlightStyle style,
        Vec3 from,
        double startDelayTicks,
        float startSpin,
        ItemStack stack,
        BakedModel model,
        boolean trailed,
        int trailRgb,
        @Nullable LootBeamLook ridingBeam
    ) {
        return new MagnetFlightParticle(level, taker, style, from, startDelayTicks, startSpin, stack, model, null, trailed, trailRgb, ridingBeam);
    }

    /**
     * Starts at the orb's current position with no spin, trail or riding beam; the orb's own
     * renderer draws it.
     */
    public static MagnetFlightParticle ofOrb(ClientLevel level, LivingEntity taker, MagnetFlightStyle style, Entity orb, double startDelayTicks) {
        return new MagnetFlightParticle(level, taker, style, orb.m_20182_(), startDelayTicks, 0.0F, null, null, orb, false, 0, null);
    }

    /**
     * Static, so the same fractional duration can be computed without building a particle; the
     * constructor derives the lifetime from it.
     */
    public static double totalTicks(MagnetFlightStyle style, double startDelayTicks, double distance) {
        return startDelayTicks + leadTicks(style) + flightTicksFor(distance);
    }

    // Ticks spent before the actual pull towards the taker begins
    private static double leadTicks(MagnetFlightStyle style) {
        // ARC's 2 ticks are the lift phase; DROP_AND_PULL's 8 cover a 4-tick fall and then a
        // 4-tick rest, because progressAt stays at 0 until localTicks passes 8.
        return switch (style) {
            case ARC -> 2.0;
            case FLOOR -> 0.0;
            case DROP_AND_PULL -> 8.0;
            case VANISH -> 0.0;
        };
    }

    private static Vec3 floorBelow(ClientLevel level, Vec3 from) {
        // Casts straight down at most 3 blocks against block collision shapes, ignoring fluids;
        // with no hit the item keeps its height.
        BlockHitResult hit = level.m_45547_(new ClipContext(from, from.m_82492_(0.0, 3.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return from;
        } else {
            // Rests 0.125 above the hit but never above the start: from y 65.4 hitting 64.0 gives
            // 64.125.
            double feetY = Math.min(from.f_82480_, hit.m_82450_().f_82480_ + 0.125);
            return new Vec3(from.f_82479_, feetY, from.f_82481_);
        }
    }

    private static double flightTicksFor(double distance) {
        // 5 ticks plus 0.35 per block, capped at 14: distance 10 gives 8.5, and anything past
        // about 25.7 blocks gives 14.
        return Math.min(14.0, 5.0 + distance * 0.35);
    }

    public LivingEntity taker() {
        return this.taker;
    }

    public boolean isOrb() {
        return this.orb != null;
    }

    public void addPickupNotice(ItemStack notice) {
        this.pickupNotices.add(notice);
    }

    public List<ItemStack> pickupNotices() {
        return this.pickupNotices;
    }

    public boolean isLanded() {
        return this.landed;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107433_;
    }

    /**
     * The drawn position is computed every frame and never written back to the particle's own
     * coordinates, which stay at from, so culling is turned off.
     */
    public boolean shouldCull() {
        return false;
    }

    public void m_5989_() {
        this.f_107224_++;
        if (this.landed) {
            // After landing a trailed particle stays only to let its ribbon fade; it ends once
            // renderTrail has pruned every point or 6 ticks past f_107225_, whichever comes first.
            if (this.trail.isEmpty() || this.f_107224_ - this.f_107225_ > 6.0) {
                this.m_107274_();
            }
        } else if (this.f_107224_ >= this.f_107225_) {
            this.landed = true;
            MagnetFlights.onLanded(this);
            if (!this.trailed) {
                this.m_107274_();
            }
        }
    }

    public void m_5744_(VertexConsumer unusedBuffer, Camera camera, float partialTicks) {
        // Fractional tick count keeps motion smooth between ticks; the passed-in buffer is ignored
        // in favour of the game's shared buffer source, which is flushed at the end.
        double nowTicks = (double)this.f_107224_ + partialTicks;
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        if (!this.landed) {
            // Negative during the start delay, where positionAt holds the item at from and scale
            // and spin keep their starting values.
            double localTicks = nowTicks - this.startDelayTicks;
            Vec3 position = this.positionAt(localTicks, partialTicks);
            // Points are recorded only once the delay is over, so the ribbon does not pile up at
            // the spawn point; the cap keeps the newest 48.
            if (this.trailed && localTicks >= 0.0) {
                this.trail.addFirst(new MagnetFlightParticle.TrailPoint(position, nowTicks));
                if (this.trail.size() > 48) {
                    this.trail.removeLast();
                }
            }

            this.renderLoot(camera, position, this.scaleAt(localTicks), this.spinAt(localTicks), partialTicks, buffers);
            if (this.ridingBeam != null) {
                this.renderRidingBeam(camera, position, localTicks, partialTicks, buffers);
            }
        }

        // Runs even after landing so the remaining ribbon can fade out.
        this.renderTrail(camera, nowTicks, buffers);
        buffers.m_109911_();
        // Kept after m_109911_ so it runs once all three draws have been submitted.
        ParticlePassState.restoreAfterBatchFlush();
    }

    private Vec3 positionAt(double localTicks, float partialTicks) {
        if (localTicks <= 0.0) {
            return this.from;
        } else {
            // Each axis of the taker is blended by partialTicks between the two values read,
            // recomputed every frame so the target follows a moving taker.
            Vec3 feet = new Vec3(
                Mth.m_14139_((double)partialTicks, this.taker.f_19854_, this.taker.m_20185_()),
                Mth.m_14139_((double)partialTicks, this.taker.f_19855_, this.taker.m_20186_()),
                Mth.m_14139_((double)partialTicks, this.taker.f_19856_, this.taker.m_20189_())
            );
            return switch (this.style) {
                case ARC -> this.arcPositionAt(localTicks, feet);
                case FLOOR -> this.floorPositionAt(localTicks, feet);
                case VANISH -> throw new IllegalStateException("Magnet Flight Style Vanish takes items without a flight");
                case DROP_AND_PULL -> this.dropAndPullPositionAt(localTicks, feet);
            };
        }
    }

    private Vec3 arcPositionAt(double localTicks, Vec3 feet) {
        double ceilingY = feet.f_82480_ + 0.85;
        // Rise is at most 0.15 and never reaches beyond 0.85 above the feet; an item already
        // higher gets no lift.
        double lift = Math.min(0.15, Math.max(0.0, ceilingY - this.from.f_82480_));
        if (localTicks < 2.0) {
            double share = localTicks / 2.0;
            // Ease-out: halfway through the 2-tick lift (share 0.5) the item has 0.75 of its rise.
            double eased = 1.0 - (1.0 - share) * (1.0 - share);
            return this.from.m_82520_(0.0, lift * eased, 0.0);
        } else {
            double progress = this.progressAt(localTicks);
            Vec3 start = this.from.m_82520_(0.0, lift, 0.0);
            Vec3 target = feet.m_82520_(0.0, 0.44, 0.0);
            // Squaring progress makes the flight start slowly and speed up; the aim point is 0.44
            // above the feet.
            Vec3 position = start.m_165921_(target, progress * progress);
            double pathCeilingY = feet.f_82480_ + 0.85;
            // The arc bulge never pushes the item above the ceiling over the taker's feet
            double arc = Math.min(this.arcHeight * 4.0 * progress * (1.0 - progress), Math.max(0.0, pathCeilingY - position.f_82480_));
            return position.m_82520_(0.0, arc, 0.0);
        }
    }

    private Vec3 floorPositionAt(double localTicks, Vec3 feet) {
        double progress = this.progressAt(localTicks);
        // Height is reached within the first 35% of progress with an ease-out while sideways
        // travel uses progress squared, so the item drops first and then slides: at progress 0.175
        // it has 0.75 of the height change but only about 3% of the sideways travel.
        double dropShare = Math.min(1.0, progress / 0.35);
        double eased = 1.0 - (1.0 - dropShare) * (1.0 - dropShare);
        return slideBetween(this.from, feet.m_82520_(0.0, 0.1, 0.0), progress * progress, eased);
    }

    private Vec3 dropAndPullPositionAt(double localTicks, Vec3 feet) {
        // Falls straight down to restPoint over 4 ticks, accelerating, so halfway covers a quarter
        // of the drop; from tick 4 to 8 progress is still 0, so the item rests.
        if (localTicks < 4.0) {
            double share = localTicks / 4.0;
            return new Vec3(this.from.f_82479_, Mth.m_14139_(share * share, this.from.f_82480_, this.restPoint.f_82480_), this.from.f_82481_);
        } else {
            double progress = this.progressAt(localTicks);
            // Height follows progress linearly while sideways travel follows its square.
            return slideBetween(this.restPoint, feet.m_82520_(0.0, 0.1, 0.0), progress * progress, progress);
        }
    }

    /**
     * Separate shares for x and z versus y let a path change height and slide at different rates.
     */
    private static Vec3 slideBetween(Vec3 start, Vec3 target, double sidewaysShare, double heightShare) {
        return new Vec3(
            Mth.m_14139_(sidewaysShare, start.f_82479_, target.f_82479_),
            Mth.m_14139_(heightShare, start.f_82480_, target.f_82480_),
            Mth.m_14139_(sidewaysShare, start.f_82481_, target.f_82481_)
        );
    }

    private double progressAt(double localTicks) {
        // Clamped to 0..1 after the style's lead: lead 2, flight 8.5 and localTicks 6.25 give 0.5.
        return Mth.m_14008_((localTicks - leadTicks(this.style)) / this.flightTicks, 0.0, 1.0);
    }

    private float scaleAt(double localTicks) {
        double progress = this.progressAt(localTicks);
        // Shrinks from 1 to 0.5 on progress squared; progress 0.5 gives 0.875.
        return (float)Mth.m_14139_(progress * progress, 1.0, 0.5);
    }

    private float spinAt(double localTicks) {
        // Grows 0.075 per tick once the delay ends, e.g. 1.5 after 20 ticks, and holds at
        // startSpin before that.
        return this.startSpin + (float)(Math.max(0.0, localTicks) * 0.075);
    }

    private void renderLoot(Camera camera, Vec3 position, float scale, float spin, float partialTicks, MultiBufferSource.BufferSource buffers) {
        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = new PoseStack();
        // A fresh pose each frame, translated to the position relative to the camera.
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_, position.f_82480_ - cameraPosition.f_82480_, position.f_82481_ - cameraPosition.f_82481_);
        // Light is sampled at the block containing the current position, so it changes as the item
        // flies.
        int light = LevelRenderer.m_109541_(this.f_107208_, new BlockPos(position));
        Minecraft minecraft = Minecraft.m_91087_();
        if (this.stack != null && this.model != null) {
            poseStack.m_85845_(Vector3f.f_122225_.m_122270_(spin));
            poseStack.m_85841_(scale, scale, scale);
            minecraft.m_91291_().m_115143_(this.stack, ItemTransforms.TransformType.GROUND, false, poseStack, buffers, light, OverlayTexture.f_118083_, this.model);
        } else if (this.orb != null) {
            poseStack.m_85841_(scale, scale, scale);
            minecraft.m_91290_().m_114382_(this.orb).m_7392_(this.orb, this.orb.m_146908_(), partialTicks, poseStack, buffers, light);
        }
    }

    private void renderRidingBeam(Camera camera, Vec3 position, double localTicks, float partialTicks, MultiBufferSource.BufferSource buffers) {
        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = new PoseStack();
        // The beam foot sits 0.225 below the item.
        poseStack.m_85837_(
            position.f_82479_ - cameraPosition.f_82479_, position.f_82480_ - 0.225 - cameraPosition.f_82480_, position.f_82481_ - cameraPosition.f_82481_
        );
        // Beam height goes from full to zero as progress runs from 0 to 1, staying full through
        // the lead.
        float heightShare = (float)(1.0 - this.progressAt(localTicks));
        LootBeamRenderer.renderBeam(
            poseStack,
            buffers,
            this.trailRgb,
            this.ridingBeam.alpha(),
            heightShare,
            LootBeamRenderer.spinTicks(this.f_107208_.m_46467_(), partialTicks),
            this.ridingBeam
        );
    }

    private void renderTrail(Camera camera, double nowTicks, MultiBufferSource.BufferSource buffers) {
        // Points were added at the front, so the oldest sit at the back and pruning stops at the
        // first one still within 6 ticks.
        Iterator<MagnetFlightParticle.TrailPoint> oldest = this.trail.descendingIterator();

        // Drop expired points from the old end of the trail
        while (oldest.hasNext() && nowTicks - oldest.next().ticks() > 6.0) {
            oldest.remove();
        }

        // A ribbon needs at least two points to form a quad.
        if (!(this.trail.size() < 2)) {
            Vec3 cameraPosition = camera.m_90583_();
            // Identity matrix, since the edge positions below are already camera-relative.
            Matrix4f pose = new PoseStack().m_85850_().m_85861_();
            VertexConsumer consumer = buffers.m_6299_(ModRenderTypes.GLOW_RIBBON);
            MagnetFlightParticle.TrailPoint[] points = this.trail.toArray(new MagnetFlightParticle.TrailPoint[0]);
            Vec3[] leftEdges = new Vec3[points.length];
            Vec3[] rightEdges = new Vec3[points.length];
            float[] glows = new float[points.length];

            for (int i = 0; i < points.length; i++) {
                Vec3 here = points[i].position();
                // Difference between the newer and older neighbours; at either end the point
                // stands in for its missing neighbour, and a zero-length result falls back to the
                // z axis so the cross product has a direction.
                Vec3 along = points[Math.max(0, i - 1)].position().m_82546_(points[Math.min(points.length - 1, i + 1)].position());
                if (along.m_82556_() < 1.0E-8) {
                    along = new Vec3(0.0, 0.0, 1.0);
                }

                // Ribbon edges lie perpendicular to both the trail direction and the view direction
                Vec3 side = along.m_82537_(cameraPosition.m_82546_(here)).m_82541_();
                // Fade runs from 1 for a fresh point to 0 at 6 ticks old, narrowing the width from
                // 0.16 to 0.056; alpha is fade squared, so a point 3 ticks old gets width 0.108
                // and alpha 0.25.
                double fade = Math.max(0.0, 1.0 - (nowTicks - points[i].ticks()) / 6.0);
                double halfWidth = 0.08 * (0.35 + 0.65 * fade);
                Vec3 local = here.m_82546_(cameraPosition);
                leftEdges[i] = local.m_82549_(side.m_82490_(halfWidth));
                rightEdges[i] = local.m_82546_(side.m_82490_(halfWidth));
                glows[i] = (float)(fade * fade);
            }

            // Unpacks trailRgb as 0xRRGGBB; any top byte is ignored.
            float red = (float)(this.trailRgb >> 16 & 0xFF) / 255.0F;
            float green = (float)(this.trailRgb >> 8 & 0xFF) / 255.0F;
            float blue = (float)(this.trailRgb & 0xFF) / 255.0F;

            // One quad per consecutive pair of points, vertices ordered left, right, next right,
            // next left.
            for (int i = 0; i + 1 < points.length; i++) {
                trailVertex(consumer, pose, leftEdges[i], red, green, blue, glows[i]);
                trailVertex(consumer, pose, rightEdges[i], red, green, blue, glows[i]);
                trailVertex(consumer, pose, rightEdges[i + 1], red, green, blue, glows[i + 1]);
                trailVertex(consumer, pose, leftEdges[i + 1], red, green, blue, glows[i + 1]);
            }
        }
    }

    private static void trailVertex(VertexConsumer consumer, Matrix4f pose, Vec3 position, float red, float green, float blue, float glow) {
        // The glow value is written as the alpha of the vertex color.
        consumer.m_85982_(pose, (float)position.f_82479_, (float)position.f_82480_, (float)position.f_82481_).m_85950_(red, green, blue, glow).m_5752_();
    }

    /**
     * ticks is the fractional render time when the point was recorded, compared against nowTicks
     * for pruning and fading.
     */
    private record TrailPoint(Vec3 position, double ticks) {
    }
}
