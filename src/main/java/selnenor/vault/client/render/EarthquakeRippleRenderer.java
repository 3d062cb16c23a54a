/*
 * Drives a client-side ground ripple. Each shock samples the visible surface blocks around its
 * origin once, then for its duration redraws the blocks near a moving ring, lifted and stretched.
 * addShock queues an ActiveRipple and starts the matching particle effect, the client tick ages
 * every ripple and drops expired ones, and the level render pass draws all live ripples in
 * camera-relative space. All three share the static ACTIVE_RIPPLES list, which is emptied whenever
 * no client level exists or a client world unloads.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.client.particles.NovaWaveParticles;
import selnenor.vault.network.message.ClientboundEarthquakeRippleMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelLastEvent;
import net.minecraftforge.client.model.data.EmptyModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT)
public class EarthquakeRippleRenderer {
    /**
     * Ripples in the order they were added; each one stays here from addShock until its age
     * reaches its duration.
     */
    private static final List<ActiveRipple> ACTIVE_RIPPLES = new ArrayList<>();
    private static final float HEAVY_LIFT_SCALE = 1.8F;
    private static final float HEAVY_BAND_SCALE = 1.5F;
    /**
     * Share of progress spent ramping at each end of a heavy shock: 0.12 means the first and last
     * 12% ramp, and the middle 76% holds at peak.
     */
    private static final float HEAVY_ENVELOPE_EDGE_SHARE = 0.12F;
    private static final int MAX_SAMPLE_RADIUS = 32;

    /**
     * @param heavy       heavier lift and wider bands, with an envelope that ramps up, holds at peak
     *                    and ramps down at the end
     * @param lightweight passed on to the particle effects for a reduced look
     */
    public static void addShock(Vec3 origin, float radius, int shockIndex, boolean inward, int durationTicks,
                                boolean heavy, ClientboundEarthquakeRippleMessage.ShockLook look,
                                boolean lightweight) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a client level, no ripple is queued and no particles spawn.
        if (level == null) {
            return;
        }

        // The duration is floored at 1 so render never divides by zero and every ripple lives at
        // least one tick.
        int rippleTicks = Math.max(1, durationTicks);
        ACTIVE_RIPPLES.add(new ActiveRipple(level, origin, radius, shockIndex, inward, rippleTicks, heavy));
        // Exactly one of the two particle effects runs per shock; the ripple itself is queued
        // either way.
        if (ClassicAbilityParticles.isClassic()) {
            ClassicAbilityParticles.spawnEarthquakeShock(level, origin, radius, look, lightweight);
        } else {
            NovaWaveParticles.spawnEarthquakeEdge(level, origin, radius, inward ? 0.0F : (float) rippleTicks,
                    lightweight);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase ages ripples once per tick, so durationTicks is measured in
        // client ticks.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // Leaving a level drops all ripples, since their sampled blocks belong to it.
            ACTIVE_RIPPLES.clear();
            return;
        }

        // Removing through the iterator drops expired ripples in the same pass that ages them.
        Iterator<ActiveRipple> iterator = ACTIVE_RIPPLES.iterator();
        while (iterator.hasNext()) {
            ActiveRipple ripple = iterator.next();
            ripple.tick();
            if (ripple.isExpired()) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelLastEvent event) {
        // Skips building a pose stack when no ripple is live.
        if (ACTIVE_RIPPLES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        // A fresh stack seeded from the event's pose matrix; translating by the negated camera
        // position lets ripples place blocks at plain world coordinates.
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_85861_().m_162210_(event.getPoseStack().m_85850_().m_85861_());
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        float partialTick = event.getPartialTick();
        for (ActiveRipple ripple : ACTIVE_RIPPLES) {
            ripple.render(poseStack, bufferSource, partialTick);
        }

        // Pops the push made above, then finishes the buffer source once, after every ripple has
        // queued its blocks.
        poseStack.m_85849_();
        bufferSource.m_109911_();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client worlds clear the list; a server world unloading leaves the ripples alone.
        if (event.getWorld() instanceof ClientLevel) {
            ACTIVE_RIPPLES.clear();
        }
    }

    private static class ActiveRipple {
        private final Vec3 origin;
        private final float radius;
        private final int shockIndex;
        private final boolean inward;
        private final int durationTicks;
        private final boolean heavy;
        private final List<SampledBlock> blocks;
        private int age;

        private ActiveRipple(ClientLevel level, Vec3 origin, float radius, int shockIndex, boolean inward, int durationTicks, boolean heavy) {
            this.origin = origin;
            // The radius is floored at 1, and sampling is capped at 32 blocks, so a larger radius
            // moves the ring beyond the sampled area where no blocks move.
            this.radius = Math.max(1.0F, radius);
            this.shockIndex = Math.max(0, shockIndex);
            this.inward = inward;
            this.durationTicks = durationTicks;
            this.heavy = heavy;
            this.blocks = sampleBlocks(level, origin, Math.min(this.radius, 32.0F));
        }

        private void tick() {
            this.age++;
        }

        private boolean isExpired() {
            // With age starting at 0 and rising once per client tick, a duration of 20 expires on
            // the twentieth tick.
            return this.age >= this.durationTicks;
        }

        private void render(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, float partialTick) {
            // Adding partialTick keeps the motion smooth between ticks; inward runs the ring from
            // the full radius back to the center.
            float progress = Mth.m_14036_(((float) this.age + partialTick) / (float) this.durationTicks, 0.0F, 1.0F);
            float rippleProgress = this.inward ? 1.0F - progress : progress;
            float ringRadius = this.radius * rippleProgress;
            // A block moves if its distance is within bandWidth of the ring on either side: radius
            // 20 gives max(0.9, 1.6) = 1.6, or 2.4 when heavy; radius 5 gives 0.9.
            float bandWidth = Math.max(0.9F, this.radius * 0.08F) * (this.heavy ? HEAVY_BAND_SCALE : 1.0F);
            // Heavy quake: the force holds at peak through the middle of the shock and only ramps
            // over the first and last stretch. Light stays the smooth arc.
            float envelope = this.heavy
                    ? Mth.m_14036_(Math.min(progress, 1.0F - progress) / HEAVY_ENVELOPE_EDGE_SHARE, 0.0F, 1.0F) * HEAVY_LIFT_SCALE
                    : Mth.m_14031_(progress * 3.1415927F);

            for (SampledBlock block : this.blocks) {
                // Inside the band, strength falls linearly from 1 on the ring to 0 at the band's
                // edge.
                float distanceDelta = Math.abs(block.distance - ringRadius);
                if (distanceDelta > bandWidth) {
                    continue;
                }

                float bandStrength = 1.0F - (distanceDelta / bandWidth);
                // Example, heavy at progress 0.06: the envelope is 0.06 / 0.12 × 1.8 = 0.9, so a
                // block on the ring (strength 1) lifts (0.08 + 0.28) × 0.9 = 0.324 and stretches
                // to about 1.16 in height. Even at strength 0, a band block lifts 0.08 × envelope.
                float lift = (0.08F + 0.28F * bandStrength) * envelope;
                float scale = 1.0F + 0.08F * bandStrength * envelope;
                float yScale = 1.0F + 0.18F * bandStrength * envelope;
                // Moving to the block's bottom center before scaling, then back by half a block,
                // makes the block grow around its column and upward from the lifted base rather
                // than from its corner.
                poseStack.m_85836_();
                poseStack.m_85837_((double) block.pos.m_123341_() + 0.5, (double) block.pos.m_123342_() + (double) lift, (double) block.pos.m_123343_() + 0.5);
                poseStack.m_85841_(scale, yScale, scale);
                poseStack.m_85837_(-0.5, 0.0, -0.5);
                // Each block is drawn from its stored state with empty model data, so changes to
                // the real block after sampling are not reflected.
                Minecraft.m_91087_().m_91289_().renderSingleBlock(block.state, poseStack, bufferSource, 15728880, OverlayTexture.f_118083_, EmptyModelData.INSTANCE);
                poseStack.m_85849_();
            }
        }

        private List<SampledBlock> sampleBlocks(ClientLevel level, Vec3 origin, float sampleRadius) {
            List<SampledBlock> samples = new ArrayList<>();
            // Offsets are whole numbers around the block containing origin, so distance is
            // measured between columns; offset (3, 4) gets distance 5.
            BlockPos center = new BlockPos(origin);
            int radiusInt = Mth.m_14167_(sampleRadius);
            // Each column is searched from two blocks above the origin down to five below it,
            // never below level.m_141937_(); surfaces outside that window are not found.
            int startY = Mth.m_14107_(origin.f_82480_) + 2;
            int minY = Math.max(level.m_141937_(), Mth.m_14107_(origin.f_82480_) - 5);
            double radiusSqr = sampleRadius * sampleRadius;

            for (int x = -radiusInt; x <= radiusInt; x++) {
                for (int z = -radiusInt; z <= radiusInt; z++) {
                    double distanceSqr = x * x + z * z;
                    if (distanceSqr > radiusSqr) {
                        continue;
                    }

                    BlockPos surface = findSurface(level, center.m_142082_(x, 0, z), startY, minY);
                    if (surface == null) {
                        continue;
                    }

                    BlockState state = level.m_8055_(surface);
                    // Beyond findSurface's checks, a surface is dropped when
                    // state.m_60819_().m_76178_() is false, and positions where m_7702_ returns an
                    // object are dropped too, so those columns stay still.
                    if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE || !state.m_60819_().m_76178_()) {
                        continue;
                    }

                    if (level.m_7702_(surface) != null) {
                        continue;
                    }

                    samples.add(new SampledBlock(surface, state, (float) Math.sqrt(distanceSqr)));
                }
            }

            return samples;
        }

        private BlockPos findSurface(ClientLevel level, BlockPos columnPos, int startY, int minY) {
            // Returns the first position going down whose state passes both checks, or null if the
            // whole window fails; a column whose top passes here but fails the later filters is
            // skipped rather than searched deeper.
            for (int y = startY; y >= minY; y--) {
                BlockPos pos = new BlockPos(columnPos.m_123341_(), y, columnPos.m_123343_());
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE) {
                    continue;
                }

                return pos;
            }

            return null;
        }
    }
    /**
     * distance is the horizontal distance from the center column, fixed at sampling time and
     * compared with the ring radius every frame.
     */
    public record SampledBlock(BlockPos pos, BlockState state, float distance) {
    }
}
