package selnenor.vault.entity.renderer;

import selnenor.vault.entity.entity.SpiritEntity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a player's spirit as a translucent player wearing that player's skin. The skin comes from
 * the spirit's game profile; a spirit without one shows the default skin.
 */
public class SpiritRenderer extends HumanoidMobRenderer<SpiritEntity, PlayerModel<SpiritEntity>> {
    private final PlayerSkinUpdater playerSkinUpdater = new PlayerSkinUpdater();

    public SpiritRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.0F);
    }

    @Nullable
    @Override
    protected RenderType m_7225_(@Nonnull SpiritEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // A spirit is always see-through.
        return RenderType.m_110473_(this.m_5478_(entity));
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull SpiritEntity entity) {
        return entity.getGameProfile()
                .map(profile -> this.playerSkinUpdater.updatePlayerSkin(entity, profile))
                .orElse(DefaultPlayerSkin.m_118626_());
    }
}
