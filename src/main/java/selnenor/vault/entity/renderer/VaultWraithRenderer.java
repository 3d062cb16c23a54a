/*
 * Draws wraith mobs with a VaultWraithModel baked from the given layer location, using 0.25 as the
 * MobRenderer shadow value. The texture is chosen from that location's id, so each layer maps to
 * its own image.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.wraith.VaultWraithEntity;
import selnenor.vault.entity.model.VaultWraithModel;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class VaultWraithRenderer extends MobRenderer<VaultWraithEntity, VaultWraithModel> {
    private final ResourceLocation modelId;

    public VaultWraithRenderer(EntityRendererProvider.Context ctx, ModelLayerLocation modelLayerLocation) {
        super(ctx, new VaultWraithModel(ctx.m_174023_(modelLayerLocation)), 0.25f);
        this.modelId = modelLayerLocation.m_171123_();
    }

    @NotNull
    @Override
    public ResourceLocation m_5478_(@NotNull VaultWraithEntity entity) {
        // The id's path names the image; a path "x" gives textures/entity/wraith/x.png under the
        // mod's namespace.
        String path = this.modelId.m_135815_();

        return VaultMod.id(String.format("textures/entity/wraith/%s.png", path));
    }
}
