/*
 * Draws the block state stored in a surge block's tile, lifted upward by an eased amount that
 * changes with the tile's lifetime. The entry point works out a ratio from the surge ratio,
 * lifetime and partial tick. It then runs through every block render layer the state accepts and
 * tesselates the model into that layer's buffer, with Forge's current render type set around each
 * call. Tesselation follows the game's own path, choosing ambient occlusion or flat shading, and
 * raises the model by the ratio on Y.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.block.entity.SurgeBlockTileEntity;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.init.ModBlocks;

import java.util.Random;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.model.data.EmptyModelData;
import net.minecraftforge.client.model.data.IModelData;

public class SurgeBlockRenderer implements BlockEntityRenderer<SurgeBlockTileEntity> {

	public SurgeBlockRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void m_6922_(SurgeBlockTileEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
		BlockState state = entity.getStoredBlockState();

		// Nothing is drawn when no state is stored or when the stored state is itself the surge
		// block.
		if (state != null && state.m_60734_() != ModBlocks.SURGE_BLOCK) {
			// Example: a surge ratio of 1, lifetime 5 and partial tick 0.5 give (5.5) / 10 = 0.55
			// before easing. Adding the partial tick makes the motion smooth between ticks.
			float ratio = SurgeBlockRenderer.ease(
					entity.getSurgeRatio() * (entity.getLifeTime() + partialTick) / 10.0F
			);

			renderBlockState(state, ratio, poseStack, buffer, Minecraft.m_91087_().m_91289_(), entity.m_58904_(), entity.m_58899_());
		}
	}

	private static void renderBlockState(BlockState state, float ratio, PoseStack matrixStack, MultiBufferSource buffer, BlockRenderDispatcher blockRenderer, Level world, BlockPos pos) {
		// Any Exception from a layer is swallowed here, including the ReportedException that
		// tesselateBlock throws. The remaining layers are skipped for that frame and the caller
		// never sees the failure.
		try {
			// Only layers that canRenderInLayer accepts are drawn, so a state is never tesselated
			// into a layer it does not belong to.
			for (RenderType type : RenderType.m_110506_()) {
				if (ItemBlockRenderTypes.canRenderInLayer(state, type))
				{
					SurgeBlockRenderer.renderBlockState(state, ratio, matrixStack, buffer, blockRenderer, world, pos, type);
				}
			}
		} catch (Exception ignored) {}
	}

	public static void renderBlockState(BlockState state, float ratio, PoseStack matrixStack, MultiBufferSource buffer, BlockRenderDispatcher blockRenderer, Level world, BlockPos pos, RenderType type)
	{
		// Forge-aware models read the current render type to pick their quads for this layer, and
		// the type is cleared afterwards.
		ForgeHooksClient.setRenderType(type);
		tesselateBlock(world, blockRenderer, blockRenderer.m_110910_(state), state, ratio, pos, matrixStack,
				buffer.m_6299_(type), world.f_46441_);
		ForgeHooksClient.setRenderType(null);
	}

	private static float ease(float value) {
		return Easing.waveCalc(value, Easing.EASE_OUT_SINE, Easing.EASE_OUT_SINE);
	}

	// Vanilla-like block model tesselating
	private static void tesselateBlock(Level level, BlockRenderDispatcher blockRenderer, BakedModel model, BlockState state, float ratio, BlockPos pos, PoseStack poseStack, VertexConsumer vertexConsumer, Random random) {
		// Ambient occlusion is used only when the static client check passes, the state emits no
		// light at this position, and the model itself asks for it.
		boolean ambientOcclusion = Minecraft.m_91086_() && state.getLightEmission(level, pos) == 0 && model.m_7541_();
		// The state's own model offset is added to the ratio on Y, so a ratio of 0.55 raises the
		// block by 0.55 of a block above its usual spot.
		Vec3 vec3 = state.m_60824_(level, pos).m_82520_(0, ratio, 0);
		poseStack.m_85836_();
		poseStack.m_85837_(vec3.f_82479_, vec3.f_82480_, vec3.f_82481_);

		IModelData modelData = model.getModelData(level, pos, state, EmptyModelData.INSTANCE);

		try {
			ModelBlockRenderer modelRenderer = blockRenderer.m_110937_();
			if (ambientOcclusion) {
				// The fixed seed 0L keeps any random quad choice the same from frame to frame. The
				// false flag makes every face draw whatever its neighbours are.
				modelRenderer.tesselateWithAO(level, model, state, pos.m_7494_(), poseStack, vertexConsumer, false, random, 0L, OverlayTexture.f_118083_,
						modelData);
			} else {
				modelRenderer.tesselateWithoutAO(level, model, state, pos.m_7494_(), poseStack, vertexConsumer, false, random, 0L, OverlayTexture.f_118083_,
						modelData);
			}
		} catch (Throwable throwable) {
			// As in the game's own tesselation, the crash report records the level, position,
			// state and whether AO was in use.
			CrashReport crash = CrashReport.m_127521_(throwable, "Tesselating block model");
			CrashReportCategory category = crash.m_127514_("Block model being tesselated");
			CrashReportCategory.m_178950_(category, level, pos, state);
			category.m_128159_("Using AO", ambientOcclusion);
			throw new ReportedException(crash);
		} finally {
			// The pose is restored in finally so that a throw cannot leave the translation on the
			// stack.
			poseStack.m_85849_();
		}
	}

}
