/*
 * Reuses the vanilla cow renderer and model unchanged and swaps only the texture to the moo bloom
 * texture.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;

import net.minecraft.client.renderer.entity.CowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;

public class MooBloomRenderer extends CowRenderer {

    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/moo_bloom.png");

    public MooBloomRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * The parameter type is any Cow, so every entity drawn by this renderer gets TEXTURE, whatever
     * its state.
     */
    @Override
    public ResourceLocation m_5478_(Cow pEntity) {
        return TEXTURE;
    }
}
