package selnenor.vault.entity.renderer.tier2;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the tier 2 stray mob: the vanilla model and layer, and one fixed texture.
 */
public class Tier2StrayRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier2/tier2_stray.png");

    public Tier2StrayRenderer(EntityRendererProvider.Context context) {
        // Vanilla skeleton model and layer, with the vanilla skeleton armor layers.
        super(context, ModelLayers.f_171236_, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
        return TEXTURE;
    }
}
