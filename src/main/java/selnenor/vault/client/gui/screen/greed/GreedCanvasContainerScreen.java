package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A canvas container screen with a greed coin purse. */
public abstract class GreedCanvasContainerScreen<C extends AbstractContainerMenu> extends CanvasContainerScreen<C> {

	/** The coin purse drawn by the screen. */
	protected final GreedCoinPurse purse;

	protected GreedCanvasContainerScreen(C menu, Inventory inventory, Component title, int width, int height) {
		super(menu, inventory, title, width, height);
		// Must come after super(...), since it takes the inherited canvas, input and effects
		// fields.
		purse = new GreedCoinPurse(canvas, input, effects);
	}
}
