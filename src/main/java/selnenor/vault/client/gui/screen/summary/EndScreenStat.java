/*
 * Describes one stat shown on the end-of-run summary screen. The two factories make either a keyed
 * numeric stat or a free-text stat, and chained setters then fill in format, icon, colours, detail
 * lines, members and tooltip. valueText formats the value according to Format, or returns the
 * fixed text instead. toRow and drawIcon turn the stat into a StatListRow or into canvas drawing.
 * In all three icon paths a sprite takes precedence over an item.
 */
package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.util.TextUtil;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EndScreenStat {
	private static final int TICKS_PER_SECOND = 20;

	@Nullable
	private final String key;
	private final String name;
	/**
	 * Starts equal to name (set in the constructor) until fullName(String) replaces it.
	 */
	private String fullName;
	private double value;
	@Nullable
	private String text;
	private EndScreenStat.Format format = EndScreenStat.Format.COUNT;
	@Nullable
	private TextureAtlasRegion sprite;
	private ItemStack item = ItemStack.f_41583_;
	private int nameColor = -1;
	private int textColor = 16777215;
	private List<Component> lines = List.of();
	private List<EndScreenStat.Member> members = List.of();
	@Nullable
	private Supplier<List<Component>> textTooltip;

	private EndScreenStat(@Nullable String key, String name) {
		this.key = key;
		this.name = name;
		this.fullName = name;
	}

	/**
	 * Key is set and text stays null, so valueText formats the numeric value and toRow builds a
	 * keyed row.
	 */
	public static EndScreenStat stat(String key, String name, double value) {
		EndScreenStat stat = new EndScreenStat(key, name);
		stat.value = value;
		return stat;
	}

	/**
	 * Key stays null, which makes toRow build a text row and is the only case where textTooltip
	 * reaches the row.
	 */
	public static EndScreenStat text(String name, String text) {
		EndScreenStat stat = new EndScreenStat(null, name);
		stat.text = text;
		return stat;
	}

	public EndScreenStat fullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public EndScreenStat format(EndScreenStat.Format format) {
		this.format = format;
		return this;
	}

	/**
	 * Both icon setters can be used on one stat; the sprite then wins in toRow and drawIcon.
	 */
	public EndScreenStat icon(@Nullable TextureAtlasRegion sprite) {
		this.sprite = sprite;
		return this;
	}

	public EndScreenStat icon(ItemStack item) {
		this.item = item;
		return this;
	}

	public EndScreenStat nameColor(int color) {
		this.nameColor = color;
		return this;
	}

	public EndScreenStat textColor(int color) {
		this.textColor = color;
		return this;
	}

	public EndScreenStat lines(List<Component> lines) {
		this.lines = lines;
		return this;
	}

	public EndScreenStat members(List<EndScreenStat.Member> members) {
		this.members = members;
		return this;
	}

	public EndScreenStat textTooltip(@Nullable Supplier<List<Component>> tooltip) {
		this.textTooltip = tooltip;
		return this;
	}

	@Nullable
	public String key() {
		return this.key;
	}

	public String name() {
		return this.name;
	}

	public String fullName() {
		return this.fullName;
	}

	public double value() {
		return this.value;
	}

	public int nameColor() {
		return this.nameColor;
	}

	public List<Component> lines() {
		return this.lines;
	}

	public List<EndScreenStat.Member> members() {
		return this.members;
	}

	public boolean hasIcon() {
		return this.sprite != null || !this.item.m_41619_();
	}

	@Nullable
	public TextureAtlasRegion sprite() {
		return this.sprite;
	}

	public String valueText(boolean shortForm) {
		return this.valueText(shortForm, 1.0F);
	}

	/**
	 * Scales the value before formatting. For example, value 90 with fraction 0.5 gives 45, so
	 * COUNT long form shows fullNumber(45) and PERCENT shows "45%". For TIME, value 3 becomes 3 *
	 * 20 = 60 before UIHelper.formatTimeString.
	 */
	public String valueText(boolean shortForm, float fraction) {
		if (this.text != null) {
			return this.text;
		} else {
			double shown = this.value * fraction;
			return switch (this.format) {
				// The short form receives the unrounded double, and only the full form rounds
				// first.
				case COUNT -> shortForm ? TextUtil.shortNumber(shown) : TextUtil.fullNumber(Math.round(shown));
				// Multiplies by 20, the same value as TICKS_PER_SECOND.
				case TIME -> UIHelper.formatTimeString(Math.round(shown) * 20L);
				case PERCENT -> Math.round(shown) + "%";
			};
		}
	}

	public StatListRow toRow() {
		// For text rows the value passed here is overwritten by the row.value call below.
		StatListRow row = this.key == null ? StatListRow.text(this.name, this.valueText(false)) : StatListRow.stat(this.key, this.name);
		if (this.key != null) {
			// Keyed rows always use colour 16777215 and ignore textColor.
			row.value(this.valueText(false), 16777215);
		} else {
			row.value(this.text == null ? "" : this.text, this.textColor);
		}

		row.labelColor(this.nameColor);
		if (this.sprite != null) {
			row.icon(this.sprite);
		} else if (!this.item.m_41619_()) {
			row.icon(this.item);
		}

		// Keyed rows never receive textTooltip, even when one was set.
		if (this.key == null) {
			row.tooltip(this.textTooltip);
		}

		return row;
	}

	public void drawIcon(OptionsCanvas canvas, float x, float y, float size) {
		if (this.sprite != null) {
			canvas.sprite(this.sprite, x, y, size, size);
		} else if (!this.item.m_41619_()) {
			canvas.item(this.item, x, y, size);
		}
	}

	/**
	 * A named entry with a count, stored and returned through members().
	 */
	public record Member(String name, int count) {
	}

	public static enum Format {
		COUNT,
		TIME,
		PERCENT;
	}
}
