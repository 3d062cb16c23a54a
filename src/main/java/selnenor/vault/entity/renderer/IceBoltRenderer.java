/*
 * Reuses the vanilla arrow renderer for the ice bolt, so the arrow's shape and its rotation along
 * its flight come from ArrowRenderer, and only the texture getter is replaced.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.IceBoltEntity;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the ice bolt as an arrow with its own texture.
 */
public class IceBoltRenderer extends ArrowRenderer<IceBoltEntity> {
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/ice_bolt.png");

    public IceBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(IceBoltEntity entity) {
        // Every bolt gets this same texture, whatever its state.
        return TEXTURE;
    }
}
