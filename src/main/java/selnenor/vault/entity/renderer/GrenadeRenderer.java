/*
 * Draws the vault grenade with a pulse that quickens and swells as the fuse burns, and with a tint
 * chosen by whether it is sticky. m_7392_ rotates the model about a point half its height up and
 * shifts it down a block. It then scales it by the pulse and a late fuse growth and draws it once
 * with the texture from m_5478_.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.VaultGrenade;
import selnenor.vault.entity.model.VaultGrenadeModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GrenadeRenderer extends EntityRenderer<VaultGrenade> {
   private final VaultGrenadeModel<VaultGrenade> model;

   public GrenadeRenderer(EntityRendererProvider.Context ctx) {
      super(ctx);
      this.model = new VaultGrenadeModel<>(ctx.m_174023_(VaultGrenadeModel.LAYER_LOCATION));
   }

   public ResourceLocation m_5478_(VaultGrenade entity) {
      return VaultMod.id("textures/entity/vault_grenade.png");
   }

   public void m_7392_(VaultGrenade entity, float yaw, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int packedLight) {
      matrixStack.m_85836_();

      // Translating up by pivot, rotating and translating back by the same amount makes the three
      // rotations turn about the point half of m_20206_ above the origin.
      float pivot = entity.m_20206_() / 2.0F;
      matrixStack.m_85837_(0.0, pivot, 0.0);
      matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(-entity.m_146908_()));
      matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(entity.m_146909_()));
      matrixStack.m_85845_(Vector3f.f_122227_.m_122240_(entity.getRoll(partialTicks)));
      matrixStack.m_85837_(0.0, -pivot, 0.0);
      // Shift the model down one block
      matrixStack.m_85837_(0.0, -1.0, 0.0);

      float fuseProgress = entity.getFuseProgress(partialTicks);
      float age = entity.f_19797_ + partialTicks;

      // The pulse gets faster and stronger as the fuse burns down.
      float pulseIntensity = (entity.isStuckToEntity() ? 0.05F : 0.035F) + fuseProgress * 0.07F;
      float pulseSpeed = 0.35F + fuseProgress * 0.55F;
      float pulseScale = 1.0F + Mth.m_14031_(age * pulseSpeed) * pulseIntensity;
      // Growth starts only past 0.82; at fuseProgress 1 it is 1 + 0.18 × 1.25 = 1.225.
      float fuseGrow = fuseProgress > 0.82F ? 1.0F + (fuseProgress - 0.82F) * 1.25F : 1.0F;
      matrixStack.m_85841_(pulseScale * fuseGrow, pulseScale * fuseGrow, pulseScale * fuseGrow);

      float flicker = 0.5F + 0.5F * Mth.m_14031_(age * (0.45F + fuseProgress));
      // Sticky grenades run red from 0.65 to 0.85, keep green at 0.95 and put the flicker on blue.
      // Other grenades run red from 0.85 to 1.0, flicker on green and keep blue at 1.0.
      float red = entity.isSticky() ? 0.65F + fuseProgress * 0.2F : 0.85F + fuseProgress * 0.15F;
      float green = entity.isSticky() ? 0.95F : 0.65F + flicker * 0.25F;
      float blue = entity.isSticky() ? 0.85F + flicker * 0.15F : 1.0F;

      VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110473_(this.m_5478_(entity)));
      this.model.m_7695_(matrixStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, red, green, blue, 1.0F);

      matrixStack.m_85849_();
   }
}
