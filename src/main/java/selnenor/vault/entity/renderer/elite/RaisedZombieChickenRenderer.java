package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.ChickenModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Chicken;

/**
 * Renderer for the raised zombie chicken mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class RaisedZombieChickenRenderer extends MobRenderer<Chicken, ChickenModel<Chicken>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/raised_zombie_chicken.png");

    public RaisedZombieChickenRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new ChickenModel<>(context.m_174023_(ModModelLayers.RAISED_ZOMBIE_CHICKEN)), 0.3F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Chicken entity) {
        return TEXTURE;
    }
}
