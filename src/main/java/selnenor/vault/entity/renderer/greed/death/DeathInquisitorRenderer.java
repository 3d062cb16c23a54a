/*
 * Draws DeathInquisitorEntity through GeckoLib with a DeathInquisitorModel, sets the inherited
 * f_114477_ to 0.5 and layers a GreedGlowLayer over it using the model's GEO and TEXTURE.
 * getTextureLocation ignores the entity, and the Entity overload only casts and delegates, so both
 * paths yield one fixed texture.
 */
package selnenor.vault.entity.renderer.greed.death;

import selnenor.vault.entity.entity.greed.death.DeathInquisitorEntity;
import selnenor.vault.entity.model.greed.death.DeathInquisitorModel;
import selnenor.vault.entity.renderer.greed.GreedGlowLayer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class DeathInquisitorRenderer extends GeoEntityRenderer<DeathInquisitorEntity> {
    public DeathInquisitorRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DeathInquisitorModel());
        this.f_114477_ = 0.5F;
        this.addLayer(new GreedGlowLayer<>(this, DeathInquisitorModel.GEO, DeathInquisitorModel.TEXTURE));
    }

    @Override
    public ResourceLocation getTextureLocation(DeathInquisitorEntity animatable) {
        return DeathInquisitorModel.TEXTURE;
    }

    @Override
    public ResourceLocation m_5478_(Entity entity) {
        // Any entity that is not a DeathInquisitorEntity makes this cast throw.
        return this.getTextureLocation((DeathInquisitorEntity) entity);
    }
}
