/*
 * Shared drawing and color helpers for vault buttons. draw layers VaultButtonArt's static art and,
 * for an enabled button with a motion, its animated overlays. labelRgb and glyphRgb choose text
 * colors from a VaultButtonState. clickAgainLabel builds text whose color is sampled once from a
 * time-based pulse, so it must be rebuilt each frame to animate.
 */
package selnenor.vault.client.gui.button;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.ShimmerText;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

public final class VaultButtons {
	public static final int LABEL_RGB = 0xFFFFFF;
	public static final int HOVER_LABEL_RGB = 0xFFFFA0;
	public static final int DISABLED_LABEL_RGB = 0xA0A0A0;
	public static final int READY_GLYPH_RGB = 0x55FF55;
	public static final int GLYPH_SHADOW_RGB = 0x3F3F3F;
    public static final String CLICK_AGAIN = "Click again";
    
    private VaultButtons() {}
    
    public static void draw(PoseStack poseStack, float x, float y, float z, int width, int height, VaultButtonTint tint, VaultButtonState state, @Nullable VaultButtonMotion motion, float alpha) {
        VaultButtonArt.drawBase(poseStack, x, y, z, width, height, tint, state, alpha);
        // Disabled buttons, and callers that pass no motion, get only the base art.
        if(motion != null && state != VaultButtonState.DISABLED) {
        	motion.drawOverlays(poseStack, x, y, z, width, height, alpha);
        }
    }
    
    public static int labelRgb(VaultButtonState state) {
        return switch(state) {
            case DISABLED -> VaultButtons.DISABLED_LABEL_RGB;
            // Pressed uses the same label color as hover.
            case HOVER, PRESSED -> VaultButtons.HOVER_LABEL_RGB;
            case NORMAL -> VaultButtons.LABEL_RGB;
        };
    }
    
    public static int glyphRgb(VaultButtonState state, int idleRgb) {
        // Only NORMAL keeps the caller's idle color; glyphRgb(NORMAL, READY_GLYPH_RGB) stays
        // green, while HOVER gives 0xFFFFA0.
        return state == VaultButtonState.NORMAL ? idleRgb : labelRgb(state);
    }
    
    /** "Click again" label colored with the current armed pulse color. */
    public static Component clickAgainLabel() {
        return new TextComponent(VaultButtons.CLICK_AGAIN).m_130938_(style -> style.m_131148_(TextColor.m_131266_(VaultButtons.armedLabelRgb())));
    }
    
    public static int armedLabelRgb() {
        // Samples the pulse at the current millisecond, so repeated calls trace its cycle.
        return ShimmerText.armedPulseRgb(Util.m_137550_());
    }
}
