package selnenor.vault.client.render.drip;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.gear.drip.DripLevel;
import selnenor.vault.init.ModOptions;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Drip gear in item slots: the glow under the icon and the +XX level in the corner.
 */
@OnlyIn(Dist.CLIENT)
public final class DripSlotDecorations {

	private static final ResourceLocation SLOT_GLOW_TEXTURE =
			VaultMod.id("textures/gui/drip/slot_glow.png");

	/** Peak alpha of the slot glow. */
	private static final float SLOT_GLOW_ALPHA = 0.7F;

	private static final float SLOT_GLOW_Z = 50.0F;
	/** Lifts the "+XX" above the item's own rendering. */
	private static final float LEVEL_TEXT_Z = 200.0F;
	private static final int ITEM_SIZE = 16;

	private DripSlotDecorations() {}

	/**
	 * Draws the pulsing glow under a drip item's icon, if the option is on and the stack has a look.
	 */
	public static void renderGlowUnder(ItemStack stack, int x, int y, float blitOffset) {
		if (!ModOptions.DRIP_ICON_GLOW.getValue()) {
			return;
		}
		var look = DripLadder.lookFor(DripLevel.get(stack));
		if (look.isEmpty()) {
			return;
		}
		var now = Util.m_137550_();
		// Peak alpha scaled by the breath. For example, a factor of 0.85 gives 0.7 × 0.85 = 0.595.
		var alpha = SLOT_GLOW_ALPHA * look.get().pulseAt(now, DripGlowRenderer.phaseOffsetOf(stack), 1.0F);
		// A fresh PoseStack ignores any caller transforms; x and y are taken as they are. The glow
		// sits 50 above blitOffset.
		renderGlow(new PoseStack(), x, y, blitOffset + SLOT_GLOW_Z, ITEM_SIZE, look.get().rgbAt(now), alpha);
		// renderGlow leaves the depth test off
		RenderSystem.m_69482_();
	}

	/**
	 * Draws the glow texture as one tinted square, blended and without depth test.
	 */
	public static void renderGlow(PoseStack poseStack, float x, float y, float z, float size, int rgb, float alpha) {
		RenderSystem.m_157427_(GameRenderer::m_172814_);
		RenderSystem.m_157456_(0, SLOT_GLOW_TEXTURE);
		RenderSystem.m_69478_();
		RenderSystem.m_69453_();
		RenderSystem.m_69465_();
		ScreenDrawHelper.drawTexturedQuads(buffer -> ScreenDrawHelper.rect(buffer, poseStack).at(x, y).zLevel(z)
				.dim(size, size)
				.color((rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F, (rgb & 0xff) / 255.0F, alpha)
				.draw());
	}

	public static void renderLevel(Font font, ItemStack stack, int x, int y, float blitOffset) {
		if (!ModOptions.DRIP_ICON_LEVEL.getValue()) {
			return;
		}
		var level = DripLevel.get(stack);
		// Gear with a level of 0 or below shows no "+XX".
		if (level <= 0) {
			return;
		}
		var matrixStack = new PoseStack();
		matrixStack.m_85837_(0.0, 0.0, blitOffset + LEVEL_TEXT_Z);
		var buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
		// A level without a look still gets text, in the fallback colour from levelRgb.
		font.m_92811_("+" + level, x, y, DripNameText.levelRgb(level),
				true, matrixStack.m_85850_().m_85861_(), buffer, false,
				0, 15728880);
		buffer.m_109911_();
	}
}
