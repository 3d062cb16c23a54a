package selnenor.vault.entity.renderer.tier2;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.CreeperModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Creeper;

/**
 * Renderer for the tier 2 creeper mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier2CreeperRenderer extends MobRenderer<Creeper, CreeperModel<Creeper>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier2/tier2_creeper.png");

    public Tier2CreeperRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new CreeperModel<>(context.m_174023_(ModModelLayers.T2_CREEPER)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Creeper entity) {
        return TEXTURE;
    }
}
