/*
 * Draws PlasticCreeperEntity with a PlasticCreeperModel baked from the PLASTIC_CREEPER layer in
 * ModModelLayers and passes 0.5F to MobRenderer. m_5478_ ignores the entity and returns one fixed
 * texture, so every plastic creeper looks the same regardless of its state.
 */
package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticCreeperEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.plastic.PlasticCreeperModel;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlasticCreeperRenderer extends MobRenderer<PlasticCreeperEntity, PlasticCreeperModel> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/plastic/creeper/plastic_creeper.png");

    public PlasticCreeperRenderer(EntityRendererProvider.Context context) {
        // The model is built once per renderer, not per entity.
        super(context, new PlasticCreeperModel(context.m_174023_(ModModelLayers.PLASTIC_CREEPER)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull PlasticCreeperEntity entity) {
        return TEXTURE;
    }
}
