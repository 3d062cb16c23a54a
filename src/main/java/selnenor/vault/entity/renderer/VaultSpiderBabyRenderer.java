package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.VaultSpiderBabyEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SpiderRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the vault spider baby mob: a vanilla-style model from its own layer and one fixed texture.
 */
public class VaultSpiderBabyRenderer extends SpiderRenderer<VaultSpiderBabyEntity> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/vault_spider_baby.png");

    public VaultSpiderBabyRenderer(EntityRendererProvider.Context context) {
        super(context, ModModelLayers.VAULT_SPIDER_BABY);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull VaultSpiderBabyEntity entity) {
        return TEXTURE;
    }
}
