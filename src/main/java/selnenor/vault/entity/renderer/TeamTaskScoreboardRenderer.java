package selnenor.vault.entity.renderer;

import selnenor.vault.entity.entity.TeamTaskScoreboardEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * The scoreboard entity has no body; it is shown only through its name tag, which carries the
 * team's task score and is drawn whenever the entity has a custom name.
 */
public class TeamTaskScoreboardRenderer extends EntityRenderer<TeamTaskScoreboardEntity> {

    public TeamTaskScoreboardRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    protected boolean m_6512_(TeamTaskScoreboardEntity entity) {
        return entity.m_8077_();
    }

    @Override
    public ResourceLocation m_5478_(TeamTaskScoreboardEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
