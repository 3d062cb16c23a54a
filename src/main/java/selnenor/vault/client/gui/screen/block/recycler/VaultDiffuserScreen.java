/*
 * Draws the diffuser container's window onto a canvas: a nine-sliced background of WIDTH by
 * HEIGHT, two strings at fixed title positions in one colour, a slot background under each of the
 * container's slots, and a progress-arrow background at a fixed point. Only backgrounds and text
 * are drawn here; the window size goes to the base class from the constructor.
 */
package selnenor.vault.client.gui.screen.block.recycler;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.container.VaultDiffuserContainer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The diffuser window: the input slot on the left, an arrow, and the soul dust output on the right.
 */
public class VaultDiffuserScreen extends CanvasContainerScreen<VaultDiffuserContainer> {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 166;
	private static final int TITLE_X = 8;
	private static final int TITLE_Y = 6;
	private static final int INVENTORY_TITLE_Y = 73;
	private static final int TITLE_RGB = 0x3F3F3F;

	public VaultDiffuserScreen(VaultDiffuserContainer container, Inventory inventory, Component title) {
		super(container, inventory, title, WIDTH, HEIGHT);
	}

	@Override
	protected void drawWindow(long now) {
		canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, WIDTH, HEIGHT);
		canvas.text(this.f_96539_.getString(), TITLE_X, TITLE_Y, TITLE_RGB, false);
		canvas.text(this.f_169604_.getString(), TITLE_X, INVENTORY_TITLE_Y, TITLE_RGB, false);
		for (Slot slot : this.f_97732_.f_38839_) {
			// Each background is drawn one pixel up and one pixel left of the slot's stored
			// coordinates.
			canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, slot.f_40220_ - 1, slot.f_40221_ - 1);
		}
		canvas.sprite(ScreenTextures.PROGRESS_ARROW_BACKGROUND, 76, 34);
	}
}
