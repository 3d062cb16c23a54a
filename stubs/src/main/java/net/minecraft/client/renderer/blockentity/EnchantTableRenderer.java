// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.blockentity.EnchantTableRenderer (only what the mod uses).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity;

public class EnchantTableRenderer implements BlockEntityRenderer<EnchantmentTableBlockEntity> {
    public static final Material f_112405_ = new Material(TextureAtlas.f_118259_, new ResourceLocation("entity/enchanting_table_book"));
    private final BookModel bookModel;

    public EnchantTableRenderer(BlockEntityRendererProvider.Context context) {
        this.bookModel = new BookModel(context.m_173582_(ModelLayers.f_171271_));
    }

    @Override
    public void m_6922_(EnchantmentTableBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        // Draws the book static above the centre; Minecraft also bobs, turns and opens it from the
        // block entity's animation state and the partial tick.
        poseStack.m_85837_(0.5D, 0.75D, 0.5D);
        this.bookModel.m_102316_(poseStack, f_112405_.m_119194_(buffer, net.minecraft.client.renderer.RenderType::m_110446_),
                packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }
}
