package selnenor.vault.entity.renderer.overgrown_zombie;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.overgrown_zombie.OvergrownZombieEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the tier 4 overgrown zombie mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier4OvergrownZombieRenderer extends HumanoidMobRenderer<OvergrownZombieEntity, HumanoidModel<OvergrownZombieEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/overgrown_zombie/tier4_overgrown_zombie.png");

    public Tier4OvergrownZombieRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.T4_OVERGROWN_ZOMBIE)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull OvergrownZombieEntity entity) {
        return TEXTURE;
    }
}
