package selnenor.vault.entity.renderer.elite;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.VexModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Vex;

/**
 * Renderer for the endervex mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class EndervexRenderer extends MobRenderer<Vex, VexModel> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/elite/endervex.png");

    public EndervexRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new VexModel(context.m_174023_(ModModelLayers.ENDERVEX)), 0.3F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Vex entity) {
        return TEXTURE;
    }
}
