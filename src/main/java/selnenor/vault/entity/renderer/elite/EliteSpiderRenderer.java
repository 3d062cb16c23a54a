/*
 * Supplies the spider renderer with only two things of its own: the mod layer that its model is
 * baked from, and one texture that is shared by every elite spider.
 */
package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.elite.EliteSpiderEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the elite spider: the vanilla model shape from its own layer and the elite texture.
 */
public class EliteSpiderRenderer extends SpiderRenderer<EliteSpiderEntity> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/elite_spider.png");

    public EliteSpiderRenderer(EntityRendererProvider.Context context) {
        // The mod's ELITE_SPIDER layer is passed here instead of a vanilla one, so the layer's
        // definition sets the shape while all drawing comes from the spider renderer.
        super(context, ModModelLayers.ELITE_SPIDER);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull EliteSpiderEntity entity) {
        // No entity state is read, so every elite spider looks alike.
        return TEXTURE;
    }
}
