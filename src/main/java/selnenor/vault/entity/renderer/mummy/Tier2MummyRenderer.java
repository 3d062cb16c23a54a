package selnenor.vault.entity.renderer.mummy;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.mummy.MummyEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the tier 2 mummy mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier2MummyRenderer extends HumanoidMobRenderer<MummyEntity, HumanoidModel<MummyEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/mummy/tier2_mummy.png");

    public Tier2MummyRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.T2_MUMMY)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull MummyEntity entity) {
        return TEXTURE;
    }
}
