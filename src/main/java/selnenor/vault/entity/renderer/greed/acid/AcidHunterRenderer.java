/*
 * Draws the acid hunter as a GeckoLib model with one constant texture and a glow pass at fixed
 * full strength and white tint.
 */
package selnenor.vault.entity.renderer.greed.acid;

import selnenor.vault.entity.entity.greed.acid.AcidHunterEntity;
import selnenor.vault.entity.model.greed.acid.AcidHunterModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class AcidHunterRenderer extends GeoEntityRenderer<AcidHunterEntity> {

    public AcidHunterRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AcidHunterModel());
        this.f_114477_ = 0.5F;

        // The glow pass redraws the model full-bright with TEXTURE's _glow.png sibling.
        this.addLayer(new GreedGlowLayer<>(this, AcidHunterModel.GEO, AcidHunterModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(AcidHunterEntity animatable) {
        return AcidHunterModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        // The cast means this overload expects only AcidHunterEntity instances; delegating keeps
        // both texture lookups returning the same AcidHunterModel.TEXTURE.
        return getTextureLocation((AcidHunterEntity) entity);
    }
}
