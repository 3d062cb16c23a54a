package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.elite.EliteEndermanEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the elite enderman: the vanilla model and layer and the elite texture.
 */
public class EliteEndermanRenderer extends HumanoidMobRenderer<EliteEndermanEntity, HumanoidModel<EliteEndermanEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/elite_enderman.png");

    public EliteEndermanRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull EliteEndermanEntity entity) {
        return TEXTURE;
    }
}
