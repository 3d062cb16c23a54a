/*
 * Draws the yeti entity with a YetiModel built from the baked YETI model layer, a single fixed
 * texture and a shadow of radius 0.85.
 */
package selnenor.vault.entity.renderer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.YetiEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.YetiModel;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class YetiRenderer extends MobRenderer<YetiEntity, YetiModel> {

    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/yeti.png");

    public YetiRenderer(EntityRendererProvider.Context context) {
        // The final argument is MobRenderer's shadow radius.
        super(context, new YetiModel(context.m_174023_(ModModelLayers.YETI)), 0.85F);
    }

    @Override
    public @Nonnull ResourceLocation m_5478_(@Nonnull YetiEntity entity) {
        // The texture is the same for every yeti, whatever its state.
        return TEXTURE;
    }
}
