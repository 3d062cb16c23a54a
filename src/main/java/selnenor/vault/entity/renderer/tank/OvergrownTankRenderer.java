package selnenor.vault.entity.renderer.tank;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/**
 * Renderer for the overgrown tank mob: the vanilla model and layer, and one fixed texture.
 */
public class OvergrownTankRenderer extends HumanoidMobRenderer<Zombie, HumanoidModel<Zombie>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/tank/overgrown_tank.png");

    public OvergrownTankRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.9F);
    }

    @Override
    protected void m_7546_(@Nonnull Zombie entity, @Nonnull PoseStack poseStack, float partialTick) {
        // Tanks are large mobs (1.4 by 2.9 blocks), so the humanoid model is drawn 1.5 times larger.
        super.m_7546_(entity, poseStack, partialTick);
        poseStack.m_85841_(1.5F, 1.5F, 1.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Zombie entity) {
        return TEXTURE;
    }
}
