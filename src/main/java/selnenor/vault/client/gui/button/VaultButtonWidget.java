/*
 * Vanilla Button subclass that draws vault-style art and fires its click on mouse release instead
 * of on press. A press only starts a hold in the VaultButtonMotion. The click fires when the hold
 * ends over the active button, through the release handler or through the per-frame poll in
 * drawBase. drawBase also picks the drawing state, advances the motion and stores shownPressed,
 * which labelOffsetY reads, so drawBase must run before the label is placed.
 */
package selnenor.vault.client.gui.button;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class VaultButtonWidget extends Button {
	private static final int FONT_LINE_HEIGHT = 8;
	
	private final VaultButtonMotion motion;
	private VaultButtonTint tint;
	private boolean shownPressed;
	
	public VaultButtonWidget(int x, int y, int width, int height, Component message, Button.OnPress onPress, VaultButtonTint tint) {
		// Uses Button's f_93716_ as the tooltip and a fresh motion, so each widget animates on its
		// own.
		this(x, y, width, height, message, onPress, f_93716_, tint, new VaultButtonMotion());
	}
	
	public VaultButtonWidget(int x, int y, int width, int height, Component message, Button.OnPress onPress, Button.OnTooltip onTooltip, VaultButtonTint tint) {
		this(x, y, width, height, message, onPress, onTooltip, tint, new VaultButtonMotion());
	}
	
	public VaultButtonWidget(int x, int y, int width, int height, Component message, Button.OnPress onPress, Button.OnTooltip onTooltip, VaultButtonTint tint, VaultButtonMotion motion) {
		super(x, y, width, height, message, onPress, onTooltip);
		this.tint = tint;
		this.motion = motion;
	}
	
	public void setTint(VaultButtonTint tint) {
		this.tint = tint;
	}
	
	@Override
	public void m_5691_() {
		// Both click paths, the release handler and the per-frame poll, go through this method, so
		// both start the flash and pop.
		this.motion.clicked();
		super.m_5691_();
	}
	
	// Pressing only starts a hold; the click itself fires on release.
	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		if(this.f_93623_ && this.f_93624_ && m_7972_(button) && m_93680_(mouseX, mouseY)) {
			this.motion.beginHold();
			m_7435_(Minecraft.m_91087_().m_91106_());
			return true;
		}
		return false;
	}
	
	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		// Releasing over the active button completes the click.
		if(m_7972_(button) && this.motion.isHeld()) {
			this.motion.endHold();
			if(this.f_93623_ && m_93680_(mouseX, mouseY)) {
				m_5691_();
			}
			// Any release that ends a hold is consumed, even one off the button that does not
			// click.
			return true;
		}
		return false;
	}
	
	@Override
	public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
		VaultButtonState state = this.drawBase(poseStack);
		Font font = Minecraft.m_91087_().f_91062_;
		// Widget alpha is scaled to 0–255 and placed in the top byte; alpha 1.0 gives 255, an
		// opaque label.
		int labelArgb = VaultButtons.labelRgb(state) | Mth.m_14167_(this.f_93625_ * 255) << 24;
		// Centers the 8-pixel text line vertically; a 20-pixel button puts the label 6 pixels
		// down, plus the press or pop offset.
		m_93215_(poseStack, font, m_6035_(), this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - FONT_LINE_HEIGHT) / 2 + this.labelOffsetY(), labelArgb);
		if(this.m_198029_()) {
			this.m_7428_(poseStack, mouseX, mouseY);
		}
	}
	
	protected VaultButtonState drawBase(PoseStack poseStack) {
		boolean hovered = this.f_93623_ && this.m_198029_();
		// Releases that never reach m_6348_ are caught by polling the live
		// mouse button state each frame.
		if(this.motion.isHeld() && !Minecraft.m_91087_().f_91067_.m_91560_()) {
			this.motion.endHold();
			// If the pointer has left the button, the hold ends without a click.
			if(hovered) {
				this.m_5691_();
			}
		}
		// Dragging off the button while holding shows it unpressed without ending the hold, so
		// returning before release still clicks.
		this.shownPressed = hovered && this.motion.isHeld();
		VaultButtonState state = VaultButtonState.of(!this.f_93623_, hovered, this.shownPressed);
		// Runs after hovered is known, so the glint starts on the first frame of hover.
		this.motion.frame(hovered);
		VaultButtons.draw(poseStack, this.f_93620_, this.f_93621_, this.m_93252_(), this.f_93618_, this.f_93619_, this.tint, state, this.motion, this.f_93625_);
		return state;
	}
	
	protected int labelOffsetY() {
		return this.motion.labelOffsetY(this.shownPressed);
	}
}
