/*
 * Renders pets with PetModel, keeps the level scaling it inherits, and picks the render type for
 * each pet type. getRenderType asks PetHelper for the variant that matches the pet's type. If that
 * variant supplies its own render type, that one is used; otherwise the GeckoLib default applies.
 */
package selnenor.vault.entity.renderer.companion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.entity.model.PetModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class PetVariantRenderer extends LevelScaledPetRenderer {
    public PetVariantRenderer(EntityRendererProvider.Context context) {
        super(context, new PetModel());
    }

    @Override
    public RenderType getRenderType(PetEntity animatable, float partialTick, PoseStack poseStack,
                                    @Nullable MultiBufferSource bufferSource,
                                    @Nullable VertexConsumer buffer, int packedLight, ResourceLocation texture) {
        // If either lookup comes back empty, the superclass render type is used. Because orElse
        // takes a value rather than a supplier, that fallback is computed on every call, even when
        // the variant supplies its own type.
        return PetHelper.getVariant(animatable.getPetType())
                .flatMap(PetHelper.PetVariant::getRenderType)
                .orElse(super.getRenderType(animatable, partialTick, poseStack, bufferSource, buffer, packedLight, texture));
    }
}
