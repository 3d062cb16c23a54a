package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.CowModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;

/**
 * Renderer for the aggressive cow boss mob: the vanilla model and layer, and one fixed texture.
 */
public class AggressiveCowBossRenderer extends MobRenderer<Cow, CowModel<Cow>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/aggressive_cow_boss.png");

    public AggressiveCowBossRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new CowModel<>(context.m_174023_(ModelLayers.f_171284_)), 1.0F);
    }

    @Override
    protected void m_7546_(@Nonnull Cow entity, @Nonnull PoseStack poseStack, float partialTick) {
        // The boss cow is about twice the size of a cow (1.4 by 2.9 blocks), so the cow model is doubled.
        super.m_7546_(entity, poseStack, partialTick);
        poseStack.m_85841_(2.0F, 2.0F, 2.0F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Cow entity) {
        return TEXTURE;
    }
}
