/*
 * Block-entity renderer for greed chests. It draws the parent chest, then a gold loot beam, then
 * hover text that fades in. The beam breathes while the chest shows as locked. Once opened, it
 * plays a 12-tick fall that starts brighter and wider, and after that nothing is drawn. The
 * chest's hover alpha is split in two halves: the tier line fades in over the first and the key
 * hint over the second. BEAM_BASE_HEIGHT and BEAM_SOLID_HEIGHT are public because
 * GreedChestClientEffects.popBeam places its burst on the same column.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.GreedChestTileEntity;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.render.lootbeam.LootBeamLook;
import selnenor.vault.client.render.lootbeam.LootBeamRenderer;
import selnenor.vault.util.AnimationTicks;

import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GreedChestRenderer extends VaultChestRenderer<GreedChestTileEntity> {

	/** Height above the block origin at which the beam starts. */
	public static final double BEAM_BASE_HEIGHT = 0.875D;

	/** Height of the beam's solid column. */
	public static final float BEAM_SOLID_HEIGHT = 1.2F;

	/** World-space height above the block of the "Greed Tier N" line. */
	private static final double TIER_LINE_HEIGHT_ABOVE_BLOCK = 1.45D;

	/** World units per GUI unit for both text lines. */
	private static final float TEXT_SCALE = 0.025f;

	/** Baseline-to-baseline distance of the two text lines. */
	private static final float TEXT_LINE_HEIGHT = 11f;

	/** The lines' vertical positions: the hint sits one line under the tier line. */
	private static final float TIER_LINE_Y = 0f;
	/**
	 * 11 GUI units times TEXT_SCALE puts the hint 0.275 world units from the tier line.
	 */
	private static final float HINT_LINE_Y = TEXT_LINE_HEIGHT;

	/** Text fading below this alpha is not drawn. */
	private static final float MIN_VISIBLE_ALPHA = 0.02f;

	/** The tier line's flat color. */
	private static final int TIER_RGB = 0xFFF3D6;

	/**
	 * Also the first shimmer colour of the hint text, so the hint matches the beam.
	 */
	private static final int BEAM_RGB = 0xFCBA03;
	/**
	 * Applied only as the x and z scale in drawBeam; the vertical scale stays 1.
	 */
	private static final float BEAM_WIDTH = 2F;
	private static final float BEAM_ALPHA = 0.6F;

	/** Ticks per full breathing cycle of the beam's brightness. */
	private static final float BEAM_BREATH_TICKS = 60F;

	/** Brightness factor at the dimmest point of the breath. */
	private static final float BEAM_DIMMEST = 0.72F;

	/** Ticks the beam takes to fall away after the chest is opened. */
	private static final float BEAM_FALL_TICKS = 12F;

	/** Extra alpha and width the beam gets at the start of its fall. */
	private static final float POP_ALPHA_KICK = 0.2F;
	/**
	 * At the start of the fall the width is multiplied by 1.5, so 2 becomes 3.
	 */
	private static final float POP_WIDTH_KICK = 0.5F;

	/**
	 * Built once and shared by every chest. The alpha passed to renderBeam each frame is computed
	 * separately in renderBeam.
	 */
	private static final LootBeamLook BEAM_LOOK = new LootBeamLook(1.2F, 0.20000005F, BEAM_ALPHA, 0,
		false, false);

	public GreedChestRenderer(BlockEntityRendererProvider.Context context) {
		super(context);
	}

	/**
	 * Draws the chest, its beam, and -- while hovered -- the "Greed Tier N" line with the key hint
	 * below it.
	 */
	@Override
	public void m_6922_(
		GreedChestTileEntity chest,
		float partialTicks,
		PoseStack poseStack,
		MultiBufferSource buffer,
		int combinedLight,
		int combinedOverlay
	){
		// The parent draws the chest first; the beam and text then use the same pose stack, so
		// they stay relative to the block origin.
		super.m_6922_(chest, partialTicks, poseStack, buffer, combinedLight, combinedOverlay);

		renderBeam(chest, partialTicks, poseStack, buffer);

		float display = chest.getHoverTextAlpha(partialTicks);
		// Below 0.02 the tier is never read. A chest with an empty tier also draws no text.
		OptionalInt tier = display <= MIN_VISIBLE_ALPHA ? OptionalInt.empty() : chest.getCrateTier();

		if(tier.isEmpty()) return;

		Font font = Minecraft.m_91087_().f_91062_;
		// Pushed only after the early return, so every push meets the pop at the end.
		poseStack.m_85836_();
		GreedMatrixRenderer.turnTextToCamera(poseStack, TIER_LINE_HEIGHT_ABOVE_BLOCK,
			TEXT_SCALE);

		// the tier line fades in over the first half of the hover progress
		Component tierLabel = new TextComponent("Greed Tier " + tier.getAsInt())
			.m_130948_(Style.f_131099_.m_178520_(TIER_RGB));
		// The tier line's alpha is display times 2, clamped. For example, display 0.25 gives 0.5
		// and anything from 0.5 up gives full opacity.
		GreedMatrixRenderer.drawCenteredLine(font, poseStack, buffer, tierLabel, TIER_LINE_Y,
			FontHelper.fadedTextColor(Mth.m_14036_(display * 2F, 0F, 1F)));

		// the hint only enters once the tier line above has settled
		float hintAlpha = Mth.m_14036_(display * 2F - 1F, 0F, 1F);
		if(hintAlpha > MIN_VISIBLE_ALPHA)
			GreedMatrixRenderer.drawCenteredLine(font, poseStack, buffer,
				ShimmerText.shimmer("Right click with a Greed Key", BEAM_RGB,
					0xFFF8E0), HINT_LINE_Y, FontHelper.fadedTextColor(hintAlpha));

		poseStack.m_85849_();
	}

	/**
	 * The beam above the chest: a breathing full beam while it shows as locked, otherwise a
	 * short fall-away after the chest was opened, briefly brighter and wider at its start.
	 */
	private static void renderBeam(
		GreedChestTileEntity chest,
		float partialTicks,
		PoseStack poseStack,
		MultiBufferSource buffer
	){
		Level level = chest.m_58904_();
		// A null level skips only the beam; the hover text is still drawn.
		if(level == null) return;

		long gameTime = level.m_46467_();

		// brightness breathes between BEAM_DIMMEST and full along a sine
		float breathPhase = 0.5F
			+ 0.5F * Mth.m_14031_(AnimationTicks.of(gameTime, partialTicks) * 6.2831855F / BEAM_BREATH_TICKS);
		float breath = Mth.m_14179_(breathPhase, BEAM_DIMMEST, 1F);

		if(chest.showsLockedBeam()){
			// Full extent, with alpha swinging between 0.6 times BEAM_DIMMEST and 0.6 as it
			// breathes.
			drawBeam(poseStack, buffer, BEAM_ALPHA * breath, 1F, BEAM_WIDTH, gameTime, partialTicks);
			return;
		}

		// The fraction of the fall that is done, clamped to 0..1. For example, 6 ticks after
		// opening gives 0.5.
		float settle = Mth.m_14036_(chest.ticksSinceOpenedHere(gameTime, partialTicks)
			/ BEAM_FALL_TICKS, 0F, 1F);
		// After 12 ticks an opened chest draws no beam at all.
		if(settle >= 1F) return;

		// remaining scales the extent, the extra alpha and the extra width together, so all three
		// shrink in step.
		float remaining = 1F - Easing.EASE_OUT_CUBIC.calc(settle);
		// Alpha is capped at 1. At full breath the start of the fall gives 0.6 + 0.2 = 0.8.
		drawBeam(poseStack, buffer,
			Math.min(1F, BEAM_ALPHA * breath + POP_ALPHA_KICK * remaining),
			remaining,
			BEAM_WIDTH * (1F + POP_WIDTH_KICK * remaining), gameTime,
			partialTicks);
	}

	/**
	 * Moves to the block's centre at the beam base and scales only x and z by width, so extent
	 * alone sets the beam's length. The push and pop keep the scale out of the caller's pose.
	 */
	private static void drawBeam(
		PoseStack poseStack,
		MultiBufferSource buffer,
		float alpha,
		float extent,
		float width,
		long gameTime,
		float partialTicks
	){
		poseStack.m_85836_();
		poseStack.m_85837_(0.5D, BEAM_BASE_HEIGHT, 0.5D);
		poseStack.m_85841_(width, 1F, width);
		LootBeamRenderer.renderBeam(
			poseStack,
			buffer,
			BEAM_RGB,
			alpha,
			extent,
			LootBeamRenderer.spinTicks(gameTime, partialTicks),
			BEAM_LOOK
		);
		poseStack.m_85849_();
	}
}
