package selnenor.vault.entity.renderer.miner_zombie;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.miner_zombie.Tier2MinerZombieEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the tier 2 miner zombie mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class Tier2MinerZombieRenderer extends HumanoidMobRenderer<Tier2MinerZombieEntity, HumanoidModel<Tier2MinerZombieEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/miner_zombie/tier2_miner_zombie.png");

    public Tier2MinerZombieRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.T2_MINER_ZOMBIE)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull Tier2MinerZombieEntity entity) {
        return TEXTURE;
    }
}
