// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip (only what the mod uses).
package net.minecraft.client.gui.screens.inventory.tooltip;

import com.mojang.math.Matrix4f;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;

public class ClientTextTooltip implements ClientTooltipComponent {
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) {
        this.text = text;
    }

    @Override
    public int m_142069_(Font font) {
        return font.m_92724_(this.text);
    }

    @Override
    public int m_142103_() {
        return 10;
    }

    @Override
    public void m_142440_(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
        font.m_92733_(this.text, (float) x, (float) y, -1, true, matrix, bufferSource, false, 0, 15728880);
    }
}
