package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.elite.EliteZombieEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the elite zombie: the vanilla model shape from its own layer and the elite texture.
 */
public class EliteZombieRenderer extends HumanoidMobRenderer<EliteZombieEntity, HumanoidModel<EliteZombieEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/elite_zombie.png");

    public EliteZombieRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.ELITE_ZOMBIE)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull EliteZombieEntity entity) {
        return TEXTURE;
    }
}
