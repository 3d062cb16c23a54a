package selnenor.vault.entity.renderer.bloodmoon;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Slime;

/**
 * Renderer for the blood slime mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class BloodSlimeRenderer extends MobRenderer<Slime, SlimeModel<Slime>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/bloodmoon/blood_slime.png");

    public BloodSlimeRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new SlimeModel<>(context.m_174023_(ModModelLayers.BLOOD_SLIME)), 0.25F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Slime entity) {
        return TEXTURE;
    }
}
