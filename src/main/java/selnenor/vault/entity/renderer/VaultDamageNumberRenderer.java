/*
 * Draws a floating damage number as camera-facing text. Nothing is drawn when the display option
 * is DISABLED, or when it is VAULT_ONLY and no client vault is active. The distance to the camera
 * sets the text's scale and its offsets, and the drift and fade are interpolated by partialTicks
 * between their previous and current values.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.render.healthbar.DamageNumberGroup;
import selnenor.vault.client.render.healthbar.HealthbarDisplayOption;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.init.ModOptions;

import java.text.DecimalFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class VaultDamageNumberRenderer extends EntityRenderer<VaultDamageNumberEntity> {
   private static final DecimalFormat df = new DecimalFormat("#.##");
   private static final boolean SHOW_HEARTHS = false;

   public VaultDamageNumberRenderer(EntityRendererProvider.Context renderManagerIn) {
      super(renderManagerIn);
   }

   /**
    * An entity that canPlayerSee rejects for the local player is culled outright; otherwise the
    * default check decides.
    */
   @Override
   public boolean m_5523_(VaultDamageNumberEntity numberEntity, Frustum camera, double pCamX, double pCamY, double pCamZ) {
      return numberEntity.canPlayerSee(Minecraft.m_91087_().f_91074_)
         ? super.m_5523_(numberEntity, camera, pCamX, pCamY, pCamZ)
         : false;
   }

   //@formatter:off
   @Override
   public void m_7392_(VaultDamageNumberEntity entityIn, float entityYaw, float partialTicks, PoseStack matrixStackIn, MultiBufferSource bufferIn, int packedLightIn) {
      HealthbarDisplayOption displayOption = ModOptions.DAMAGE_PARTICLES.getValue();
      if (displayOption == HealthbarDisplayOption.DISABLED) {
         return;
      }
      // With VAULT_ONLY, numbers appear only while a client vault is active.
      if (ClientVaults.getActive().isEmpty() && displayOption == HealthbarDisplayOption.VAULT_ONLY) {
         return;
      }
      Font fontRenderer = this.m_114481_();
      matrixStackIn.m_85836_();
      // The square root of the returned value. At a distance of 64 the increment clamps to 2 and
      // the scale is 0.006 * 64 = 0.384, so far numbers grow to stay legible.
      double distance = Math.sqrt(this.f_114476_.m_114378_(entityIn.m_20185_(), entityIn.m_20186_(), entityIn.m_20189_()));

      //Calculate increment
      double inc = Mth.m_14008_(distance / 32.0, 0F, 5.0F);

      //Translate Y
      matrixStackIn.m_85837_(0.0, (1 + inc / 4.0) * Mth.m_14179_(partialTicks, entityIn.prevDy, entityIn.dy), 0.0);

      //Interpolate fade-out
      float fadeout = Mth.m_14179_(partialTicks, entityIn.prevFadeout, entityIn.fadeout);

      //Default scale is 0.006
      float defScale = 0.006f;

      //Calculate number rendersize, proportional to distance.
      float scale = (float) (defScale * distance);

      //Apply camera rotation
      matrixStackIn.m_85845_(this.f_114476_.m_114470_());

      //Translate X
      matrixStackIn.m_85837_((1 + inc) * Mth.m_14179_(partialTicks, entityIn.prevDx, entityIn.dx), 0.0, 0.0);

      //Apply output scale
      matrixStackIn.m_85841_(-scale, -scale, scale);

      //Apply translation again
      matrixStackIn.m_85837_(0.0, 4 * (1 - fadeout), 0.0);
      //Apply output scale
      matrixStackIn.m_85841_(fadeout, fadeout, fadeout);

      //Offset Y by a tenth of the distance
      double yTranslation = -distance/10;
      // The text has already been scaled at this point, so at a distance of 20 the shift is -2 in
      // scaled units.
      matrixStackIn.m_85837_(0.0, yTranslation, 0.0);

      //Value = actual number we are displaying
      float number = entityIn.getNumber();
      //Format into text
      String text = ModOptions.FLOORED_DAMAGE_NUMBERS.getValue() ? new DecimalFormat("#").format(Math.floor(number)) : df.format(number);
      //Center text horizontally
      matrixStackIn.m_85837_(-fontRenderer.m_92895_(text) / 2f + 0.5f, 0.0, 0.0);

      // The matrix is read after centring, so the text's drawing origin already includes every
      // offset. Setting the top byte to 0xFF makes the group colour fully opaque.
      Matrix4f matrix = matrixStackIn.m_85850_().m_85861_();
      //Render text
      fontRenderer.m_92811_(text, 0, 0, (0xFF << 24) | DamageNumberGroup.of(entityIn.color).getColor(), true, matrix, bufferIn, false, 0, packedLightIn);

      // This matches the call made before the transforms, leaving the caller's stack as it was.
      matrixStackIn.m_85849_();
   }
   //@formatter:on

   @Override
   public ResourceLocation m_5478_(VaultDamageNumberEntity entity) {
      // No texture is returned; m_7392_ draws only text through the font.
      return null;
   }
}
