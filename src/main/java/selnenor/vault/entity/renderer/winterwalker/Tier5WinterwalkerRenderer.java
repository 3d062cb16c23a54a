package selnenor.vault.entity.renderer.winterwalker;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * Renderer for the tier 5 winterwalker mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier5WinterwalkerRenderer extends SkeletonRenderer {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/winterwalker/tier5_winterwalker.png");

    public Tier5WinterwalkerRenderer(EntityRendererProvider.Context context) {
        // Skeleton model from the mod's T5_WINTERWALKER layer, with the vanilla skeleton armor layers.
        super(context, ModModelLayers.T5_WINTERWALKER, ModelLayers.f_171238_, ModelLayers.f_171239_);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
        return TEXTURE;
    }
}
