package selnenor.vault.entity.renderer.skeleton_pirate;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the tier 0 skeleton pirate mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier0SkeletonPirateRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/skeleton_pirate/tier0_skeleton_pirate.png");

    public Tier0SkeletonPirateRenderer(EntityRendererProvider.Context context) {
        // Skeleton model from the mod's T0_SKELETON_PIRATE layer, with the vanilla skeleton armor layers.
        super(context, ModModelLayers.T0_SKELETON_PIRATE, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
        return TEXTURE;
    }
}
