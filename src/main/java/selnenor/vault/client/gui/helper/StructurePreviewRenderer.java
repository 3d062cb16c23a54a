package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * Handles rendering of structure previews. Uses caching to optimize performance - the preview is
 * rendered once and cached, allowing smooth rotation.
 */
@OnlyIn(Dist.CLIENT)
public class StructurePreviewRenderer {

  private static final int FULL_BRIGHT = LightTexture.m_109885_(15, 15);
  private static final int NO_OVERLAY = OverlayTexture.f_118083_;

  /** Builds the vertex buffer for a structure preview (caches the render output). */
  public static void buildVertexBuffer(StructurePreviewData data) {
    // Builds at most once per data until dispose. Error data and empty block lists never get a
    // buffer.
    if (data.isVboBuilt() || data.isError() || data.getBlocks().isEmpty()) {
      return;
    }

    Minecraft mc = Minecraft.m_91087_();
    BlockRenderDispatcher blockRenderer = mc.m_91289_();

    // Create a buffer for the structure
    RenderType renderType = RenderType.m_110466_();
    BufferBuilder bufferBuilder = new BufferBuilder(renderType.m_110507_());
    bufferBuilder.m_166779_(renderType.m_173186_(), renderType.m_110508_());

    // Render all blocks to the buffer
    PoseStack poseStack = new PoseStack();
    // Every requested render type goes to this single builder, so all blocks land in one buffer in
    // one format.
    MultiBufferSource bufferSource = type -> bufferBuilder;

    for (StructurePreviewData.BlockEntry block : data.getBlocks()) {
      BlockState state = block.state();

      if (state.m_60795_()) {
        continue;
      }

      // Push and pop around each block so that its translation does not build up across blocks.
      poseStack.m_85836_();
      poseStack.m_85837_(block.pos().m_123341_(), block.pos().m_123342_(), block.pos().m_123343_());

      // A block that throws is left out while the rest still render. The pop below still runs
      // because the exception is caught here.
      try {
        blockRenderer.renderSingleBlock(
            state, poseStack, bufferSource, FULL_BRIGHT, NO_OVERLAY, EmptyModelData.INSTANCE);
      } catch (Exception e) {
        // Skip blocks that fail to render
      }

      poseStack.m_85849_();
    }

    bufferBuilder.m_85721_();

    // Upload to VertexBuffer
    VertexBuffer vertexBuffer = new VertexBuffer();
    vertexBuffer.m_85925_(bufferBuilder);
    // This marks the data as built, which is what stops render from rebuilding it every frame.
    data.setVertexBuffer(vertexBuffer);
  }

  /**
   * Renders a cached structure preview at the specified position. The structure is rendered at
   * fixed angles with only Y-axis rotation.
   */
  public static void render(
      PoseStack guiPoseStack,
      StructurePreviewData data,
      int x,
      int y,
      int width,
      int height,
      float rotationY) {
    if (data.isError() || data.getBlocks().isEmpty()) {
      return;
    }

    // Build VBO if needed
    if (!data.isVboBuilt()) {
      buildVertexBuffer(data);
    }

    VertexBuffer vertexBuffer = data.getVertexBuffer();
    if (vertexBuffer == null) {
      return;
    }

    // Calculate scale to fit structure in preview area (always fits)
    Vec3i size = data.getSize();
    // With a size of 10x5x20 in a 100x100 area, maxDim is 20 and scale is 100/(20*1.8), about
    // 2.78. The guard avoids dividing by zero for a zero size.
    float maxDim = Math.max(size.m_123341_(), Math.max(size.m_123342_(), size.m_123343_()));
    if (maxDim <= 0) {
      maxDim = 1;
    }
    // Reduce base scale to add padding
    float scale = Math.min(width, height) / (maxDim * 1.8f);

    // Calculate center of structure for rotation
    float centerX = size.m_123341_() / 2f;
    float centerY = size.m_123342_() / 2f;
    float centerZ = size.m_123343_() / 2f;

    // Set up rendering state
    RenderSystem.m_157456_(0, TextureAtlas.f_118259_);
    RenderSystem.m_69478_();
    RenderSystem.m_69453_();
    RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);

    // Get the model-view stack for transforms
    PoseStack modelViewStack = RenderSystem.m_157191_();
    // Every transform below is undone by the pop at the end, so keep the push and pop paired.
    modelViewStack.m_85836_();

    // Move to preview area center and apply transformations
    // The order of operations here is critical for correct rotation
    modelViewStack.m_85837_(x + width / 2.0, y + height / 2.0, 350);

    // Apply scale - negative Y to flip for correct orientation
    modelViewStack.m_85841_(scale, -scale, scale);

    // Apply X rotation (fixed tilt to see from above)
    modelViewStack.m_85845_(Vector3f.f_122223_.m_122240_(30f));

    // Apply Y rotation (spinning around vertical axis)
    modelViewStack.m_85845_(Vector3f.f_122225_.m_122240_(rotationY));

    // Translate by negative center (so center is at origin after rotation)
    modelViewStack.m_85837_(-centerX, -centerY, -centerZ);

    RenderSystem.m_157182_();

    // Set up lighting for the preview
    Lighting.m_84930_();

    // Render the VBO
    RenderType renderType = RenderType.m_110466_();
    renderType.m_110185_(); // Setup render state
    vertexBuffer.m_85921_(); // Bind

    // Draw with the model-view pose, the current projection matrix and shader
    vertexBuffer.m_166867_(
        modelViewStack.m_85850_().m_85861_(),
        RenderSystem.m_157192_(),
        RenderSystem.m_157196_());

    VertexBuffer.m_85931_(); // Unbind
    renderType.m_110188_(); // Clear render state

    // Reset render state
    RenderSystem.m_69482_();
    RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);

    modelViewStack.m_85849_();
    RenderSystem.m_157182_();
  }
}
