/*
 * Declares a client-only hook: an implementer passes each ModelResourceLocation it wants loaded to
 * the given registry consumer.
 */
package selnenor.vault.item.render.core;

import java.util.function.Consumer;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public interface IManualModelLoading {

    @OnlyIn(Dist.CLIENT)
    void loadModels(Consumer<ModelResourceLocation> registry);

}
