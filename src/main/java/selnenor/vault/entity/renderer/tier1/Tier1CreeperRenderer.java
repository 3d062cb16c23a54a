package selnenor.vault.entity.renderer.tier1;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.CreeperModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Creeper;

/**
 * Renderer for the tier 1 creeper mob: the vanilla model and layer, and one fixed texture.
 */
public class Tier1CreeperRenderer extends MobRenderer<Creeper, CreeperModel<Creeper>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier1/tier1_creeper.png");

    public Tier1CreeperRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new CreeperModel<>(context.m_174023_(ModelLayers.f_171285_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Creeper entity) {
        return TEXTURE;
    }
}
