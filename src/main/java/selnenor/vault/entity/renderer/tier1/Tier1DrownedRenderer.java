package selnenor.vault.entity.renderer.tier1;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Drowned;

/**
 * Renderer for the tier 1 drowned mob: the vanilla model and layer, and one fixed texture.
 */
public class Tier1DrownedRenderer extends HumanoidMobRenderer<Drowned, HumanoidModel<Drowned>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier1/tier1_drowned.png");

    public Tier1DrownedRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Drowned entity) {
        return TEXTURE;
    }
}
