package selnenor.vault.entity.renderer.guardian;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.guardian.BasicGuardianEntity;
import selnenor.vault.entity.entity.guardian.helper.GuardianType;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * One renderer for both basic guardian variants. The model is the piglin shape the guardians are
 * built on; only the texture follows the guardian's type.
 */
public class BasicGuardianRenderer extends HumanoidMobRenderer<BasicGuardianEntity, HumanoidModel<BasicGuardianEntity>> {
    public static final ResourceLocation BRUISER_TEXTURE = VaultMod.id("textures/entity/guardian/basic_bruiser.png");
    public static final ResourceLocation ARBALIST_TEXTURE = VaultMod.id("textures/entity/guardian/basic_arbalist.png");

    public BasicGuardianRenderer(EntityRendererProvider.Context context) {
        // The 0.6 passed to HumanoidMobRenderer is the shadow radius, as for the other guardians.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171206_)), 0.6F);
    }

    @Override
    protected void m_7546_(@Nonnull BasicGuardianEntity guardian, @Nonnull PoseStack matrixStack, float partialTickTime) {
        super.m_7546_(guardian, matrixStack, partialTickTime);
        // Same 1.1 scale as the other guardian renderers.
        matrixStack.m_85841_(1.1F, 1.1F, 1.1F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull BasicGuardianEntity entity) {
        return entity.getGuardianType() == GuardianType.ARBALIST ? ARBALIST_TEXTURE : BRUISER_TEXTURE;
    }
}
