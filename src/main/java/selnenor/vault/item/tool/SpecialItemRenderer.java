package selnenor.vault.item.tool;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Base of the mod's item renderers that draw items from several baked models, each tinted with a
 * colour (layered models such as the inscription core and its shape).
 */
@OnlyIn(Dist.CLIENT)
public class SpecialItemRenderer extends BlockEntityWithoutLevelRenderer {
    public SpecialItemRenderer() {
        super(null, null);
    }

    public void renderModel(ModelResourceLocation location, int color, ItemStack stack, ItemTransforms.TransformType transformType,
                            PoseStack poseStack, MultiBufferSource buffer, int light, int overlay, @Nullable Boolean foil) {
        this.renderModel(location, color, stack, transformType, poseStack, buffer, light, overlay, foil, () -> {});
    }

    /**
     * Draws the baked model of the location with the colour as tint; beforeRender runs first, with
     * the pose pushed, so it can move the model. foil forces the enchantment glint on or off (null
     * follows the stack).
     */
    public void renderModel(ModelResourceLocation location, int color, ItemStack stack, ItemTransforms.TransformType transformType,
                            PoseStack poseStack, MultiBufferSource buffer, int light, int overlay, @Nullable Boolean foil, Runnable beforeRender) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91304_().m_119422_(location);
        boolean glint = foil != null ? foil : stack.m_41790_();
        poseStack.m_85836_();
        beforeRender.run();
        VertexConsumer consumer = ItemRenderer.m_115222_(buffer, Sheets.m_110791_(), true, glint);
        float r = (color >> 16 & 255) / 255.0F;
        float g = (color >> 8 & 255) / 255.0F;
        float b = (color & 255) / 255.0F;
        PoseStack.Pose pose = poseStack.m_85850_();
        Random random = new Random();
        for (Direction direction : new Direction[] {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null}) {
            random.setSeed(42L);
            for (BakedQuad quad : model.m_6840_(null, direction, random)) {
                consumer.m_85987_(pose, quad, r, g, b, light, overlay);
            }
        }
        poseStack.m_85849_();
    }
}
