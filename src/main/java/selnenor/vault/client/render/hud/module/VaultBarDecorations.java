/*
 * Keeps a shared list of decorations and draws them over the vault bar in registration order.
 * renderAll saves the shader colour and shifts the pose to the bar's corner. Each decoration then
 * gets a white tint at the bar's alpha, and both changes are undone at the end.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extension point for drawing custom overlays on top of the vault bar.
 *
 * <p>A decoration is handed the bar's size and a {@code poseStack} already translated to the
 * bar's top-left, so it draws in vault-bar-local space.
 */
public final class VaultBarDecorations {

	/**
	 * The list is copy-on-write, so a decoration registered while renderAll is iterating does not
	 * disturb the running loop; it first draws on the next call.
	 */
	private static final List<VaultBarDecoration> DECORATIONS = new CopyOnWriteArrayList<>();

	private VaultBarDecorations() {
	}

	/** Register a decoration; decorations render in registration order. */
	public static void register(VaultBarDecoration decoration) {
		DECORATIONS.add(decoration);
	}

	/** Renders every registered decoration on a bar whose top-left is the pose's origin. */
	public static void renderAll(PoseStack poseStack, int barWidth, int barHeight) {
		renderAll(poseStack, 0f, 0f, barWidth, barHeight);
	}

	/** Renders every registered decoration relative to the bar's top-left. */
	public static void renderAll(PoseStack poseStack, float barX, float barY, int barWidth, int barHeight) {
		// With nothing registered, the pose and the shader colour are not touched.
		if (DECORATIONS.isEmpty()) {
			return;
		}

		// Decorations draw with a white tint but keep the bar's alpha; the bar's color is restored afterwards.
		float[] barShaderColor = RenderSystem.m_157197_().clone();

		poseStack.m_85836_();
		poseStack.m_85837_(barX, barY, 0);

		for (VaultBarDecoration decoration : DECORATIONS) {
			// The tint is reset before every decoration, so colour set by one decoration does not
			// carry into the next.
			RenderSystem.m_157429_(1f, 1f, 1f, barShaderColor[3]);
			decoration.renderOnVaultBar(poseStack, barWidth, barHeight);
		}

		poseStack.m_85849_();
		RenderSystem.m_157429_(
				barShaderColor[0], barShaderColor[1], barShaderColor[2], barShaderColor[3]);
	}

	@FunctionalInterface
	public interface VaultBarDecoration {

		/**
		 * Draw in the vault bar's local space. {@code width}/{@code height} are the
		 * bar's dimensions.
		 */
		void renderOnVaultBar(PoseStack poseStack, int width, int height);
	}
}
