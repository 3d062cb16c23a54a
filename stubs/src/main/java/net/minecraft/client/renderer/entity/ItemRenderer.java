// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.ItemRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.model.data.EmptyModelData;

public class ItemRenderer implements ResourceManagerReloadListener {
    public float f_115093_;
    private final TextureManager textureManager;
    private final ModelManager modelManager;

    public ItemRenderer(TextureManager textureManager, ModelManager modelManager) {
        this.textureManager = textureManager;
        this.modelManager = modelManager;
    }

    @Override
    public void m_6213_(ResourceManager resourceManager) {
    }

    public void m_115189_(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack poseStack, VertexConsumer buffer) {
        Random random = new Random();
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            this.m_115162_(poseStack, buffer, model.getQuads(null, direction, random, EmptyModelData.INSTANCE), stack, packedLight, packedOverlay);
        }
        random.setSeed(42L);
        this.m_115162_(poseStack, buffer, model.getQuads(null, null, random, EmptyModelData.INSTANCE), stack, packedLight, packedOverlay);
    }

    public void m_115162_(PoseStack poseStack, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack, int packedLight, int packedOverlay) {
        PoseStack.Pose pose = poseStack.m_85850_();
        for (BakedQuad quad : quads) {
            // Every quad is drawn with a white tint in this stub, while vanilla applies item
            // colors to tinted quads.
            buffer.m_85987_(pose, quad, 1.0F, 1.0F, 1.0F, packedLight, packedOverlay);
        }
    }

    public void m_115143_(ItemStack stack, ItemTransforms.TransformType transformType, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model) {
        if (stack.m_41619_()) {
            return;
        }
        poseStack.m_85836_();
        model.m_7442_().m_111808_(transformType).m_111763_(leftHand, poseStack);
        poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
        // Models with a custom renderer draw nothing in this stub, while vanilla passes them to
        // the block entity renderer; the trident and spyglass model swaps are also absent.
        if (!model.m_7521_()) {
            RenderType type = ItemBlockRenderTypes.m_109279_(stack, true);
            this.m_115189_(model, stack, packedLight, packedOverlay, poseStack, m_115222_(buffer, type, true, stack.m_41790_()));
        }
        poseStack.m_85849_();
    }

    public static VertexConsumer m_115184_(MultiBufferSource buffer, RenderType renderType, boolean noEntity, boolean withGlint) {
        // This stub ignores both flags, while vanilla layers a glint buffer over the base one when
        // the glint flag is set.
        return buffer.m_6299_(renderType);
    }

    public static VertexConsumer m_115222_(MultiBufferSource buffer, RenderType renderType, boolean isItem, boolean withGlint) {
        // As above, the glint flag is ignored here, while vanilla adds the glint buffer for foiled
        // stacks.
        return buffer.m_6299_(renderType);
    }

    public BakedModel m_174264_(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        BakedModel model = this.modelManager.m_119422_(new ModelResourceLocation(stack.m_41720_().getRegistryName(), "inventory"));
        ClientLevel clientLevel = level instanceof ClientLevel client ? client : null;
        BakedModel resolved = model.m_7343_().m_173464_(model, stack, clientLevel, entity, seed);
        return resolved == null ? this.modelManager.m_119409_() : resolved;
    }

    public void m_174269_(ItemStack stack, ItemTransforms.TransformType transformType, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource buffer, int seed) {
        this.m_174242_(null, stack, transformType, false, poseStack, buffer, null, packedLight, packedOverlay, seed);
    }

    public void m_174242_(@Nullable LivingEntity entity, ItemStack stack, ItemTransforms.TransformType transformType,
                          boolean leftHand, PoseStack poseStack, MultiBufferSource buffer, @Nullable Level level,
                          int packedLight, int packedOverlay, int seed) {
        if (!stack.m_41619_()) {
            BakedModel model = this.m_174264_(stack, level, entity, seed);
            this.m_115143_(stack, transformType, leftHand, poseStack, buffer, packedLight, packedOverlay, model);
        }
    }

    public void m_115203_(ItemStack stack, int x, int y) {
        this.m_115128_(stack, x, y, this.m_174264_(stack, null, null, 0));
    }

    /** renderGuiItem */
    protected void m_115128_(ItemStack stack, int x, int y, BakedModel model) {
        // This stub sets up no block-atlas texture, blending or flat GUI lighting and uses a fresh
        // stack rather than the model-view stack, all of which vanilla handles around this draw.
        PoseStack poseStack = new PoseStack();
        poseStack.m_85837_(x, y, 100.0F + this.f_115093_);
        poseStack.m_85837_(8.0D, 8.0D, 0.0D);
        poseStack.m_85841_(16.0F, -16.0F, 16.0F);
        MultiBufferSource.BufferSource buffer = net.minecraft.client.Minecraft.m_91087_().m_91269_().m_110104_();
        this.m_115143_(stack, ItemTransforms.TransformType.GUI, false, poseStack, buffer, 15728880, OverlayTexture.f_118083_, model);
        buffer.m_109911_();
    }

    public void m_115123_(ItemStack stack, int x, int y) {
        // The model is resolved with no entity in this stub, while vanilla passes the local player
        // and raises blitOffset while drawing.
        this.m_115203_(stack, x, y);
    }

    public void m_115218_(ItemStack stack, int x, int y) {
        this.m_115203_(stack, x, y);
    }

    public void m_115169_(Font font, ItemStack stack, int x, int y) {
        this.m_115174_(font, stack, x, y, null);
    }

    /**
     * The body is empty in this stub, while vanilla draws the count or given text, the durability
     * bar and the cooldown overlay.
     */
    public void m_115174_(Font font, ItemStack stack, int x, int y, @Nullable String text) {
    }
}
