package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.BlazeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Blaze;

/**
 * Renderer for the blue blaze mob: the vanilla model and layer, and one fixed texture.
 */
public class BlueBlazeRenderer extends MobRenderer<Blaze, BlazeModel<Blaze>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/blue_blaze.png");

    public BlueBlazeRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new BlazeModel<>(context.m_174023_(ModelLayers.f_171270_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Blaze entity) {
        return TEXTURE;
    }
}
