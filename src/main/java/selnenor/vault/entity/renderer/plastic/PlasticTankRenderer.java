/*
 * Draws PlasticTankEntity with a PlasticTankModel baked once from the PLASTIC_TANK layer and
 * passes 0.5F to MobRenderer. m_5478_ never reads the entity, so every tank gets the same texture.
 */
package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticTankEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.plastic.PlasticTankModel;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlasticTankRenderer extends MobRenderer<PlasticTankEntity, PlasticTankModel> {
    /**
     * A single static constant, shared by every instance of this renderer.
     */
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/plastic/tank/plastic_tank.png");

    public PlasticTankRenderer(EntityRendererProvider.Context context) {
        super(context, new PlasticTankModel(context.m_174023_(ModModelLayers.PLASTIC_TANK)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull PlasticTankEntity entity) {
        return TEXTURE;
    }
}
