package selnenor.vault.entity.renderer.tier3;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the tier 3 skeleton mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier3SkeletonRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier3/tier3_skeleton.png");

    public Tier3SkeletonRenderer(EntityRendererProvider.Context context) {
        // Skeleton model from the mod's T3_SKELETON layer, with the vanilla skeleton armor layers.
        super(context, ModModelLayers.T3_SKELETON, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
        return TEXTURE;
    }
}
