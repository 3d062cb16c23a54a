package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

/**
 * Renderer for the winter wolf mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class WinterWolfRenderer extends MobRenderer<Wolf, WolfModel<Wolf>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/winter_wolf.png");

    public WinterWolfRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new WolfModel<>(context.m_174023_(ModModelLayers.WINTER_WOLF)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Wolf entity) {
        return TEXTURE;
    }
}
