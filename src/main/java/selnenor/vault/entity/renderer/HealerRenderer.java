package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.HealerEntity;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the healer mob: the vanilla model and layer, and one fixed texture.
 */
public class HealerRenderer extends HumanoidMobRenderer<HealerEntity, HumanoidModel<HealerEntity>> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/healer.png");

    public HealerRenderer(EntityRendererProvider.Context context) {
        // The last argument is the shadow radius.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171223_)), 0.5F);
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull HealerEntity entity) {
        return TEXTURE;
    }
}
