/*
 * Draws the recycler window with its slot frames and progress arrow on the left, and places the
 * scrap filter panel 2 pixels to its right. All drawing happens in drawWindow, which receives the
 * current time and passes it on to the panel for its box animations.
 */
package selnenor.vault.client.gui.screen.block.recycler;

import selnenor.vault.block.entity.VaultRecyclerTileEntity;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.container.VaultRecyclerContainer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class VaultRecyclerScreen extends CanvasContainerScreen<VaultRecyclerContainer> {
	private static final int RECYCLER_WIDTH = 176;
	private static final int RECYCLER_HEIGHT = 136;
	private static final int PANEL_GAP = 2;

	private static final int TITLE_X = 8;
	private static final int TITLE_Y = 7;
	private static final int INVENTORY_TITLE_Y = 43;

	private static final int ARROW_X = 60;
	private static final int ARROW_Y = 22;

	private static final int TITLE_RGB = 0x3F3F3F;

	/**
	 * This is a field initialiser, which Java runs after the superclass constructor. The panel
	 * therefore receives whatever canvas and input that constructor set up.
	 */
	private final ScrapFilterPanel filterPanel = new ScrapFilterPanel(canvas, input);

	public VaultRecyclerScreen(VaultRecyclerContainer container, Inventory inventory, Component title) {
		// The width 350 is 176 + 2 + 172: the recycler, the gap and the panel side by side. The
		// height is the taller of the two, 136.
		super(container, inventory, title, 350, Math.max(RECYCLER_HEIGHT, ScrapFilterPanel.HEIGHT));
	}

	@Override
	protected void drawWindow(long now) {
		canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, RECYCLER_WIDTH, RECYCLER_HEIGHT);
		canvas.text(this.f_96539_.getString(), TITLE_X, TITLE_Y, TITLE_RGB, false);
		canvas.text(this.f_169604_.getString(), TITLE_X, INVENTORY_TITLE_Y, TITLE_RGB, false);

		for (Slot slot : this.f_97732_.f_38839_) {
			// Each slot frame is drawn one pixel up and to the left of the slot's position.
			canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, slot.f_40220_ - 1, slot.f_40221_ - 1);
		}
		drawProgressArrow();
		filterPanel.draw(RECYCLER_WIDTH + PANEL_GAP, 0, now);
	}

	private void drawProgressArrow() {
		canvas.sprite(ScreenTextures.PROGRESS_ARROW_BACKGROUND, ARROW_X, ARROW_Y);
		VaultRecyclerTileEntity tile = this.f_97732_.getTileEntity();
		// A missing tile entity counts as no progress.
		float progress = tile == null ? 0.0F : Mth.m_14036_(tile.getProgressPercent(), 0.0F, 1.0F);

		TextureAtlasRegion foreground = ScreenTextures.PROGRESS_ARROW_FOREGROUND;
		int filledWidth = Mth.m_14167_(progress * foreground.width());
		// The foreground is drawn only for a positive width, as the sprite's columns from 0 to
		// filledWidth.
		if (filledWidth > 0) {
			canvas.spriteColumns(foreground, 0, filledWidth, ARROW_X, ARROW_Y);
		}
	}
}
