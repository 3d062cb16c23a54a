/*
 * Describes a tooltip row of a label followed by hearts, built from a fractional hit-point value.
 * The outer component stores the label and the rounded hit points, and its two private helpers
 * derive how many hearts to draw and whether a '+' follows. The nested ClientComponent reads those
 * values to size the row, draw the label and any '+' as text, then blit each heart as an empty
 * container with a full or half heart on top.
 */
package selnenor.vault.client.gui.tooltip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A tooltip row with a label followed by vanilla hearts: two hit points per heart, half hearts
 * for odd values, at most ten hearts and a trailing '+' past that. Fractional hit points are
 * rounded.
 */
@OnlyIn(Dist.CLIENT)
public class TooltipHearts extends TextComponent implements TooltipComponent {

	private static final int ROW_HEIGHT = 10;
	private static final int HEART_SIZE = 9;
	private static final int HEART_PITCH = 8;
	private static final int LABEL_GAP = 2;

	/** ten hearts is a full vanilla hud; more than that shows a plus */
	private static final int MAX_HEARTS_SHOWN = 10;
	private static final int HIT_POINTS_PER_HEART = 2;

	/** offsets within gui/icons.png (256x256, v=0 is this row) */
	private static final int ICONS_TEXTURE_SIZE = 256;
	private static final int HEART_CONTAINER_U = 16;
	private static final int FULL_HEART_U = 52;
	private static final int HALF_HEART_U = 61;
	private static final int HEART_V = 0;

	private static final int TEXT_RGB = 0xFFFFFF;
	private static final String MORE_HEARTS_MARK = "+";

	private final Component label;
	/** half-hearts (hit points) the row draws, rounded from the fractional value */
	private final int halfHearts;

	public TooltipHearts(Component label, float hitPoints) {
		super("");
		this.label = label;
		// Math.round rounds halves up and negatives are clamped, so 6.5f becomes 7 and -0.4f
		// becomes 0, which draws no hearts.
		this.halfHearts = Math.max(0, Math.round(hitPoints));
	}

	private int heartCount() {
		// Adding one before halving rounds up, so 7 hit points give 4 hearts with the last one
		// half; anything above 20 caps at 10.
		return Math.min(MAX_HEARTS_SHOWN, (halfHearts + 1) / 2);
	}

	private boolean hasMoreThanShown() {
		// True only past 20 hit points, so exactly 20 shows ten full hearts with no '+'.
		return halfHearts > MAX_HEARTS_SHOWN * HIT_POINTS_PER_HEART;
	}

	/** The client-side renderer for {@link TooltipHearts}. */
	public static class ClientComponent implements ClientTooltipComponent {

		private final TooltipHearts hearts;

		public ClientComponent(TooltipHearts hearts) {
			this.hearts = hearts;
		}

		@Override
		public int m_142103_() {
			return ROW_HEIGHT;
		}

		@Override
		public int m_142069_(Font font) {
			// Hearts are 9 wide but spaced 8 apart, so the last one overhangs its pitch by one
			// pixel; 4 hearts span 4*8+1 = 33.
			int width = font.m_92852_(hearts.label) + LABEL_GAP + hearts.heartCount() * HEART_PITCH + 1;
			return hearts.hasMoreThanShown() ? width + font.m_92895_(MORE_HEARTS_MARK) : width;
		}

		@Override
		public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
			font.m_92841_(hearts.label, x, y, TEXT_RGB, true, matrix, bufferSource, false, 0, 15728880);

			if (hearts.hasMoreThanShown()) {
				// This x uses the same sum as the width above, so the '+' starts right after the
				// last heart's edge.
				font.m_92811_(MORE_HEARTS_MARK,
						x + font.m_92852_(hearts.label) + LABEL_GAP + hearts.heartCount() * HEART_PITCH + 1, y,
						TEXT_RGB, true, matrix, bufferSource, false, 0, 15728880);
			}
		}

		@Override
		public void m_183452_(Font font, int x, int y, PoseStack poseStack, ItemRenderer itemRenderer, int blitOffset) {
			RenderSystem.m_157427_(GameRenderer::m_172817_);
			RenderSystem.m_157429_(1F, 1F, 1F, 1F);
			RenderSystem.m_157456_(0, GuiComponent.f_93098_);
			RenderSystem.m_69478_();

			// The hearts start at the same label-plus-gap offset that the width and '+' position
			// use.
			int heartsLeft = x + font.m_92852_(hearts.label) + LABEL_GAP;
			int heartTop = y - 1;

			for (int i = 0; i < hearts.heartCount(); i++) {
				int xOfHeart = heartsLeft + i * HEART_PITCH;
				GuiComponent.m_93143_(poseStack, xOfHeart, heartTop, blitOffset,
						HEART_CONTAINER_U, HEART_V, HEART_SIZE, HEART_SIZE, ICONS_TEXTURE_SIZE, ICONS_TEXTURE_SIZE);

				// Only the heart at index (halfHearts-1)/2 is half, when halfHearts is odd; above
				// 20 the index is past the ten drawn, so all stay full.
				boolean isHalfHp = (i * 2 + 1 == hearts.halfHearts);
				GuiComponent.m_93143_(poseStack, xOfHeart, heartTop, blitOffset,
						isHalfHp ? HALF_HEART_U : FULL_HEART_U, HEART_V,
						HEART_SIZE, HEART_SIZE, ICONS_TEXTURE_SIZE, ICONS_TEXTURE_SIZE);
			}

			RenderSystem.m_69461_();
		}
	}
}
