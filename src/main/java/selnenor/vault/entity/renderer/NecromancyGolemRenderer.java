/*
 * Draws the necromancy golem through the humanoid mob renderer, using a NecromancyGolemModel baked
 * from the ModModelLayers.NECROMANCY_GOLEM layer and a fixed texture. The golem is enlarged to
 * twice its size on every frame.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.necromancy.NecromancyGolemEntity;
import selnenor.vault.entity.model.ModModelLayers;
import selnenor.vault.entity.model.NecromancyGolemModel;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NecromancyGolemRenderer extends HumanoidMobRenderer<NecromancyGolemEntity, NecromancyGolemModel> {

    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/necromancy_golem.png");

    public NecromancyGolemRenderer(EntityRendererProvider.Context context) {
        // The model is baked once here from the registered layer, and the renderer keeps that
        // instance for every golem.
        super(context, new NecromancyGolemModel(context.m_174023_(ModModelLayers.NECROMANCY_GOLEM)), 0.35F);
    }

    /**
     * The entity and partialTicks are ignored, so every golem gets the same scale on every frame,
     * whatever its state.
     */
    @Override
    protected void m_7546_(NecromancyGolemEntity entity, PoseStack poseStack, float partialTicks) {
        // Render the model at double size.
        poseStack.m_85841_(2.0F, 2.0F, 2.0F);
    }

    /**
     * Returns the same texture for every golem.
     */
    @Override
    @Nonnull
    public ResourceLocation m_5478_(@Nonnull NecromancyGolemEntity entity) {
        return TEXTURE;
    }
}
