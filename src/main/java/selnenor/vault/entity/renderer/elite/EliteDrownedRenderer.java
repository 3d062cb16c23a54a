package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Drowned;

/**
 * Renderer for the elite drowned: the vanilla model shape from its own layer and the elite texture.
 */
public class EliteDrownedRenderer extends HumanoidMobRenderer<Drowned, HumanoidModel<Drowned>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/elite_drowned.png");

    public EliteDrownedRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.ELITE_DROWNED)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Drowned entity) {
        return TEXTURE;
    }
}
