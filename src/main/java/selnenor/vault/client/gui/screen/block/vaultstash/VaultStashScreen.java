/*
 * Draws the client side of a vault stash as a container screen. Each frame, drawWindow drains
 * server events from the container's VaultStashView and rebuilds the filtered, sorted entry list.
 * It then draws the tab strips, title and search, the scroller, one pane (material grid, log,
 * share list or crate looks) and the de-loot and switch buttons. Clicks, wheel turns and key
 * presses never change stash contents locally: they send ServerboundVaultStashActionMessage or
 * ServerboundVaultStashShareMessage actions, and only a take onto the cursor is predicted at once.
 * Refusals come back as view events and pop at lastActionX and lastActionY, which each handler
 * sets before sending. The grid row count, 3 to 5, is fitted in m_7856_, and every cut-dependent
 * height below is derived from it.
 */
package selnenor.vault.client.gui.screen.block.vaultstash;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import selnenor.vault.block.item.VaultStashBlockItem;
import selnenor.vault.client.data.ClientTeamData;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.PlayerFaceElement;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.GuiScaleFit;
import selnenor.vault.client.gui.helper.PixelGlyph;
import selnenor.vault.client.gui.helper.UiSound;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasSideButtons;
import selnenor.vault.client.gui.screen.canvas.CanvasTopTabs;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.config.VaultStashConfig;
import selnenor.vault.container.VaultStashContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.mixin.AccessorSlot;
import selnenor.vault.network.message.ServerboundVaultStashActionMessage;
import selnenor.vault.network.message.ServerboundVaultStashShareMessage;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.StashCategory;
import selnenor.vault.stash.StashCrateAccess;
import selnenor.vault.stash.StashForm;
import selnenor.vault.stash.StashLogLine;
import selnenor.vault.stash.StashLooks;
import selnenor.vault.stash.VaultStashView;
import selnenor.vault.util.SkinProfile;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * The vault stash screen: a scrollable, sortable material grid with category tabs,
 * plus log, share and crate-looks panes.
 */
@OnlyIn(Dist.CLIENT)
public class VaultStashScreen extends CanvasContainerScreen<VaultStashContainer> {
	/**
	 * Window size with all five grid rows; windowHeight() takes off 18 per cut row, giving 207,
	 * 189 or 171.
	 */
	private static final int WINDOW_WIDTH = 195;
	private static final int WINDOW_HEIGHT = 207;
	/**
	 * Cell pitch in pixels: a 16-pixel item plus a 1-pixel well border on each side. Grid, family
	 * and tray cells all step by it.
	 */
	private static final int SLOT = 18;
	private static final int COLUMNS = 9;
	/**
	 * Bounds passed to GuiScaleFit.rowsThatFit, so rows always lies between FEWEST_ROWS and
	 * MOST_ROWS.
	 */
	private static final int MOST_ROWS = 5;
	private static final int FEWEST_ROWS = 3;
	private static final int GRID_X = 9;
	private static final int GRID_Y = 18;
	/**
	 * 162 pixels, so the scroller track starts at TRACK_X = 9 + 162 + 3 = 174.
	 */
	private static final int GRID_WIDTH = COLUMNS * SLOT;
	private static final int TRACK_X = GRID_X + GRID_WIDTH + 3;
	private static final int TRACK_WIDTH = 14;
	private static final int THUMB_WIDTH = 12;
	private static final int THUMB_HEIGHT = 15;
	private static final int TITLE_X = 8;
	private static final int TITLE_Y = 6;
	/**
	 * This and DEPOSIT_Y are positions for five rows; inventoryLabelY() and depositY() lift them
	 * by the height of the cut rows.
	 */
	private static final int INVENTORY_LABEL_Y = 112;
	private static final int SEARCH_X = 80;
	private static final int SEARCH_Y = 4;
	private static final int SEARCH_WIDTH = 89;
	private static final int SEARCH_HEIGHT = 12;
	private static final int SEARCH_MAX_LENGTH = 50;
	/**
	 * Search fields end here. drawTitleAndSearch clamps their left edge between SEARCH_X and
	 * SEARCH_RIGHT - SEARCH_MIN_WIDTH = 113, so a field is 56 to 89 pixels wide.
	 */
	private static final int SEARCH_RIGHT = 169;
	private static final int SEARCH_MIN_WIDTH = 56;
	private static final int TITLE_GAP = 4;
	private static final int SHARE_ROW_HEIGHT = 12;
	/**
	 * A share row's hit id is this prefix plus the player's UUID.
	 */
	private static final String SHARE_ROW_PREFIX = "shareRow:";
	private static final String SWITCH_STASH_ID = "switchStash";
	/**
	 * The switch button sits 2 pixels right of the window, level with the top of the grid wells.
	 */
	private static final int SIDE_BUTTON_X = WINDOW_WIDTH + 2;
	private static final int SIDE_BUTTON_Y = GRID_Y - 1;
	private static final int SORT_X = 175;
	private static final int SORT_Y = 4;
	private static final int SMALL_BUTTON = 12;
	private static final int DEPOSIT_X = 158;
	/**
	 * Shared by the de-loot button's click-twice state and its shake, and equal to the small
	 * button's own id, so a NOTHING_TO_DEPOSIT refusal wobbles that button's glyph.
	 */
	private static final String DELOOT_ID = "deloot";
	private static final float DELOOT_SOUND_VOLUME = 0.5f;
	private static final int DEPOSIT_Y = 109;
	/**
	 * Columns per tab row; right-aligned tabs count back from this with 28 pixels per tab.
	 */
	private static final int TAB_ROW_COLUMNS = 6;
	private static final int LOG_LINE_HEIGHT = 12;
	private static final int LOG_FACE_SIZE = 8;
	/** Width of the crate preview panel on the Looks pane. */
	private static final int LOOKS_PREVIEW_WIDTH = 58;
	private static final int LOOKS_GAP = 4;
	private static final int LOOKS_BUTTON_HEIGHT = 13;
	private static final int LOOKS_COLUMNS = 5;
	/**
	 * One row fewer than the grid, since the kind buttons take the top of the pane; looksRows()
	 * may cut it further for shorter grids.
	 */
	private static final int LOOKS_ROWS = MOST_ROWS - 1;
	private static final int LOOKS_PREVIEW_TOP = 22;
	/** Room left under the crate preview for the look's name. */
	private static final int LOOKS_NAME_ROOM = 20;
	private static final float LOOK_SWATCH_SIZE = 16f;
	/**
	 * Family and variant hit ids are a prefix, the kind's enum name and the look id, joined by
	 * colons; drawLooks splits them apart again to try the hovered look on the preview.
	 */
	private static final String LOOK_HIT_PREFIX = "look:";
	private static final String FAMILY_HIT_PREFIX = "lookFamily:";
	/** The most a right-click takes onto the cursor. */
	private static final int MAX_SPLIT = 32;
	private static final float SMALL_COUNT_SCALE = 0.5f;
	/** Scale the count pops from when it changes. */
	private static final float COUNT_POP_FROM = 1.6f;
	/** Scale the padlock pops from when an entry is locked. */
	private static final float LOCK_POP_FROM = 2.2f;
	/** Scale the crate preview pops from when a look is applied. */
	private static final float LOOK_APPLIED_FROM = 1.18f;
	/**
	 * Opacities for the hover shade, the change flash, the fresh-log highlight and unowned looks.
	 */
	private static final float HIGHLIGHT_ALPHA = 0.5f;
	private static final float FLASH_ALPHA = 0.7f;
	private static final float LOG_FRESH_ALPHA = 0.35f;
	private static final float CRATE_BOB_PIXELS = 1.2f;
	private static final float LOCKED_LOOK_ALPHA = 0.35f;
	/** From this count on the number is shown compact. */
	private static final int COMPACT_COUNT_FROM = 1000;
	private static final int TOOLTIP_WRAP = 220;
	/**
	 * U offsets in the CanvasTopTabs texture of the live and the disabled scroller thumb, both 12
	 * by 15.
	 */
	private static final int SCROLLER_U = 232;
	private static final int SCROLLER_DISABLED_U = 244;
	private static final int TITLE_RGB = 0x404040;
	private static final int WHITE = 0xFFFFFF;
	private static final int GRAY = 0xAAAAAA;
	private static final int DARK_GRAY = 0x555555;
	private static final int FAINT = 0xE0E0E0;
	private static final int PLACEHOLDER = 0xC6C6C6;
	private static final int RED = 0xFF5555;
	private static final int GREEN = 0x55FF55;
	private static final int GOLD = 0xFFAA00;
	private static final int AQUA = 0x55FFFF;
	private static final int HOVER_YELLOW = 0xFFFFA0;
	private static final int LOCK_GOLD = 0xFFD84A;
	private static final int LOCK_SHADOW = 0x3F2A00;
	private static final int ICON_SHADOW = 0x3F3F3F;
	private static final int LOCKED_LOOK_RGB = PLACEHOLDER;
	private static final int DROP_MARK_RGB = 0x9146FF;
	private static final int PREVIEW_BACKGROUND = 0x2A2A2A;
	/**
	 * Colour sets handed to effects.burst for the lock and deposit particle bursts.
	 */
	private static final int[] LOCK_BURST = {LOCK_GOLD, 0xFFF3A8, 0xC6A84A};
	private static final int[] DEPOSIT_BURST = {0x55FF55, 0xFFFFFF, 0xAAFFAA};
	/** The glyph the sort button shows for each order. */
	private static final Map<VaultStashSort, PixelGlyph> SORT_GLYPHS = Map.of(
		VaultStashSort.CATEGORY, PixelGlyph.SORT_CATEGORY,
		VaultStashSort.MOST_FIRST, PixelGlyph.SORT_MOST_FIRST,
		VaultStashSort.NAME, PixelGlyph.SORT_NAME
	);

	/** Which edge of the window a tab hangs from. */
	public enum TabRow {
		/**
		 * Chooses whether drawTab anchors a tab to the window's top edge or its bottom edge.
		 */
		TOP, BOTTOM
	}

	/**
	 * A tab, its place in its row and the catalogue category it filters to.
	 * {@code ALL} and the pane tabs carry no category.
	 */
	public enum Tab {
		/**
		 * Arguments are row, column in that row, column in the tab texture, whether the column
		 * counts from the right edge, and category id. CRAFTING sits in column 5 but reuses
		 * texture column 4, as SCRAP does.
		 */
		ALL(TabRow.TOP, 0, 0, false, ""),
		GEMS(TabRow.TOP, 1, 1, false, "gems"),
		METALS(TabRow.TOP, 2, 2, false, "metals"),
		FOCI(TabRow.TOP, 3, 3, false, "foci"),
		SCRAP(TabRow.TOP, 4, 4, false, "scrap"),
		CRAFTING(TabRow.TOP, 5, 4, false, "crafting"),
		DECO(TabRow.BOTTOM, 0, 0, false, "deco"),
		/**
		 * The pane tabs are right-aligned in the bottom row, so tabX places LOG, SHARE and LOOKS
		 * at 111, 139 and 167.
		 */
		LOG(TabRow.BOTTOM, 3, 3, true, ""),
		SHARE(TabRow.BOTTOM, 4, 4, true, ""),
		LOOKS(TabRow.BOTTOM, 5, 5, true, "");

		private final TabRow row;
		private final int column;
		private final int textureColumn;
		/**
		 * When true, tabX counts the tab back from the window's right edge instead of asking
		 * CanvasTopTabs.columnX.
		 */
		private final boolean alignedRight;
		/** The catalogue category this tab filters to, empty for none. */
		private final String categoryId;

		Tab(TabRow row, int column, int textureColumn, boolean alignedRight, String categoryId) {
			this.row = row;
			this.column = column;
			this.textureColumn = textureColumn;
			this.alignedRight = alignedRight;
			this.categoryId = categoryId;
		}

		/** Whether the tab shows the material grid. */
		boolean showsGrid() {
			// Every other tab, DECO and the category tabs included, draws the material grid
			// filtered by its categoryId. Only these three replace it with their own pane, and
			// they also hide the sort button.
			return this != LOG && this != LOOKS && this != SHARE;
		}
	}

	/**
	 * One row of the share pane: a guest, a teammate or another online player.
	 */
	public record ShareRow(UUID id, String name, StashCrateAccess access,
	                       boolean online) {}

	/**
	 * Turns the view into the displayed entries each frame; its nameOf also names forms in
	 * tooltips and log lines.
	 */
	private final VaultStashEntries entryList = new VaultStashEntries();
	/**
	 * The grid's filter; any edit sends the grid back to its first row through onSearchChanged.
	 */
	private final OptionsTextField search =
		new OptionsTextField("", SEARCH_MAX_LENGTH, this::onSearchChanged);
	/** Filters the share pane by name. */
	private final OptionsTextField shareSearch =
		new OptionsTextField("", SEARCH_MAX_LENGTH, value -> shareScrollRow = 0);
	/**
	 * Built on the canvas and input that the superclass provides, so its buttons share their hit
	 * testing with the grid.
	 */
	private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);
	private final CanvasSideButtons sideButtons =
		new CanvasSideButtons(canvas, input, effects, widgets);
	/**
	 * Holds which button id is armed for a confirming second click; only the de-loot button arms
	 * it here.
	 */
	private final CanvasClickTwice clickTwice = new CanvasClickTwice(input, "vaultStash");
	/** Animated crate preview of the Looks pane. */
	private final VaultStashCratePreview cratePreview = new VaultStashCratePreview();
	/**
	 * Last count recorded per entry id, which trackEntryChanges uses to tell a changed count from
	 * an unchanged one. It records only entries in the filtered list that was shown when the
	 * revision moved.
	 */
	private final Map<String, Long> shownCounts = new HashMap<>();
	/**
	 * Skin profiles cached by player name for log and share faces, so each name's skin is
	 * requested once for the screen's life.
	 */
	private final Map<String, SkinProfile> faces = new HashMap<>();
	/**
	 * Tab icons are built once; category tabs build theirs on each call to tabIcon.
	 */
	private final ItemStack stashIcon = new ItemStack(ModBlocks.VAULT_STASH);
	private final ItemStack logIcon = new ItemStack(Items.f_42614_);
	private final ItemStack looksIcon = new ItemStack(Items.f_42487_);
	private final ItemStack shareIcon = new ItemStack(Items.f_42680_);
	/**
	 * The selected tab; drawWindow falls back to ALL whenever isTabShown rejects it.
	 */
	private Tab tab = Tab.ALL;
	
	/**
	 * Read from the saved option, and written back each time the sort button is clicked.
	 */
	private VaultStashSort sort = ModOptions.VAULT_STASH_SORT.getValue();
	/**
	 * The grid's entries as rebuilt this frame; empty while a pane tab is shown.
	 */
	private List<VaultStashEntries.Entry> entries = List.of();
	/**
	 * Each pane has its own scroll field. selectTab resets all of them except looksScrollRow,
	 * which only the kind buttons reset.
	 */
	private int scrollRow;
	private int looksScrollRow;
	/** Whether the view has been read once, so its first arrival does not flash every cell. */
	private boolean entriesSeenOnce;
	/** Which look kind the Looks pane lists. */
	private StashLooks.Kind looksKind = StashLooks.Kind.MODEL;
	/** The family whose variant tray is open, by name. */
	private String pickedLookFamily = "";
	/**
	 * A float because scrollBy clamps it as one; drawLog rounds it to the first shown line.
	 */
	private float logScrollRows;
	private int shareScrollRow;
	/** Row count of the last drawn share list, for the scroller. */
	private int shareRowCount;
	/** Where refusal messages pop, set by the last action. */
	private float lastActionX = 90f;
	/**
	 * Starts at the grid's top, with lastActionX near the grid's middle, for a refusal that
	 * arrives before any click.
	 */
	private float lastActionY = GRID_Y;
	/**
	 * Together with entriesSeenOnce starting false, this makes the first trackEntryChanges call
	 * run in full.
	 */
	private int lastSeenRevision = -1;
	/**
	 * Grid rows fitted by m_7856_; holds the maximum until the first fit.
	 */
	private int rows = MOST_ROWS;
	/**
	 * Y of each of the 36 player slots as the container laid them out for five rows.
	 */
	private final int[] playerSlotBaseY = new int[36];

	public VaultStashScreen(VaultStashContainer menu, Inventory inventory, Component title) {
		super(menu, inventory, title, WINDOW_WIDTH, WINDOW_HEIGHT);
		// Copied before any refit moves the slots. m_7856_ offsets from these originals, so
		// running it again never stacks the cut.
		for (int player = 0; player < 36; player++) {
			playerSlotBaseY[player] = menu.f_38839_.get(player).f_40221_;
		}
	}

	@Override
	protected void m_7856_() {
		// Picks a row count from 3 to 5, testing each through fitHeightFor against fitWidth(); how
		// the fit is judged lies in GuiScaleFit.
		rows = GuiScaleFit.rowsThatFit(fitWidth(), this::fitHeightFor, FEWEST_ROWS, MOST_ROWS);
		// Window height follows the fitted rows; for example, 4 rows give 207 - 18 = 189.
		f_97727_ = windowHeight();
		// Move the inventory slots up by the grid rows that were cut.
		for (int player = 0; player < 36; player++) {
			((AccessorSlot) f_97732_.f_38839_.get(player))
				.setY(playerSlotBaseY[player] - rowsCutHeight());
		}
		// Delegates only after rows, height and slot positions are set, so the superclass works on
		// the fitted layout.
		super.m_7856_();
	}

	@Override
	protected int fitWidth() {
		return WINDOW_WIDTH + 40;
	}

	@Override
	protected int fitHeight() {
		return fitHeightFor(rows);
	}

	private int fitHeightFor(int shownRows) {
		// Window height less the cut rows, plus 56 pixels of margin: 263 for 5 rows, 245 for 4 and
		// 227 for 3.
		return WINDOW_HEIGHT - (MOST_ROWS - shownRows) * SLOT + 56;
	}

	private int rowsCutHeight() {
		// 0, 18 or 36 pixels for 5, 4 or 3 rows; every cut-dependent position subtracts this.
		return (MOST_ROWS - rows) * SLOT;
	}

	private int gridHeight() {
		// Height of the grid area, which the log, share and looks panes reuse as their own height:
		// 90, 72 or 54.
		return rows * SLOT;
	}

	private int windowHeight() {
		return WINDOW_HEIGHT - rowsCutHeight();
	}

	private int inventoryLabelY() {
		return INVENTORY_LABEL_Y - rowsCutHeight();
	}

	private int depositY() {
		return DEPOSIT_Y - rowsCutHeight();
	}

	/** Rows of looks that fit under the kind buttons. */
	private int looksRows() {
		// With 5 rows, (90 - 13 - 4) / 18 = 4, capped at LOOKS_ROWS = 4; with 4 rows it is 3, and
		// with 3 rows it is 2.
		return Math.min(LOOKS_ROWS, (gridHeight() - LOOKS_BUTTON_HEIGHT - LOOKS_GAP) / SLOT);
	}

	/** Family rows, less one when a variant tray is shown. */
	private int familyRows(List<StashLooks.LookFamily> families) {
		// The tray takes a row whenever any listed family has several variants, even before one is
		// picked, because shownFamily always has a fallback.
		return looksRows() - (showsVariantTray(families) ? 1 : 0);
	}

	/** A tray is shown when any family has several variants. */
	private static boolean showsVariantTray(List<StashLooks.LookFamily> families) {
		return families.stream().anyMatch(StashLooks.LookFamily::hasSeveralVariants);
	}

	private VaultStashView view() {
		// Read fresh on each call; nothing here keeps the view across frames.
		return f_97732_.getView();
	}

	/** Sends a stash action for this container. */
	private void send(ServerboundVaultStashActionMessage.Action action, String key, int amount) {
		// Every action carries f_97732_.f_38840_. Depending on the action, key is a form key, a
		// look id or empty, and amount is a count, a slot index or a 0/1 flag.
		ModNetwork.sendToServer(new ServerboundVaultStashActionMessage(f_97732_.f_38840_, action, key, amount));
	}

	private void pop(String text, float x, float y, int rgb, float rise, long now) {
		// Every pop lasts 900 ms; callers choose only the text, place, colour and rise.
		effects.pop(text, x, y, rgb, 1f, 1f, rise, 900L, now);
	}

	@Override
	protected void drawWindow(long now) {
		// Server events are handled first, so this frame's pops and bursts, and any sharing
		// change, take effect before drawing.
		handleServerEvents(now);
		// Sharing can change while the screen is open and hide the current tab.
		if (!isTabShown(tab)) selectTab(Tab.ALL);
		// Rebuilt every frame from the view, the tab's category, the search text, the sort order
		// and Screen.m_96638_(); pane tabs get an empty list.
		entries = tab.showsGrid()
			? entryList.entries(view(), tab.categoryId, search.value(), sort, Screen.m_96638_())
			: List.of();
		// Must follow the rebuild, since it compares the fresh entries with shownCounts.
		trackEntryChanges(now);

		// The inactive tabs go under the window, the selected one over it.
		for (Tab inactive : Tab.values()) {
			if (inactive != tab && isTabShown(inactive)) drawTab(inactive, false);
		}

		// The window background comes after the inactive tabs, so it covers their inner edge, and
		// before the active tab, which overlaps it.
		canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, WINDOW_WIDTH, windowHeight());
		drawTab(tab, true);

		drawTitleAndSearch(now);
		canvas.text("Inventory", TITLE_X, inventoryLabelY(), TITLE_RGB, false);

		// Sorting only applies to the grid.
		if (tab.showsGrid()) drawSortButton(now);
		// Drawn on every tab; the range and position it shows are those of the current pane.
		drawScroller();

		// Exactly one pane is drawn. ALL and every category tab fall through to the grid.
		switch (tab) {
			case LOG:
				drawLog(now);
				break;
			case LOOKS:
				drawLooks(now);
				break;
			case SHARE:
				drawShare(now);
				break;
			default:
				drawGrid(now);
				break;
		}

		clickTwice.disarmWhenLeft();
		drawDelootButton(now);
		// Only a guest gets the switch button.
		if (sharing().viewerAccess().isGuest()) drawSwitchStashButton(now);

		// Wells for the 36 player slots, one pixel up and to the left, so each 16-pixel item sits
		// inside an 18-pixel well.
		for (int slot = 0; slot < 36; slot++) {
			Slot declared = f_97732_.f_38839_.get(slot);
			canvas.sprite(
				ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
				declared.f_40220_ - 1,
				declared.f_40221_ - 1
			);
		}
	}

	/** Flashes inventory slots a take is about to land in. */
	@Override
	protected void drawOverSlots(long now) {
		for (int slot = 0; slot < 36; slot++) {
			Slot declared = f_97732_.f_38839_.get(slot);
			// Each slot's flash is keyed bag:<index>, the key flashLandingBagSlot sets, and fades
			// over 600 ms.
			float amount = effects.flashAmount("bag:" + slot, now, 600L);

			if (amount > 0f) {
				canvas.fill(declared.f_40220_, declared.f_40221_, 16, 16, WHITE, FLASH_ALPHA * amount);
			}
		}
	}

	private void handleServerEvents(long now) {
		// Drains the view's event queue, so every event that arrived between frames is handled
		// exactly once.
		for (VaultStashView.Event event; (event = view().pollEvent()) != null; ) {
			// A deposit that moved items pops the exact count above the de-loot button and bursts
			// from its centre.
			if (event.depositedItems() > 0) {
				float x = DEPOSIT_X + 6f;
				float y = depositY() + 6f;
				pop("+" + TextUtil.fullNumber(event.depositedItems()), x, y - 10f, GREEN, 16f, now);
				effects.burst(x, y, 12, DEPOSIT_BURST, 40f, 500L, 0f, false);
			}

			// Pulses lookApplied, which drawLooks reads to pop the crate preview, and bursts where
			// the preview's crate sits.
			if (!event.appliedLook().isEmpty()) {
				// A burst in the applied look's own tint over the crate preview.
				input.pulse("lookApplied");
				// The preview panel's centre: 8 + 58 / 2 = 37.
				float x = GRID_X - 1 + LOOKS_PREVIEW_WIDTH / 2f;
				effects.burst(x, 54f, 14,
					new int[] {appliedLookTint(event.appliedLook()), WHITE, GOLD},
					36f, 500L, 0f, false);
			}

			// Most refusals pop where the last handler set lastActionX and lastActionY.
			// NOTHING_TO_DEPOSIT instead shakes the de-loot button and pops beside it, and
			// NOT_SHARED_ANYMORE pops at a fixed spot near the title. Other values show nothing.
			switch (event.refusal()) {
				case INVENTORY_FULL -> pop("Inventory full", lastActionX, lastActionY, RED, 8f, now);
				case NOT_A_MATERIAL -> pop("Not a stash material", lastActionX, lastActionY, RED, 8f, now);
				case NOTHING_TO_DEPOSIT -> {
					effects.shake(DELOOT_ID, now);
					pop("Nothing to de-loot", DEPOSIT_X + 6f, depositY() - 4, GRAY, 8f, now);
				}
				case LOOK_LOCKED -> pop("Locked", lastActionX, lastActionY, RED, 8f, now);
				case NOT_CRATE_OWNER -> pop(
					"Only " + view().getCrateLooks().ownerName() + " can do that",
					lastActionX, lastActionY, RED, 8f, now
				);
				case NEEDS_WITHDRAW -> pop("Needs Withdraw", lastActionX, lastActionY, RED, 8f, now);
				case SHARE_LIST_FULL -> pop("List full", lastActionX, lastActionY, RED, 8f, now);
				case NOT_SHARED_ANYMORE -> pop("No longer shared", 90f, 14f, RED, 8f, now);
				default -> {
				}
			}
		}
	}

	/** Tint of the applied look, looked up among the crate's looks. */
	private int appliedLookTint(String lookId) {
		// Tint of the first crate look with that id, or WHITE when none matches.
		return view().getCrateLooks().looks().stream()
			.filter(look -> look.id().equals(lookId))
			.mapToInt(StashLooks.LookView::tint)
			.findFirst()
			.orElse(WHITE);
	}

	/**
	 * Pulses the count and flashes the cell of every entry whose count changed, only
	 * when the view's revision moved.
	 */
	private void trackEntryChanges(long now) {
		// Skipped only when the revision is unchanged and a loaded view has already been read;
		// until then the check runs every frame.
		if (view().getRevision() == lastSeenRevision && entriesSeenOnce) {
			return;
		}

		lastSeenRevision = view().getRevision();

		for (VaultStashEntries.Entry entry : entries) {
			// put returns the previously recorded count, or null for an entry not recorded yet.
			Long shown = shownCounts.put(entry.id(), entry.count());
			// Entries in the view's first arrival are not changes.
			boolean arrived = shown == null && entriesSeenOnce;

			// Skips unchanged counts, and skips every entry before the first loaded read. For
			// example, a count going from 40 to 42 pulses and flashes, and an entry first recorded
			// after that read counts as arrived.
			if (!arrived && (shown == null || shown.longValue() == entry.count())) {
				continue;
			}

			// The count: key drives drawSmallCount's pop, and the cell: key drives drawEntry's
			// flash.
			input.pulse("count:" + entry.id());
			effects.flash("cell:" + entry.id(), now);
		}

		// Stays false until the view reports loaded, so entries that come with the first load do
		// not all flash.
		entriesSeenOnce = view().isLoaded();
	}

	private VaultStashView.Sharing sharing() {
		return view().getSharing();
	}

	/** Log, Looks and Share tabs depend on the viewer's access. */
	private boolean isTabShown(Tab candidate) {
		// Looks needs the viewer to own the crate, Log needs the sharing state to show it, and
		// Share needs OWNER access; category tabs always show.
		return switch (candidate) {
			case LOOKS -> view().getCrateLooks().viewerOwnsCrate();
			case LOG -> sharing().logShown();
			case SHARE -> sharing().viewerAccess() == StashCrateAccess.OWNER;
			case ALL -> true;
			default -> true;
		};
	}

	private String tabName(Tab candidate) {
		return switch (candidate) {
			case ALL -> stashTitle();
			case LOG -> "Stash Log";
			case LOOKS -> "Crate Looks";
			case SHARE -> "Share Crate";
			// Category tabs take the catalogue's name for their category, or the raw category id
			// when the catalogue has none.
			default -> category(candidate).map(StashCategory::name).orElse(candidate.categoryId);
		};
	}

	/** The owner's name while showing a shared crate's stash, else the viewer's own. */
	private String stashTitle() {
		VaultStashView.Sharing sharing = sharing();
		// A guest viewing the owner's stash sees the owner's name, and a guest viewing their own
		// sees Your Stash. Anyone else gets the screen title f_96539_.
		if (sharing.showingCrateOwner()) return sharing.crateOwnerName() + "'s Stash";
		if (sharing.viewerAccess().isGuest()) return "Your Stash";
		return f_96539_.getString();
	}

	/** The Share tab also explains itself and counts its guests. */
	private List<Component> tabTooltip(Tab candidate) {
		// Only the Share tab gets extra lines, and its guest count line is left out when there are
		// no guests.
		if (candidate != Tab.SHARE) return List.of(new TextComponent(tabName(candidate)));

		List<Component> tooltip = new ArrayList<>();
		tooltip.add(new TextComponent(tabName(candidate)));
		tooltip.addAll(wrapGray("Players you share this crate with open your stash here"));

		int guests = sharing().guests().size();

		if (guests > 0) {
			tooltip.add(new TextComponent("Shared with " + guests + (guests == 1 ? " player" : " players"))
				.m_130940_(ChatFormatting.GRAY));
		}

		return tooltip;
	}

	private ItemStack tabIcon(Tab candidate) {
		return switch (candidate) {
			case ALL -> stashIcon;
			case LOG -> logIcon;
			case LOOKS -> looksIcon;
			case SHARE -> shareIcon;
			// Makes a new ItemStack from the category's icon on each call; a category missing from
			// the catalogue shows the stash icon.
			default -> category(candidate)
				.map(category -> new ItemStack(category.icon()))
				.orElse(stashIcon);
		};
	}

	private Optional<StashCategory> category(Tab candidate) {
		// Looks the tab's categoryId up in the catalogue on every call; the first category with an
		// equal id wins.
		return StashCatalogue.get().categories().stream()
			.filter(category -> category.id().equals(candidate.categoryId))
			.findFirst();
	}

	/** Right-aligned tabs count back from the window's right edge. */
	private float tabX(Tab candidate) {
		// For example, LOG in column 3 sits at 195 - 28 * (6 - 3) = 111, and LOOKS in column 5
		// sits at 167.
		return candidate.alignedRight
			? WINDOW_WIDTH - 28 * (TAB_ROW_COLUMNS - candidate.column)
			: CanvasTopTabs.columnX(candidate.column);
	}

	private void drawTab(Tab candidate, boolean active) {
		CanvasTopTabs.Edge edge = candidate.row == TabRow.TOP
			? CanvasTopTabs.Edge.TOP
			: CanvasTopTabs.Edge.BOTTOM;

		// The hit id is tab: plus the enum name. Clicking selects the tab, and the tooltip is
		// built by a supplier each time it is asked for.
		CanvasTopTabs.draw(canvas, input, "tab:" + candidate.name(),
			tabX(candidate), CanvasTopTabs.edgeY(edge, windowHeight()), edge,
			candidate.textureColumn, active, tabIcon(candidate),
			() -> selectTab(candidate),
			() -> tabTooltip(candidate));
	}

	private void selectTab(Tab selected) {
		// Reselecting the current tab does nothing, so its scroll and enter animation are kept.
		if (tab == selected) return;

		tab = selected;

		// The grid's filter only means anything while the grid is the pane.
		if (selected != Tab.ALL) search.setFocused(false);

		// So one typed character cannot land in two fields when the pane returns.
		if (selected != Tab.SHARE) shareSearch.setFocused(false);

		// Grid, log and share scroll restart at the top; looksScrollRow keeps its value.
		scrollRow = 0;
		logScrollRows = 0;
		shareScrollRow = 0;
		// Restarts tabEnter, which rowEnter uses to fade rows in one after another.
		input.pulse("tabEnter");

		// The log is requested from the server when its tab opens.
		if (selected == Tab.LOG) {
			send(ServerboundVaultStashActionMessage.Action.OPEN_LOG, "", 0);
		}
	}

	private void drawBevel(float x, float y, float width, float height) {
		canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, x, y, width, height);
	}

	/**
	 * The tab's title and, on the All and Share tabs, a search field that takes the
	 * room the title leaves, never narrower than its minimum.
	 */
	private void drawTitleAndSearch(long now) {
		String title = tabName(tab);
		
		// Only ALL and SHARE have a search field; other tabs draw the full title alone.
		OptionsTextField shownSearch =
			tab == Tab.ALL ? search : tab == Tab.SHARE ? shareSearch : null;
		
		if (shownSearch == null) {
			canvas.text(title, TITLE_X, TITLE_Y, TITLE_RGB, false);
			return;
		}

		// A title 40 wide gives 8 + 40 + 4 = 52, clamped up to 80, leaving the full 89-pixel
		// field. A title 120 wide gives 132, clamped down to 113, leaving the minimum 56.
		int searchX = Mth.m_14045_(
			TITLE_X + canvas.textWidth(title) + TITLE_GAP,
			SEARCH_X,
			SEARCH_RIGHT - SEARCH_MIN_WIDTH
		);

		// The title is cut to end TITLE_GAP before the field, for example to 113 - 8 - 4 = 101
		// pixels beside the narrowest field.
		canvas.text(
			canvas.fitText(title, searchX - TITLE_X - TITLE_GAP),
			TITLE_X,
			TITLE_Y,
			TITLE_RGB,
			false
		);

		// Each field has its own hit id, so hover and click states of the two fields never mix.
		drawSearch(shownSearch, tab == Tab.ALL ? "search" : "shareSearch",
			searchX, SEARCH_RIGHT - searchX, now);
	}

	private void drawSearch(OptionsTextField field, String hitId, int x, int width, long now) {
		drawBevel(x, SEARCH_Y, width, SEARCH_HEIGHT);

		// A left click focuses the field; a right click clears it and focuses it.
		input.hit(canvas, hitId, x, SEARCH_Y, width, SEARCH_HEIGHT)
			.onClick(() -> field.setFocused(true))
			.onRightClick(() -> {
				field.setValue("");
				field.setFocused(true);
			});

		String value = field.value();
		// The caret blinks, 530 ms on and 530 ms off, and only while the field is focused.
		boolean caret = field.isFocused() && (now / 530L) % 2L == 0L;
		// Text is cut to 8 pixels less than the field; an empty value is never measured.
		String shown = value.isEmpty() ? "" : canvas.fitText(value, width - 8);

		if (!shown.isEmpty()) {
			// The select-all shade sits behind the text.
			if (field.isAllSelected()) {
				// The shade spans only the width of the shown text.
				canvas.fill(x + 2, SEARCH_Y + 1, canvas.textWidth(shown), SEARCH_HEIGHT - 2, 0x3B5BA5);
			}

			canvas.text(shown, x + 2, SEARCH_Y + 2, WHITE, true);
		} else if (!field.isFocused()) {
			// The placeholder shows only while the field is empty and unfocused.
			canvas.text("Search...", x + 2, SEARCH_Y + 2, PLACEHOLDER, false);
		}

		if (caret) {
			// The caret sits one pixel after the text, or at the left edge when there is no text.
			canvas.text("_", x + 2 + (shown.isEmpty() ? 0 : canvas.textWidth(shown) + 1), SEARCH_Y + 2, WHITE, true);
		}
	}

	/**
	 * Side button for a guest to switch between the crate owner's stash and their own.
	 */
	private void drawSwitchStashButton(long now) {
		VaultStashView.Sharing sharing = sharing();
		// Names the stash a click switches to, the opposite of the one shown.
		String target = sharing.showingCrateOwner() ? "Your Stash" : sharing.crateOwnerName() + "'s Stash";

		List<Component> tooltip = new ArrayList<>();
		tooltip.add(new TextComponent("Switch to " + target));
		tooltip.add(labelled(sharing.crateOwnerName() + " shared this crate: ",
			sharing.viewerAccess().getDisplayName(), ""));
		tooltip.addAll(wrapGray(sharing.viewerAccess().getDescription()));

		sideButtons.draw(
			SIDE_BUTTON_X,
			SIDE_BUTTON_Y,
			List.of(CanvasSideButtons.SideButton.glyph(
				SWITCH_STASH_ID, PixelGlyph.SWITCH_STASH, -1, true, this::switchShownStash, tooltip
			)),
			now
		);
	}

	private void switchShownStash() {
		// The server decides what the view shows next; the screen only resets the grid scroll and
		// replays the row enter animation.
		send(ServerboundVaultStashActionMessage.Action.SWITCH_SHOWN_STASH, "", 0);
		scrollRow = 0;
		input.pulse("tabEnter");
	}

	private void onSearchChanged(String value) {
		// Any edit can change which entries match, so the grid starts again from its first row.
		scrollRow = 0;
	}

	private OptionsWidgets.GlyphButton smallButton(String id, float x, float y, PixelGlyph glyph,
	                                               long now) {
		// All small buttons are 12-pixel squares whose glyph moves by the shake offset of their
		// own id.
		return widgets.glyphButton(id, glyph, x, y, SMALL_BUTTON)
			.glyphOffsetX(effects.shakeOffset(id, now));
	}

	/** Cycles the sort order and saves it in the options. */
	private void drawSortButton(long now) {
		// The glyph comes from SORT_GLYPHS for the current order. The tooltip supplier reads sort
		// when shown, so it always names the order in force.
		smallButton("sort", SORT_X, SORT_Y, SORT_GLYPHS.get(sort), now)
			.tooltip(() -> List.of(
				new TextComponent("Sort: " + sort.getDisplayName()),
				new TextComponent("Click to change").m_130940_(ChatFormatting.GRAY)))
			.onClick(() -> {
				// Cycles the order and saves it in ModOptions, where the sort field's initialiser
				// reads it for the next screen. The grid returns to row 0 because positions
				// change.
				sort = sort.next();
				ModOptions.VAULT_STASH_SORT.setValue(sort);
				scrollRow = 0;
				// Pops the new order's name just above the sort button.
				pop(sort.getDisplayName(), SORT_X + SMALL_BUTTON / 2f, -2f, WHITE, 8f, input.now());
			})
			.draw();
	}

	/**
	 * De-loot button: a confirming second click deposits every material carried.
	 */
	private void drawDelootButton(long now) {
		// Enabled only when the container's de-loot preview reports something to move.
		boolean enabled = f_97732_.getDelootPreview().hasAnything();

		// With nothing left to de-loot a pending confirmation is cancelled.
		if (!enabled && clickTwice.isArmed(DELOOT_ID)) clickTwice.disarm();

		// Read after the possible disarm, so a cancelled confirmation draws unarmed in this same
		// frame.
		boolean deloot = clickTwice.isArmed(DELOOT_ID);
		float depositY = depositY();

		OptionsWidgets.GlyphButton draw = smallButton("deloot", DEPOSIT_X, depositY, PixelGlyph.DEPOSIT_ALL, now)
			.idleGlyphRgb(GREEN)
			.disabled(!enabled)
			.tooltip(this::delootTooltip)
			.onClick(this::onDelootClick);

		// An armed button recolours its glyph and gains corner marks below, so the pending
		// confirmation is visible.
		if (deloot) draw.glyphRgb(VaultButtons.armedLabelRgb());

		draw.draw();

		if (deloot) clickTwice.drawCorners(canvas, DELOOT_ID, DEPOSIT_X, depositY, SMALL_BUTTON, SMALL_BUTTON);
	}

	private List<Component> delootTooltip() {
		// The preview's count fills the Materials to de-loot line; at 0 the tooltip says Nothing
		// to de-loot and drops the click hint.
		int count = f_97732_.getDelootPreview().count();
		List<Component> lines = new ArrayList<>();
		lines.add(new TextComponent("De-loot"));
		lines.add(new TextComponent("Every material from your inventory and every backpack you carry goes into your stash")
			.m_130940_(ChatFormatting.GRAY));
		lines.add(count > 0
			? new TextComponent("Materials to de-loot: ").m_130940_(ChatFormatting.GRAY)
				.m_7220_(new TextComponent(TextUtil.fullNumber(count)).m_130940_(ChatFormatting.WHITE))
			: new TextComponent("Nothing to de-loot").m_130940_(ChatFormatting.GRAY));
		lines.add(new TextComponent("Hotbar items stay, and so do coins, gear and the food a feeding upgrade eats")
			.m_130940_(ChatFormatting.DARK_GRAY));
		if (count > 0) {
			boolean deloot = clickTwice.isArmed(DELOOT_ID);
			lines.add(new TextComponent(CanvasClickTwice.hint(deloot, "de-loot"))
				.m_130940_(deloot ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
		}

		return lines;
	}

	private void onDelootClick() {
		// The first click only arms the button; the send happens only when armOrConfirm reports
		// the confirming click.
		if (!clickTwice.armOrConfirm(DELOOT_ID)) return;

		// The server works out what to deposit, so no amount is sent.
		send(ServerboundVaultStashActionMessage.Action.DEPOSIT_ALL, "", 0);

		// Plays the open sound of the crate's model look.
		VaultStashConfig.Look look = StashLooks.findOrDefault(
			StashLooks.Kind.MODEL,
			f_97732_.getCrate().getLook(StashLooks.Kind.MODEL)
		);

		// The sound follows the crate's current model look, or whatever look
		// StashLooks.findOrDefault falls back to.
		UiSound.play(StashLooks.openSoundOf(look), 1F, DELOOT_SOUND_VOLUME);
	}

	private int maxScrollRows() {
		// Each pane has its own range. For the log it is the lines beyond those that fit: 20 lines
		// with 90 / 12 = 7 visible give 13.
		if (tab == Tab.LOG) {
			List<StashLogLine> log = view().getLog();
			// A null log counts as 0 lines.
			int total = log == null ? 0 : log.size();
			return Math.max(0, total - gridHeight() / LOG_LINE_HEIGHT);
		}

		if (tab == Tab.LOOKS) {
			List<StashLooks.LookFamily> families = shownFamilies();
			// Families fill rows of 5, rounded up: 12 families make 3 rows, and with 3 family rows
			// nothing scrolls.
			int total = (families.size() + LOOKS_COLUMNS - 1) / LOOKS_COLUMNS;
			return Math.max(0, total - familyRows(families));
		}

		if (tab == Tab.SHARE) {
			// Reads shareRowCount as the last drawShare left it, so the scroller, which draws
			// before the pane, sees the previous frame's count.
			return Math.max(0, shareRowCount - gridHeight() / SHARE_ROW_HEIGHT);
		}

		if (!tab.showsGrid()) return 0;

		// For example, 50 entries make (50 + 8) / 9 = 6 rows, one more than the 5 visible rows, so
		// the maximum is 1.
		int total = (entries.size() + COLUMNS - 1) / COLUMNS;
		return Math.max(0, total - rows);
	}

	/**
	 * Moves the shown pane's scroll by whole rows, clamped to 0..maxScrollRows(); the wheel hit on
	 * every pane element calls it.
	 */
	private void scrollBy(int displacement) {
		if (tab == Tab.LOG) {
			// The log's position is a float, so it is clamped as one.
			logScrollRows = Mth.m_14036_(logScrollRows + displacement, 0, maxScrollRows());
		} else if (tab == Tab.LOOKS) {
			looksScrollRow = Mth.m_14045_(looksScrollRow + displacement, 0, maxScrollRows());
		} else if (tab == Tab.SHARE) {
			shareScrollRow = Mth.m_14045_(shareScrollRow + displacement, 0, maxScrollRows());
		} else {
			scrollRow = Mth.m_14045_(scrollRow + displacement, 0, maxScrollRows());
		}
	}

	private void drawScroller() {
		float x = TRACK_X;
		float y = GRID_Y - 1;

		drawBevel(x, y, TRACK_WIDTH, gridHeight());

		int maxRows = maxScrollRows();
		// Thumb travel; with 5 rows it is 90 - 2 - 15 = 73 pixels.
		float travel = gridHeight() - 2 - THUMB_HEIGHT;
		// The scroll position of whichever pane is shown.
		float row = tab == Tab.LOG ? logScrollRows
			: tab == Tab.LOOKS ? looksScrollRow
			: tab == Tab.SHARE ? shareScrollRow
			: scrollRow;
		// Row 2 of 4 puts the thumb 2 / 4 * 73 = 36.5 pixels down before the spring.
		float targetY = maxRows == 0 ? 0 : row / maxRows * travel;
		// The spring eases the thumb toward its target, and the result is rounded to whole pixels.
		float thumbY = Math.round(input.spring("scroller", targetY, 26f));

		// A thumb with nowhere to go is drawn in its disabled look.
		canvas.textureRegion(
			CanvasTopTabs.TEXTURE,
			x + 1, y + 1 + thumbY,
			maxRows == 0 ? SCROLLER_DISABLED_U : SCROLLER_U, 0,
			THUMB_WIDTH, THUMB_HEIGHT,
			256, 256
		);

		// With nothing to scroll, the thumb takes no input.
		if (maxRows == 0) return;

		Runnable drag = () -> {
			// Puts the thumb's middle under the pointer and takes the nearest row; f_97736_ is
			// subtracted as in putCarried. A pointer 40 pixels below the track top, with 73 pixels
			// of travel and 4 rows, gives round((40 - 1 - 7.5) / 73 * 4) = 2.
			int value = Mth.m_14045_(
				Math.round(((float) input.mouseY() - f_97736_ - y - 1 - THUMB_HEIGHT / 2f) / travel * maxRows),
				0,
				maxRows
			);
			if (tab == Tab.LOG) logScrollRows = value;
			else if (tab == Tab.LOOKS) looksScrollRow = value;
			else if (tab == Tab.SHARE) shareScrollRow = value;
			else scrollRow = value;
		};

		// Pressing anywhere on the track jumps there, and dragging then follows the pointer.
		input.hit(canvas, "scroller", x, y, TRACK_WIDTH, gridHeight())
			.onDown(drag)
			.onDrag(drag)
			.scrollsList(this::scrollBy);
	}

	private void drawGrid(long now) {
		// Clamped each frame because the entry list can shrink between frames, for example after a
		// take or a new search.
		scrollRow = Mth.m_14045_(scrollRow, 0, maxScrollRows());

		// Every well is drawn, empty ones included.
		for (int cellRow = 0; cellRow < rows; cellRow++) {
			for (int cellColumn = 0; cellColumn < COLUMNS; cellColumn++) {
				canvas.sprite(
					ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
					GRID_X - 1 + cellColumn * SLOT,
					GRID_Y - 1 + cellRow * SLOT
				);
			}
		}

		// The whole grid is a hit area, so clicking an empty well still puts the carried stack in.
		input.hit(canvas, "grid", GRID_X - 1, GRID_Y - 1, GRID_WIDTH, gridHeight())
			.scrollsList(this::scrollBy)
			.onClick(() -> putCarried(false))
			.onRightClick(() -> putCarried(true));

		for (int cellRow = 0; cellRow < rows; cellRow++) {
			for (int cellColumn = 0; cellColumn < COLUMNS; cellColumn++) {
				// For example, with scrollRow 1, cell row 0 and column 3 show entry 12.
				int index = (scrollRow + cellRow) * COLUMNS + cellColumn;
				// break ends only this row; each later row starts past the end too and breaks at
				// once.
				if (index >= entries.size()) break;

				drawEntry(entries.get(index),
					GRID_X + cellColumn * SLOT,
					GRID_Y + cellRow * SLOT,
					// Keyed by entry id, not position, so effects follow the entry.
					"cell:" + entries.get(index).id(), now);
			}
		}
	}

	/** One grid cell: the item, its count, its lock, hover and change flash. */
	private void drawEntry(VaultStashEntries.Entry entry, float x, float y, String hitId, long now) {
		// Only the icon and count shake; the lock, hover shade and flash stay on the cell.
		int shakeOffset = effects.shakeOffset(hitId, now);
		// Ghost entries draw faded grey.
		canvas.item(entry.icon(), x + shakeOffset, y, 16f,
			entry.ghost() ? IconLook.GREYSCALE_FADED : IconLook.NORMAL);

		if (!entry.ghost()) {
			// Ghost entries show no count.
			drawSmallCount(entry.count(), x + shakeOffset, y, "count:" + entry.id());
		}

		drawLock(entry, x, y);

		if (input.isHovered(hitId)) {
			canvas.fill(x, y, 16f, 16f, WHITE, HIGHLIGHT_ALPHA);
		}

		// The flash that trackEntryChanges starts for a changed count, fading over 600 ms.
		float change = effects.flashAmount("cell:" + entry.id(), now, 600L);
		if (change > 0f) {
			canvas.fill(x, y, 16f, 16f, WHITE, FLASH_ALPHA * change);
		}

		// Wheel, clicks and tooltip all go through this cell's hit id, which is keyed by entry id.
		OptionsInput.Hit hit = input.hit(canvas, hitId, x - 1, y - 1, SLOT, SLOT)
			.scrollsList(this::scrollBy)
			.onClick(() -> entryClicked(entry, hitId, x, y))
			.onRightClick(() -> entryRightClicked(entry, hitId, x, y))
			.tooltip(() -> entryTooltip(entry));

		// The item tooltip only shows while nothing is carried.
		if (f_97732_.m_142621_().m_41619_()) {
			hoverTooltips.showItem(hit.id(), entry.icon());
		}
	}

	/**
	 * The count at half scale in the cell's bottom-right, compact from
	 * {@code COMPACT_COUNT_FROM} on, popping when it changes.
	 */
	private void drawSmallCount(long count, float x, float y, String animationId) {
		// Nothing is drawn for a count of zero or less.
		if (count < 1) {
			return;
		}

		// Below 1000 the exact count is shown, for example 999; from 1000 on,
		// TextUtil.compactNumber's shorter form.
		String text = count < COMPACT_COUNT_FROM ? String.valueOf(count) : TextUtil.compactNumber(count);
		float pop = input.pulseProgress(animationId, 260L);
		// While the 260 ms pulse plays, the scale eases from 1.6 times the half scale (0.8) down
		// to 0.5; a pulseProgress below 0 means no pulse is playing.
		float scale = pop < 0f
			? SMALL_COUNT_SCALE
			: SMALL_COUNT_SCALE * Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(pop), COUNT_POP_FROM, 1f);

		// Scaled about the cell's bottom-right corner so it grows in place.
		var pose = canvas.pose();
		pose.m_85836_();
		pose.m_85837_(x + 16f, y + 16f, 0f);
		pose.m_85841_(scale, scale, 1f);

		// Right-aligned at the origin and 8 units up, which after scaling puts the count in the
		// cell's bottom-right corner.
		canvas.textRight(text, 0, -8, WHITE, true);

		// Closes the pose pair opened above, so the scale does not reach later draws.
		pose.m_85849_();
	}

	/** Locks apply to the base material. */
	private boolean isEntryLocked(VaultStashEntries.Entry entry) {
		// A lock on one form shows on every form that shares its base key.
		return view().isLocked(entry.form().baseKey());
	}

	/**
	 * Gold padlock over locked entries: it pops in when locked and drifts up fading
	 * when unlocked.
	 */
	private void drawLock(VaultStashEntries.Entry entry, float x, float y) {
		boolean locked = isEntryLocked(entry);
		// entryRightClicked starts this 280 ms pulse when it toggles a lock.
		float progress = input.pulseProgress("lock:" + entry.id(), 280L);

		// Unlocked and not animating: nothing is drawn.
		if (!locked && progress < 0f) return;

		if (locked && progress >= 0f) {
			// Pops from 2.2 times size down to 1 with an overshooting ease, scaled about the
			// padlock's centre at 2.5, 3.
			float scale = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(progress), LOCK_POP_FROM, 1f);
			var pose = canvas.pose();
			pose.m_85836_();
			pose.m_85837_(x + 2.5f, y + 3f, 0f);
			pose.m_85841_(scale, scale, 1f);
			PixelGlyph.LOCK.draw(canvas.pixelPainter(), -2.5f, -3f, LOCK_GOLD, LOCK_SHADOW);
			pose.m_85849_();
			return;
		}

		if (!locked) {
			// An unlock fades the padlock out while it rises by up to 4 pixels.
			float opacity = 1f - progress;
			canvas.pushOpacity(opacity);
			PixelGlyph.LOCK.draw(canvas.pixelPainter(), x, y - Math.round(progress * 4f),
				LOCK_GOLD, LOCK_SHADOW);
			canvas.popOpacity();
			return;
		}

		// Locked and settled: the plain padlock.
		PixelGlyph.LOCK.draw(canvas.pixelPainter(), x, y, LOCK_GOLD, LOCK_SHADOW);
	}

	private List<Component> entryTooltip(VaultStashEntries.Entry entry) {
		List<Component> lines = new ArrayList<>();
		lines.add(new TooltipSeparator());

		VaultStashView view = view();
		VaultStashView.Sharing sharing = view.getSharing();
		// A guest viewing the crate owner's stash reads the owner's name; anyone else reads your.
		String stashOwner = sharing.showingCrateOwner()
			? sharing.crateOwnerName() + "'s"
			: "your";
		StashForm form = entry.form();

		lines.add(labelled("In " + stashOwner + " stash: ", TextUtil.fullNumber(entry.count()), ""));
		
		List<StashForm> forms = StashCatalogue.get().formsOfBase(form.baseKey());
		// The view's count for the base key; the lines for other forms below are computed from it.
		long total = view.count(form.baseKey());
		
		// A base form that has other forms lists what the base total yields of each. A non-base
		// form says how many base units each of it costs.
		if (form.isBaseForm() && forms.size() > 1) {
			List<String> parts = new ArrayList<>();
			
			for (StashForm other : forms) {
				if (other.isBaseForm()) continue;
				parts.add(TextUtil.fullNumber(other.availableFrom(total)) + " " + entryList.nameOf(other));
			}
			
			lines.addAll(wrapGray("= " + String.join(" \u00B7 ", parts)));
		} else if (!form.isBaseForm()) {
			// The first form listed for the base is taken as the base here.
			StashForm base = forms.get(0);

			lines.addAll(wrapGray("Paid from " + stashOwner + " "
				+ TextUtil.fullNumber(total) + " " + entryList.nameOf(base)
				+ " (" + form.factor() + " each)"));
		}

		Component team = teamLine(form.baseKey(), form.factor());
		if (team != null) lines.add(team);

		if (isEntryLocked(entry)) {
			// Lock wording depends on whose stash is shown and whether the team shares stashes.
			String line = sharing.showingCrateOwner()
				? "Locked by " + sharing.crateOwnerName()
				: view.teamSharesStash()
					? "Locked: teammates' stations skip it"
					: "Locked (counts once your team shares stashes)";
			for (String chunk : wrap(line)) {
				lines.add(new TextComponent(chunk).m_130940_(ChatFormatting.GOLD));
			}
		}

		// A viewer who cannot take sees only their access description. The control list shows only
		// while Screen.m_96638_() is true, and a hint to hold Shift shows otherwise.
		if (!sharing.canTake()) {
			lines.addAll(wrapGray(sharing.viewerAccess().getDescription()));
		} else if (Screen.m_96638_()) {
			lines.add(control("Click", "a stack"));
			lines.add(control("Right-click", "half, up to " + MAX_SPLIT));
			// The wording switches to Cmd-click when Minecraft.f_91002_ is set.
			lines.add(control(Minecraft.f_91002_ ? "Cmd-click" : "Ctrl-click", "one"));
			lines.add(control("Shift-click", "a stack into your bag"));
			lines.add(control("Shift + wheel down", "one into your bag"));
			// Only the crate owner can lock, so a guest viewing the owner's stash is not offered it.
			if (!sharing.showingCrateOwner()) {
				lines.add(control("Shift + right-click", "lock"));
			}
		} else {
			lines.add(new TextComponent("Hold Shift for controls").m_130940_(ChatFormatting.DARK_GRAY));
		}

		return lines;
	}

	private MutableComponent labelled(String label, String value, String suffix) {
		MutableComponent line = new TextComponent(label)
			.m_130940_(ChatFormatting.GRAY)
			.m_7220_(new TextComponent(value).m_130940_(ChatFormatting.WHITE));

		// The suffix is appended only when non-empty; every caller here passes an empty one.
		if (!suffix.isEmpty()) {
			line.m_7220_(new TextComponent(suffix).m_130940_(ChatFormatting.GRAY));
		}

		return line;
	}

	private Component control(String gesture, String result) {
		return new TextComponent(gesture + ": ").m_130940_(ChatFormatting.GRAY)
			.m_7220_(new TextComponent(result).m_130940_(ChatFormatting.DARK_GRAY));
	}

	private List<String> wrap(String text) {
		// All tooltip prose wraps at 220 pixels.
		return canvas.wrap(text, TOOLTIP_WRAP);
	}

	private List<Component> wrapGray(String text) {
		return wrap(text).stream()
			.map(line -> (Component) new TextComponent(line).m_130940_(ChatFormatting.GRAY))
			.toList();
	}

	/**
	 * What teammates hold of the material, in this form's units, when the team shares
	 * stashes; null when nothing.
	 */
	@Nullable
	private Component teamLine(String baseKey, int factor) {
		// Returns null when the team does not share stashes, or when no teammate holds at least
		// one unit of this form.
		if (!view().teamSharesStash()) return null;

		long total = 0;
		List<String> parts = new ArrayList<>();
		List<VaultStashView.Teammate> teammates = new ArrayList<>(view().getTeammates());
		// A copy, sorted by raw base count with the largest holder first, so the largest holders
		// are listed first.
		teammates.sort((first, second) -> Long.compare(
			second.counts().getOrDefault(baseKey, 0L),
			first.counts().getOrDefault(baseKey, 0L)
		));

		for (VaultStashView.Teammate teammate : teammates) {
			// Counts are in base units and converted by integer division, so 17 at factor 9 is 1.
			// Teammates below one unit are left out.
			long count = teammate.counts().getOrDefault(baseKey, 0L) / factor;
			if (count <= 0) continue;

			total += count;
			parts.add(teammate.name() + " " + TextUtil.fullNumber(count));
		}

		if (total <= 0) return null;

		return new TextComponent("Team: ").m_130940_(ChatFormatting.GRAY)
			.m_7220_(new TextComponent("+" + TextUtil.fullNumber(total)).m_130940_(ChatFormatting.AQUA))
			.m_7220_(new TextComponent(" (" + String.join(" \u00B7 ", parts) + ")").m_130940_(ChatFormatting.GRAY));
	}

	private void entryClicked(VaultStashEntries.Entry entry, String hitId, float x, float y) {
		long now = input.now();

		// Refusals pop above this cell.
		lastActionX = x + 8f;
		lastActionY = y - 2;

		// With something carried, a click puts it into the stash.
		if (!f_97732_.m_142621_().m_41619_()) {
			putCarried(false);
			return;
		}

		StashForm form = entry.form();

		if (entry.ghost()) {
			effects.shake(hitId, now);
			return;
		}

		// A viewer without take rights gets a shake and a Needs Withdraw pop.
		if (!sharing().canTake()) {
			refuseTake(hitId, now);
			return;
		}

		/*
		 * Shift-click takes a stack into the inventory, Ctrl-click one onto the
		 * cursor, a plain click a stack onto the cursor.
		 */
		int wanted = form.maxStackSize();

		// Asks for a full stack into the inventory and flashes the slot predicted to receive it;
		// the server decides what actually moves.
		if (Screen.m_96638_()) {
			flashLandingBagSlot(form, now);
			send(ServerboundVaultStashActionMessage.Action.TAKE_TO_INVENTORY, form.key(), wanted);
			return;
		}

		// When Screen.m_96637_() is true only one is taken, otherwise a full stack.
		takeToCursor(form, Screen.m_96637_() ? 1 : wanted);
	}

	/**
	 * Sends the take and puts the predicted stack on the cursor at once, until the
	 * server's answer arrives.
	 */
	private void takeToCursor(StashForm form, int wanted) {
		// The request is sent first, so the server is asked even when nothing is predicted below.
		send(ServerboundVaultStashActionMessage.Action.TAKE_TO_CURSOR, form.key(), wanted);

		// Wanting 64 of a form that stacks to 64, with only 10 available, lands 10; with none
		// available nothing is predicted.
		int landing = (int) Math.min(Math.min(wanted, form.maxStackSize()), view().available(form));
		if (landing <= 0) return;

		f_97732_.m_142503_(form.createStack(landing));
		// Records the predicted take on the view so the grid reflects it straight away.
		view().predictTaken(form, landing);
	}

	/**
	 * Shift-right-click toggles the lock; right-click takes half the count, at most
	 * {@code MAX_SPLIT}, onto the cursor.
	 */
	private void entryRightClicked(VaultStashEntries.Entry entry, String hitId, float x, float y) {
		long now = input.now();
		lastActionX = x + 8f;
		lastActionY = y - 2;

		// With something carried, a right-click puts one of it into the stash.
		if (!f_97732_.m_142621_().m_41619_()) {
			putCarried(true);
			return;
		}

		if (Screen.m_96638_()) {
			// A guest viewing the owner's stash cannot lock: the cell shakes, a pop names the
			// owner and nothing is sent.
			if (sharing().showingCrateOwner()) {
				effects.shake(hitId, now);
				pop("Only " + sharing().crateOwnerName() + " can lock",
					x + 8f, y - 3, RED, 8f, now);
				return;
			}

			// The new state is inferred from the current one, only to choose the burst and the
			// pop; the server decides the real state.
			boolean lock = !isEntryLocked(entry);
			send(ServerboundVaultStashActionMessage.Action.TOGGLE_LOCK, entry.form().key(), 0);
			input.pulse("lock:" + entry.id());
			// Only locking bursts; unlocking just pops.
			if (lock) effects.burst(x + 3f, y + 3f, 8, LOCK_BURST,
				30f, 500L, 0f, false);
			pop(lock ? "Locked" : "Unlocked", x + 8f, y - 3, lock ? GOLD : GRAY,
				8f, now);
			return;
		}

		// Ghost entries have nothing to take.
		if (entry.ghost()) {
			effects.shake(hitId, now);
			return;
		}

		if (!sharing().canTake()) {
			refuseTake(hitId, now);
			return;
		}

		// Rounded up, so a single item can still be taken.
		int half = (int) Math.min(MAX_SPLIT, (entry.count() + 1) / 2);
		// Asks for at least one, even when the count is 0.
		takeToCursor(entry.form(), Math.max(1, half));
	}

	/** Refusal for a viewer shared without withdraw access. */
	private void refuseTake(String hitId, long now) {
		effects.shake(hitId, now);
		pop("Needs Withdraw", lastActionX, lastActionY, RED, 8f, now);
	}

	/** Puts the carried stack, or only one of it, into the stash. */
	private void putCarried(boolean singular) {
		ItemStack carried = f_97732_.m_142621_();
		// Nothing carried: nothing to put.
		if (carried.m_41619_()) return;

		// Non-materials are refused here without asking the server.
		if (!StashCatalogue.get().isMaterial(carried)) {
			effects.shake("carried", input.now());
			// Subtracting f_97735_ and f_97736_ from the mouse position puts the pop in window
			// coordinates, 12 pixels above the pointer.
			pop("Not a stash material", (float) input.mouseX() - f_97735_,
				(float) input.mouseY() - f_97736_ - 12f, RED, 8f, input.now());
			return;
		}

		// Amount 1 asks to put one item and 0 the whole stack; the message names no item, so the
		// server reads the carried stack itself.
		send(ServerboundVaultStashActionMessage.Action.PUT_CURSOR, "", singular ? 1 : 0);
	}

	/**
	 * Flashes the first inventory slot that is empty or holds an unfilled stack of
	 * the form.
	 */
	private void flashLandingBagSlot(StashForm form, long now) {
		for (int slot = 0; slot < 36; slot++) {
			Slot declared = f_97732_.f_38839_.get(slot);
			ItemStack stack = declared.m_7993_();
			
			// Empty slots qualify, and so do slots holding the same form with room left; && binds
			// tighter than ||, so emptiness alone suffices. Only the first match among the 36 is
			// flashed.
			boolean landsThere = stack.m_41619_()
				|| StashCatalogue.get().formOf(stack).map(StashForm::key).orElse("").equals(form.key())
				&& stack.m_41613_() < stack.m_41741_();

			if (landsThere) {
				effects.flash("bag:" + slot, now);
				return;
			}
		}
	}

	private void drawLog(long now) {
		float x = GRID_X - 1;
		float y = GRID_Y - 1;

		drawBevel(x, y, GRID_WIDTH, gridHeight());
		input.hit(canvas, "log", x, y, GRID_WIDTH, gridHeight()).scrollsList(this::scrollBy);

		List<StashLogLine> log = view().getLog();

		// A null log leaves only the empty frame; an empty log shows a message.
		if (log == null) return;

		if (log.isEmpty()) {
			canvas.textCentered(
				"Nobody has used your materials yet",
				x + GRID_WIDTH / 2f,
				y + gridHeight() / 2f - 4,
				WHITE,
				true
			);

			return;
		}

		// Visible lines: 7 with five grid rows, 4 with three.
		int visible = gridHeight() / LOG_LINE_HEIGHT;
		// Rounded because logScrollRows is a float.
		int firstRow = Math.round(logScrollRows);
		// Wall-clock time, compared with each line's atMillis to give its age.
		long nowMillis = System.currentTimeMillis();
		// The clip keeps sliding rows and long names inside the bevel.
		canvas.pushClip(x + 1, y + 1, GRID_WIDTH - 2, gridHeight() - 2);

		for (int visibleRow = 0; visibleRow < visible && firstRow + visibleRow < log.size(); visibleRow++) {
			StashLogLine line = log.get(firstRow + visibleRow);
			float lineY = y + 2 + visibleRow * LOG_LINE_HEIGHT;
			float enter = rowEnter(visibleRow, now);

			// Rows slide in from 10 pixels to the left as they fade in.
			float shift = Math.round((1f - enter) * -10f);
			// The highlight fades over 900 ms; the key joins spender, material and station.
			float freshness = input.pulseProgress("logline:" + line.spenderId() + line.baseKey()
				+ line.station(), 900L);
			if (freshness >= 0f) {
				canvas.fill(x + 1, lineY - 1, GRID_WIDTH - 2, LOG_LINE_HEIGHT,
					HOVER_YELLOW, LOG_FRESH_ALPHA * (1f - freshness));
			}
			canvas.pushOpacity(enter);
			drawFace(line.spenderName(), x + 3 + shift, lineY + 1);

			String when = timeAgo(nowMillis - line.atMillis());
			String material = StashCatalogue.get().formsOfBase(line.baseKey()).stream()
				.findFirst()
				.map(entryList::nameOf)
				.orElse(line.baseKey());
			String copied = line.spenderName() + ": " + TextUtil.fullNumber(line.amount())
				+ " " + material;
			// Text and age share 132 pixels: the age is kept whole and the text cut to fit beside
			// it.
			String text = canvas.fitText(copied, 132 - canvas.textWidth(when));
			canvas.text(text, x + LOG_FACE_SIZE + 6 + shift, lineY + 1, WHITE, true);
			canvas.textRight(when, x + GRID_WIDTH - 4, lineY + 1, FAINT, true);
			canvas.popOpacity();
			// Taking at the stash itself reads "took", spending at any other station "used".
			String action = line.station().equals(ModBlocks.VAULT_STASH.m_7705_())
				? " took "
				: " used ";
			// Hit ids are by visible row, and the tooltip lambda captures this line's text.
			input.hit(canvas, "logline:" + visibleRow, x, lineY - 1, GRID_WIDTH, LOG_LINE_HEIGHT)
				.scrollsList(this::scrollBy)
				.tooltip(() -> List.of(
					new TextComponent(line.spenderName())
						.m_7220_(new TextComponent(action).m_130940_(ChatFormatting.GRAY))
						.m_7220_(new TextComponent(TextUtil.fullNumber(line.amount()) + " " + material)),
					new TextComponent("at the " + stationName(line.station()) + ", "
						+ longTimeAgo(nowMillis - line.atMillis())).m_130940_(ChatFormatting.GRAY)));
		}

		canvas.popClip();
	}

	private void drawShare(long now) {
		float x = GRID_X - 1;
		float y = GRID_Y - 1;

		drawBevel(x, y, GRID_WIDTH, gridHeight());
		input.hit(canvas, "share", x, y, GRID_WIDTH, gridHeight()).scrollsList(this::scrollBy);

		// This local list shadows the rows field, the grid row count, which gridHeight() still
		// reads.
		List<ShareRow> rows = shareRows();
		// Recorded before maxScrollRows is called, because that method reads it.
		shareRowCount = rows.size();

		int maxScroll = maxScrollRows();
		// Clamped because the list can shrink as players leave or the filter changes.
		shareScrollRow = Mth.m_14045_(shareScrollRow, 0, maxScroll);

		// For example, 90 / 12 = 7 rows are visible with five grid rows.
		int visible = gridHeight() / SHARE_ROW_HEIGHT;
		canvas.pushClip(x + 1, y + 1, GRID_WIDTH - 2, gridHeight() - 2);

		for (int row = 0; row < visible && shareScrollRow + row < rows.size(); row++) {
			drawShareRow(rows.get(shareScrollRow + row), x, y + 2 + row * SHARE_ROW_HEIGHT, row, now);
		}

		canvas.popClip();
	}

	/**
	 * One share row: face, name, and the access this crate gives the player, raised
	 * by click and lowered by right-click.
	 */
	private void drawShareRow(ShareRow row, float x, float rowY, int index, long now) {
		String rowId = SHARE_ROW_PREFIX + row.id();
		float enter = rowEnter(index, now);
		// Rows slide in from 10 pixels to the left as they fade in.
		float shift = Math.round((1f - enter) * -10f);
		boolean hovered = input.isHovered(rowId);
		float width = GRID_WIDTH - 2;

		if (hovered) {
			canvas.fill(x + 1, rowY - 1, width, SHARE_ROW_HEIGHT, WHITE, 0.25f);
		}

		// The pulse that changeAccess starts; it runs 260 ms.
		float landed = input.pulseProgress("access:" + row.id(), 260L);
		canvas.pushOpacity(enter);
		drawFace(row.name(), x + 3 + shift, rowY + 1);

		// A player without access shows Share as the action to take.
		String access = row.access() == StashCrateAccess.NONE ? "Share" : row.access().getDisplayName();
		int right = Math.round(x + GRID_WIDTH - 4);
		// Offline players' names are grey, and names are cut to leave room for the access label.
		canvas.text(canvas.fitText(row.name(), 132 - canvas.textWidth(access)),
			x + LOG_FACE_SIZE + 6 + shift, rowY + 1, row.online() ? WHITE : GRAY, true);
		// The access label pops about its own centre when it changes.
		var pose = canvas.pose();
		pose.m_85836_();
		// When the access changes, the label pops from 1.6 times size back to 1 with an
		// overshooting ease.
		float scale = landed >= 0f
			? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(landed), 1.6f, 1f)
			: 1f;
		// The label's centre when right-aligned at right. The pose moves there so scaling keeps it
		// centred, and text right-aligned at half its width ends back at right.
		float anchorX = right - canvas.textWidth(access) / 2f;
		pose.m_85837_(anchorX, rowY + 4f, 0f);
		pose.m_85841_(scale, scale, 1f);
		canvas.textRight(access, canvas.textWidth(access) / 2f, -3, accessRgb(row.access(), hovered), true);
		pose.m_85849_();
		canvas.popOpacity();

		input.hit(canvas, rowId, x, rowY - 1, GRID_WIDTH, SHARE_ROW_HEIGHT)
			.scrollsList(this::scrollBy)
			.onClick(() -> changeAccess(row, 1, right, rowY))
			.onRightClick(() -> changeAccess(row, -1, right, rowY))
			.tooltip(() -> shareRowTooltip(row));
	}

	private static int accessRgb(StashCrateAccess access, boolean hovered) {
		// Withdraw is green, Inspect is aqua, and everything else is faint, turning yellow under
		// the pointer.
		return switch (access) {
			case WITHDRAW -> GREEN;
			case INSPECT -> AQUA;
			default -> hovered ? HOVER_YELLOW : FAINT;
		};
	}

	private List<Component> shareRowTooltip(ShareRow row) {
		List<Component> lines = new ArrayList<>();
		lines.add(new TextComponent(row.name())
			.m_130940_(row.online() ? ChatFormatting.WHITE : ChatFormatting.GRAY));
		lines.add(labelled("This crate: ", row.access().getDisplayName(), ""));
		lines.addAll(wrapGray(row.access().getDescription()));

		// The levels a click and a right-click would set; NONE reads as stop sharing.
		StashCrateAccess next = row.access().nextGuestLevel(1);
		StashCrateAccess previous = row.access().nextGuestLevel(-1);
		lines.add(control("Click", next == StashCrateAccess.NONE ? "stop sharing" : next.getDisplayName()));
		lines.add(control("Right-click", previous == StashCrateAccess.NONE ? "stop sharing" : previous.getDisplayName()));
		return lines;
	}

	/**
	 * Asks the server for the next access level and pops the new label at once.
	 */
	private void changeAccess(ShareRow row, int displacement, float anchorX, float anchorY) {
		// The new level is sent, but the row keeps showing the old level until the view's guest
		// list changes.
		StashCrateAccess access = row.access().nextGuestLevel(displacement);

		// Refusals pop a little to the left of the access label.
		lastActionX = anchorX - 12;
		lastActionY = anchorY - 2;

		ModNetwork.sendToServer(new ServerboundVaultStashShareMessage(f_97732_.f_38840_, row.id(), access));
		input.pulse("access:" + row.id());
		pop(access == StashCrateAccess.NONE ? "Stopped" : access.getDisplayName(),
			lastActionX, lastActionY, accessRgb(access, false), 8f, input.now());
	}

	/**
	 * Guests, then teammates, then other online players, each sorted by name and
	 * each id listed once; the viewer is left out. Filtered by the share search.
	 */
	private List<ShareRow> shareRows() {
		Minecraft minecraft = Minecraft.m_91087_();
		// Without a local player there are no rows.
		if (minecraft.f_91074_ == null) return List.of();

		UUID viewer = minecraft.f_91074_.m_142081_();
		ClientPacketListener connection = minecraft.m_91403_();

		// Online players by id from the connection's player list. A duplicate id keeps its first
		// name, and with no connection nobody counts as online.
		Map<UUID, String> online = connection == null
			? Map.of()
			: connection.m_105142_().stream()
				.map(PlayerInfo::m_105312_)
				.collect(Collectors.toMap(
					GameProfile::getId,
					GameProfile::getName,
					(first, second) -> first));

		// A guest can also be a teammate; the first row for an id wins.
		Map<UUID, ShareRow> rows = new LinkedHashMap<>();
		Comparator<ShareRow> byName = Comparator.comparing(ShareRow::name, String.CASE_INSENSITIVE_ORDER);

		// Guests first, in name order, with their current access. put lets a later duplicate id
		// replace the earlier row's data in place.
		sharing().guests().stream()
			.map(guest -> new ShareRow(guest.id(), guest.name(), guest.access(),
				online.containsKey(guest.id())))
			.sorted(byName)
			.forEach(row -> rows.put(row.id(), row));

		// Teammates next, with no access; putIfAbsent keeps a guest's row for the same id.
		ClientTeamData.getTeammates(viewer).stream()
			.map(teammate -> new ShareRow(teammate.playerId(), teammate.name(),
				StashCrateAccess.NONE, online.containsKey(teammate.playerId())))
			.sorted(byName)
			.forEach(row -> rows.putIfAbsent(row.id(), row));

		// Other online players last, with the viewer excluded and existing rows kept.
		online.entrySet().stream()
			.filter(player -> !player.getKey().equals(viewer))
			.map(player -> new ShareRow(player.getKey(), player.getValue(), StashCrateAccess.NONE, true))
			.sorted(byName)
			.forEach(row -> rows.putIfAbsent(row.id(), row));

		// A case-insensitive substring match on the trimmed, lower-cased search; an empty search
		// shows every row.
		String filter = shareSearch.value().trim().toLowerCase(Locale.ROOT);

		if (filter.isEmpty()) return List.copyOf(rows.values());

		return rows.values().stream()
			.filter(row -> row.name().toLowerCase(Locale.ROOT).contains(filter))
			.toList();
	}

	private float rowEnter(int index, long now) {
		// Every row uses the one tabEnter pulse, staggered by its index.
		return staggeredEnter("tabEnter", index);
	}

	/**
	 * Eases a row in after a delay that grows with its index; 1 when motion is off
	 * or the pulse is not playing.
	 */
	private float staggeredEnter(String animationId, int index) {
		// With motion off, rows show fully at once.
		if (GuiMotion.isOff()) return 1f;

		// The pulse lasts 180 ms plus 30 ms per index, so each later row finishes later.
		float progress = input.pulseProgress(animationId, 180L + index * 30L);
		if (progress < 0f) return 1f;

		long lifetime = 180L + index * 30L;
		// Index 2 lasts 240 ms. Halfway, 120 ms in, it has played 120 - 60 = 60 ms of its own 180,
		// so it is eased from 1/3.
		float played = progress * lifetime - index * 30L;

		return Easing.EASE_OUT_CUBIC.calc(
			Mth.m_14036_(played / 180f, 0f, 1f));
	}

	private void drawFace(String player, float x, float y) {
		// One profile per name, created and asked to load its skin only on first use.
		SkinProfile profile = faces.computeIfAbsent(player, name -> {
			SkinProfile loaded = new SkinProfile();
			loaded.updateSkin(name);
			return loaded;
		});

		// Shader, blending and colour are set for the face draw, with the colour's alpha taken
		// from canvas.opacity().
		RenderSystem.m_157427_(GameRenderer::m_172817_);
		RenderSystem.m_69478_();
		// The face fades with the row's opacity.
		RenderSystem.m_157429_(1f, 1f, 1f, canvas.opacity());

		PlayerFaceElement.drawFace(
			canvas.pose(),
			profile.getLocationSkin(),
			Math.round(x),
			Math.round(y),
			LOG_FACE_SIZE,
			LOG_FACE_SIZE
		);

		// The colour is reset to opaque white so later draws are not faded.
		RenderSystem.m_157429_(1f, 1f, 1f, 1f);
	}

	private static String stationName(String station) {
		// An empty station reads as a station; otherwise the station string is used as a
		// translation key.
		return station.isEmpty()
			? "a station"
			: new TranslatableComponent(station).getString();
	}

	private static String timeAgo(long millisAgo) {
		// 59999 ms reads now, 5 minutes reads 5m, and 125 minutes reads 2h. Hours are floored and
		// never become days.
		long minutes = millisAgo / 60000L;
		if (minutes < 1) return "now";
		if (minutes < 60) return minutes + "m";
		return (minutes / 60) + "h";
	}

	private static String longTimeAgo(long millisAgo) {
		long minutes = millisAgo / 60000L;
		if (minutes < 1) return "just now";
		if (minutes < 60) return minutes + (minutes == 1 ? " minute ago" : " minutes ago");

		// The same thresholds as timeAgo, spelled out with singular and plural units.
		long hours = minutes / 60;
		return hours + (hours == 1 ? " hour ago" : " hours ago");
	}

	private void drawLooks(long now) {
		VaultStashView.CrateLooks crateLooks = view().getCrateLooks();

		float x = GRID_X - 1;
		float y = GRID_Y - 1;

		drawBevel(x, y, LOOKS_PREVIEW_WIDTH, gridHeight());
		// A dark fill inside the bevel backs the crate preview.
		canvas.fill(x + 1, y + 1, LOOKS_PREVIEW_WIDTH - 2, gridHeight() - 2, PREVIEW_BACKGROUND);

		/*
		 * Hovering a look tries it on the preview; the kind that is not hovered keeps
		 * the applied look.
		 */
		String hoverId = input.hoverId();
		StashLooks.LookView tried = null;
		
		// Only look and family hover ids try a look on the preview.
		if (hoverId != null && (hoverId.startsWith(LOOK_HIT_PREFIX) || hoverId.startsWith(FAMILY_HIT_PREFIX))) {
			// The limit of 3 keeps any colon inside the look id in parts[2]; parts[1] is the
			// kind's enum name as written by drawFamilySlot and drawVariantTray.
			String[] parts = hoverId.split(":", 3);
			// findLook falls back to the kind's first look, so an unmatched id still tries
			// something.
			tried = findLook(StashLooks.Kind.valueOf(parts[1]), parts[2]);
		}

		// Each kind shows the hovered look when it is of that kind, and the applied look
		// otherwise.
		StashLooks.LookView modelLook = tried != null && tried.kind() == StashLooks.Kind.MODEL
			? tried
			: findLook(StashLooks.Kind.MODEL, crateLooks.modelLook());
		
		StashLooks.LookView particleLook = tried != null && tried.kind() == StashLooks.Kind.PARTICLES
			? tried
			: findLook(StashLooks.Kind.PARTICLES, crateLooks.particleLook());

		// True only when the hovered look is not the one already applied for its kind.
		boolean previewingAnother = tried != null && !tried.id().equals(tried.kind() == StashLooks.Kind.MODEL
			? crateLooks.modelLook() : crateLooks.particleLook());

		float centreX = x + LOOKS_PREVIEW_WIDTH / 2f;
		// Advances the preview's particles; an empty trail is passed when the kind has no looks.
		cratePreview.tick(System.currentTimeMillis(),
			particleLook == null ? "" : particleLook.trail());
		// One full bob every 2.4 seconds, scaled by CRATE_BOB_PIXELS.
		float bob = GuiMotion.wave((System.currentTimeMillis() / 2400d) * Math.PI * 2) * CRATE_BOB_PIXELS;

		// The crate pops when a newly applied look arrives.
		float landed = input.pulseProgress("lookApplied", 360L);
		// The crate pops from 1.18 times size back to 1 over 360 ms after a look is applied.
		float landScale = landed < 0f
			? 1f
			: Mth.m_14179_(Easing.EASE_OUT_BACK.calc(landed), LOOK_APPLIED_FROM, 1f);
		ItemStack crate = VaultStashBlockItem.showingLook(
			new ItemStack(ModBlocks.VAULT_STASH),
			modelLook == null ? "" : modelLook.id(),
			modelLook == null ? WHITE : modelLook.tint()
		);

		// Leaves room for the look's name under the crate.
		float originY = y + Math.min(54f, gridHeight() - LOOKS_NAME_ROOM);
		canvas.pushClip(x + 1, y + 1, LOOKS_PREVIEW_WIDTH - 2, gridHeight() - 2);

		var pose = canvas.pose();
		pose.m_85836_();
		// Translate to the crate's origin, scale, then translate back, so the pop scales about the
		// crate instead of the window corner.
		pose.m_85837_(centreX, originY, 0f);
		pose.m_85841_(landScale, landScale, 1f);
		pose.m_85837_(-centreX, -originY, 0f);
		cratePreview.draw(canvas, crate, centreX, originY, bob);
		pose.m_85849_();

		canvas.popClip();

		if (previewingAnother) {
			canvas.textCentered("Trying on", centreX, y + 3, HOVER_YELLOW, true);
		}

		// The name under the crate names the hovered look, else the applied model.
		StashLooks.LookView shown = tried != null ? tried : modelLook;
		
		if (shown != null) {
			// The name's bottom line sits 11 pixels above the panel's bottom.
			drawLookName(shown, centreX, y + gridHeight() - 11);
		}

		float buttonX = x + LOOKS_PREVIEW_WIDTH + LOOKS_GAP;
		
		// 162 - 58 - 4 = 100 pixels, so each kind button is floor(98 / 2) = 49 wide, with 2 pixels
		// between them.
		float columnWidth = GRID_WIDTH - LOOKS_PREVIEW_WIDTH - LOOKS_GAP;
		float width = (float) Math.floor((columnWidth - 2) / 2);

		for (int index = 0; index < StashLooks.Kind.values().length; index++) {
			StashLooks.Kind kind = StashLooks.Kind.values()[index];

			widgets.button("lookKind:" + kind.name(), kind == StashLooks.Kind.MODEL ? "Model" : "Particles",
					buttonX + index * (width + 2), y, width, LOOKS_BUTTON_HEIGHT)
				.color(looksKind == kind ? 0xFFFFA0 : -1)
				.onClick(() -> {
					// Switching kind restarts the family list at its top.
					looksKind = kind;
					looksScrollRow = 0;
					// The open tray belonged to the other kind.
					pickedLookFamily = "";
					input.pulse("tabEnter");
				})
				.draw();
		}

		List<StashLooks.LookFamily> shownFamilies = shownFamilies();
		String applied = appliedLook(looksKind);
		
		// Chooses the family whose variants the tray lists.
		StashLooks.LookFamily shownFamily = shownFamily(shownFamilies, applied);
		boolean hasTray = showsVariantTray(shownFamilies);
		int shownRows = familyRows(shownFamilies);

		// Clamped because the family count changes with the kind.
		looksScrollRow = Mth.m_14045_(looksScrollRow, 0, maxScrollRows());

		// Index of the first shown family, five per row.
		int firstFamily = looksScrollRow * LOOKS_COLUMNS;
		
		// The family grid is centred in the column beside the preview.
		float gridX = buttonX + (float) Math.floor((columnWidth - (LOOKS_COLUMNS * SLOT)) / 2) + 1;
		// gridX works out to 70 + floor((100 - 90) / 2) + 1 = 76; family rows start under the kind
		// buttons.
		float gridY = y + LOOKS_BUTTON_HEIGHT + LOOKS_GAP;

		// Cells cover familyRows() × 5, so when a tray shows, the last row is given up to it.
		for (int index = 0; index < shownRows * LOOKS_COLUMNS; index++) {
			float slotX = gridX + (index % LOOKS_COLUMNS) * SLOT;
			float slotY = gridY + (index / LOOKS_COLUMNS) * SLOT;
			// Every cell gets its well, empty ones included.
			canvas.sprite(
				ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
				slotX - 1,
				slotY - 1
			);

			// Wells past the last family stay empty.
			if (firstFamily + index >= shownFamilies.size()) continue;

			StashLooks.LookFamily family = shownFamilies.get(firstFamily + index);
			// The tray outline goes only to the shown family, and only when a tray exists.
			drawFamilySlot(family, slotX, slotY, index, now, applied, hasTray && family == shownFamily);
		}

		if (hasTray && shownFamily != null) {
			// The tray sits one pixel under the last family row.
			drawVariantTray(shownFamily, gridX, gridY + 1 + shownRows * SLOT, now, applied);
		}
	}

	/** The families of the shown look kind. */
	private List<StashLooks.LookFamily> shownFamilies() {
		return StashLooks.familiesOf(view().getCrateLooks().looks(), looksKind);
	}

	private String appliedLook(StashLooks.Kind kind) {
		VaultStashView.CrateLooks crateLooks = view().getCrateLooks();
		return kind == StashLooks.Kind.MODEL ? crateLooks.modelLook() : crateLooks.particleLook();
	}

	/**
	 * The picked family, else the one holding the applied look, else the first.
	 */
	@Nullable
	private StashLooks.LookFamily shownFamily(List<StashLooks.LookFamily> families,
	                                          String applied) {
		StashLooks.LookFamily worn = null;
		
		for (StashLooks.LookFamily family : families) {
			// A picked family wins at once; the first family holding the applied look is
			// remembered along the way.
			if (family.name().equals(pickedLookFamily)) return family;
			if (worn == null && family.contains(applied)) worn = family;
		}

		if (worn != null) return worn;

		// Falls back to the first family, or null when there are none.
		return families.isEmpty() ? null : families.get(0);
	}

	/**
	 * The look's name over its variant, or a name without variant wrapped to at most
	 * two lines, ending at {@code bottom}.
	 */
	private void drawLookName(StashLooks.LookView look, float centreX, float bottom) {
		// 52 pixels, which leaves a small margin inside the 58-pixel panel.
		int width = LOOKS_PREVIEW_WIDTH - 6;

		if (look.hasVariant()) {
			// The name sits 9 pixels above the variant, which ends at bottom.
			canvas.textCentered(canvas.fitText(look.name(), width), centreX, bottom - 9, WHITE, true);
			canvas.textCentered(canvas.fitText(look.variant(), width), centreX, bottom, GRAY, true);
			return;
		}

		List<String> lines = canvas.wrap(look.name(), width);
		// At most two lines; any further wrapped lines are dropped.
		int shown = Math.min(2, lines.size());

		for (int index = 0; index < shown; index++) {
			// Lines are stacked upward so the last shown line ends at bottom.
			canvas.textCentered(lines.get(index), centreX, bottom - (shown - 1 - index) * 9, WHITE, true);
		}
	}

	/** Falls back to the kind's first look when the id is not found. */
	@Nullable
	private StashLooks.LookView findLook(StashLooks.Kind kind, String id) {
		StashLooks.LookView first = null;

		for (StashLooks.LookView look : view().getCrateLooks().looks()) {
			if (look.kind() != kind) continue;
			if (first == null) first = look;
			if (look.id().equals(id)) return look;
		}

		// Null when the kind has no looks at all.
		return first;
	}

	/** A family's cell shows its shown variant; outlines mark the applied and the tray-open family. */
	private void drawFamilySlot(StashLooks.LookFamily family, float x, float y, int index,
	                            long now, String applied, boolean tray) {
		// The variant this cell shows depends on which look is applied.
		StashLooks.LookView shown = family.shownVariant(applied);
		// The hit id names the shown variant, so hovering the cell tries that variant on the
		// preview.
		String hitId = FAMILY_HIT_PREFIX + shown.kind().name() + ":" + shown.id();
		boolean worn = family.contains(applied);

		// Fades in with the tab's stagger. The cell counts as owned when any variant is owned, and
		// gets the reward mark when any variant is a reward.
		drawLookIcon(shown, hitId, x, y, rowEnter(index, now), 1f, family.ownedCount() > 0,
			family.anyReward(), now);

		// Yellow marks the family on the crate; grey marks the family whose tray is open.
		if (worn) {
			canvas.outline(x - 1, y - 1, SLOT, SLOT, HOVER_YELLOW, 1f);
		} else if (tray) {
			// Yellow is kept for the look on the crate.
			canvas.outline(x - 1, y - 1, SLOT, SLOT, GRAY, 1f);
		}

		input.hit(canvas, hitId, x - 1, y - 1, SLOT, SLOT)
			.scrollsList(this::scrollBy)
			.onClick(() -> pickFamily(family, shown, hitId, x, y, worn, tray))
			.tooltip(() -> family.hasSeveralVariants()
				? familyTooltip(family, applied)
				: lookTooltip(shown, worn));
	}

	/** The open family's variants in a row under the family grid. */
	private void drawVariantTray(StashLooks.LookFamily family, float x, float y, long now,
	                             String applied) {
		// 5 × 18 = 90 pixels, the width of the family grid above.
		float width = LOOKS_COLUMNS * SLOT;
		drawBevel(x - 1, y, width, SLOT);
		canvas.fill(x, y + 1, width - 2, 16, PREVIEW_BACKGROUND);
		input.hit(canvas, "variantTray", x - 1, y, width, SLOT).scrollsList(this::scrollBy);

		List<StashLooks.LookView> variants = family.variants();

		for (int index = 0; index < variants.size(); index++) {
			StashLooks.LookView variant = variants.get(index);
			float slotX = x + index * SLOT;
			String hitId = LOOK_HIT_PREFIX + variant.kind().name() + ":" + variant.id();
			boolean worn = variant.id().equals(applied);
			// Variants fan in one after another when the tray opens.
			float enter = staggeredEnter("variantsEnter", index);

			// As a variant enters, its scale shrinks from 1.18 back to 1.
			drawLookIcon(variant, hitId, slotX, y + 1, enter, Mth.m_14179_(enter, LOOK_APPLIED_FROM, 1f),
				variant.owned(), variant.reward(), now);
			if (worn) canvas.outline(slotX - 1, y, SLOT, SLOT, HOVER_YELLOW, 1f);

			input.hit(canvas, hitId, slotX - 1, y, SLOT, SLOT)
				.scrollsList(this::scrollBy)
				.onClick(() -> pickLook(variant, hitId, slotX, y + 1, worn))
				.tooltip(() -> lookTooltip(variant, worn));
		}
	}

	/**
	 * A look's icon: the crate in that look, or a particle swatch; dimmed and
	 * padlocked when not owned, marked in the corner when it is a reward.
	 */
	private void drawLookIcon(StashLooks.LookView look, String hitId, float x, float y,
	                          float opacity, float scale,
	                          boolean owned, boolean reward, long now) {
		int shakeOffset = effects.shakeOffset(hitId, now);

		// An unowned look is drawn at 0.35 of the row's opacity.
		canvas.pushOpacity(opacity * (owned ? 1f : LOCKED_LOOK_ALPHA));
		if (look.kind() == StashLooks.Kind.MODEL) {
			ItemStack crate = VaultStashBlockItem.showingLook(
				new ItemStack(ModBlocks.VAULT_STASH),
				look.id(),
				look.tint()
			);

			// Scaled about the cell's centre.
			float size = LOOK_SWATCH_SIZE * scale;
			// Half the extra size moves the icon up and left so it grows about its centre; at
			// scale 1.18 the size is 18.88 and the offset 0.44.
			float offset = (size - LOOK_SWATCH_SIZE) / 2f;
			canvas.item(crate, x + shakeOffset - offset, y - offset, size);
		} else {
			drawParticleSwatch(look, x + shakeOffset, y);
		}
		canvas.popOpacity();

		// The padlock is drawn after the opacity is popped, so it is not dimmed.
		if (!owned) PixelGlyph.LOCK.draw(canvas.pixelPainter(), x, y,
			LOCKED_LOOK_RGB, ICON_SHADOW);

		if (reward) {
			// A 2 by 2 mark in the icon's top-right corner.
			canvas.fill(x + LOOK_SWATCH_SIZE - 2, y, 2, 2, DROP_MARK_RGB);
		}

		if (input.isHovered(hitId)) {
			canvas.fill(x, y, LOOK_SWATCH_SIZE, LOOK_SWATCH_SIZE, WHITE, HIGHLIGHT_ALPHA);
		}
	}

	/** A fixed dot pattern for a particle look, a dash for one without a trail. */
	private void drawParticleSwatch(StashLooks.LookView look, float x, float y) {
		if (look.trail().isEmpty()) {
			// A grey dash stands for a look without a trail.
			canvas.fill(x + 4, y + 7, 8, 1, 0x7A7A7A);
			return;
		}

		// The id's hash only picks which of the two alternating colourings the seven dots get, so
		// each look keeps the same pattern every frame.
		int seed = look.id().hashCode();
		int[][] points = {{3, 11}, {6, 6}, {9, 9}, {12, 4}, {11, 12}, {5, 2}, {13, 8}};
		
		for (int index = 0; index < points.length; index++) {
			int colour = ((index + seed) & 1) == 0 ? WHITE : GOLD;
			canvas.fill(x + points[index][0], y + points[index][1], 1, 1, colour);
		}
	}

	private static String kindLabel(StashLooks.Kind kind) {
		return kind == StashLooks.Kind.MODEL ? "Crate model" : "Crate particles";
	}

	private List<Component> familyTooltip(StashLooks.LookFamily family, String applied) {
		List<Component> lines = new ArrayList<>();
		int total = family.variants().size();
		int owned = family.ownedCount();
		boolean worn = family.contains(applied);

		lines.add(new TextComponent(family.name())
			.m_130940_(family.allRewards() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
		lines.add(new TextComponent(kindLabel(looksKind) + ", " + total + " variants")
			.m_130940_(ChatFormatting.GRAY));
		lines.add(new TooltipSeparator());
		lines.add(new TextComponent("Unlocked: ").m_130940_(ChatFormatting.GRAY)
			.m_7220_(new TextComponent(owned + " of " + total + " variants")
				.m_130940_(owned > 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
		if (worn) {
			lines.add(new TextComponent("On this crate: ").m_130940_(ChatFormatting.GRAY)
				.m_7220_(new TextComponent(family.shownVariant(applied).variant()).m_130940_(ChatFormatting.WHITE)));
		}
		// The hint matches what a click will do: pick a variant, put the family on, or just open
		// its tray.
		lines.add(new TextComponent(worn
			? "Pick a variant below"
			: owned > 0
				? "Click: put it on, then pick a variant below"
				: "Click: see its variants below").m_130940_(ChatFormatting.DARK_GRAY));
		return lines;
	}

	private List<Component> lookTooltip(StashLooks.LookView look, boolean worn) {
		List<Component> lines = new ArrayList<>();
		
		lines.add(new TextComponent(look.name())
			.m_130940_(look.reward() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
		
		String kind = look.hasVariant()
			? kindLabel(look.kind()) + ", " + look.variant() + " variant"
			: kindLabel(look.kind());
		lines.add(new TextComponent(kind).m_130940_(ChatFormatting.GRAY));
		lines.add(new TooltipSeparator());

		if (look.owned()) {
			lines.add(new TextComponent("Unlocked: ").m_130940_(ChatFormatting.GRAY)
				.m_7220_(new TextComponent(look.unlockText())
					.m_130940_(look.reward() ? ChatFormatting.AQUA : ChatFormatting.GREEN)));
		} else {
			lines.add(new TextComponent("Unlocks with ").m_130940_(ChatFormatting.GRAY)
				.m_7220_(new TextComponent(look.unlockText()).m_130940_(ChatFormatting.RED)));
		}
		if (worn) lines.add(new TextComponent("On this crate").m_130940_(ChatFormatting.GRAY));

		lines.add(new TextComponent(look.owned()
			? worn ? "Every crate keeps its own look" : "Click: put it on this crate"
			: "Hover shows it on the crate")
			.m_130940_(ChatFormatting.DARK_GRAY));
		return lines;
	}

	/**
	 * Opens the family's variant tray and picks its shown variant.
	 */
	private void pickFamily(StashLooks.LookFamily family, StashLooks.LookView shown, String hitId,
	                        float slotX, float y, boolean worn, boolean tray) {
		// The family is remembered by name, so shownFamily finds it again after the list is
		// rebuilt.
		pickedLookFamily = family.name();
		// The variants fan in only when the tray opens for another family.
		if (!tray) input.pulse("variantsEnter");

		// Then the shown variant is applied like a direct pick, so clicking an owned family puts
		// it on.
		pickLook(shown, hitId, slotX, y, worn);
	}

	/** Applies an owned look; a locked one shakes and is refused. */
	private void pickLook(StashLooks.LookView look, String hitId, float slotX, float y, boolean worn) {
		long now = input.now();

		// Refusals from the server pop above this cell.
		lastActionX = slotX + 8f;
		lastActionY = y - 3;

		if (!look.owned()) {
			effects.shake(hitId, now);
			pop("Locked", slotX + 8f, y - 3, RED, 8f, now);
			return;
		}

		// Clicking the look already on the crate sends nothing.
		if (worn) return;

		send(look.kind() == StashLooks.Kind.MODEL
			? ServerboundVaultStashActionMessage.Action.PICK_MODEL_LOOK
			: ServerboundVaultStashActionMessage.Action.PICK_PARTICLE_LOOK, look.id(), 0);

		// Applied pops without waiting for the server; a refusal, if one comes, pops at the
		// lastActionX and lastActionY set above.
		pop("Applied", slotX + 8f, y - 3, GREEN, 8f, now);
	}

	/**
	 * Shift-clicking a stash material in the inventory puts the stack into the stash.
	 */
	@Override
	protected void m_6597_(@Nullable Slot slot, int slotId, int button, @NotNull ClickType type) {
		// Only a quick move on a player slot that passes m_6657_ is considered.
		if (slot != null && type == ClickType.QUICK_MOVE && VaultStashContainer.isPlayerSlot(slotId)
			&& slot.m_6657_()) {
			ItemStack stack = slot.m_7993_();

			Optional<StashForm> form = StashCatalogue.get().formOf(stack);
			
			// Faceted foci that are not resolved yet also go into the stash.
			if (form.isPresent() || StashCatalogue.get().isUnresolvedFacetedFocus(stack)) {
				// slotId travels in the amount field.
				send(ServerboundVaultStashActionMessage.Action.PUT_STACK_FROM_SLOT, "", slotId);
				return;
			}
		}

		// Everything else, including quick moves of non-materials, takes the normal container
		// path.
		super.m_6597_(slot, slotId, button, type);
	}

	/**
	 * Wheel over a material in the inventory: up puts one into the stash, down pulls
	 * one back into the slot.
	 */
	public boolean scrollOverBag(double mouseX, double mouseY, double amount) {
		// f_97734_ is the slot this wheel turn acts on.
		Slot slot = f_97734_;

		// Returns false, leaving the wheel to others, unless that slot is a player slot holding a
		// stash material.
		if (slot == null || !VaultStashContainer.isPlayerSlot(slot.f_40219_) || !slot.m_6657_()
			|| !StashCatalogue.get().isMaterial(slot.m_7993_())) return false;

		lastActionX = slot.f_40220_ + 8;
		lastActionY = slot.f_40221_ - 2;

		// Pulling from the stash needs take rights; putting does not.
		if (amount < 0 && !sharing().canTake()) {
			pop("Needs Withdraw", lastActionX, lastActionY, RED, 8f, input.now());
			return true;
		}

		// A positive amount puts one from the slot, otherwise one is pulled into it; the slot
		// index rides in the amount field.
		send(
			amount > 0
				? ServerboundVaultStashActionMessage.Action.PUT_ONE_FROM_SLOT
				: ServerboundVaultStashActionMessage.Action.PULL_ONE_INTO_SLOT,
			"",
			slot.f_40219_
		);
		return true;
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double amount) {
		// The wheel over an inventory material is handled first.
		if (scrollOverBag(mouseX, mouseY, amount)) return true;

		String hoverId = input.hoverId();

		/*
		 * Shift + wheel over a grid cell: down takes one into the inventory, up puts
		 * one of that material from the inventory.
		 */
		if (Screen.m_96638_() && hoverId != null && hoverId.startsWith("cell:") && tab.showsGrid()) {
			// A cell hit id is cell: plus the entry id, which is then looked up as a form key.
			String key = hoverId.substring("cell:".length());
			Optional<StashForm> form = StashCatalogue.get().form(key);
			
			// An id that is not a form still consumes the wheel.
			if (form.isEmpty()) return true;

			// Wheel down takes one into the inventory, or refuses when the viewer cannot take.
			if (amount < 0) {
				if (sharing().canTake()) {
					send(ServerboundVaultStashActionMessage.Action.TAKE_TO_INVENTORY, form.get().key(), 1);
				} else {
					refuseTake(hoverId, input.now());
				}
				return true;

			}

			// Wheel up puts one from the first of the 36 player slots holding the same form; if
			// none matches, the wheel is still consumed.
			for (int slot = 0; slot < 36; slot++) {
				ItemStack stack = f_97732_.f_38839_.get(slot).m_7993_();

				if (StashCatalogue.get().formOf(stack).map(StashForm::key).orElse("")
					.equals(form.get().key())) {
					send(ServerboundVaultStashActionMessage.Action.PUT_ONE_FROM_SLOT, "", slot);
					return true;
				}
			}

			return true;
		}

		// Any other wheel turn goes to the superclass.
		return super.m_6050_(mouseX, mouseY, amount);
	}

	/** Typed characters go to a focused search field first. */
	@Override
	public boolean m_5534_(char character, int modifiers) {
		// The chain stops at the first field that takes the character; the superclass gets it only
		// when neither does.
		return search.charTyped(character)
			|| shareSearch.charTyped(character)
			|| super.m_5534_(character, modifiers);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Tab toggles the search field.
		if (keyCode == GLFW.GLFW_KEY_TAB) {
			// Tab is always consumed, on every tab.
			toggleSearchFromTab();
			return true;
		}

		// The search fields see keys before the superclass does.
		if (search.keyPressed(keyCode)) return true;
		if (shareSearch.keyPressed(keyCode)) return true;
		if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
		// Only letters and digits that the superclass left unhandled focus the search.
		if (!isTypedCharacterKey(keyCode)) return false;

		focusSearch();
		return true;
	}

	/**
	 * Leaves the focused search field, or focuses it with its text selected.
	 */
	private void toggleSearchFromTab() {
		// On the Share pane the share search is toggled; on every other tab the grid search is.
		OptionsTextField field = tab == Tab.SHARE ? shareSearch : search;
		if (field.isFocused()) {
			field.setFocused(false);
			return;
		}

		focusSearch();
		// The text is selected after focusing, so the next character replaces it.
		field.selectAll();
	}

	/**
	 * Focuses the share search on the Share pane, else the grid search on the All tab.
	 */
	private void focusSearch() {
		if (tab == Tab.SHARE) {
			shareSearch.setFocused(true);
			return;
		}

		// On a tab without the grid search, the screen switches to ALL first, since only there is
		// that field drawn.
		if (tab != Tab.ALL) {
			selectTab(Tab.ALL);
		}

		search.setFocused(true);
	}

	/** Letters and digits start a search. */
	private static boolean isTypedCharacterKey(int keyCode) {
		// GLFW numbers A to Z and 0 to 9 as contiguous ranges; keypad digits are not included.
		return keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z
			|| keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9;
	}

	@Override
	@NotNull
	public List<Component> m_96555_(@NotNull ItemStack stack) {
		List<Component> tooltip = new ArrayList<>(super.m_96555_(stack));

		// The hint is added only for the player slot f_97734_ when its stack is this very instance
		// (==) and is a stash material.
		if (f_97734_ != null && VaultStashContainer.isPlayerSlot(f_97734_.f_40219_)
			&& f_97734_.m_7993_() == stack && StashCatalogue.get().isMaterial(stack)) {
			tooltip.add(new TextComponent("Shift-click: into the stash").m_130940_(ChatFormatting.DARK_GRAY));
		}

		return tooltip;
	}
}
