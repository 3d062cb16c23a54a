/*
 * Renders eternals with a fighter model baked from the ETERNAL layer and one fixed texture. The
 * constructor builds the body model first and then attaches the armor layer, which draws over it.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.model.FighterModel;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws an eternal with the player-shaped fighter model from the ETERNAL layer, wearing its armor.
 */
public class EternalRenderer extends HumanoidMobRenderer<EternalEntity, FighterModel<EternalEntity>> {
    /**
     * Every eternal shares this texture; the spirit renderer in this package uses a separate one.
     */
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/eternal.png");

    public EternalRenderer(EntityRendererProvider.Context context) {
        // The false flag goes to FighterModel unchanged, and 0.5 is the shadow radius.
        super(context, new FighterModel<>(context.m_174023_(ModModelLayers.ETERNAL), false), 0.5F);
        // The armor layer takes two humanoid models baked from vanilla layers: the first serves as
        // the inner armor model and the second as the outer.
        this.m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_))));
    }

    @Nonnull
    @Override
    public ResourceLocation m_5478_(@Nonnull EternalEntity entity) {
        // The entity is not consulted, so only armor tells eternals apart.
        return TEXTURE;
    }
}
