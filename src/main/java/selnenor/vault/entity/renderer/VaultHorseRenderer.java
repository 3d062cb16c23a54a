package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.Horse;

/**
 * Renderer for the vault horse mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class VaultHorseRenderer extends MobRenderer<Horse, HorseModel<Horse>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/vault_horse.png");

    public VaultHorseRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HorseModel<>(context.m_174023_(ModelLayers.f_171186_)), 0.75F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Horse entity) {
        return TEXTURE;
    }
}
