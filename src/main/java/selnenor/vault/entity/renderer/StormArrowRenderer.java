/*
 * Lets ArrowRenderer draw VaultStormArrow entities with the usual arrow geometry and only swaps in
 * storm_arrow.png.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.VaultStormArrow;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the storm arrow as an arrow with its own texture.
 */
public class StormArrowRenderer extends ArrowRenderer<VaultStormArrow> {
    /**
     * Public, so other code can refer to the same location; it is built once at class load through
     * VaultMod.id.
     */
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/storm_arrow.png");

    public StormArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(VaultStormArrow entity) {
        return TEXTURE;
    }
}
