package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.ShiverEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the shiver mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class ShiverRenderer extends HumanoidMobRenderer<ShiverEntity, HumanoidModel<ShiverEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/shiver.png");

    public ShiverRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.SHIVER)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull ShiverEntity entity) {
        return TEXTURE;
    }
}
