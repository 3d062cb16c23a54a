/*
 * Draws the Billy skeleton with vanilla skeleton rendering, using a mod body layer and one fixed
 * texture.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.AbstractSkeleton;

public class BillyRenderer extends SkeletonRenderer {

   public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/billy.png");

   public BillyRenderer(EntityRendererProvider.Context context) {
      // The mod's BILLY layer shapes the body, while the two vanilla layers fill
      // SkeletonRenderer's remaining model-layer slots.
      super(context, ModModelLayers.BILLY, ModelLayers.f_171238_, ModelLayers.f_171239_);
   }

   /**
    * Returns the same texture for every skeleton, whatever its state.
    */
   @Nonnull
   @Override
   public ResourceLocation m_5478_(@Nonnull AbstractSkeleton entity) {
      return TEXTURE;
   }
}
