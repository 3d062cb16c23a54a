/*
 * Supplies a renderer for the effect cloud entity that adds no drawing of its own and reports one
 * fixed texture.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.entity.entity.EffectCloudEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class EffectCloudRenderer
  extends EntityRenderer<EffectCloudEntity>
{
  public EffectCloudRenderer(EntityRendererProvider.Context context) {
    super(context);
  }
  
  public ResourceLocation m_5478_(EffectCloudEntity entity) {
    // Same constant for every entity, whatever its state.
    return InventoryMenu.f_39692_;
  }
}
