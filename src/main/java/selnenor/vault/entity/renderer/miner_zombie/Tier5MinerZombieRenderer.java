package selnenor.vault.entity.renderer.miner_zombie;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.miner_zombie.Tier5MinerZombieEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the tier 5 miner zombie mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier5MinerZombieRenderer extends HumanoidMobRenderer<Tier5MinerZombieEntity, HumanoidModel<Tier5MinerZombieEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/miner_zombie/tier5_miner_zombie.png");

    public Tier5MinerZombieRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.T5_MINER_ZOMBIE)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Tier5MinerZombieEntity entity) {
        return TEXTURE;
    }
}
