/*
 * Draws an inscription from the model index in its InscriptionData: a super inscription uses a
 * single model from the super folder, while a normal one draws a core model tinted with the
 * stack's colour and then a white numbered shape.
 */
package selnenor.vault.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class InscriptionItemRenderer extends SpecialItemRenderer {

    public static final InscriptionItemRenderer INSTANCE = new InscriptionItemRenderer();

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay) {
        InscriptionData data = InscriptionData.from(stack);
        int model = data.getModel();

        // The super branch returns early, so neither the core nor the colour from
        // InscriptionItem.getColor is used; model 2 here loads
        // the_vault:inscription/super/2#inventory.
        if(data.isSuper()){
            ModelResourceLocation superModel = new ModelResourceLocation("the_vault:inscription/super/%d#inventory".formatted(model));
            renderModel(superModel, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, true);
            return;
        }

        ModelResourceLocation core = new ModelResourceLocation("the_vault:inscription/core#inventory");
        ModelResourceLocation shape = new ModelResourceLocation("the_vault:inscription/%d#inventory".formatted(model));

        // The core is drawn first with the stack's colour and the shape follows untinted, both
        // with the same transform type, light and overlay.
        this.renderModel(core, InscriptionItem.getColor(stack), stack, transformType, matrices, buffer, light, overlay, null);
        this.renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
    }
}
