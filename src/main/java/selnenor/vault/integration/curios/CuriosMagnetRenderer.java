/*
 * Draws the magnet item on an entity that wears it in a Curios slot. register() gives the Curios
 * client registry a factory for ModItems.MAGNET. Curios then calls render with the wearer's pose
 * stack. render moves, scales and turns that stack relative to the wearer, then draws the stack
 * through the game's item-in-hand renderer.
 */
package selnenor.vault.integration.curios;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.init.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class CuriosMagnetRenderer implements ICurioRenderer
{
   /**
    * Passes the constructor as the factory, so Curios builds the instances; the class keeps no
    * fields, so every instance renders the same way.
    */
   public static void register() {
      CuriosRendererRegistry.register(ModItems.MAGNET, CuriosMagnetRenderer::new);
   }
   
   @Override
   public <T extends LivingEntity, M extends EntityModel<T>> void render(final ItemStack stack, final SlotContext slotContext, final PoseStack matrixStack, final RenderLayerParent<T, M> renderLayerParent, final MultiBufferSource renderTypeBuffer, final int light, final float limbSwing, final float limbSwingAmount, final float partialTicks, final float ageInTicks, final float netHeadYaw, final float headPitch) {
      matrixStack.m_85836_();
      final LivingEntity entity = slotContext.entity();
      // The offsets come from the wearer's own size, so the item follows bigger or smaller
      // entities: a value of 1.8 from the first call gives 0.9, and 0.6 from the second gives 0.6
      // / 2 - 0.05 = 0.25.
      matrixStack.m_85837_(0.0, entity.m_20206_() * 0.5, 0.0);
      matrixStack.m_85837_(entity.m_20205_() / 2.0f - 0.05, 0.0, 0.0);
      // Equal factors of 0.4 keep the item's proportions while shrinking it to 40 percent.
      matrixStack.m_85841_(0.4f, 0.4f, 0.4f);
      // There are two fixed turns, 90 degrees and then 180 degrees, about different axes; swapping
      // their order changes the final facing.
      matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(90.0f));
      matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(180.0f));
      final ItemInHandRenderer itemInHandRenderer = Minecraft.m_91087_().m_91292_();
      // The GUI transform type draws the item with the orientation its model defines for inventory
      // display, not a held pose.
      itemInHandRenderer.m_109322_(entity, stack, ItemTransforms.TransformType.GUI, false, matrixStack, renderTypeBuffer, light);
      matrixStack.m_85849_();
   }
}
