package selnenor.vault.client.gui.tooltip;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A tooltip line carrying the {@link TooltipReveal} that animates it in. The line is also
 * appended as a sibling, so the component reads as the line's text.
 */
@OnlyIn(Dist.CLIENT)
public class TooltipRevealLine extends TextComponent implements TooltipComponent {

	private final Component line;
	private final TooltipReveal reveal;

	public TooltipRevealLine(Component line, TooltipReveal reveal) {
		super("");
		this.line = line;
		this.reveal = reveal;
		// Keeps the line's text on the component for code that reads it as an ordinary Component;
		// the renderer reads getLine() instead.
		m_7220_(line);
	}

	public Component getLine() {
		return line;
	}

	public TooltipReveal getReveal() {
		return reveal;
	}
}
