/*
 * Draws a boss rune item in two layers: a fixed base model first and then, when the rune holds any
 * items, the first of those items drawn over it through the game's item renderer. The offsets and
 * the lighting change for that item depend on the transform type being drawn. One shared INSTANCE
 * is exposed, and every value used comes from the stack and arguments passed in.
 */
package selnenor.vault.item.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.item.BossRuneItem;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class BossRuneItemRenderer extends SpecialItemRenderer {
   public static final BossRuneItemRenderer INSTANCE = new BossRuneItemRenderer();

   @Override
   public void m_108829_(
      @NotNull ItemStack stack,
      @NotNull ItemTransforms.TransformType transformType,
      @NotNull PoseStack poseStack,
      @NotNull MultiBufferSource buffer,
      int light,
      int overlay
   ) {
      ModelResourceLocation base = new ModelResourceLocation("the_vault:boss_rune/empty#inventory");
      this.renderModel(base, 16777215, stack, transformType, poseStack, buffer, light, overlay, null);
      // Only the first entry is drawn and later items in the list have no effect on the picture;
      // an empty list leaves just the base model.
      List<ItemStack> items = BossRuneItem.getItems(stack);
      if (!items.isEmpty()) {
         ItemStack lootItem = items.get(0);
         ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
         BakedModel model = itemRenderer.m_174264_(lootItem, null, null, 0);
         // The same condition guards the Lighting call after drawing, and model is not reassigned
         // in between, so either both calls run or neither does.
         if (transformType == ItemTransforms.TransformType.GUI && !model.m_7547_()) {
            Lighting.m_84930_();
         }

         poseStack.m_85836_();
         poseStack.m_85841_(0.5F, 0.5F, 0.55F);
         poseStack.m_85837_(1.0, 0.9F, 1.0);
         // GUI and types for which m_111841_ is true get no net extra offset; every other type
         // gets m_85837_ with (0, 0, -0.3), and GROUND adds a second call with (0, 0.14, 0.23).
         if (transformType == ItemTransforms.TransformType.GUI || transformType.m_111841_()) {
            if (transformType.m_111841_()) {
               poseStack.m_85837_(0.0, 0.0, -0.0);
            }
         } else {
            poseStack.m_85837_(0.0, 0.0, -0.3F);
            if (transformType == ItemTransforms.TransformType.GROUND) {
               poseStack.m_85837_(0.0, 0.14F, 0.23F);
            }
         }

         itemRenderer.m_115143_(lootItem, transformType, false, poseStack, buffer, light, overlay, model);
         // The flush uses the render type looked up for the rune stack, not the loot item, and
         // happens only when the buffer is a BufferSource; other buffer kinds are left as they
         // are.
         if (buffer instanceof MultiBufferSource.BufferSource src) {
            RenderType renderType = ItemBlockRenderTypes.m_109279_(stack, true);
            src.m_109912_(renderType);
         }

         poseStack.m_85849_();
         if (transformType == ItemTransforms.TransformType.GUI && !model.m_7547_()) {
            Lighting.m_84931_();
         }
      }
   }
}
