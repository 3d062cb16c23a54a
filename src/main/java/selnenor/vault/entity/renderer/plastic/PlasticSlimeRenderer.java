package selnenor.vault.entity.renderer.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Slime;

/**
 * Shared by every plastic slime tier; no tier is passed in, so all tiers look alike.
 */
public class PlasticSlimeRenderer extends MobRenderer<Slime, SlimeModel<Slime>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/plastic/plastic_slime.png");

    public PlasticSlimeRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new SlimeModel<>(context.m_174023_(ModModelLayers.PLASTIC_SLIME)), 0.25F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Slime entity) {
        return TEXTURE;
    }
}
