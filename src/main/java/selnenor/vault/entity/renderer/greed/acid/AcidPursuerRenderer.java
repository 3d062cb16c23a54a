/*
 * Renders the acid pursuer with a texture picked per entity by AcidPursuerModel.textureFor, and
 * adds a glow pass whose brightness is read from GreedTaxmanHud on every frame. The base texture
 * and the glow layer use the same lookup, so the glow matches the entity's current texture.
 */
package selnenor.vault.entity.renderer.greed.acid;

import selnenor.vault.client.gui.overlay.GreedTaxmanHud;
import selnenor.vault.entity.entity.greed.acid.AcidPursuerEntity;
import selnenor.vault.entity.model.greed.acid.AcidPursuerModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class AcidPursuerRenderer extends GeoEntityRenderer<AcidPursuerEntity> {

    public AcidPursuerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new AcidPursuerModel());
        this.f_114477_ = 0.5F;

        // Per-entity texture; glow strength comes from the Taxman HUD each frame.
        this.addLayer(new GreedGlowLayer<>(
                this,
                AcidPursuerModel.GEO,
                AcidPursuerModel::textureFor,
                GreedTaxmanHud::getGlowStrength
        ));
    }

    @Override
    public ResourceLocation getTextureLocation(AcidPursuerEntity animatable) {
        return AcidPursuerModel.textureFor(animatable);
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        return getTextureLocation((AcidPursuerEntity) entity);
    }
}
