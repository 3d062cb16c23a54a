/*
 * Draws the options menu each frame in an immediate-mode style and turns clicks, wheel turns and
 * keys into page changes. Drawing registers hit regions with the shared input object, and later
 * events resolve against them. The constructor builds one stored page per client tab; each frame
 * currentPage() chooses between world rules, the top subview, search results and the selected tab,
 * in that order. drawList also rebuilds the row list that arrow-key navigation walks. The pickers,
 * subviews, search text and rules flag form a stack of states that Esc unwinds one step at a time.
 * Changed options are saved in m_7861_.
 */
package selnenor.vault.client.gui.screen.options;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.VaultSoundOptions;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.pickupnotifier.PickupCategories;
import selnenor.vault.client.gui.screen.options.entry.ColourEntry;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionsCatalogue;
import selnenor.vault.client.gui.screen.options.page.EntriesTabPage;
import selnenor.vault.client.gui.screen.options.page.OptionsPage;
import selnenor.vault.client.gui.screen.options.page.PatreonPage;
import selnenor.vault.client.gui.screen.options.page.PickupsPage;
import selnenor.vault.client.gui.screen.options.page.ResettablePage;
import selnenor.vault.client.gui.screen.options.page.SearchPage;
import selnenor.vault.client.gui.screen.options.page.SoundsPage;
import selnenor.vault.client.gui.screen.options.page.WorldRulesPage;
import selnenor.vault.client.gui.screen.options.preview.CombatPreviews;
import selnenor.vault.client.gui.screen.options.row.OptionsRow;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsTextField;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.options.VaultOptionsRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * The player's options menu: the tab column out on the left, the window below it, and the scroll
 * list, drawn through {@link OptionsCanvas}.
 *
 * <p>The page on screen is a client tab's entries, the world rules, a subview, or search results.
 * Each page brings its own title, scroll key and rows.
 */
public class VaultOptionsMenuScreen extends AbstractElementScreen implements OptionsMenu {

	// --- Layout -------------------------------------------------------------------------------

	private static final int MAX_WINDOW_WIDTH = 360;
	private static final int MAX_WINDOW_HEIGHT = 262;
	/**
	 * Taken off the screen width before capping, so the window leaves room beside it for the tab
	 * column.
	 */
	private static final int SIDE_ROOM = 70;
	private static final int TABS_OFFSET_X = 12;
	private static final int TAB_WIDTH = 24;
	private static final int TAB_HEIGHT = 28;
	private static final int TAB_SELECTED_OVERHANG = 4;
	private static final int TAB_TOP = 6;
	/**
	 * Each tab starts this many pixels to the right and eases left to its place while the menu
	 * opens.
	 */
	private static final int TAB_SLIDE_PIXELS = 10;
	private static final int SEARCH_WIDTH = 108;
	private static final int TITLE_HEIGHT = 20;
	private static final int FOOTER_HEIGHT = 29;
	private static final int TOOLTIP_WRAP_WIDTH = 190;
	/**
	 * Pixels the list moves per wheel notch; only the wheel's sign is passed down, so every notch
	 * is the same size.
	 */
	private static final int LIST_SCROLL_STEP = 22;
	/**
	 * Each row starts this many pixels lower and rises into place as it fades in.
	 */
	private static final int ROW_SLIDE_PIXELS = 6;
	private static final int TOAST_HEIGHT = 22;

	/**
	 * Colour of the "Default" and "Was called" detail lines in entry tooltips.
	 */
	private static final int DETAIL_GREY = 0x8C8C8C;

	// --- Services, shared with page implementations --------------------------------------------

	private final OptionsCanvas canvas = new OptionsCanvas();
	private final OptionsInput input = new OptionsInput();
	private final OptionsWidgets widgets = new OptionsWidgets(this.canvas, this.input);

	// --- State ---------------------------------------------------------------------------------

	private static OptionsMenuTab rememberedTab = OptionsMenuTab.GEAR;

	/**
	 * Screen restored by m_7379_; it may be null.
	 */
	@Nullable
	private final Screen lastScreen;

	/**
	 * One list shared by every EntriesTabPage, the PickupsPage and each SearchPage built from it.
	 */
	private final List<OptionEntry> clientEntries = OptionsCatalogue.clientEntries();
	private final CombatPreviews combatPreviews = new CombatPreviews();

	/** One stateful page per client tab, built once in the constructor. */
	private final Map<OptionsMenuTab, OptionsPage> tabPages = new EnumMap<>(OptionsMenuTab.class);

	/**
	 * Keyed by a page's scroll key and created lazily in scroll(), so each page keeps its position
	 * when the user switches away and back.
	 */
	private final Map<String, OptionsScroll> scrolls = new HashMap<>();
	/**
	 * Time each conditional entry last began showing; drawList uses it to animate rows that appear
	 * while the page is already open.
	 */
	private final Map<String, Long> conditionalShownAtMs = new HashMap<>();
	/**
	 * Stack of opened subviews; only the top one is shown, and tab switches, search edits and
	 * opening the rules all clear it.
	 */
	private final Deque<OptionsPage> subviews = new ArrayDeque<>();

	/**
	 * Every edit calls onSearchChanged, which drops subviews and resets the search scroll.
	 */
	private final OptionsTextField search = new OptionsTextField("", 40, this::onSearchChanged);

	/** Rebuilt every frame by the list render: the page's entry rows, for keyboard focus. */
	private final List<VisibleEntry> visibleEntries = new ArrayList<>();
	/**
	 * Conditional entry ids drawn in the previous frame; an id missing here but drawn now counts
	 * as newly shown.
	 */
	private Set<String> shownConditionalIds = new HashSet<>();

	/**
	 * Receives typed characters and key presses; focusTextField unfocuses the old field before
	 * focusing a new one, so at most one holds focus through it.
	 */
	@Nullable
	private OptionsTextField focusedField;

	/** The selected client tab. */
	private OptionsMenuTab tab;
	/**
	 * When true, the world-rules page wins over subviews and search, and the tab column shows the
	 * rules tabs.
	 */
	private boolean showingRules;
	/** The selected world-rules tab. */
	private WorldRulesTab rulesTab = WorldRulesTab.GENERAL;
	/**
	 * Null until rules() first runs, then cached for the life of this screen.
	 */
	@Nullable
	private WorldRules worldRules;
	/** The entries of the loaded world rules. */
	private List<OptionEntry> ruleEntries = List.of();

	/**
	 * Guard so the opening timestamps are set on the first m_7856_ call only and later calls don't
	 * replay the opening animation.
	 */
	private boolean initialised;
	/**
	 * Start of the window's scale and fade and of the staggered tab slide-in.
	 */
	private long openedAtMs;
	/**
	 * Reset on every page change; row fade-in staggers are measured from it.
	 */
	private long pageShownAtMs;

	/** The entry selected by the arrow keys. */
	@Nullable
	private OptionEntry keyboardFocus;

	/**
	 * Drawn over the whole menu; while it is open tooltips are suppressed, and a page change or
	 * Esc closes it.
	 */
	@Nullable
	private ColourPicker colourPicker;
	/**
	 * At most one toast; a new one replaces it and drawToast clears it once it expires.
	 */
	@Nullable
	private Toast toast;

	/**
	 * Rewritten by each drawList from the content width; 300 only holds until the first frame is
	 * drawn.
	 */
	private int rowWidth = 300;

	/** One showing row of a page, in content coordinates. */
	private record VisibleEntry(OptionEntry entry, int top, int height) {}

	/**
	 * Opens on the tab last selected in any instance, because rememberedTab is static and updated
	 * by selectTab.
	 */
	public VaultOptionsMenuScreen(@Nullable Screen lastScreen) {
		this(lastScreen, rememberedTab);
	}

	/**
	 * Every client tab first gets an EntriesTabPage; PICKUPS and SOUNDS are then overwritten with
	 * their own pages, so these puts must stay after the loop.
	 */
	public VaultOptionsMenuScreen(@Nullable Screen lastScreen, OptionsMenuTab tab) {
		super(new TextComponent("Vault Hunters Options"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
		this.lastScreen = lastScreen;
		this.tab = tab;
		for (OptionsMenuTab menuTab : OptionsMenuTab.values()) this.tabPages.put(menuTab, new EntriesTabPage(menuTab, this.clientEntries, this.combatPreviews));
		this.tabPages.put(OptionsMenuTab.PICKUPS, new PickupsPage(this.clientEntries));
		this.tabPages.put(OptionsMenuTab.SOUNDS, new SoundsPage());
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		if (!this.initialised) {
			this.initialised = true;
			// Both clocks start together, so the first page's rows stagger from the moment the
			// menu opens.
			this.openedAtMs = this.input.now();
			this.pageShownAtMs = this.openedAtMs;
		}
	}

	// --- OptionsMenu ---------------------------------------------------------------------------

	@Override public OptionsCanvas canvas() { return this.canvas; }
	@Override public OptionsInput input() { return this.input; }
	@Override public OptionsWidgets widgets() { return this.widgets; }

	@Override
	public int rowWidth() {
		return this.rowWidth;
	}

	/**
	 * Always pulses the control's value animation; the "changed" pulse fires only when the changed
	 * state flipped, for example when a value is stepped back onto its default.
	 */
	@Override
	public void onEntryChanged(OptionEntry entry, boolean wasChanged) {
		this.input.pulse(OptionsWidgets.valueKey("ctl:" + entry.id()));
		if (wasChanged != entry.isChanged()) this.input.pulse("changed:" + entry.id());
	}

	@Override
	public boolean isKeyboardFocused(OptionEntry entry) {
		// Identity comparison, so only the exact entry object chosen by the arrow keys counts.
		return entry == this.keyboardFocus;
	}

	/**
	 * Builds the label in white, then the wrapped description and any cycle-choice lines in grey;
	 * entries without a value stop there, while the others get a separator, the default, any
	 * former label and a reset hint shown only when the value differs and editing is allowed.
	 */
	@Override
	public List<Component> entryTooltip(OptionEntry entry, boolean readOnly) {
		List<Component> lines = new ArrayList<>();
		lines.add(new TextComponent(entry.label()).m_130940_(ChatFormatting.WHITE));
		if (!entry.description().isEmpty()) lines.addAll(UIHelper.wrapToTooltipLines(entry.description(), TOOLTIP_WRAP_WIDTH, ChatFormatting.GRAY));
		// The pattern variable is scoped to each statement, so the next line can bind the same
		// name again.
		if (entry instanceof CycleEntry<?> cycle && cycle.currentChoice().description() != null) lines.addAll(UIHelper.wrapToTooltipLines(cycle.currentChoice().label() + ": " + cycle.currentChoice().description(), TOOLTIP_WRAP_WIDTH, ChatFormatting.GRAY));
		if (entry instanceof CycleEntry<?> cycle && cycle.currentChoice().tooltipLine() != null) lines.addAll(UIHelper.wrapToTooltipLines(cycle.currentChoice().tooltipLine(), TOOLTIP_WRAP_WIDTH, ChatFormatting.GRAY));
		if (!entry.hasValue()) return lines;

		Style detail = Style.f_131099_.m_131148_(TextColor.m_131266_(DETAIL_GREY));
		lines.add(new TooltipSeparator());
		lines.add(new TextComponent("Default: " + entry.defaultText()).m_130948_(detail));
		if (entry.formerLabel() != null) lines.add(new TextComponent("Was called: " + entry.formerLabel()).m_130948_(detail));
		if (entry.isChanged() && !readOnly) lines.add(new TextComponent("Right-click to reset").m_130940_(ChatFormatting.YELLOW));
		return lines;
	}

	@Override
	public void openColourPicker(ColourEntry entry, float anchorX, float anchorY) {
		// Converted to screen coordinates because the picker is drawn after the window's scaled
		// pose has been popped.
		OptionsCanvas.Rect anchor = this.canvas.toScreen(anchorX, anchorY, 0, 0);
		this.colourPicker = new ColourPicker(entry, anchor.x(), anchor.y(), this.input.now());
	}

	@Override
	public void openSubview(OptionsPage page) {
		// The new page's scroll is reset, so a subview always opens at its top even if it was
		// visited before.
		this.subviews.push(page);
		this.scroll(page.scrollKey()).reset();
		onPageChanged();
	}

	@Override
	public void closeSubview() {
		// Closing with no subview open does nothing.
		if (this.subviews.isEmpty()) return;
		this.subviews.pop();
		onPageChanged();
	}

	@Override
	public void selectTab(OptionsMenuTab tab) {
		// Computed before any state changes: clicking the tab already shown, with no subview,
		// search or rules, skips onPageChanged and keeps keyboard focus, the picker and the row
		// animation as they are.
		boolean sameTab = this.tab == tab && this.subviews.isEmpty() && this.search.value().isEmpty() && !this.showingRules;
		this.tab = tab;
		rememberedTab = tab;
		this.showingRules = false;
		this.subviews.clear();
		this.search.setValue("");
		if (!sameTab) onPageChanged();
	}

	@Override
	public void showToast(String message, @Nullable Runnable undo) {
		// Replaces any toast still showing, and its undo with it.
		this.toast = new Toast(message, undo, this.input.now());
	}

	// --- World and text-field focus ------------------------------------------------------------

	@Override
	public boolean isWorldOpen() {
		// A world counts as open when the client's level field is non-null.
		return Minecraft.m_91087_().f_91073_ != null;
	}

	@Override
	public void focusTextField(@Nullable OptionsTextField field) {
		// Passing null just unfocuses the current field.
		if (this.focusedField != null && this.focusedField != field) this.focusedField.setFocused(false);
		this.focusedField = field;
		if (field != null) field.setFocused(true);
	}

	// --- Page switching ------------------------------------------------------------------------

	/** What's on screen this frame: rules, a subview, search results, or the active tab. */
	private OptionsPage currentPage() {
		// Rules and search pages are built fresh on each call, while tab pages and subviews are
		// stored objects that keep their own state.
		if (this.showingRules) return new WorldRulesPage(this.rulesTab, rules(), this.ruleEntries);
		if (!this.subviews.isEmpty()) return this.subviews.peek();
		if (!this.search.value().isBlank()) {
			return new SearchPage(this.clientEntries, this.tabPages::get, this.search.value());
		}
		return this.tabPages.get(this.tab);
	}

	/** The open world's rules, loaded on first use. */
	private WorldRules rules() {
		if (this.worldRules == null) {
			// The entries are taken at the same moment, so ruleEntries stays empty until the rules
			// are first needed.
			this.worldRules = WorldRules.load();
			this.ruleEntries = this.worldRules.entries();
		}
		return this.worldRules;
	}

	private OptionsScroll scroll(String key) {
		// A missing key gets a new scroll, so an unseen page starts at the top.
		return this.scrolls.computeIfAbsent(key, key2 -> new OptionsScroll());
	}

	/**
	 * Search keeps focus if it already had it; any other text field loses focus.
	 */
	private void onPageChanged() {
		this.pageShownAtMs = this.input.now();
		this.keyboardFocus = null;
		this.colourPicker = null;
		focusTextField(this.focusedField == this.search ? this.search : null);
	}

	/**
	 * Unlike onPageChanged, this leaves text-field focus alone so typing continues, and the colour
	 * picker stays as it is.
	 */
	private void onSearchChanged(String query) {
		this.subviews.clear();
		scroll("search").reset();
		this.pageShownAtMs = this.input.now();
		this.keyboardFocus = null;
	}

	private void openRules() {
		this.showingRules = true;
		// Subviews and search are cleared, so leaving the rules returns straight to the selected
		// tab page.
		this.subviews.clear();
		this.search.setValue("");
		onPageChanged();
	}

	private void leaveRules() {
		this.showingRules = false;
		onPageChanged();
	}

	private boolean tabHasChanges(OptionsMenuTab menuTab) {
		// Only pages that are ResettablePage can report changes; any other page gives false.
		return this.tabPages.get(menuTab) instanceof ResettablePage resettable && resettable.hasChanges();
	}

	// --- Geometry ------------------------------------------------------------------------------

	/** The window and its content area, centred by the tab column and side room. */
	private record Layout(int x, int y, int width, int height, int contentX, int contentY, int contentWidth, int contentHeight) {}

	/**
	 * For a 427x240 screen the width is min(360, 357) = 357 and the height min(262, 230) = 230; x
	 * = round(70 / 2) + 12 = 47, y = 5, content 328x181 at (54, 25).
	 */
	private Layout layout() {
		int width = Math.min(MAX_WINDOW_WIDTH, this.f_96543_ - SIDE_ROOM);
		int height = Math.min(MAX_WINDOW_HEIGHT, this.f_96544_ - 10);
		int x = Math.round((this.f_96543_ - width) / 2F) + TABS_OFFSET_X;
		int y = Math.round((this.f_96544_ - height) / 2F);
		int contentWidth = width - 14 - 15;
		int contentHeight = height - TITLE_HEIGHT - FOOTER_HEIGHT;
		return new Layout(x, y, width, height, x + 7, y + TITLE_HEIGHT, contentWidth, contentHeight);
	}

	// --- Rendering -----------------------------------------------------------------------------

	@Override
	public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
		// Background first, then both renderers and the input open a frame, so the hit regions
		// registered while drawing belong to this frame.
		this.m_7333_(poseStack);
		this.elementRenderer.beginFrame();
		this.canvas.beginFrame(this.elementRenderer, poseStack);
		this.input.beginFrame(mouseX, mouseY);

		drawMenu(layout());
		// Drawn after the menu so it sits on top, and given the full screen size.
		if (this.colourPicker != null) this.colourPicker.draw(this, this.f_96543_, this.f_96544_, this::closeColourPicker);

		this.canvas.endFrame();
		this.elementRenderer.endFrame();
		this.input.endFrame();

		// The tooltip is drawn after the frames end, so it appears above everything, including the
		// picker.
		drawTooltip(poseStack, mouseX, mouseY);
	}

	private void closeColourPicker() {
		this.colourPicker = null;
	}

	private void drawMenu(Layout layout) {
		long now = this.input.now();
		// Opening progress rises from 0 to 1 over 190 ms with an ease-out cubic, driving both the
		// scale and the opacity.
		float opened = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((now - this.openedAtMs) / 190F, 0, 1));
		PoseStack pose = this.canvas.pose();
		pose.m_85836_();
		// The scale grows from 0.965 to about 1 around the window centre, so the window seems to
		// open outward.
		float scale = 0.965F + 0.035000026F * opened;
		float centerX = layout.x + layout.width / 2F;
		float centerY = layout.y + layout.height / 2F;
		pose.m_85837_(centerX, centerY, 0);
		pose.m_85841_(scale, scale, 1);
		pose.m_85837_(-centerX, -centerY, 0);
		this.canvas.pushOpacity(opened);

		// Unselected tabs are drawn before the window background so the window covers their inner
		// edge; the active tab is drawn after so it overlaps the window.
		MenuTab[] tabs = this.showingRules ? WorldRulesTab.values() : OptionsMenuTab.values();
		// While searching no client tab is marked active.
		MenuTab activeTab = this.showingRules ? this.rulesTab : isSearching() ? null : this.tab;
		for (int i = 0; i < tabs.length; i++) if (tabs[i] != activeTab) drawTab(layout, tabs[i], i, false);
		this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, layout.x, layout.y, layout.width, layout.height);
		for (int i = 0; i < tabs.length; i++) if (tabs[i] == activeTab) drawTab(layout, tabs[i], i, true);
		this.input.hit(this.canvas, "window", layout.x, layout.y, layout.width, layout.height);

		// The page is resolved once and the same instance is given to both the title bar and the
		// list.
		OptionsPage page = currentPage();
		drawTitleBar(layout, page);
		drawList(layout, page);
		drawFooter(layout);
		drawToast(layout);

		this.canvas.popOpacity();
		pose.m_85849_();
	}

	private boolean isSearching() {
		return !this.showingRules && !this.search.value().isBlank();
	}

	/**
	 * Tab i starts moving 34 ms later than tab i-1 and settles over 220 ms with an ease-out-back;
	 * tab 2, for example, starts at 68 ms and slides from 10 px to 0.
	 */
	private void drawTab(Layout layout, MenuTab menuTab, int index, boolean selected) {
		long now = this.input.now();
		float tabX = layout.x - TAB_WIDTH;
		float tabY = layout.y + TAB_TOP + index * TAB_HEIGHT;
		float slideIn = Easing.EASE_OUT_BACK.calc(Mth.m_14036_((now - this.openedAtMs - index * 34L) / 220F, 0, 1));
		float slide = Math.round((1.0f - slideIn) * TAB_SLIDE_PIXELS);

		String key = (this.showingRules ? "rules:" : "tab:") + menuTab.name();
		// The spring lets a tab keep the selected texture until reach drops below 0.5; at reach 1
		// it juts 4 px further left, and at 0.5 the shift is back to 2 px.
		float reach = this.input.spring("reach:" + key, selected ? 1 : 0, 20);
		boolean hovered = this.input.isHovered(key);
		if (selected || reach > 0.5F) this.canvas.sprite(ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED, tabX - TAB_SELECTED_OVERHANG + slide + Math.round((1 - reach) * TAB_SELECTED_OVERHANG), tabY);
		else this.canvas.sprite(hovered ? ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED : ScreenTextures.TAB_BACKGROUND_LEFT, tabX + slide + (hovered ? -1 : 0), tabY);
		// The lift is rounded, so the icon moves left by whole pixels as the spring follows the
		// hover.
		float hoverLift = this.input.spring("tabhover:" + key, hovered ? 1 : 0, 24);
		this.canvas.sprite(menuTab.icon(), tabX + 6 + slide - Math.round(hoverLift), tabY + 6, 16, 16);

		// Only client tabs show the yellow changed dot; rules tabs never do.
		boolean changed = (menuTab instanceof OptionsMenuTab clientTab) && tabHasChanges(clientTab);
		if (changed) this.canvas.fill(tabX + 3 + slide, tabY + 3, 2, 2, 0xFFFF55);

		int overhang = selected ? TAB_SELECTED_OVERHANG : 0;
		// The hit box of the selected tab is widened by its overhang so the part that juts out is
		// clickable too.
		this.input.hit(this.canvas, key, tabX - overhang, tabY, TAB_WIDTH + overhang, TAB_HEIGHT)
				.onClick(() -> {
					OptionsWidgets.playClick();
					// A rules tab click always counts as a page change, even on the tab already
					// shown; client tabs go through selectTab.
					if (menuTab instanceof WorldRulesTab ruleTab) {
						this.rulesTab = ruleTab;
						onPageChanged();
					} else if (menuTab instanceof OptionsMenuTab clientTab) selectTab(clientTab);
				})
				.tooltip(() -> changed
						? List.of(new TextComponent(menuTab.displayName()), new TextComponent("Has changed settings").m_130940_(ChatFormatting.YELLOW))
						: List.of(new TextComponent(menuTab.displayName())));
	}

	private void drawTitleBar(Layout layout, OptionsPage page) {
		float titleX = layout.x + 8;
		// The back arrow is only drawn for subviews outside the rules view, and it moves the title
		// 9 px right.
		if (!this.subviews.isEmpty() && !this.showingRules) {
			String backId = "title:back";
			this.canvas.text("<", layout.x + 8, layout.y + 7, this.input.isHovered(backId) ? 0xFFAA00 : 0x3F3F3F, false);
			this.input.hit(this.canvas, backId, layout.x + 6, layout.y + 5, 10, 12)
					.onClick(() -> { OptionsWidgets.playClick(); closeSubview(); })
					.tooltip(() -> List.of(new TextComponent("Back")));
			titleX = layout.x + 17;
		}

		int searchWidth = this.showingRules ? 0 : SEARCH_WIDTH;
		// With a 357 px window, the search box and no back arrow, the title gets 357 - 24 - 108 -
		// 8 = 217 px before fitText shortens it.
		int titleRoom = Math.round(layout.width - 24 - searchWidth - (titleX - layout.x));
		this.canvas.text(this.canvas.fitText(page.title(), titleRoom), titleX, layout.y + 7, 0x3F3F3F, false);
		if (searchWidth > 0) this.widgets.textField("search", this.search, "Search...", layout.x + layout.width - 8 - searchWidth, layout.y + 4, searchWidth, 13, () -> focusTextField(this.search));
	}

	/**
	 * A first pass measures every row to find the content height and scroll limit; a second pass
	 * draws, inside a clip, only the rows that overlap the view.
	 */
	private void drawList(Layout layout, OptionsPage page) {
		this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, layout.contentX, layout.contentY, layout.contentWidth, layout.contentHeight);
		this.rowWidth = layout.contentWidth - 4;

		List<OptionsRow> rows = page.rows(this);
		int[] heights = new int[rows.size()];
		// With rows of 20 and 22 px the total is 48; against a 179 px view the scroll limit is
		// max(0, -131) = 0.
		int total = 6; // leading
		for (int i = 0; i < rows.size(); i++) {
			heights[i] = rows.get(i).height(this);
			total += heights[i];
		}
		int viewHeight = layout.contentHeight - 2;
		OptionsScroll scroll = scroll(page.scrollKey());
		scroll.update(Math.max(0, total - viewHeight), this.input.deltaSeconds());

		this.canvas.pushClip(layout.contentX + 1, layout.contentY + 1, layout.contentWidth - 2, layout.contentHeight - 2);
		// A wheel notch over the content scrolls 22 px in its direction.
		this.input.hit(this.canvas, "content", layout.contentX, layout.contentY, layout.contentWidth, layout.contentHeight)
				.scrollsList(direction -> scroll.scrollBy(direction * LIST_SCROLL_STEP));

		long now = this.input.now();
		long sinceShown = now - this.pageShownAtMs;
		Set<String> shownConditional = new HashSet<>();
		this.visibleEntries.clear();
		float rowX = layout.contentX + 2;
		// Rows start 3 px below the content top, shifted up by the rounded scroll position.
		float rowY = layout.contentY + 3 - Math.round(scroll.shown());
		int offset = 0;
		PoseStack pose = this.canvas.pose();
		for (int i = 0; i < rows.size(); i++) {
			OptionsRow row = rows.get(i);
			int height = heights[i];
			OptionEntry entry = row.entry();
			if (entry != null) {
				// Every entry row is recorded, even off-screen ones, so the arrow keys can reach
				// rows outside the view.
				this.visibleEntries.add(new VisibleEntry(entry, offset, height));
				if (entry.isConditional()) {
					shownConditional.add(entry.id());
					// The timestamp is only written when the entry wasn't drawn last frame, so it
					// marks when the entry reappeared.
					if (!this.shownConditionalIds.contains(entry.id())) this.conditionalShownAtMs.put(entry.id(), now);
				}
			}
			offset += height;
			// Rows outside the view are skipped but still advance rowY, keeping later rows in
			// place.
			if (rowY + height < layout.contentY || rowY > layout.contentY + layout.contentHeight) { rowY += height; continue; }
			// Each row waits 14 ms longer than the previous one; row 10 starts its 170 ms fade at
			// 140 ms.
			long appearedFor = sinceShown - i * 14L;
			if (entry != null && entry.isConditional()) {
				long shownAt = this.conditionalShownAtMs.getOrDefault(entry.id(), 0L);
				// A conditional row that appeared after the page was shown animates from its own
				// appearance, not from the page's stagger.
				if (shownAt > this.pageShownAtMs) appearedFor = now - shownAt;
			}
			float appear = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(appearedFor / 170F, 0, 1));
			this.canvas.pushOpacity(appear);
			pose.m_85836_();
			pose.m_85837_(0, Math.round((1 - appear) * ROW_SLIDE_PIXELS), 0);
			row.draw(this, rowX, rowY, this.rowWidth, height);
			pose.m_85849_();
			this.canvas.popOpacity();
			rowY += height;
		}
		// Swapped in whole, so entries that were hidden this frame count as new when they return.
		this.shownConditionalIds = shownConditional;
		this.canvas.popClip();

		// The scrollbar is keyed by page so its drag state follows the page like the scroll does.
		this.widgets.scrollbar("scrollbar:" + page.scrollKey(), layout.x + layout.width - 7 - 14, layout.contentY, layout.contentHeight, total, viewHeight, scroll);
	}

	private void drawFooter(Layout layout) {
		float footerY = layout.y + layout.height - 26;
		int buttonHeight = 20;

		if (this.showingRules) {
			this.widgets.button("footer:back", "Back", layout.x + 7, footerY, 56, buttonHeight)
					.onClick(this::leaveRules).draw();
		} else if (!this.subviews.isEmpty()) {
			this.widgets.button("footer:back", "Back", layout.x + 7, footerY, 56, buttonHeight)
					.onClick(this::closeSubview).draw();
		} else {
			// Searching, or a tab whose page can't reset, leaves nothing to reset, which disables
			// the button.
			ResettablePage resettable = !isSearching() && this.tabPages.get(this.tab) instanceof ResettablePage page ? page : null;
			boolean canReset = resettable != null && resettable.hasChanges();
			// resetAll's result becomes the toast's undo action.
			this.widgets.button("footer:reset", "Reset Page", layout.x + 7, footerY, 70, buttonHeight)
					.tint(VaultButtonTint.DANGER).disabled(!canReset)
					.onClick(() -> { if (resettable != null) showToast("Page reset.", resettable.resetAll()); })
					.tooltip(() -> List.of(new TextComponent("Reset Page"), new TextComponent(canReset ? "Puts every setting on this tab back to its default. You can undo it." : "Nothing changed on this tab.").m_130940_(ChatFormatting.GRAY)))
					.draw();
			// Read once so the disabled state and the tooltip text agree within the frame.
			boolean inWorld = isWorldOpen();
			this.widgets.button("footer:rules", "World Rules", layout.x + 81, footerY, 76, buttonHeight)
					.tint(VaultButtonTint.INFO).disabled(!inWorld)
					.onClick(this::openRules)
					.tooltip(() -> List.of(new TextComponent("World Rules"), new TextComponent(!inWorld ? "Open a world to see its rules." : WorldRules.canEdit() ? "Vault timer, loot, crystals, co-op and more for this world." : "See this world's rules. Only the owner or an op can change them.").m_130940_(ChatFormatting.GRAY)))
					.draw();
			this.widgets.button("footer:patreon", "Patreon", layout.x + 161, footerY, 56, buttonHeight)
					.tint(VaultButtonTint.INFO).onClick(() -> openSubview(new PatreonPage()))
					.tooltip(() -> List.of(new TextComponent("Patreon"), new TextComponent("What each tier gives, and how your name shows if you're a patron.").m_130940_(ChatFormatting.GRAY)))
					.draw();
		}

		// Done is drawn in every footer state and leaves through m_7379_.
		this.widgets.button("footer:done", "Done", layout.x + layout.width - 7 - 50, footerY, 50, buttonHeight)
				.tint(VaultButtonTint.CONFIRM).onClick(this::m_7379_).draw();
	}

	private void drawToast(Layout layout) {
		if (this.toast == null) return;
		long age = this.input.now() - this.toast.shownAtMs;
		// Expired toasts are dropped on the first frame past 4500 ms.
		if (age > Toast.SHOWN_MS) {
			this.toast = null;
			return;
		}
		// Fades in over the first 250 ms and out over the last 250; at age 4400 the fade-out is
		// 100 / 250 = 0.4 and the lower value wins.
		float fadeIn = Mth.m_14036_(age / 250F, 0, 1);
		float fadeOut = Mth.m_14036_((Toast.SHOWN_MS - age) / 250F, 0, 1);
		float x = layout.contentX + 4;
		float width = layout.contentWidth - 8;
		// The toast rises 4 px into place while it fades in.
		float y = layout.contentY + layout.contentHeight - TOAST_HEIGHT - 4 + Math.round((1 - fadeIn) * 4);
		this.canvas.pushOpacity(Math.min(fadeIn, fadeOut));
		this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, width, TOAST_HEIGHT);

		// The undo button's 44 px is reserved before the message is fitted, so the text never runs
		// under it.
		int undoWidth = this.toast.undo != null ? 44 : 0;
		this.canvas.text(this.canvas.fitText(this.toast.message, Math.round(width) - 12 - undoWidth), x + 6, y + 7, 0xFFFFFF, true);

		this.input.hit(this.canvas, "toast", x, y, width, TOAST_HEIGHT);
		// Taken into a local so the click still runs the same undo after the toast field has been
		// cleared.
		Runnable undo = this.toast.undo;
		if (undo != null) this.widgets.button("toast:undo", "Undo", x + width - undoWidth - 1, y + 1, undoWidth, 20)
			.onClick(() -> { undo.run(); this.toast = null; }).draw();
		this.canvas.popOpacity();
	}

	private void drawTooltip(PoseStack poseStack, int mouseX, int mouseY) {
		OptionsInput.Hit hovered = this.input.hovered();
		// Hidden while a button is held or the picker is open, and until the hover has lasted 320
		// ms.
		if (hovered == null || hovered.tooltip() == null || this.input.isMouseDown() || this.colourPicker != null) return;
		if (this.input.hoveredForMs() < 320) return;
		List<Component> lines = hovered.tooltip().get();
		if (!lines.isEmpty()) this.m_96597_(poseStack, lines, mouseX, mouseY);
	}

	// --- Input ---------------------------------------------------------------------------------

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// A left click drops text-field focus before the input handles the press.
		if (button == 0) focusTextField(null);
		return this.input.mousePressed(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		return this.input.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// A drag is passed on as a plain mouse move and always reported as handled.
		this.input.mouseMoved(mouseX, mouseY);
		return true;
	}

	@Override
	public void m_94757_(double mouseX, double mouseY) {
		this.input.mouseMoved(mouseX, mouseY);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Only the sign of the wheel delta is kept; a zero delta isn't handled.
		int direction = delta > 0 ? 1 : delta < 0 ? -1 : 0;
		return direction != 0 && this.input.mouseScrolled(mouseX, mouseY, direction);
	}

	@Override
	public boolean m_5534_(char character, int modifiers) {
		// Typed characters go only to the focused field.
		return this.focusedField != null && this.focusedField.charTyped(character);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// A focused field takes every key; if the key made it lose focus, the reference is
		// dropped.
		if (this.focusedField != null && this.focusedField.isFocused()) {
			this.focusedField.keyPressed(keyCode);
			if (!this.focusedField.isFocused()) this.focusedField = null;
			return true;
		}
		boolean control = Screen.m_96637_();
		// Ctrl+F focuses search except in the rules view, which has no search box.
		if (control && keyCode == GLFW.GLFW_KEY_F && !this.showingRules) {
			focusTextField(this.search);
			return true;
		}
		// The inventory key steps back just like Esc.
		var menuKey = Minecraft.m_91087_().f_91066_.f_92092_;
		boolean inventoryKey = menuKey.isActiveAndMatches(InputConstants.m_84827_(keyCode, scanCode));
		if (keyCode == GLFW.GLFW_KEY_ESCAPE || inventoryKey) {
			stepBack();
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_TAB) {
			// Shift+Tab cycles backwards.
			switchTab(Screen.m_96638_() ? -1 : 1);
			return true;
		}
		// Anything else is offered to the keyboard-selected row.
		return handleRowKeys(keyCode);
	}

	/** One level up: picker, subview, search, rules, window. */
	private void stepBack() {
		if (this.colourPicker != null) {
			this.colourPicker = null;
		} else if (!this.subviews.isEmpty()) {
			closeSubview();
		} else if (!this.search.value().isEmpty()) {
			// Clearing the search text is enough to return to the selected tab, since currentPage
			// checks it before the tab.
			this.search.setValue("");
		} else if (this.showingRules) {
			leaveRules();
		} else {
			m_7379_();
		}
	}

	private void switchTab(int direction) {
		if (this.showingRules) {
			WorldRulesTab[] tabs = WorldRulesTab.values();
			// floorMod wraps both ways, so going back from the first tab, ordinal 0 with -1, lands
			// on the last.
			this.rulesTab = tabs[Math.floorMod(this.rulesTab.ordinal() + direction, tabs.length)];
			onPageChanged();
		}
		else {
			OptionsMenuTab[] tabs = OptionsMenuTab.values();
			// Client tabs go through selectTab, which also clears subviews and search and
			// remembers the tab.
			selectTab(tabs[Math.floorMod(this.tab.ordinal() + direction, tabs.length)]);
		}
		OptionsWidgets.playClick();
	}

	/** Up/down moves the keyboard selection through the visible rows; left/right steps its value,
	 *  enter/space activates it, and backspace/delete resets it. */
	private boolean handleRowKeys(int keyCode) {
		// Uses the rows recorded by the last drawList, including the off-screen ones.
		if (this.visibleEntries.isEmpty()) return false;
		int focusIndex = focusIndex();
		if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
			// With no focus the index is -1, so Down picks row 0 and Up clamps to row 0 as well.
			int next = Mth.m_14045_(focusIndex + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), 0, this.visibleEntries.size() - 1);
			this.keyboardFocus = this.visibleEntries.get(next).entry;
			scrollIntoView(this.visibleEntries.get(next));
			return true;
		}
		// Value keys need a focused row that is still in the list.
		if (focusIndex < 0) return false;
		OptionEntry focused = this.visibleEntries.get(focusIndex).entry;
		// Rules that haven't loaded or can't be edited make the value keys unhandled, while focus
		// movement still works.
		boolean readOnly = this.showingRules && (!rules().isLoaded() || !WorldRules.canEdit());
		if (readOnly) return false;
		// Taken before the edit so onEntryChanged can tell whether the changed state flipped.
		boolean wasChanged = focused.isChanged();
		if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
			// Right steps forward and left steps back, with the shift state passed along.
			focused.activate(keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : -1, Screen.m_96638_());
		} else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
			focused.activate(1, false);
		} else if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) {
			// Resetting a row that is already on its default is swallowed with no sound.
			if (!focused.isChanged()) return true;
			this.input.pulse("reset:" + focused.id());
			focused.resetToDefault();
		} else {
			return false;
		}
		OptionsWidgets.playClick();
		onEntryChanged(focused, wasChanged);
		return true;
	}

	private int focusIndex() {
		for (int i = 0; i < this.visibleEntries.size(); i++) {
			// Matched by identity; -1 if nothing is focused or the focused entry is no longer
			// listed.
			if (this.visibleEntries.get(i).entry == this.keyboardFocus) return i;
		}
		return -1;
	}

	/**
	 * Works on the scroll target, not the shown position; with a 179 px view and target 0, a 22 px
	 * row at 200 moves the target to 222 - 179 + 8 = 51.
	 */
	private void scrollIntoView(VisibleEntry entry) {
		OptionsScroll scroll = scroll(currentPage().scrollKey());
		int viewHeight = layout().contentHeight - 2;
		float target = scroll.target();
		// A row less than 4 px below the top edge gets 24 px of room above it; at top 30 and
		// target 100 the target becomes 6.
		if (entry.top < target + 4) scroll.setTarget(Math.max(0, entry.top - 24));
		else if (entry.top + entry.height > target + viewHeight - 4) scroll.setTarget(entry.top + entry.height - viewHeight + 8);
	}

	// --- Lifecycle -----------------------------------------------------------------------------

	@Override
	public void m_7379_() {
		// Returns to the screen this menu was opened from.
		Minecraft.m_91087_().m_91152_(this.lastScreen);
	}

	@Override
	public void m_7861_() {
		super.m_7861_();
		VaultOptionsRegistry.saveChangedOptions();
		VaultSoundOptions.getInstance().save();
		PickupCategories.saveIfChanged();
	}

	/** A pushed notice with an optional undo. */
	private record Toast(String message, @Nullable Runnable undo, long shownAtMs) {
		private static final long SHOWN_MS = 4500L;
	}
}
