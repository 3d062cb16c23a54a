/*
 * Picks and draws the model for a vault stash item from the stash's model look and tint.
 * shownModel is shared with the placed-block renderer, so a stack and a placed stash resolve the
 * same model. A stash with no look of its own falls back to the configured default look. If no
 * look resolves to a loaded model, the placeholder model is used and carries the stash's tint.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.item.VaultStashBlockItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.render.core.KindModels;
import selnenor.vault.item.render.core.SpecialItemRenderer;
import selnenor.vault.stash.StashLooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class VaultStashItemRenderer extends SpecialItemRenderer {
   public static final VaultStashItemRenderer INSTANCE = new VaultStashItemRenderer();

   /**
    * If the look is non-empty and its model is loaded, that model is drawn untinted. Otherwise the
    * placeholder is drawn with lookTint. For example, an empty look before configs are initialised
    * resolves to "", which selects the placeholder.
    */
   public static ShownModel shownModel(String modelLook, int lookTint) {
      String shownLook = modelLook.isEmpty() ? defaultModelLook() : modelLook;
      if (!shownLook.isEmpty()) {
         ModelResourceLocation drawn = KindModels.location("vault_stash", shownLook);
         if (KindModels.isLoaded(drawn)) {
            // White (0xFFFFFF) as the tint leaves a loaded look model's colours as they are, so
            // lookTint applies only to the placeholder.
            return new ShownModel(drawn, 16777215);
         }
      }

      return new ShownModel(KindModels.location("vault_stash", "placeholder"), lookTint);
   }

   private static String defaultModelLook() {
      // Before configs are initialised, no default is looked up; the empty result sends shownModel
      // to the placeholder.
      return ModConfigs.isInitialized() ? StashLooks.findOrDefault(StashLooks.Kind.MODEL, "").id : "";
   }

   public void m_108829_(
      @NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay
   ) {
      // The look and tint are read from the stack, with 0xFFFFFF given as the second argument to
      // the tint lookup.
      ShownModel shown = shownModel(VaultStashBlockItem.shownLookOf(stack), VaultStashBlockItem.shownTintOf(stack, 16777215));
      this.renderModel(shown.location(), shown.tint(), stack, transformType, matrices, buffer, light, overlay, Boolean.valueOf(false));
   }

   /**
    * Pairs a model location with the packed RGB tint to draw it with.
    */
   public record ShownModel(ModelResourceLocation location, int tint) {
   }
}
