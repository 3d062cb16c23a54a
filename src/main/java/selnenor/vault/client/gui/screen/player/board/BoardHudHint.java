package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;

import java.util.function.LongFunction;

/**
 * A hover area on the HUD that shows a {@link BoardCard} while the pointer rests on it. The
 * card comes from a factory that is only called while hovered.
 *
 * A fresh hover restarts the card's start time; while the pointer stays, it is kept.
 */
public final class BoardHudHint
{
	private float left, top, width, height;
	private boolean placed;

	private boolean hovered;
	private long hoverStartMs;

	public void place(float left, float top, float width, float height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.placed = true;
	}

	/**
	 * Removes the hover area until it is placed again.
	 */
	public void hide()
	{
		this.placed = false;
	}

	/**
	 * Renders the card when the pointer rests on the placed slot. The {@code card} factory
	 * runs only while hovered, and receives this hover's start time for the intro. Returns
	 * whether a card is up (for mouse swallowing).
	 */
	public boolean renderIfHovered(
		ITooltipRenderer tooltipRenderer,
		PoseStack poseStack,
		int mouseX,
		int mouseY,
		LongFunction<BoardCard> card)
	{
		// Half-open bounds: the right and bottom edges are outside. An unplaced hint is never
		// hovered, which also resets the hover.
		var over = this.placed
			&& mouseX >= this.left
			&& mouseX < this.left + this.width
			&& mouseY >= this.top
			&& mouseY < this.top + this.height;

		// The start time is set only when the hover begins, so the card's intro does not restart
		// every frame.
		if (over && !this.hovered)
		{
			this.hoverStartMs = BoardAnimations.now();
		}

		this.hovered = over;
		if (!over)
		{
			return false;
		}

		// The card is centred on the slot, as wide as the slot, and gets an identity point
		// mapping.
		card.apply(this.hoverStartMs).render(
			tooltipRenderer,
			poseStack,
			this.left + this.width / 2f,
			this.top + this.height / 2f,
			this.width,
			point -> point
		);
		return true;
	}
}
