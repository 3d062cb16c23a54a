package selnenor.vault.entity.renderer.tier1;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.piglin.Piglin;

/**
 * Renderer for the tier 1 piglin mob: the vanilla model and layer, and one fixed texture.
 */
public class Tier1PiglinRenderer extends HumanoidMobRenderer<Piglin, HumanoidModel<Piglin>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier1/tier1_piglin.png");

    public Tier1PiglinRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171206_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Piglin entity) {
        return TEXTURE;
    }
}
