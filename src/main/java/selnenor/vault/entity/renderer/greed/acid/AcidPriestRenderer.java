/*
 * Renders the acid priest with GeckoLib using one fixed texture and attaches a glow layer that
 * redraws the model full-bright in white at full strength.
 */
package selnenor.vault.entity.renderer.greed.acid;

import selnenor.vault.entity.entity.greed.acid.AcidPriestEntity;
import selnenor.vault.entity.model.greed.acid.AcidPriestModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class AcidPriestRenderer extends GeoEntityRenderer<AcidPriestEntity> {

    public AcidPriestRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AcidPriestModel());
        this.f_114477_ = 0.5F;
        // Same TEXTURE as getTextureLocation, so glow and base agree; its _glow.png sibling is
        // what the glow pass draws, and a path not ending in .png throws at render time.
        this.addLayer(new GreedGlowLayer<>(this, AcidPriestModel.GEO, AcidPriestModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(AcidPriestEntity animatable) {
        return AcidPriestModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((AcidPriestEntity) entity);
    }
}
