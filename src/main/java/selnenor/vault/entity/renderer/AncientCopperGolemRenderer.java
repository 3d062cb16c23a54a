package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.IronGolemModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.IronGolem;

/**
 * Renderer for the ancient copper golem mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class AncientCopperGolemRenderer extends MobRenderer<IronGolem, IronGolemModel<IronGolem>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/ancient_copper_golem.png");

    public AncientCopperGolemRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new IronGolemModel<>(context.m_174023_(ModModelLayers.ANCIENT_COPPER_GOLEM)), 0.7F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull IronGolem entity) {
        return TEXTURE;
    }
}
