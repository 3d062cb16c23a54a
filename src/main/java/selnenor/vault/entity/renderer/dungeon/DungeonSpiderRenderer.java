/*
 * Draws a spider with the stock spider renderer and a vanilla model layer, swapping in one texture
 * that is returned for every entity regardless of its state.
 */
package selnenor.vault.entity.renderer.dungeon;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Spider;

/**
 * Renderer for the dungeon spider mob: the vanilla model and layer, and one fixed texture.
 */
public class DungeonSpiderRenderer extends SpiderRenderer<Spider> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/dungeon/dungeon_spider.png");

    public DungeonSpiderRenderer(EntityRendererProvider.Context context) {
        // Same layer as the black widow renderer, so the two differ only in the texture path.
        super(context, ModelLayers.f_171245_);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Spider entity) {
        return TEXTURE;
    }
}
