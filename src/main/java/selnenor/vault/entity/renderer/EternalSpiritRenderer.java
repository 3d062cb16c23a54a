package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.model.FighterModel;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws an eternal's spirit: the eternal's body shape, always translucent, with a spirit texture
 * and no armor or shadow.
 */
public class EternalSpiritRenderer extends HumanoidMobRenderer<EternalEntity, FighterModel<EternalEntity>> {
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/eternal_spirit.png");

    public EternalSpiritRenderer(EntityRendererProvider.Context context) {
        super(context, new FighterModel<>(context.m_174023_(ModModelLayers.ETERNAL), false), 0.0F);
    }

    @Nullable
    @Override
    protected RenderType m_7225_(@Nonnull EternalEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A spirit is see-through whether or not it is visible.
        return RenderType.m_110473_(this.m_5478_(entity));
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull EternalEntity entity) {
        return TEXTURE;
    }
}
