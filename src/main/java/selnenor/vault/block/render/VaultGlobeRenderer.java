/*
 * Renders the vault globe block entity through GeckoLib's GeoBlockRenderer, supplying a new
 * VaultGlobeModel to each renderer created.
 */
package selnenor.vault.block.render;

import selnenor.vault.block.entity.VaultGlobeBlockEntity;
import selnenor.vault.block.model.VaultGlobeModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib3.renderers.geo.GeoBlockRenderer;

public class VaultGlobeRenderer extends GeoBlockRenderer<VaultGlobeBlockEntity> {
   public VaultGlobeRenderer(BlockEntityRendererProvider.Context renderManager) {
      super(renderManager, new VaultGlobeModel());
   }
}
