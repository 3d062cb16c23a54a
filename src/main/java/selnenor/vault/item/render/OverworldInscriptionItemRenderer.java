/*
 * Draws an overworld inscription as one white-tinted model, picked by the index from
 * OverworldInscriptionItem.getModel, with no extra layers or special cases.
 */
package selnenor.vault.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.item.OverworldInscriptionItem;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class OverworldInscriptionItemRenderer extends SpecialItemRenderer {

    /**
     * The class holds no fields, so this one shared instance can serve every stack.
     */
    public static final OverworldInscriptionItemRenderer INSTANCE = new OverworldInscriptionItemRenderer();

    @Override
    public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay) {
        int model = OverworldInscriptionItem.getModel(stack);
        OverworldInscriptionItem.getColor(stack);

        // The index goes straight into the path with no range check, so model 5 loads
        // the_vault:overworld_inscription/5#inventory.
        ModelResourceLocation shape = new ModelResourceLocation("the_vault:overworld_inscription/%d#inventory".formatted(model));

        this.renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
    }
}
