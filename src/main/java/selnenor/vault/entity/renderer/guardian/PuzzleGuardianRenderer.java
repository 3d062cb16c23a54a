/*
 * Supplies two renderers for PuzzleGuardianEntity, Arbalist and Bruiser, which take the same
 * entity type and differ only in model class, baked layer and texture. Each bakes its model from
 * its own ModModelLayers entry, runs the inherited m_7546_ step and then adds a 1.1 factor on all
 * three axes, and returns a fixed texture whatever the entity's state. Which look a guardian gets
 * depends only on which of the two renderers draws it.
 */
package selnenor.vault.entity.renderer.guardian;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.guardian.PuzzleGuardianEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.guardian.PuzzleGuardianModel;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PuzzleGuardianRenderer {
    public static class Arbalist extends HumanoidMobRenderer<PuzzleGuardianEntity, PuzzleGuardianModel.Arbalist> {
        /**
         * Public and constant; m_5478_ below returns it for every entity this renderer draws.
         */
        public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/guardian/puzzle_arbalist.png");

        public Arbalist(EntityRendererProvider.Context context) {
            super(context, new PuzzleGuardianModel.Arbalist(context.m_174023_(ModModelLayers.PUZZLE_GUARDIAN_ARBALIST)), 0.6F);
        }

        @Override
        protected void m_7546_(@Nonnull PuzzleGuardianEntity puzzleGuardian, @Nonnull PoseStack matrixStack, float partialTickTime) {
            // The super call comes first, so the 1.1 factor is applied after whatever the
            // inherited step did to matrixStack.
            super.m_7546_(puzzleGuardian, matrixStack, partialTickTime);
            matrixStack.m_85841_(1.1F, 1.1F, 1.1F);
        }

        @Nonnull
        @Override
        public ResourceLocation m_5478_(@Nonnull PuzzleGuardianEntity entity) {
            return TEXTURE;
        }
    }

    public static class Bruiser extends HumanoidMobRenderer<PuzzleGuardianEntity, PuzzleGuardianModel.Bruiser> {
        public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/guardian/puzzle_bruiser.png");

        public Bruiser(EntityRendererProvider.Context context) {
            // Same 0.6F as Arbalist; only the model, its layer and the texture differ.
            super(context, new PuzzleGuardianModel.Bruiser(context.m_174023_(ModModelLayers.PUZZLE_GUARDIAN_BRUISER)), 0.6F);
        }

        @Override
        protected void m_7546_(@Nonnull PuzzleGuardianEntity puzzleGuardian, @Nonnull PoseStack matrixStack, float partialTickTime) {
            super.m_7546_(puzzleGuardian, matrixStack, partialTickTime);
            matrixStack.m_85841_(1.1F, 1.1F, 1.1F);
        }

        @Nonnull
        @Override
        public ResourceLocation m_5478_(@Nonnull PuzzleGuardianEntity entity) {
            return TEXTURE;
        }
    }
}
