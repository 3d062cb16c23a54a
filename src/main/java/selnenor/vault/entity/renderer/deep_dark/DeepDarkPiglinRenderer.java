package selnenor.vault.entity.renderer.deep_dark;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.piglin.Piglin;

/**
 * Renderer for the deep dark piglin mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class DeepDarkPiglinRenderer extends HumanoidMobRenderer<Piglin, HumanoidModel<Piglin>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/deep_dark/deep_dark_piglin.png");

    public DeepDarkPiglinRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.DEEP_DARK_PIGLIN)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Piglin entity) {
        return TEXTURE;
    }
}
