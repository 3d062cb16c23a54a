package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.block.model.PylonCrystalModel;
import selnenor.vault.entity.boss.BossProtectionCatalystEntity;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a boss protection catalyst as a slowly spinning crystal (the pylon's crystal model) halfway
 * up its height. Each catalyst type has its own texture, named after the type (WOODEN draws
 * textures/entity/catalyst/wooden.png).
 */
public class BossProtectionCatalystRenderer extends EntityRenderer<BossProtectionCatalystEntity> {
    private final PylonCrystalModel model;

    public BossProtectionCatalystRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.5F;
        this.model = new PylonCrystalModel(context.m_174023_(PylonCrystalModel.MODEL_LOCATION));
    }

    @Override
    public void m_7392_(BossProtectionCatalystEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, entity.m_20206_() / 2.0F, 0.0D);
        // 3 degrees of spin per tick, interpolated between ticks.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_((entity.f_19797_ + partialTicks) * 3.0F));
        this.model.m_7695_(poseStack, buffer.m_6299_(this.model.m_103119_(this.m_5478_(entity))), packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(BossProtectionCatalystEntity entity) {
        return VaultMod.id("textures/entity/catalyst/" + entity.getCatalystType().name().toLowerCase(Locale.ROOT) + ".png");
    }
}
