package selnenor.vault.entity.renderer.cave;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

/**
 * One renderer class for every cave skeleton tier. The tier is chosen by the model layer passed
 * in, and the texture is named after that layer's id ("t0_cave_skeleton" draws
 * textures/entity/cave_skeleton/t0_cave_skeleton.png).
 */
public class CaveSkeletonRenderer extends SkeletonRenderer {
    private final ResourceLocation texture;

    public CaveSkeletonRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, layer, ModelLayers.f_171238_, ModelLayers.f_171239_);
        this.texture = VaultMod.id("textures/entity/cave_skeleton/" + layer.m_171123_().m_135815_() + ".png");
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
        return this.texture;
    }
}
