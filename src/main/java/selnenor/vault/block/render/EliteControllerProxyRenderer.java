/*
 * Draws an elite controller proxy's reward card when it has one and, once the proxy has been
 * picked, an animated power cable on the floor. The cable is a square around the pod, a run from
 * the pod face to the pillar face and a square around the controller pillar, all placed relative
 * to the proxy block so they match the block-origin pose.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.challenge.EliteControllerProxyBlock;
import selnenor.vault.block.entity.challenge.EliteControllerProxyBlockEntity;
import selnenor.vault.client.render.PowerCable;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class EliteControllerProxyRenderer implements BlockEntityRenderer<EliteControllerProxyBlockEntity> {

    /**
     * Height in blocks passed to drawCard for the card's anchor.
     */
    public static final double CARD_MODEL_TOP_BLOCKS = 1.0;

    private static final double HALF_BLOCK = 0.5;
    private static final double POD_SQUARE_HALF_SIZE = 1.8;
    private static final double PILLAR_SQUARE_HALF_SIZE = 0.8;

    public EliteControllerProxyRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(EliteControllerProxyBlockEntity entity, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // An empty reward card skips the card entirely; its lines come from
        // RaidControllerProxyRenderer's card helper.
        if (!entity.getRewardCard().isEmpty()) {
            BlockHoverText.drawCard(poseStack, bufferSource, entity.getRewardHoverText(),
                HoverTextProfiles.ELITE_REWARD, entity.m_58899_(), CARD_MODEL_TOP_BLOCKS, partialTick,
                RaidControllerProxyRenderer.cardLines(entity.getRewardCard()));
        }
        if (entity.isPicked()) drawCable(entity, partialTick, poseStack, bufferSource);
    }

    private static void drawCable(EliteControllerProxyBlockEntity entity, float partialTick,
                                  PoseStack poseStack, MultiBufferSource bufferSource) {
        Level level = entity.m_58904_();
        BlockPos controller = entity.getController();
        BlockState state = entity.m_58900_();
        // Without a level, a controller position or a FACING property there is nothing to anchor
        // the cable to, so nothing is drawn.
        if (level == null || controller == null || !state.m_61138_(EliteControllerProxyBlock.FACING)) return;

        BlockPos proxy = entity.m_58899_();
        // Every point is made relative to the proxy's corner because the pose stack starts there.
        Vec3 origin = Vec3.m_82528_(proxy);
        Vec3 podFace = EliteControllerProxyBlock.cableStart(proxy, state).m_82546_(origin);
        Vec3 pillarFace = EliteControllerProxyBlock.cableEnd(proxy, state, controller).m_82546_(origin);
        BlockPos pod = EliteControllerProxyBlock.podFloorCentre(proxy, EliteControllerProxyBlock.awayFromPillar(state));
        // Square centres sit at relative floor height 0 and add half a block to reach the block's
        // middle: a pod three blocks east gives x 3.5.
        Vec3 podCentre = new Vec3(
            pod.m_123341_() - proxy.m_123341_() + HALF_BLOCK, 0,
            pod.m_123343_() - proxy.m_123343_() + HALF_BLOCK
        );
        Vec3 pillarCentre = new Vec3(controller.m_123341_() - proxy.m_123341_() + HALF_BLOCK, 0,
            controller.m_123343_() - proxy.m_123343_() + HALF_BLOCK);

        long gameTime = level.m_46467_();
        float animationTicks = AnimationTicks.of(gameTime, partialTick);
        // Adding partialTick makes the cable's draw-in advance smoothly between ticks.
        double ticksSincePicked = entity.ticksSincePicked(gameTime) + partialTick;
        PowerCable.Look look = PowerCable.Look.of(entity.getIdentityRgb());
        PowerCable.drawSquareOnFloor(poseStack, bufferSource, podCentre, POD_SQUARE_HALF_SIZE,
            ticksSincePicked, animationTicks, look);
        PowerCable.drawOnFloor(poseStack, bufferSource, podFace, pillarFace, ticksSincePicked, animationTicks, look);
        // The pillar square runs 14 ticks behind the rest, so right after picking it receives
        // about -14.
        PowerCable.drawSquareOnFloor(poseStack, bufferSource, pillarCentre, PILLAR_SQUARE_HALF_SIZE,
            ticksSincePicked - 14.0,
            animationTicks, look);
    }
}
