package selnenor.vault.entity.renderer.deep_dark;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.SilverfishModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Silverfish;

/**
 * Renderer for the deep dark silverfish mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class DeepDarkSilverfishRenderer extends MobRenderer<Silverfish, SilverfishModel<Silverfish>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/deep_dark/deep_dark_silverfish.png");

    public DeepDarkSilverfishRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new SilverfishModel<>(context.m_174023_(ModModelLayers.DEEP_DARK_SILVERFISH)), 0.3F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Silverfish entity) {
        return TEXTURE;
    }
}
