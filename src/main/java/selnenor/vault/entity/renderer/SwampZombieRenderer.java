package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.SwampZombieEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the swamp zombie mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class SwampZombieRenderer extends HumanoidMobRenderer<SwampZombieEntity, HumanoidModel<SwampZombieEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/swamp_zombie.png");

    public SwampZombieRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.SWAMP_ZOMBIE)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull SwampZombieEntity entity) {
        return TEXTURE;
    }
}
