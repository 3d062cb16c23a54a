package selnenor.vault.entity.renderer.overgrown_woodman;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.overgrown_woodman.OvergrownWoodmanEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the tier 0 overgrown woodman mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier0OvergrownWoodmanRenderer extends HumanoidMobRenderer<OvergrownWoodmanEntity, HumanoidModel<OvergrownWoodmanEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/overgrown_woodman/tier0_overgrown_woodman.png");

    public Tier0OvergrownWoodmanRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.T0_OVERGROWN_WOODMAN)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull OvergrownWoodmanEntity entity) {
        return TEXTURE;
    }
}
