/*
 * Draws an inscription item on the client by reading its data from the stack and choosing
 * inventory models by the stored model number. Super inscriptions get one model with a fixed
 * 0xFFFFFF colour. All others get two layers: a shared core model coloured by the stack, then a
 * shape model for that number.
 */
package selnenor.vault.item.tool;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.data.InscriptionData;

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
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType,
                          @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer,
                          int light, int overlay) {
        InscriptionData data = InscriptionData.from(stack);
        int model = data.getModel();
        if (data.isSuper()) {
            // For example, model number 3 gives "the_vault:inscription/super/3#inventory".
            ModelResourceLocation superModel = new ModelResourceLocation("the_vault:inscription/super/%d#inventory".formatted(model));
            renderModel(superModel, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, true);
            // Returning here keeps super inscriptions from also drawing the core and shape layers.
            return;
        }
        ModelResourceLocation core = new ModelResourceLocation("the_vault:inscription/core#inventory");
        ModelResourceLocation shape = new ModelResourceLocation("the_vault:inscription/%d#inventory".formatted(model));
        // The core is drawn before the shape, and only the core takes the stack's colour from
        // InscriptionItem.getColor.
        renderModel(core, InscriptionItem.getColor(stack), stack, transformType, matrices, buffer, light, overlay, null);
        renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
    }
}
