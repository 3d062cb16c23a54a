/*
 * Shows and edits a magnet's keep list on the client. Every change is sent to the server as a
 * serverbound message; the reply arrives through receive, which stores the new view and rebuilds
 * the cached stacks. Each frame, drawWindow redraws the mode buttons, the recently voided grid,
 * the scrolling kept grid, the inventory slot backgrounds and the copy, paste and clear buttons.
 * Each action calls expectNotice before sending, so the notice text in the server's reply appears
 * beside the side button that started the request.
 */
package selnenor.vault.client.gui.screen.magnet;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.PixelGlyph;
import selnenor.vault.client.gui.screen.GhostItemDropScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasSideButtons;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.container.MagnetKeepListContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.MagnetItem;
import selnenor.vault.item.magnet.ClientMagnetMode;
import selnenor.vault.item.magnet.MagnetKeepListCode;
import selnenor.vault.item.magnet.MagnetKeepListView;
import selnenor.vault.network.message.ServerboundMagnetKeepListMessage;
import selnenor.vault.util.TextUtil;
import selnenor.vault.world.data.MagnetKeepListData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Screen for editing the magnet's keep list. Shows the magnet modes, the recently voided items and the
 * kept items, with side buttons to copy, paste and clear the list.
 */
public class MagnetKeepListScreen extends CanvasContainerScreen<MagnetKeepListContainer> implements GhostItemDropScreen {
	private static final int WINDOW_WIDTH = 184;
	private static final int WINDOW_HEIGHT = 256;
	/**
	 * Slot i sits at column i % 9 and row i / 9, 18 pixels apart. For example, i = 10 lands at x =
	 * 8 + 1 * 18 = 26 in the second row.
	 */
	private static final int GRID_X = 8;
	private static final int CELL = 18;
	private static final int COLUMNS = 9;

	private static final int TITLE_Y = 7;
	private static final int MODE_Y = 19;
	private static final int MODE_WIDTH = 54;
	private static final int MODE_GAP = 2;
	private static final int MODE_HEIGHT = 16;
	private static final int VOIDED_LABEL_Y = 41;
	private static final int VOIDED_GRID_Y = 51;
	/**
	 * Together with COLUMNS, at most 18 voided entries are drawn; any later entries are never
	 * shown.
	 */
	private static final int VOIDED_ROWS = 2;
	private static final int KEPT_LABEL_Y = 93;
	private static final int KEPT_GRID_Y = 103;
	/**
	 * Three visible rows hold 27 kept stacks; any further rows are reached by scrolling
	 * keptScroll.
	 */
	private static final int KEPT_ROWS_SHOWN = 3;
	private static final int SCROLLBAR_X = 173;
	private static final int INVENTORY_LABEL_Y = 163;
	private static final int SIDE_BUTTONS_TOP = 7;

	private static final int TITLE_RGB = 0x3F3F3F;
	private static final int HINT_RGB = 0x8A8A8A;
	private static final int KEPT_OUTLINE_RGB = 0x55FF55;
	private static final int COUNT_RGB = 0xFFFFFF;
	private static final int WHITE_RGB = 0xFFFFFF;
	private static final int GREEN_RGB = 0x55FF55;
	private static final int RED_RGB = 0xFF5555;

	private static final long OPEN_MS = 190L;
	/**
	 * Length of the pop animation that plays when an item joins the keep list; POP_GROWTH is the
	 * most the item grows on each side, in pixels.
	 */
	private static final long POP_MS = 320L;
	private static final float POP_GROWTH = 4.0F;
	/**
	 * Pulse keys are this prefix plus an item id, so drawPoppingItem finds the same pulse whether
	 * the item is drawn in the voided grid or the kept grid.
	 */
	private static final String KEPT_PULSE_PREFIX = "kept:";
	private static final String KEPT_AREA_ID = KEPT_PULSE_PREFIX + "area";
	private static final String COPY_ID = "side:copy";
	private static final String PASTE_ID = "side:paste";
	private static final String CLEAR_ID = "side:clear";

	private final OptionsWidgets widgets = new OptionsWidgets(this.canvas, this.input);
	private final CanvasSideButtons sideButtons = new CanvasSideButtons(this.canvas, this.input, this.effects, this.widgets);
	private final OptionsScroll keptScroll = new OptionsScroll();
	/**
	 * Makes Clear need two clicks; drawWindow disarms it whenever the cursor is off the clear
	 * button.
	 */
	private final CanvasClickTwice clickTwice = new CanvasClickTwice(this.input, "keep_list");

	/**
	 * Rebuilt only by showView. voidedCounts runs parallel to voidedStacks, index for index.
	 */
	private List<ItemStack> keptStacks = List.of();
	private List<ItemStack> voidedStacks = List.of();
	private List<Long> voidedCounts = List.of();
	/**
	 * Used for membership tests, the 256-entry limit and finding newly kept ids. It can hold ids
	 * that have no stack in keptStacks.
	 */
	private Set<ResourceLocation> keptItemIds = Set.of();
	/**
	 * Which side button, and in what colour, shows the notice in the next server reply.
	 * expectNotice sets these before each request.
	 */
	private String noticeButtonId = PASTE_ID;
	private int noticeRgb = WHITE_RGB;

	public MagnetKeepListScreen(MagnetKeepListContainer container, Inventory playerInventory, Component title) {
		super(container, playerInventory, title, WINDOW_WIDTH, WINDOW_HEIGHT);
		// The first view is shown without pulses, because pulses are only started by applyView.
		this.showView(container.view());
	}

	/**
	 * Applies a view received from the server to the open keep list screen, if there is one.
	 */
	public static void receive(MagnetKeepListView view, String notice) {
		// A reply that arrives when this screen is not the current one is dropped.
		if (Minecraft.m_91087_().f_91080_ instanceof MagnetKeepListScreen screen) {
			screen.applyView(view, notice);
		}
	}

	private void applyView(MagnetKeepListView view, String notice) {
		// The old set is kept before showView replaces it, so the loop below can compare the two.
		// For example, if {a} becomes {a, b}, only b pops.
		Set<ResourceLocation> keptBefore = this.keptItemIds;
		// Storing the view on f_97732_ lets copyCode encode the latest list, not the one from when
		// the screen opened.
		this.f_97732_.setView(view);
		this.showView(view);
		for (ResourceLocation itemId : this.keptItemIds) {
			if (!keptBefore.contains(itemId)) {
				this.input.pulse(KEPT_PULSE_PREFIX + itemId);
			}
		}
		// An empty notice shows nothing. Otherwise the notice goes to the button chosen by the
		// last expectNotice.
		if (!notice.isEmpty()) {
			this.sideButtons.note(this.noticeButtonId, notice, this.noticeRgb);
		}
	}

	private void showView(MagnetKeepListView view) {
		this.keptItemIds = view.keptItemIdSet();
		List<ItemStack> kept = new ArrayList<>();
		for (ResourceLocation itemId : view.keptItemIds()) {
			stackOf(itemId).ifPresent(kept::add);
		}
		List<ItemStack> voided = new ArrayList<>();
		List<Long> counts = new ArrayList<>();
		for (MagnetKeepListView.VoidedEntry entry : view.recentlyVoided()) {
			// A count is added only when its stack exists, so skipped ids drop out of both lists
			// together and the indexes stay aligned.
			stackOf(entry.itemId()).ifPresent(stack -> {
				voided.add(stack);
				counts.add(entry.count());
			});
		}
		this.keptStacks = List.copyOf(kept);
		this.voidedStacks = List.copyOf(voided);
		this.voidedCounts = List.copyOf(counts);
	}

	/**
	 * Returns empty for ids that MagnetKeepListData.isRealItem rejects or that the item registry
	 * does not resolve. Such ids still count in keptItemIds.
	 */
	private static Optional<ItemStack> stackOf(ResourceLocation itemId) {
		if (!MagnetKeepListData.isRealItem(itemId)) {
			return Optional.empty();
		}
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		return item == null ? Optional.empty() : Optional.of(new ItemStack(item));
	}

	@Override
	protected int fitWidth() {
		return CanvasStationFrame.fitWidth(WINDOW_WIDTH, 20);
	}

	@Override
	protected int fitHeight() {
		return CanvasStationFrame.fitHeight(WINDOW_HEIGHT);
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// The left edge uses fitWidth, but the top edge uses the plain WINDOW_HEIGHT.
		this.f_97735_ = CanvasStationFrame.windowLeft(this.f_96543_, this.fitWidth());
		this.f_97736_ = CanvasStationFrame.windowTop(this.f_96544_, WINDOW_HEIGHT);
	}

	@Override
	protected float openedShare(long now) {
		// The clamp keeps the eased opening value in 0..1, even where the easing curve overshoots.
		return Mth.m_14036_(this.openProgress(now, OPEN_MS, Easing.EASE_OUT_BACK), 0.0F, 1.0F);
	}

	@Override
	protected void drawWindow(long now) {
		// Leaving the clear button cancels an armed clear, so both clicks must happen without
		// moving away.
		if (!this.input.isHovered(CLEAR_ID)) {
			this.clickTwice.disarm();
		}
		this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0.0F, 0.0F, WINDOW_WIDTH, WINDOW_HEIGHT);
		this.canvas.text(this.f_96539_.getString(), GRID_X, TITLE_Y, TITLE_RGB, false);
		this.drawModes();
		this.drawRecentlyVoided(now);
		this.drawKeptItems(now);
		this.drawInventory();
		this.drawSideButtons(now);
	}

	private void drawModes() {
		// Empty when f_96541_ or its f_91074_ is null, or when MagnetItem.getMagnet finds nothing.
		// Without a magnet, every mode button is disabled and shows a red hint.
		Optional<ItemStack> magnet = Optional.ofNullable(this.f_96541_ == null ? null : this.f_96541_.f_91074_)
				.flatMap(player -> MagnetItem.getMagnet(player, MagnetItem.PickupState.values()));
		MagnetItem.PickupState[] modes = MagnetItem.PickupState.values();
		for (int i = 0; i < modes.length; i++) {
			MagnetItem.PickupState mode = modes[i];
			boolean selected = magnet.isPresent() && ClientMagnetMode.get() == mode;
			String label = new TranslatableComponent(mode.translateString()).getString();
			List<Component> tooltip = magnet.isPresent()
					? List.of(new TextComponent(label), new TranslatableComponent(mode.hintString()).m_130948_(style(HINT_RGB)))
					: List.of(new TextComponent(label), new TextComponent("Wear a magnet to pick a mode").m_130948_(style(RED_RGB)));
			// Buttons step 56 pixels apart: i = 0 starts at x 8, i = 1 at 64 and i = 2 at 120, so
			// the third button ends at 174.
			this.widgets.button("mode:" + mode.name(), label, GRID_X + i * (MODE_WIDTH + MODE_GAP), MODE_Y, MODE_WIDTH, MODE_HEIGHT)
					.selected(selected)
					.disabled(magnet.isEmpty())
					.tooltip(() -> tooltip)
					.onClick(() -> {
						OptionsWidgets.playClick();
						// Only the mode ordinal is sent. The highlight follows ClientMagnetMode,
						// not the click itself.
						ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.setMode(mode.ordinal()));
					})
					.draw();
		}
	}

	private void drawRecentlyVoided(long now) {
		this.canvas.text("Recently Voided", GRID_X, VOIDED_LABEL_Y, TITLE_RGB, false);
		this.drawSlotBackgrounds(GRID_X, VOIDED_GRID_Y, VOIDED_ROWS);
		for (int i = 0; i < Math.min(this.voidedStacks.size(), VOIDED_ROWS * COLUMNS); i++) {
			ItemStack stack = this.voidedStacks.get(i);
			float x = GRID_X + (i % COLUMNS) * CELL;
			float y = VOIDED_GRID_Y + (i / COLUMNS) * CELL;
			// Decided once per frame from keptItemIds, so the outline, the tooltip and the click
			// agree. Clicking an item that is already kept does nothing.
			boolean kept = this.keptItemIds.contains(stack.m_41720_().getRegistryName());
			String hitId = "voided:" + stack.m_41720_().getRegistryName();
			this.drawPoppingItem(stack, x, y);
			if (kept) {
				this.canvas.outline(x - 1.0F, y - 1.0F, 18.0F, 18.0F, KEPT_OUTLINE_RGB, 0.9F);
			}
			// The count is right-aligned at x + 17 on the lower half of the slot, shortened by
			// TextUtil.compactNumber.
			this.canvas.textRight(TextUtil.compactNumber(this.voidedCounts.get(i)), x + 17.0F, y + 9.0F, COUNT_RGB, true);
			this.hoverTooltips.showItem(hitId, stack);
			// The hit box starts one pixel up and left, matching the slot background that
			// drawSlotBackgrounds draws at gridX - 1.
			this.input.hit(this.canvas, hitId, x - 1.0F, y - 1.0F, 18.0F, 18.0F)
					.tooltip(() -> List.of(kept
							? new TextComponent("Kept").m_130948_(style(GREEN_RGB))
							: new TextComponent("Click to keep").m_130948_(style(GREEN_RGB))))
					.onClick(() -> {
						if (!kept) {
							this.keep(stack);
						}
					});
		}
	}

	private void drawKeptItems(long now) {
		this.canvas.text("Keep List", GRID_X, KEPT_LABEL_Y, TITLE_RGB, false);
		// The counter counts displayable stacks, not keptItemIds, so ids that don't resolve to a
		// stack are left out.
		this.canvas.textRight(this.keptStacks.size() + " / 256", 176.0F, KEPT_LABEL_Y, TITLE_RGB, false);
		// Rounds up to whole rows, with a minimum of three. For example, 28 stacks give (28 + 8) /
		// 9 = 4 rows, so maxScroll is (4 - 3) * 18 = 18.
		int rows = Math.max(KEPT_ROWS_SHOWN, (this.keptStacks.size() + COLUMNS - 1) / COLUMNS);
		float maxScroll = (rows - KEPT_ROWS_SHOWN) * CELL;
		this.keptScroll.update(maxScroll, this.input.deltaSeconds());
		// Rounds the scroll offset to the nearest row, so slots move one whole row at a time. A
		// shown offset of 10 gives round(0.56) = 1.
		int firstRow = Math.round(this.keptScroll.shown() / (float) CELL);
		// The shake moves only the drawn slots and items. The hit area below still uses the fixed
		// GRID_X.
		int gridX = GRID_X + this.effects.shakeOffset(KEPT_AREA_ID, now);
		this.drawSlotBackgrounds(gridX, KEPT_GRID_Y, KEPT_ROWS_SHOWN);
		// Clicking anywhere in the grid keeps the carried stack. Each scroll step moves the list
		// by one row (direction * CELL).
		this.input.hit(this.canvas, KEPT_AREA_ID, GRID_X - 1.0F, KEPT_GRID_Y - 1.0F, COLUMNS * CELL, KEPT_ROWS_SHOWN * CELL)
				.tooltip(() -> List.of(new TextComponent(this.f_97732_.m_142621_().m_41619_() ? "Drop an item here to keep it" : "Click to keep what you hold")))
				.onClick(this::keepCarried)
				.scrollsList(direction -> this.keptScroll.scrollBy(direction * CELL));
		for (int row = firstRow; row < firstRow + KEPT_ROWS_SHOWN; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				int index = row * COLUMNS + column;
				// Indexes only grow along a row, so once one passes the end the rest of that row
				// is empty too.
				if (index >= this.keptStacks.size()) {
					break;
				}
				ItemStack stack = this.keptStacks.get(index);
				float x = gridX + column * CELL;
				float y = KEPT_GRID_Y + (row - firstRow) * CELL;
				String hitId = "kept:" + stack.m_41720_().getRegistryName();
				this.drawPoppingItem(stack, x, y);
				this.hoverTooltips.showItem(hitId, stack);
				this.input.hit(this.canvas, hitId, x - 1.0F, y - 1.0F, 18.0F, 18.0F)
						.tooltip(() -> List.of(this.f_97732_.m_142621_().m_41619_()
								? new TextComponent("Click to stop keeping it").m_130948_(style(RED_RGB))
								: new TextComponent("Click to keep what you hold").m_130948_(style(GREEN_RGB))))
						.onClick(() -> {
							// When f_97732_.m_142621_().m_41619_() is true, the click drops the
							// item from the list; otherwise it keeps the carried stack.
							if (this.f_97732_.m_142621_().m_41619_()) {
								this.forget(stack);
							} else {
								this.keepCarried();
							}
						})
						.scrollsList(direction -> this.keptScroll.scrollBy(direction * CELL));
			}
		}
		this.widgets.slimScrollbar("kept:scroll", SCROLLBAR_X, KEPT_GRID_Y - 1.0F, KEPT_ROWS_SHOWN * CELL, maxScroll,
				this.keptScroll, CELL);
	}

	private void drawSideButtons(long now) {
		// Copy and Clear are enabled only when some kept stack is shown; Paste is always enabled.
		boolean hasKeptItems = !this.keptStacks.isEmpty();
		boolean clearArmed = this.clickTwice.isArmed(CLEAR_ID);
		List<CanvasSideButtons.SideButton> buttons = List.of(
				CanvasSideButtons.SideButton.art(COPY_ID, ScreenTextures.BUTTON_SKILL_ALTAR_COPY_TEXTURES, hasKeptItems, false,
						this::copyCode,
						List.of(colored("Copy keep list", WHITE_RGB), colored("Share it as a code", HINT_RGB))),
				CanvasSideButtons.SideButton.art(PASTE_ID, ScreenTextures.BUTTON_SKILL_ALTAR_IMPORT_TEXTURES, true, false,
						this::pasteCode,
						List.of(colored("Paste keep list", WHITE_RGB), colored("Adds the items from a copied code", HINT_RGB))),
				CanvasSideButtons.SideButton.glyph(CLEAR_ID, PixelGlyph.CLEAR, clearArmed ? RED_RGB : -1, hasKeptItems, this::clickClear,
						List.of(colored("Clear keep list", WHITE_RGB),
								colored(CanvasClickTwice.hint(clearArmed, "clear it"), RED_RGB))));
		// The buttons sit at x 186, just right of the 184-pixel window.
		this.sideButtons.draw(186.0F, SIDE_BUTTONS_TOP, buttons, now);
		if (clearArmed) {
			// Corners around the clear button, the third side button
			this.clickTwice.drawCorners(this.canvas, CLEAR_ID, 186.0F, 51.0F, CELL, CELL);
		}
	}

	private void drawInventory() {
		this.canvas.text("Inventory", GRID_X, INVENTORY_LABEL_Y, TITLE_RGB, false);
		// Three rows start at y 174 and the single row at y 232. The three rows end at 228,
		// leaving a 4-pixel gap above the last row.
		this.drawSlotBackgrounds(GRID_X, INVENTORY_LABEL_Y + 11, 3);
		this.drawSlotBackgrounds(GRID_X, INVENTORY_LABEL_Y + 69, 1);
	}

	private void drawSlotBackgrounds(int gridX, int gridY, int rows) {
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, gridX - 1 + column * CELL, gridY - 1 + row * CELL);
			}
		}
	}

	private void drawPoppingItem(ItemStack stack, float x, float y) {
		float progress = this.input.pulseProgress(KEPT_PULSE_PREFIX + stack.m_41720_().getRegistryName(), POP_MS);
		// A negative progress means there is no active pulse for this item. Progress 0 gives
		// growth 4, so the item is drawn 4 pixels up and left at size 24; progress 1 gives size
		// 16.
		float growth = progress >= 0.0F ? (1.0F - Easing.EASE_OUT_CUBIC.calc(progress)) * POP_GROWTH : 0.0F;
		this.canvas.item(stack, x - growth, y - growth, 16.0F + growth * 2.0F);
	}

	private void keep(ItemStack stack) {
		ResourceLocation itemId = stack.m_41720_().getRegistryName();
		if (itemId == null || stack.m_41619_()) {
			return;
		}
		// The 256 limit blocks only ids not yet kept, so keeping an id that is already listed
		// still sends. A refusal shakes the kept grid and shows "List full" on the clear button.
		if (this.keptItemIds.size() >= 256 && !this.keptItemIds.contains(itemId)) {
			this.effects.shake(KEPT_AREA_ID, this.input.now());
			this.sideButtons.refuse(CLEAR_ID, "List full", RED_RGB);
			return;
		}
		OptionsWidgets.playClick();
		// The server's reply to a keep request is shown in red beside the clear button.
		this.expectNotice(CLEAR_ID, RED_RGB);
		ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.keep(itemId.toString()));
	}

	private void keepCarried() {
		ItemStack carried = this.f_97732_.m_142621_();
		if (!carried.m_41619_()) {
			this.keep(carried);
		}
	}

	/**
	 * Calls no expectNotice, so any reply notice appears on whichever button was chosen last.
	 */
	private void forget(ItemStack stack) {
		ResourceLocation itemId = stack.m_41720_().getRegistryName();
		if (itemId != null) {
			OptionsWidgets.playClick();
			ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.forget(itemId.toString()));
		}
	}

	private void copyCode() {
		// Encodes keptItemIds from the container view, not keptStacks, so ids without a stack are
		// copied too.
		Minecraft.m_91087_().f_91068_.m_90911_(MagnetKeepListCode.encode(this.f_97732_.view().keptItemIds()));
		this.sideButtons.note(COPY_ID, "Copied", WHITE_RGB);
	}

	private void pasteCode() {
		// An invalid clipboard code is refused with the decoder's error, and nothing is sent.
		MagnetKeepListCode.Decoded decoded = MagnetKeepListCode.decode(Minecraft.m_91087_().f_91068_.m_90876_());
		if (!decoded.isValid()) {
			this.sideButtons.refuse(PASTE_ID, decoded.error(), RED_RGB);
			return;
		}
		this.expectNotice(PASTE_ID, WHITE_RGB);
		ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.importCode(decoded.itemIds()));
	}

	private void clickClear() {
		// armOrConfirm returns true only on the confirming second click; the first click just arms
		// it.
		if (this.clickTwice.armOrConfirm(CLEAR_ID)) {
			this.expectNotice(CLEAR_ID, WHITE_RGB);
			ModNetwork.sendToServer(ServerboundMagnetKeepListMessage.clear());
		}
	}

	/**
	 * Must run before the request is sent; otherwise applyView puts the reply notice on the
	 * previous button.
	 */
	private void expectNotice(String buttonId, int rgb) {
		this.noticeButtonId = buttonId;
		this.noticeRgb = rgb;
	}

	@Override
	public List<GhostItemDropScreen.DropArea> ghostItemDropAreas() {
		// The drop area is in screen coordinates, so the window offsets are added. It covers the
		// same rectangle as the kept grid's hit area.
		Rect2i keptGrid = new Rect2i(this.f_97735_ + GRID_X - 1, this.f_97736_ + KEPT_GRID_Y - 1, COLUMNS * CELL, KEPT_ROWS_SHOWN * CELL);
		return List.of(new GhostItemDropScreen.DropArea(keptGrid, this::keep));
	}

	/** Shift-clicking an item in one of the first 36 slots keeps it instead of moving it. */
	@Override
	protected void m_6597_(@Nullable Slot slot, int slotId, int button, ClickType type) {
		// Clicks on other slots, clicks of other types, and clicks when slot.m_6657_() is false
		// all go to the default handling.
		boolean bagSlot = slot != null && slot.f_40219_ < 36;
		// Returning here means super is not called, so the item stays where it is.
		if (type == ClickType.QUICK_MOVE && bagSlot && slot.m_6657_()) {
			this.keep(slot.m_7993_());
			return;
		}
		super.m_6597_(slot, slotId, button, type);
	}

	private static Component colored(String text, int rgb) {
		return new TextComponent(text).m_130948_(style(rgb));
	}

	/**
	 * Builds a style from Style.f_131099_ with the given colour, shared by all coloured tooltip
	 * and side-button lines.
	 */
	private static Style style(int rgb) {
		return Style.f_131099_.m_178520_(rgb);
	}
}
