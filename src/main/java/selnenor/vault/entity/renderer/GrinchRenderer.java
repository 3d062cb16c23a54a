/*
 * Renders the Grinch as a mob with GrinchModel baked from the GRINCH layer, switching between two
 * textures by whether the entity has its hat.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.GrinchEntity;
import selnenor.vault.entity.model.GrinchModel;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class GrinchRenderer extends MobRenderer<GrinchEntity, GrinchModel> {

    private static final ResourceLocation WITH_HAT = VaultMod.id("textures/entity/grinch.png");
    private static final ResourceLocation WITHOUT_HAT = VaultMod.id("textures/entity/grinch_no_hat.png");

    public GrinchRenderer(EntityRendererProvider.Context context) {
        super(context, new GrinchModel(context.m_174023_(ModModelLayers.GRINCH)), 0.5F);
    }

    @Override
    @Nonnull
    public ResourceLocation m_5478_(@Nonnull GrinchEntity entity) {
        // The choice is made on every lookup with nothing cached, so it follows hasHat() each time
        // the texture is asked for.
        return entity.hasHat() ? WITH_HAT : WITHOUT_HAT;
    }

}
