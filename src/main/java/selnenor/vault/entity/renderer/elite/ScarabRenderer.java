package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.elite.ScarabEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.model.SilverfishModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the scarab mob: the vanilla model and layer, and one fixed texture.
 */
public class ScarabRenderer extends MobRenderer<ScarabEntity, SilverfishModel<ScarabEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/scarab.png");

    public ScarabRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new SilverfishModel<>(context.m_174023_(ModelLayers.f_171241_)), 0.3F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull ScarabEntity entity) {
        return TEXTURE;
    }
}
