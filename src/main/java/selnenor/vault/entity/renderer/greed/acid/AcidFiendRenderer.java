/*
 * Renders the acid fiend with GeckoLib using a single fixed texture, plus a white full-bright glow
 * layer drawn from that texture's _glow.png variant.
 */
package selnenor.vault.entity.renderer.greed.acid;

import selnenor.vault.entity.entity.greed.acid.AcidFiendEntity;
import selnenor.vault.entity.model.greed.acid.AcidFiendModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class AcidFiendRenderer extends GeoEntityRenderer<AcidFiendEntity> {

    public AcidFiendRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AcidFiendModel());
        this.f_114477_ = 0.55F;
        // The layer gets the same TEXTURE that getTextureLocation returns, so its cache holds one
        // glow render type; a path not ending in .png would throw when first rendered.
        this.addLayer(new GreedGlowLayer<>(this, AcidFiendModel.GEO, AcidFiendModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(AcidFiendEntity animatable) {
        return AcidFiendModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((AcidFiendEntity) entity);
    }
}
