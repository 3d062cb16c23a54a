/*
 * Tracks per-button animation timing for a hover glint, a click flash and a release pop, and draws
 * the glint and flash over the button face. A widget calls frame on each render with its hover
 * state, calls beginHold and endHold around a press, and calls clicked when the click fires.
 * labelOffsetY and drawOverlays then turn the stored start times into progress values. Times come
 * from Util's millisecond clock, and NEVER marks an animation that has not started.
 */
package selnenor.vault.client.gui.button;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.util.color.ColorUtil;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;

public final class VaultButtonMotion {
	static final long FLASH_MS = 160;
	static final long RELEASE_POP_MS = 180;
	static final float FLASH_ALPHA = 0.35F;
	static final int PRESS_SINK_PIXELS = 1;
	static final int RELEASE_POP_PIXELS = 1;
	
	private static final int WHITE = 0xFFFFFF;
	/**
	 * Sentinel start time that progress reports as inactive, so no animation plays before the
	 * first hover or click.
	 */
	private static final long NEVER = Long.MIN_VALUE;
	private boolean wasHovered;
	private boolean held;
	private long glintStartMs = NEVER;
	private long flashStartMs = NEVER;
	private long releaseStartMs = NEVER;
	
	public void frame(boolean hovered) {
		// Only the change from not hovered to hovered restarts the glint; staying hovered keeps
		// the earlier start.
		if(hovered && !this.wasHovered) {
			this.glintStartMs = Util.m_137550_();
		}
		this.wasHovered = hovered;
	}
	
	public void beginHold() {
		this.held = true;
	}
	
	public boolean isHeld() {
		return this.held;
	}
	
	public void endHold() {
		this.held = false;
	}
	
	/**
	 * The flash and the release pop share one timestamp, so they start and run together.
	 */
	public void clicked() {
		long now = Util.m_137550_();
		this.flashStartMs = now;
		this.releaseStartMs = now;
	}
	
	public int labelOffsetY(boolean pressed) {
		if(pressed) {
			return VaultButtonMotion.PRESS_SINK_PIXELS;
		}
		// While the pop runs, the label moves by the rounded BUMP easing of release times
		// RELEASE_POP_PIXELS, negated so it shifts upward; once the pop has finished it rests at
		// 0.
		float release = progress(this.releaseStartMs, VaultButtonMotion.RELEASE_POP_MS);
		return release < 0 ? 0 : -Math.round(Easing.BUMP.calc(release) * VaultButtonMotion.RELEASE_POP_PIXELS);
	}
	
	void drawOverlays(PoseStack poseStack, float x, float y, float z, int width, int height, float alpha) {
		float glint = GlintSweep.progress(this.glintStartMs);
		float flash = progress(this.flashStartMs, VaultButtonMotion.FLASH_MS);
		// With both animations inactive there is nothing to draw, so the face math and render
		// state changes are skipped.
		if(glint < 0 && flash < 0) {
			return;
		}
		
		int inset = VaultButtonArt.faceInset();
		float faceX = x + inset;
		float faceY = y + inset;
		int faceWidth = width - inset * 2;
		int faceHeight = height - inset * 2;
		// A button too small for the inset on both sides has no face to draw on.
		if(faceWidth <= 0 || faceHeight <= 0) {
			return;
		}
		
		Matrix4f pose = poseStack.m_85850_().m_85861_();
		RenderSystem.m_69478_();
		RenderSystem.m_69453_();
		RenderSystem.m_157427_(GameRenderer::m_172811_);
		
		ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer -> {
			// The glint sweep is limited to the inset face area.
			GlintSweep.drawBand(buffer, pose, faceX, faceY, z, faceWidth, faceHeight, glint, alpha, null);
			// The flash covers the button minus a one-pixel border and fades linearly; at flash
			// 0.5 its alpha is 0.35 * 0.5 * alpha.
			if(flash >= 0) {
				ScreenDrawHelper.coloredQuad(buffer, pose, x + 1, y + 1, z, width - 2, height - 2,
						ColorUtil.withAlpha(VaultButtonMotion.WHITE, VaultButtonMotion.FLASH_ALPHA * (1 - flash) * alpha));
			}
		});
	}
	
	/**
	 * Returns the elapsed fraction in [0, 1), or -1 when the animation never started or has
	 * finished; 80 ms into the 160 ms flash gives 0.5, and 160 ms or later gives -1.
	 */
	private static float progress(long startMs, long durationMs) {
		if(startMs == NEVER) {
			return -1;
		}
		float progress = (float) (Util.m_137550_() - startMs) / durationMs;
		return progress >= 1 ? -1 : progress;
	}
}
