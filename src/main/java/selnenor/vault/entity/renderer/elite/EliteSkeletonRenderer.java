package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the elite skeleton: the vanilla model shape from its own layer and the elite texture.
 */
public class EliteSkeletonRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/elite_skeleton.png");

    public EliteSkeletonRenderer(EntityRendererProvider.Context context) {
        // Skeleton model from the mod's ELITE_SKELETON layer, with the vanilla skeleton armor layers.
        super(context, ModModelLayers.ELITE_SKELETON, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
        return TEXTURE;
    }
}
