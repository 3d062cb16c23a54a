package selnenor.vault.entity.renderer.tier3;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.EnderMan;

/**
 * Renderer for the tier 3 enderman mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier3EndermanRenderer extends HumanoidMobRenderer<EnderMan, HumanoidModel<EnderMan>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tier3/tier3_enderman.png");

    public Tier3EndermanRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.T3_ENDERMAN)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull EnderMan entity) {
        return TEXTURE;
    }
}
