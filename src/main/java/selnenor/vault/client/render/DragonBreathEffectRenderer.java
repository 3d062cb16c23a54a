/*
 * Keeps a client-side list of short-lived breath cones and drives them from Forge events.
 * addEffect turns each mouth offset into one cone that runs from the mouth block's center
 * horizontally toward the controller's vertical axis. On each client tick every cone is aged and
 * spawns particles, and expired cones are removed. The level render pass draws every live cone as
 * colored quads in world space. The list is emptied when the client has no level or a client level
 * unloads, and the copy-on-write list lets cones be added or removed while another loop walks it.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;

import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModRenderTypes;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT)
public class DragonBreathEffectRenderer {
    private static final List<ActiveBreath> ACTIVE_BREATHS = new CopyOnWriteArrayList<>();

    /**
     * Offsets are relative to controllerPos; null offsets are skipped, and a null level,
     * controller or offset list adds nothing.
     */
    public static void addEffect(BlockPos controllerPos, List<BlockPos> mouthPositions, int duration) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || controllerPos == null || mouthPositions == null) {
            return;
        }

        Vec3 controllerCenter = Vec3.m_82512_(controllerPos);
        for (BlockPos offset : mouthPositions) {
            if (offset == null) {
                continue;
            }

            BlockPos originBlock = controllerPos.m_141952_(offset);
            Vec3 origin = Vec3.m_82512_(originBlock);
            // The target keeps the origin's height and takes the controller center's x and z, so
            // each cone is horizontal; a controller at (0,64,0) with offset (3,2,0) gives origin
            // (3.5,66.5,0.5) and target (0.5,66.5,0.5), a 3-block cone.
            Vec3 target = new Vec3(controllerCenter.f_82479_, origin.f_82480_, controllerCenter.f_82481_);

            // An offset with no horizontal part puts the target on the origin, and such cones
            // (squared distance under 0.01) are dropped.
            if (origin.m_82557_(target) < 0.01) {
                continue;
            }

            ACTIVE_BREATHS.add(new ActiveBreath(origin, target, duration));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks once per client tick, in the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // With no level there is nothing to spawn particles in, so all cones are dropped.
            ACTIVE_BREATHS.clear();
            return;
        }

        for (ActiveBreath breath : ACTIVE_BREATHS) {
            breath.tick(level);
        }

        // Removal follows ticking, so a cone that reaches its duration this tick is gone before
        // the next render.
        ACTIVE_BREATHS.removeIf(ActiveBreath::isExpired);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelLastEvent event) {
        if (ACTIVE_BREATHS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();

        PoseStack poseStack = new PoseStack();
        // Starts from the event's pose matrix, then shifts by minus the camera position, so cones
        // built in world coordinates land in view space.
        poseStack.m_85850_().m_85861_().m_162210_(event.getPoseStack().m_85850_().m_85861_());
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer buffer = bufferSource.m_6299_(ModRenderTypes.DRAGON_BREATH);
        float partialTick = event.getPartialTick();
        for (ActiveBreath breath : ACTIVE_BREATHS) {
            breath.render(buffer, poseStack, partialTick);
        }

        poseStack.m_85849_();
        // Ends the batch for this render type at once, so the cones are drawn within this event.
        bufferSource.m_109912_(ModRenderTypes.DRAGON_BREATH);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() instanceof ClientLevel) {
            ACTIVE_BREATHS.clear();
        }
    }

    private static class ActiveBreath {
        private final Vec3 start;
        private final Vec3 target;
        private final Vec3 forward;
        private final Vec3 right;
        private final Vec3 up;
        private final double length;
        private final double startRadius;
        private final double endRadius;
        private final int duration;
        private int age;
        private final double swirlOffset;

        /**
         * Builds an orthonormal frame for the cone: forward runs from start to target, while right
         * and up span its circular cross-section.
         */
        private ActiveBreath(Vec3 start, Vec3 target, int duration) {
            this.start = start;
            this.target = target;
            Vec3 forwardVector = target.m_82546_(start);
            this.length = forwardVector.m_82553_();
            // A near-zero length falls back to +z so that normalizing has a nonzero vector; the
            // length itself stays near zero.
            if (this.length < 1.0E-4) {
                forwardVector = new Vec3(0.0D, 0.0D, 1.0D);
            }
            this.forward = forwardVector.m_82541_();
            // The world up axis is used unless forward is nearly vertical, where the cross product
            // with it would vanish; the x axis is used instead.
            Vec3 upCandidate = Math.abs(this.forward.f_82480_) < 0.99D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 rightVector = this.forward.m_82537_(upCandidate);
            if (rightVector.m_82556_() < 1.0E-6D) {
                rightVector = this.forward.m_82537_(new Vec3(0.0D, 0.0D, 1.0D));
            }
            this.right = rightVector.m_82541_();
            // up is forward × right, perpendicular to both, so right and up trace a circle around
            // the axis.
            this.up = this.forward.m_82537_(this.right).m_82541_();
            // Duration is at least 1, so the progress divisions in tick and render never divide by
            // zero.
            this.duration = Math.max(1, duration);
            // With length 3 the start radius is max(2.5, 0.9) = 2.5 and the end radius is max(0.6,
            // 0.625) = 0.625; with length 20 they are 6.0 and 1.5.
            this.startRadius = Math.max(2.5D, this.length * 0.3D);
            this.endRadius = Math.max(0.6D, this.startRadius * 0.25D);
            this.age = 0;
            // The seed depends only on the start position, so a cone from the same mouth always
            // gets the same swirl phase.
            long seed = Double.doubleToLongBits(start.f_82479_ * 31.0D + start.f_82480_ * 17.0D + start.f_82481_ * 13.0D);
            Random random = new Random(seed);
            this.swirlOffset = random.nextDouble() * Math.PI * 2.0D;
        }

        public void tick(ClientLevel level) {
            // age rises before the check, so a duration of 1 spawns no particles and the cone
            // expires after its first tick.
            age++;
            if (age >= duration) {
                return;
            }
            double progress = (double) age / (double) duration;
            // Spawns six particles per tick at random points along the axis, with the radius
            // narrowing linearly from startRadius at the mouth to endRadius at the target.
            for (int i = 0; i < 6; i++) {
                double along = level.f_46441_.nextDouble();
                Vec3 base = start.m_82549_(forward.m_82490_(length * along));
                double radius = startRadius * (1.0 - along) + endRadius * along;
                // The angle advances 0.25 rad per tick, winds two full turns along the cone and
                // adds up to 0.5 rad of jitter.
                double angle = age * 0.25 + swirlOffset + along * Math.PI * 4.0 + level.f_46441_.nextDouble() * 0.5;
                Vec3 offset = right.m_82490_(Math.cos(angle) * radius).m_82549_(up.m_82490_(Math.sin(angle) * radius));
                Vec3 spawnPos = base.m_82549_(offset);
                // Particles drift outward along the offset's x and z, scaled by 0.02 to 0.04 and
                // then by 0.05, so a 2.5 radius gives at most 0.005 per tick; upward speed rises
                // from 0.01 to 0.02 as the cone ages.
                double speedScale = 0.02 + 0.02 * level.f_46441_.nextDouble();
                level.m_7106_(ModParticles.DRAGON_BREATH_CORE.get(),
                        spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                        offset.f_82479_ * speedScale * 0.05,
                        0.01 + 0.01 * progress,
                        offset.f_82481_ * speedScale * 0.05);
            }
        }

        public boolean isExpired() {
            return age >= duration;
        }

        public void render(VertexConsumer buffer, PoseStack poseStack, float partialTick) {
            // Progress is capped at 1, so the envelope sin(π × progress) goes 0 at the start, 1
            // halfway and back to 0, never negative.
            float ageWithPartial = age + partialTick;
            float progress = Math.min(1.0F, ageWithPartial / duration);
            float alphaEnvelope = (float) Math.sin(progress * Math.PI);
            float startAlpha = 0.8F * alphaEnvelope;
            // End alpha never drops below 0.15, while start alpha reaches 0 at both ends of the
            // envelope.
            float endAlpha = 0.35F * alphaEnvelope + 0.15F;
            double swirl = ageWithPartial * 0.25F + swirlOffset;
            // Radii shrink with the envelope: at envelope 0 the mouth end is at 70% and the target
            // end at 40% of full size.
            float startRadiusScaled = (float) (startRadius * (0.7F + 0.3F * alphaEnvelope));
            float endRadiusScaled = (float) (endRadius * (0.4F + 0.6F * alphaEnvelope));

            Matrix4f matrix = poseStack.m_85850_().m_85861_();
            // Draws four quads at 90° steps around the axis, each a trapezoid from the wide orange
            // mouth to the narrow yellow target; quads i and i+2 lie in the same plane with their
            // sides swapped.
            for (int i = 0; i < 4; i++) {
                double angle = swirl + i * (Math.PI / 2.0);
                Vec3 axis = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));

                Vec3 startA = start.m_82549_(axis.m_82490_(startRadiusScaled));
                Vec3 startB = start.m_82546_(axis.m_82490_(startRadiusScaled));
                Vec3 endA = target.m_82549_(axis.m_82490_(endRadiusScaled));
                Vec3 endB = target.m_82546_(axis.m_82490_(endRadiusScaled));

                putVertex(buffer, matrix, startA, 1.0F, 0.45F, 0.05F, startAlpha);
                putVertex(buffer, matrix, startB, 1.0F, 0.45F, 0.05F, startAlpha);
                putVertex(buffer, matrix, endB, 1.0F, 0.82F, 0.25F, endAlpha);
                putVertex(buffer, matrix, endA, 1.0F, 0.82F, 0.25F, endAlpha);
            }
        }

        private void putVertex(VertexConsumer buffer, Matrix4f matrix, Vec3 pos, float r, float g, float b, float a) {
            // Writes only a transformed position and a color for each vertex.
            buffer.m_85982_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                    .m_85950_(r, g, b, a)
                    .m_5752_();
        }
    }
}
