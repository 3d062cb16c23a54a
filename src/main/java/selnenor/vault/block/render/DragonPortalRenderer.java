/*
 * Reuses the vanilla end portal block renderer for the dragon portal block entity, swapping in the
 * mod's own render type.
 */
package selnenor.vault.block.render;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.DragonPortalBlockEntity;
import selnenor.vault.init.ModRenderTypes;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.TheEndPortalRenderer;
import net.minecraft.resources.ResourceLocation;

public class DragonPortalRenderer extends TheEndPortalRenderer<DragonPortalBlockEntity> {
    /**
     * Public texture locations for the end sky and the dragon portal.
     */
    public static final ResourceLocation SKY_LOCATION = ResourceLocation.withDefaultNamespace("textures/environment/end_sky.png");
    public static final ResourceLocation PORTAL_LOCATION = VaultMod.id("textures/entity/dragon_goblin_portal.png");

    public DragonPortalRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The inherited drawing code uses this render type for its faces in place of the vanilla end
     * portal one.
     */
    protected RenderType m_142330_() {
        return ModRenderTypes.DRAGON_PORTAL;
    }

    /**
     * Replaces the inherited value with a fixed 256.
     */
    public int m_142163_() {
        return 256;
    }
}
