/*
 * Renders the acid enforcer through GeckoLib with one fixed texture, then adds a full-strength
 * white glow pass that redraws the same model using the texture's _glow.png variant.
 */
package selnenor.vault.entity.renderer.greed.acid;

import selnenor.vault.entity.entity.greed.acid.AcidEnforcerEntity;
import selnenor.vault.entity.model.greed.acid.AcidEnforcerModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class AcidEnforcerRenderer extends GeoEntityRenderer<AcidEnforcerEntity> {

    public AcidEnforcerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AcidEnforcerModel());
        this.f_114477_ = 0.5F;

        // The glow path is derived from TEXTURE during rendering, so TEXTURE must end in .png or
        // the layer throws IllegalArgumentException on its first draw.
        this.addLayer(new GreedGlowLayer<>(this, AcidEnforcerModel.GEO, AcidEnforcerModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(AcidEnforcerEntity animatable) {
        return AcidEnforcerModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((AcidEnforcerEntity) entity);
    }
}
