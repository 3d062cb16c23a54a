/*
 * Draws a GREED_KEY item that spins and bobs above a GreedEntity, but only when isKeyholder is
 * true and the m_6084_ check passes. Its height is ChampionRenderer.headroomAbove plus a fixed
 * lift plus a sine bob, and its spin angle grows with tick time.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.init.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class GreedKeyholderRenderer {
    private static final double KEY_HEIGHT_ABOVE_HEAD = 0.55;

    private static final double BOB_BLOCKS = 0.08;

    private static final float BOB_SPEED = 0.12F;

    private static final float DEGREES_PER_TICK = 4.0F;

    private static final float KEY_SCALE = 0.6F;

    private GreedKeyholderRenderer() {
    }

    public static void render(Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTicks) {
        if (!(entity instanceof GreedEntity greedNative) || !greedNative.isKeyholder() || !greedNative.m_6084_())
            return;

        // Adding partialTicks keeps the bob and spin smooth between game ticks.
        float time = greedNative.f_19797_ + partialTicks;
        // Entity id offsets the bob phase so keyholders don't move in sync
        double bob = Mth.m_14031_(time * BOB_SPEED + greedNative.m_142049_()) * BOB_BLOCKS;

        poseStack.m_85836_();
        // The sine keeps bob within ±0.08, so the key floats between headroom + 0.47 and headroom
        // + 0.63 blocks.
        poseStack.m_85837_(0.0, ChampionRenderer.headroomAbove(greedNative) + KEY_HEIGHT_ABOVE_HEAD + bob, 0.0);
        // At 4 degrees per tick the key makes a full turn every 90 ticks.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(time * DEGREES_PER_TICK));
        poseStack.m_85841_(KEY_SCALE, KEY_SCALE, KEY_SCALE);
        Minecraft.m_91087_().m_91291_().m_174269_(new ItemStack(ModItems.GREED_KEY), ItemTransforms.TransformType.GROUND, 15728880, OverlayTexture.f_118083_, poseStack, bufferSource, 0);
        poseStack.m_85849_();
    }
}
