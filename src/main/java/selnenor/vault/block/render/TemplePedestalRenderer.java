/*
 * Draws the crate banked on a temple pedestal, floating above it and turned to the pedestal's
 * facing. It draws nothing when no crate is banked.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.TemplePedestalBlockEntity;
import selnenor.vault.client.render.challenge.TempleCrateLook;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the crate banked on a {@link TemplePedestalBlockEntity} through {@link TempleCrateLook},
 * lifted above the pedestal, turned to the pedestal's facing and scaled down a touch. Draws
 * nothing while no crate is banked.
 */
@OnlyIn(Dist.CLIENT)
public class TemplePedestalRenderer implements BlockEntityRenderer<TemplePedestalBlockEntity> {

    /** The crate body slightly smaller than world scale. */
    private static final float CHEST_SCALE = 0.85F;
    /**
     * Extra height handed to PedestalFloat.liftAbovePedestal along with the animation ticks.
     */
    private static final float CHEST_LIFT = 0.05F;

    public TemplePedestalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(TemplePedestalBlockEntity pedestal, float partialTicks, PoseStack poseStack,
                        MultiBufferSource buffers, int light, int overlay) {
        // Returns before the push, so the push and pop below always stay paired.
        if (!pedestal.isBanked()) return;
        poseStack.m_85836_();
        // The float height comes from PedestalFloat's own tick count, not from block state.
        PedestalFloat.liftAbovePedestal(poseStack, PedestalFloat.animationTicks(partialTicks), CHEST_LIFT);
        // Yaw is mirrored against the facing's angle.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-pedestal.getFacing().m_122435_()));
        poseStack.m_85841_(CHEST_SCALE, CHEST_SCALE, CHEST_SCALE);
        // Bottom centre onto the block origin so the yaw turns it in place.
        poseStack.m_85837_(-0.5, 0, -0.5);
        TempleCrateLook.draw(poseStack, buffers, pedestal.getBankedKind(), light);
        // Pops what was pushed above, so neighbouring renders get the pose back unchanged.
        poseStack.m_85849_();
    }
}
