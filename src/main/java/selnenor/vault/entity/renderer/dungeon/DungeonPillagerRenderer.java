package selnenor.vault.entity.renderer.dungeon;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Pillager;

/**
 * Renderer for the dungeon pillager mob: the vanilla model and layer, and one fixed texture.
 */
public class DungeonPillagerRenderer extends HumanoidMobRenderer<Pillager, HumanoidModel<Pillager>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/dungeon/dungeon_pillager.png");

    public DungeonPillagerRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Pillager entity) {
        return TEXTURE;
    }
}
