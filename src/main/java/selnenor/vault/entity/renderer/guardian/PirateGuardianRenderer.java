/*
 * Provides two renderers for the same pirate guardian entity type, each fixed to one appearance.
 * Neither inspects the entity: the model comes from the variant's own mod layer and the texture is
 * constant. After the base transform setup, each scales the pose by 1.1, so both variants show at
 * the same enlarged size.
 */
package selnenor.vault.entity.renderer.guardian;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.guardian.PirateGuardianEntity;
import selnenor.vault.entity.model.ModModelLayers;

import javax.annotation.Nonnull;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds one renderer per pirate guardian variant. Both draw PirateGuardianEntity and differ only in
 * model layer and texture.
 */
public class PirateGuardianRenderer {

    /**
     * Draws PirateGuardianEntity with the arbalist layer and texture.
     */
    public static class Arbalist extends HumanoidMobRenderer<PirateGuardianEntity, HumanoidModel<PirateGuardianEntity>> {
        public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/guardian/pirate_arbalist.png");

        public Arbalist(EntityRendererProvider.Context context) {
            // The 0.6 passed to HumanoidMobRenderer is the shadow radius.
            super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.PIRATE_GUARDIAN_ARBALIST)), 0.6F);
        }

        @Override
        protected void m_7546_(@Nonnull PirateGuardianEntity guardian, @Nonnull PoseStack matrixStack, float partialTickTime) {
            // The base call runs first, and the scale multiplies onto its result. For example, a
            // model 2 blocks tall draws at 2.2 blocks.
            super.m_7546_(guardian, matrixStack, partialTickTime);
            matrixStack.m_85841_(1.1F, 1.1F, 1.1F);
        }

        @Nonnull
        @Override
        public ResourceLocation m_5478_(@Nonnull PirateGuardianEntity entity) {
            // The same texture is used for every guardian this renderer draws, whatever its state.
            return TEXTURE;
        }
    }

    /**
     * Draws the same entity type as Arbalist, with the bruiser layer and texture.
     */
    public static class Bruiser extends HumanoidMobRenderer<PirateGuardianEntity, HumanoidModel<PirateGuardianEntity>> {
        public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/guardian/pirate_bruiser.png");

        /**
         * Only the layer and the texture path differ from Arbalist; the shadow and scale values
         * are the same.
         */
        public Bruiser(EntityRendererProvider.Context context) {
            // Same 0.6 shadow radius as Arbalist.
            super(context, new HumanoidModel<>(context.m_174023_(ModModelLayers.PIRATE_GUARDIAN_BRUISER)), 0.6F);
        }

        @Override
        protected void m_7546_(@Nonnull PirateGuardianEntity guardian, @Nonnull PoseStack matrixStack, float partialTickTime) {
            super.m_7546_(guardian, matrixStack, partialTickTime);
            // Matches the 1.1 scale in Arbalist, so both variants draw at the same size.
            matrixStack.m_85841_(1.1F, 1.1F, 1.1F);
        }

        @Nonnull
        @Override
        public ResourceLocation m_5478_(@Nonnull PirateGuardianEntity entity) {
            // No entity state is read, so every pirate guardian drawn by this renderer gets the
            // bruiser texture.
            return TEXTURE;
        }
    }
}
