package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/**
 * Renderer for the raised zombie mob: the vanilla model and layer, and one fixed texture.
 */
public class RaisedZombieRenderer extends HumanoidMobRenderer<Zombie, HumanoidModel<Zombie>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/raised_zombie.png");

    public RaisedZombieRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Zombie entity) {
        return TEXTURE;
    }
}
