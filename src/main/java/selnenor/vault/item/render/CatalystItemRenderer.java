/*
 * Picks one inventory model for a catalyst stack and hands it to renderModel with a white tint: a
 * fixed greedy model, else a fixed super model, else a numbered model chosen from the index stored
 * on the stack.
 */
package selnenor.vault.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class CatalystItemRenderer extends SpecialItemRenderer {
    public static final CatalystItemRenderer INSTANCE = new CatalystItemRenderer();

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay) {
        // Greedy is tested before super, so a stack that passes both checks is drawn with the
        // greedy model, and each special case returns so only one model is drawn.
        if(InfusedCatalystItem.isGreedy(stack)) {
            ModelResourceLocation shape = new ModelResourceLocation("the_vault:catalyst/greedy#inventory");
            renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
            return;
        }
        if(InfusedCatalystItem.isSuper(stack)){
            ModelResourceLocation shape = new ModelResourceLocation("the_vault:catalyst/super#inventory");
            renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
            return;
        }

        // When m_41783_ gives null the index falls back to 0, otherwise the value under the
        // "model" key is used; a stored 3 gives the path the_vault:catalyst/3#inventory.
        int model = stack.m_41783_() == null ? 0 : stack.m_41783_().m_128451_("model");
        ModelResourceLocation shape = new ModelResourceLocation("the_vault:catalyst/%d#inventory".formatted(model));
        renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
    }
}
