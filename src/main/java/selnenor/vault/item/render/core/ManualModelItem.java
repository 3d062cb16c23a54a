/*
 * Contract for items whose model location is chosen per stack at render time, with per-layer tint
 * colours that default to no tint.
 */
package selnenor.vault.item.render.core;

import java.util.function.IntUnaryOperator;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public interface ManualModelItem extends IManualModelLoading {

    /**
     * White: each channel splits to 1.0, so tinted quads keep their texture colour.
     */
    int UNTINTED_RGB = 0xFFFFFF;

    @OnlyIn(Dist.CLIENT)
    ModelResourceLocation getModelLocation(ItemStack stack);

    @OnlyIn(Dist.CLIENT)
    default IntUnaryOperator layerTints(ItemStack stack) {
        return (i) -> UNTINTED_RGB;
    }

}
