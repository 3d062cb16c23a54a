/*
 * Draws a modal stat picker. A dimmed full-screen backdrop closes the picker when clicked, and a
 * framed panel holds a title, a hint and up to two StatList columns filled from
 * EndScreenStats.pickerColumns. The caller calls draw each frame with the panel's inner bounds,
 * and the picked stat goes through the StatPick handed to each column's content.
 */
package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.screen.stats.StatPick;

import java.util.List;

final class EndScreenStatPicker {
	private static final int FRAME = 4;
	private static final int COLUMN_GAP = 6;
	private static final int TITLE_HEIGHT = 14;
	private static final int TITLE_TEXT = 4210752;
	private static final int HINT_TEXT = 5592405;
	private static final int BACKDROP = 0;
	private static final float BACKDROP_ALPHA = 0.45F;
	private static final String HINT = "Click a stat, Esc to close";
	private final OptionsCanvas canvas;
	private final OptionsInput input;
	private final StatList[] columns;

	EndScreenStatPicker(OptionsCanvas canvas, OptionsInput input, String listId) {
		this.canvas = canvas;
		this.input = input;
		// Each column gets its own id suffix, so the two StatList instances keep separate
		// identities under the same listId.
		this.columns = new StatList[]{new StatList(canvas, input, listId + ":picker0"), new StatList(canvas, input, listId + ":picker1")};
	}

	void draw(
		float x,
		float y,
		float width,
		float height,
		float screenWidth,
		float screenHeight,
		String title,
		EndScreenStats source,
		StatPick pick,
		Runnable close
	) {
		// Registered before the panel's hit region so that the panel, added afterwards over the
		// framed area, sits on top of it.
		this.input.hit(this.canvas, "picker:backdrop", 0.0F, 0.0F, screenWidth, screenHeight).onClick(close);
		this.canvas.fill(0.0F, 0.0F, screenWidth, screenHeight, 0, 0.45F);
		// The frame extends FRAME (4) pixels beyond x, y, width and height on every side.
		this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x - 4.0F, y - 4.0F, width + 8.0F, height + 8.0F);
		this.input.hit(this.canvas, "picker:panel", x - 4.0F, y - 4.0F, width + 8.0F, height + 8.0F);
		this.canvas.text(title, x + 2.0F, y + 2.0F, 4210752, false);
		this.canvas.textRight("Click a stat, Esc to close", x + width - 2.0F, y + 2.0F, 5592405, false);
		// Splits the width minus COLUMN_GAP into two integer halves. For width 206, each column is
		// (200 / 2) = 100, and the second column starts at x + 106.
		float columnWidth = Math.floorDiv((int)width - 6, 2);
		List<List<EndScreenGroup>> groups = source.pickerColumns();

		// Only as many columns as this.columns holds (two) are drawn, so any further groups from
		// pickerColumns are ignored.
		for (int column = 0; column < groups.size() && column < this.columns.length; column++) {
			this.columns[column]
				.draw(
					x + column * (columnWidth + 6.0F),
					y + 14.0F,
					columnWidth,
					height - 14.0F - 2.0F,
					StatList.Content.of(source.listGroups(groups.get(column))).pick(pick)
				);
		}
	}
}
