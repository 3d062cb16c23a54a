package selnenor.vault.client.gui.screen.player.looks;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientDiscoveredEmblemsData;
import selnenor.vault.client.data.ClientDiscoveredTitlesData;
import selnenor.vault.client.data.ClientDiscoveredTrailsData;
import selnenor.vault.client.data.ClientPatreonDisplayData;
import selnenor.vault.client.data.ClientPatronAuras;
import selnenor.vault.client.data.ClientSeenData;
import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.PlayerFaceElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreen;
import selnenor.vault.client.gui.screen.player.element.SkillTabContainerElement;
import selnenor.vault.client.gui.screen.player.element.StatTabContainerElement;
import selnenor.vault.client.render.PatronAuraPreview;
import selnenor.vault.client.render.PatronAuraRenderer;
import selnenor.vault.config.EmblemConfig;
import selnenor.vault.config.customisation.PatronAurasConfig;
import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.looks.LooksCategory;
import selnenor.vault.network.message.ServerboundWearLookMessage;
import selnenor.vault.util.DyeColor;
import selnenor.vault.world.data.PlayerPatreonDisplayData;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * The Looks screen: every cosmetic category (prefix, suffix, emblem, trail, aura) as a
 * list of presets to wear. Click a row to wear it; hovering a row tries it on, so the
 * stage's figure and nameplate show it before it is worn.
 *
 * Drawn on a retained-mode {@link OptionsCanvas}, inside the same window chrome and tab
 * strips as the other stat tabs.
 */
@OnlyIn(Dist.CLIENT)
public class LooksScreen extends AbstractElementScreen {
	private static final int WINDOW_WIDTH = 350, WINDOW_HEIGHT = 186, WINDOW_TOP = 57;
	private static final int TAB_BAR_HEIGHT = 19, SIDE_BUTTON_SIZE = 21;
	private static final int PLAYER_FACE_X = 7, PLAYER_FACE_Y = 8, PLAYER_FACE_SIZE = 12;
	private static final int TAB_ICON_X = 5, TAB_ICON_Y = 6;
	private static final int NEW_BADGE_X = 10, NEW_BADGE_Y = -4;
	/** The stage box on the window's left. */
	private static final int STAGE_X = 7, STAGE_Y = 7, STAGE_WIDTH = 136, STAGE_HEIGHT = 172;
	private static final int STAGE_FLOOR_FROM_BOTTOM = 30;
	private static final float STAGE_FIGURE_SHARE = 0.62f;
	private static final int NAMEPLATE_GAP = 13, NAMEPLATE_TOP_INSET = 5, NAMEPLATE_SIDE_INSET = 4;
	private static final int TRYING_ON_LINE_ONE = 22, TRYING_ON_LINE_TWO = 12;

	/**
	 * RIGHT_X = 7 + 136 + 7 = 150, leaving a 7px gap after the stage.
	 */
	private static final int RIGHT_X = STAGE_X + STAGE_WIDTH + 7, RIGHT_WIDTH = 193;
	private static final int CATEGORY_Y = 7, CATEGORY_HEIGHT = 18, CATEGORY_GAP = 1,
			CATEGORY_ICON_SIZE = 16, NEW_DOT_SIZE = 3;
	/**
	 * LIST_Y = 7 + 18 + 2 = 27, just under the category tabs.
	 */
	private static final int LIST_Y = CATEGORY_Y + CATEGORY_HEIGHT + 2;
	private static final int LIST_HEIGHT = 136;
	private static final int ROW_HEIGHT = 18, ROW_GAP = 1;
	private static final int MAX_STAGGERED_ROWS = 12;
	private static final int ROW_TEXT_INSET = 5, ROW_TEXT_Y = 5, ROW_GLYPH_WIDTH = 11;
	private static final int ROW_SWATCH_WIDTH = 14, ROW_SWATCH_SIZE = 3, ROW_SWATCH_STEP = 4;
	private static final int ROW_BADGE_FROM_RIGHT = 26;
	/** The footer holds the colour chips for colourable categories, and for the aura
	 *  category the three Patreon option buttons instead. */
	private static final int FOOTER_Y = LIST_Y + LIST_HEIGHT + 5;
	private static final int CHIP_SIZE = 9, CHIP_GAP = 2;

	private static final int PATREON_BUTTON_HEIGHT = 14, PATREON_BUTTON_LIFT = 3,
			PATREON_BUTTON_GAP = 1, PATREON_BUTTON_COUNT = 3;
	private static final float TICKS_PER_MS = 0.02f;
	private static final int TOAST_GAP = 6;
	/** Toast lifetime and its closing fade, in ms. */
	private static final long TOAST_MS = 2400, TOAST_FADE_MS = 300;
	private static final long ROWS_REFRESH_MS = 250;
	private static final int BOB_MS = 160;
	private static final String NONE_LABEL = "None";
	private static final String NO_AURA_LABEL = "No aura";
	private static final int TITLE_RGB = 0x000000;
	private static final int WHITE_RGB = 0xFFFFFF;
	private static final int GREEN_RGB = 0x55FF55;
	private static final int RED_RGB = 0xFF5555;
	private static final int GRAY_RGB = 0xAAAAAA;
	private static final int DARK_GRAY_RGB = 0x555555;
	private static final int GOLD_RGB = 0xFFAA00;
	private static final int CHIP_HOVER_RGB = 0xA0A0A0;
	private static final int DEFAULT_CHIP_OUTER_RGB = 0x8B8B8B;
	private static final int DEFAULT_CHIP_INNER_RGB = 0xC6C6C6;

	/** The category tab strip: prefix, suffix, emblem and trail by sprite, the Patreon tab by glyph. */
	private static final List<CategoryTab> CATEGORY_TABS = List.of(
			CategoryTab.ofIcon(LooksCategory.PREFIX, "Prefix", ScreenTextures.TAB_ICON_PREFIX_TITLE),
			CategoryTab.ofIcon(LooksCategory.SUFFIX, "Suffix", ScreenTextures.TAB_ICON_SUFFIX_TITLE),
			CategoryTab.ofIcon(LooksCategory.EMBLEM, "Emblem", ScreenTextures.TAB_ICON_EMBLEM),
			CategoryTab.ofIcon(LooksCategory.TRAIL, "Trail", ScreenTextures.TAB_ICON_TRAIL),
			// The Patreon tab shows the Legend tier's display prefix in that tier's colour.
			new CategoryTab(LooksCategory.AURA, "Patreon",
					null, PatreonTier.LEGEND.getDisplayPrefix(), PatreonTier.LEGEND.getColor().m_131265_()));

	/** The tab strip's sprite for a category, if it has one. */
	public static Optional<TextureAtlasRegion> categoryIcon(LooksCategory category) {
		// Only the Patreon tab lacks a sprite, so its category gives an empty Optional.
		return CATEGORY_TABS.stream().filter(tab -> tab.category() == category)
				.map(CategoryTab::icon).filter(Objects::nonNull).findFirst();
	}

	private record CategoryTab(LooksCategory category, String label, @Nullable TextureAtlasRegion icon,
							   @Nullable String glyph, int glyphRgb) {
		static CategoryTab ofIcon(LooksCategory category, String label, TextureAtlasRegion icon) {
			// Icon tabs carry no glyph. Their glyphRgb of 0 is never read, since drawCategoryTabs
			// draws the icon first.
			return new CategoryTab(category, label, icon, null, 0);
		}
	}

	/** What the stage shows this frame: the worn presets, with the tried-on row overriding
	 *  its own category slot — so the model and the nameplate always agree. */
	private record ShownLook(
			@Nullable String prefix, @Nullable String suffix, @Nullable String emblem,
			@Nullable String trail, @Nullable String aura,
			int prefixColour, int suffixColour, int emblemColour, int trailColour) {}

	private final OptionsCanvas canvas = new OptionsCanvas();
	private final OptionsInput input = new OptionsInput();
	private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);
	// The shop list's effects and tooltips; the list runs in single-click mode, so one click
	// wears the hovered row.
	private final GreedScreenEffects effects = new GreedScreenEffects();
	private final GreedHoverTooltips hoverTooltips = new GreedHoverTooltips();
	private final GreedBuyList list;
	/** The stage's persistent preview of the player. */
	private final LooksStage stage;
	/** Colour chips are picks: the colour a category will wear next, remembered here until
	 *  changed (also sent to the server at once when something is worn in that category).
	 *  Absent entry = the wearer's saved colour. */
	private final Map<LooksCategory, Integer> pendingColours =
			new EnumMap<>(LooksCategory.class);
	private LooksCategory category = LooksCategory.PREFIX;
	private List<LookRow> rows = List.of();
	/** When the rows were last rebuilt from the catalogue; they are rebuilt at most every
	 *  ROWS_REFRESH_MS. */
	private long rowsBuiltAtMs = -1;
	/** The hovered row, shown on the stage without being worn; recomputed every frame. */
	@Nullable
	private LookRow tryOn;
	@Nullable
	private String toast;
	private int toastRgb;
	private long toastAtMs;

	public LooksScreen() {
		super(new TranslatableComponent("screen.the_vault.looks"),
				ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

		// GreedBuyList is shop-shaped (click = buy): deriving open/pressed from the worn set
		// makes a click wear the row, and a click on the worn row takes it off.
		this.list = new GreedBuyList(this.canvas, this.input, this.effects, this.hoverTooltips, "looks", MAX_STAGGERED_ROWS)
				.singleClick();

		// The stage needs a live player; opening without one fails here rather than during
		// drawing.
		Player player = Minecraft.m_91087_().f_91074_;

		if (player == null) {
			throw new IllegalStateException("The Looks screen opened without a player");
		}

		this.stage = new LooksStage(player);
		this.list.restartEnter(this.input.now());
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public void m_96624_() {
		super.m_96624_();
		this.effects.tick();
	}

	@Override
	public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
		this.m_7333_(poseStack);

		// Every helper is begun before drawing and ended after it; tooltips are rendered last,
		// after the canvas ends, so they sit above the whole screen.
		this.hoverTooltips.beginFrame();
		this.elementRenderer.beginFrame();
		this.canvas.beginFrame(this.elementRenderer, poseStack);
		this.input.beginFrame(mouseX, mouseY);

		long now = this.input.now();

		// One timestamp is taken per frame and shared by timers, rows, badges and the toast.
		this.effects.runTimers(now);

		this.refreshRows(now);

		this.drawFrame();

		PoseStack pose = this.canvas.pose();

		pose.m_85836_();
		// Window content is drawn translated to the window's top-left, so every window method
		// works in window-relative coordinates.
		pose.m_85837_(this.windowLeft(), WINDOW_TOP, 0);
		this.drawWindow(now);
		pose.m_85849_();

		this.canvas.endFrame();

		this.elementRenderer.endFrame();
		this.input.endFrame();

		this.hoverTooltips.render(this, this.input, poseStack, mouseX, mouseY);
	}

	private int windowLeft() {
		// Worked: a 480px-wide screen gives (480 - 350) / 2 = 65. A screen narrower than 350 gives
		// a negative left edge.
		return (this.f_96543_ - WINDOW_WIDTH) / 2;
	}

	private void refreshRows(long now) {
		// Rows are rebuilt when the last build is at least ROWS_REFRESH_MS old, or when the list
		// is empty. selectCategory empties the list and resets the timestamp, so a new tab
		// rebuilds on the very next frame. A build always holds the "None" row, so after that only
		// the age check applies.
		if (now - this.rowsBuiltAtMs < ROWS_REFRESH_MS && !this.rows.isEmpty()) {
			return;
		}

		this.rowsBuiltAtMs = now;

		List<LookRow> built = new ArrayList<>();

		built.add(new LookRow(this.category, null)); // the "None" row comes first

		for (LooksCatalog.Entry entry : LooksCatalog.entries(this.category)) {
			built.add(new LookRow(this.category, entry));
		}

		this.rows = built;
	}

	private void selectCategory(LooksCategory selected) {
		if (this.category == selected) {
			return;
		}

		this.category = selected;
		this.rows = List.of();
		this.rowsBuiltAtMs = -1;
		this.tryOn = null; // nothing is tried on on a tab you just arrived at
		this.list.resetScroll();
		this.list.restartEnter(this.input.now());
	}

	// --- frame furniture, in GUI-space coordinates ---

	private void drawFrame() {
		int barLeft = 21;
		int barTop = 42;
		TextureAtlasRegion[] icons = SkillTabContainerElement.tabIcons();

		// Unselected tabs back to front, then the bar over them, then the selected tab on top.
		for (int i = icons.length - 1; i >= 1; i--) {
			this.drawSkillTab(icons[i], i, false);
		}

		this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND,
				barLeft, barTop, this.f_96543_ - barLeft * 2, TAB_BAR_HEIGHT);
		this.canvas.text(this.f_96539_.getString(), barLeft + 8, barTop + 6, 0, false);

		this.drawSkillTab(icons[0], 0, true);

		this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND,
				this.windowLeft(), WINDOW_TOP, WINDOW_WIDTH, WINDOW_HEIGHT);

		this.drawSideColumn();
	}

	private void drawSkillTab(TextureAtlasRegion icon, int index, boolean selected) {
		// Tab i starts at x = 26 + 31i. The selected tab sits 4px higher, and its hit box is 32
		// tall instead of 24 to cover the raised part.
		float x = 36 + 31 * index - 10;
		float y = 14;
		float tabY = selected ? y : y + 4;
		TextureAtlasRegion background = selected
				? ScreenTextures.TAB_BACKGROUND_TOP_SELECTED : ScreenTextures.TAB_BACKGROUND_TOP;

		this.canvas.sprite(background, x, tabY);
		this.canvas.sprite(icon, x + 6, y + 9);

		this.input.hit(this.canvas, "skill_tab:" + index, x, tabY, 28,
				selected ? 32 : 24)
				.onClick(() -> SkillTabContainerElement.openSkillTab(index));
	}

	private void drawSideColumn() {
		float columnX = this.windowLeft() + WINDOW_WIDTH - 3;
		float columnY = WINDOW_TOP + 7;

		// Four side tabs 31px apart; index 3 stands for this screen and gets no click region.
		for (int index = 0; index <= 3; index++) {
			this.drawSideTab(index, columnX, columnY + index * 31);
		}

		if (LooksCatalog.anyNew()) {
			// The badge sits at tab 3's height (3 × 31 = 93).
			this.canvas.sprite(ScreenTextures.NEW_BADGE,
					columnX + NEW_BADGE_X, columnY + 93 + NEW_BADGE_Y
							+ bob(this.input.now()));
		}

		float buttonX = columnX + 4;
		// Worked: the buttons start 21 × 5 + 18 = 123px below the column top and are placed 24px
		// apart.
		float buttonY = columnY + SIDE_BUTTON_SIZE * 5 + 18;

		this.drawSideButton("history", ScreenTextures.BUTTON_HISTORY, buttonX, buttonY,
				"screen.the_vault.open_vault_history", StatisticsElementContainerScreen::openVaultHistory);
		this.drawSideButton("quests", ScreenTextures.BUTTON_QUEST, buttonX, buttonY + 24,
				"screen.the_vault.quests", StatisticsElementContainerScreen::openQuests);
	}

	private void drawSideTab(int index, float columnX, float y) {
		boolean selected = index == 3;
		// Unselected tabs sit 3px further right than the selected one.
		float x = selected ? columnX : columnX + 3;

		this.canvas.sprite(selected
				? ScreenTextures.TAB_BACKGROUND_RIGHT_SELECTED : ScreenTextures.TAB_BACKGROUND_RIGHT, x, y);

		switch (index) {
			case 0 -> this.drawPlayerFace(columnX + PLAYER_FACE_X, y + PLAYER_FACE_Y);
			case 1 -> this.canvas.sprite(ScreenTextures.TAB_ICON_PORTAL_VAULT,
					columnX + TAB_ICON_X - 1, y + TAB_ICON_Y);
			case 2 -> this.canvas.sprite(ScreenTextures.TAB_ICON_TEAM, columnX + TAB_ICON_X, y + TAB_ICON_Y);
			default -> this.canvas.sprite(ScreenTextures.TAB_ICON_EMBLEM, columnX + TAB_ICON_X, y + TAB_ICON_Y);
		}

		if (!selected) {
			this.input.hit(this.canvas, "side_tab:" + index, x, y, 28, 28)
					.onClick(() -> {
						// The tab index is recorded first, then the skill screen at tab 0 is
						// opened.
						StatTabContainerElement.openOnTabNextTime(index);
						SkillTabContainerElement.openSkillTab(0);
					});
		}
	}

	private void drawPlayerFace(float x, float y) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;

		if (player != null) {
			PlayerFaceElement.drawFace(this.canvas.pose(), player.m_108560_(),
					Math.round(x), Math.round(y), PLAYER_FACE_SIZE, PLAYER_FACE_SIZE);
		}
	}

	private void drawSideButton(String id, TextureAtlasRegion icon, float x, float y,
								String tooltipKey, Runnable onClick) {
		this.canvas.sprite(icon, x, y, SIDE_BUTTON_SIZE, SIDE_BUTTON_SIZE);

		this.input.hit(this.canvas, "side_button:" + id, x, y, SIDE_BUTTON_SIZE, SIDE_BUTTON_SIZE)
				.onClick(onClick)
				.tooltip(() -> List.of(new TranslatableComponent(tooltipKey)));
	}

	// --- window content: origin at the window's top-left corner ---

	private void drawWindow(long now) {
		// Recomputed from hover every frame, so the tried-on row follows the cursor.
		this.tryOn = null;

		this.drawCategoryTabs(now);

		// Keep this order: a hovered row sets tryOn while the list draws. The footer and the stage
		// both read shownLook(), so they must come after the list to show this frame's hovered
		// row.
		this.list.draw(RIGHT_X, LIST_Y, RIGHT_WIDTH, LIST_HEIGHT, this.rows, ROW_HEIGHT, ROW_GAP);

		this.drawFooter();

		this.drawStage(now);

		this.drawToast(now);
	}

	private void drawCategoryTabs(long now) {
		int count = CATEGORY_TABS.size();
		// Worked: five tabs give (193 - 4) / 5 = 37.8px each. Tab 2 starts at RIGHT_X + round(2 ×
		// 38.8) = RIGHT_X + 78 and is drawn round(37.8) = 38 wide.
		float tabWidth = (RIGHT_WIDTH - (count - 1) * CATEGORY_GAP) / (float) count;

		for (int i = 0; i < count; i++) {
			CategoryTab tab = CATEGORY_TABS.get(i);
			// Each tab's offset is rounded on its own, so rounding error does not build up along
			// the strip.
			float x = RIGHT_X + Math.round(i * (tabWidth + CATEGORY_GAP));
			String id = "category:" + tab.category().name();
			boolean selected = this.category == tab.category();
			boolean hovered = this.input.isHovered(id);
			// The selected tab is always drawn pressed, and its icon or glyph drops 1px with it.
			boolean pressed = selected || this.input.isPressed(id);
			VaultButtonState state = pressed ? VaultButtonState.PRESSED
					: hovered ? VaultButtonState.HOVER : VaultButtonState.NORMAL;

			VaultButtons.draw(this.canvas.pose(), Math.round(x), CATEGORY_Y, 0,
					Math.round(tabWidth), CATEGORY_HEIGHT, VaultButtonTint.NEUTRAL, state, null, this.canvas.opacity());

			if (tab.icon() != null) {
				this.canvas.sprite(tab.icon(),
						x + Math.round((tabWidth - CATEGORY_ICON_SIZE) / 2f),
						CATEGORY_Y + 1 + (pressed ? 1 : 0));
			} else if (tab.glyph() != null) {
				this.canvas.textCentered(tab.glyph(), x + tabWidth / 2f, CATEGORY_Y + 5 + (pressed ? 1 : 0),
						tab.glyphRgb(), true);
			}

			this.input.hit(this.canvas, id, x, CATEGORY_Y, Math.round(tabWidth), CATEGORY_HEIGHT)
					.onClick(() -> this.selectCategory(tab.category()))
					.tooltip(() -> List.of(new TextComponent(tab.label())));

			if (LooksCatalog.categoryHasNew(tab.category())) {
				// Pulsing corner dot on the tab's top-right.
				this.canvas.pushOpacity(0.6f + 0.4f * (float) Math.sin(now / (double) BOB_MS));
				this.canvas.fill(x + Math.round(tabWidth) - NEW_DOT_SIZE - 2, CATEGORY_Y + 2,
						NEW_DOT_SIZE, NEW_DOT_SIZE, 0xFFAA00);
				this.canvas.popOpacity();
			}
		}
	}

	/** Whether the shown trail takes the picked colour: true for tint-mode trails, and when
	 *  no trail resolves. */
	private boolean shownTrailTakesColour() {
		// This reads the shown look, not the worn one, so hovering a trail row switches the footer
		// between chips and the note before the trail is worn.
		ShownLook look = this.shownLook();
		// No resolvable trail: keep the colour chips.
		String trailId = look.trail();
		// An absent trail, or an id the config does not resolve, keeps the chips.
		TrailsConfig.Trail trail = trailId == null ? null : ModConfigs.TRAILS.getTrail(trailId);
		return trail == null || trail.getColorMode() == TrailsConfig.ColorMode.TINT;
	}

	/** The footer: Patreon options on the aura tab, a note for trails with their own colours,
	 *  otherwise a default chip followed by one chip per dye colour. */
	private void drawFooter() {
		// The aura category has no colour, so its footer holds the Patreon buttons instead of
		// chips.
		if (this.category == LooksCategory.AURA) {
			this.drawPatreonOptions();
			return;
		}
		if (this.category == LooksCategory.TRAIL && !this.shownTrailTakesColour()) {
			this.canvas.text("This trail has its own colours", RIGHT_X + 1, FOOTER_Y + 1, 0x555555, false);
			return;
		}

		int selected = this.selectedColour(this.category);

		this.drawChip(-1, RIGHT_X, selected);

		for (int i = 0; i < DyeColor.getCount(); i++) {
			// Slot 0 belongs to the default chip, so dye i sits (i + 1) × 11px right of RIGHT_X:
			// dye 0 at +11, dye 1 at +22.
			this.drawChip(i, RIGHT_X + (i + 1) * (CHIP_SIZE + CHIP_GAP), selected);
		}
	}

	/** The Patreon name-display options as three buttons: shown tier, colour and emblem. */
	private void drawPatreonOptions() {
		Player player = Minecraft.m_91087_().f_91074_;
		// Tiers are sorted ascending with nulls dropped, so the last one is the highest owned. No
		// player or no tiers gives an empty list and a null highest, which disables all three
		// buttons.
		List<PatreonTier> owned = player == null ? List.of()
				: PatreonManager.getInstance().getPatreonTiers(player.m_142081_()).stream()
				.filter(Objects::nonNull).sorted().toList();
		PatreonTier highest = owned.isEmpty() ? null : owned.get(owned.size() - 1);
		boolean usable = highest != null && ClientPatreonDisplayData.canChange();
		PlayerPatreonDisplayData.PatreonDisplay display = ClientPatreonDisplayData.currentOrDefault();
		// Integer division: (193 - 2) / 3 = 63px per button. Slots start at RIGHT_X, +64 and +128,
		// so the row ends 2px short of the list width.
		int buttonWidth = (RIGHT_WIDTH - (PATREON_BUTTON_COUNT - 1) * PATREON_BUTTON_GAP) / PATREON_BUTTON_COUNT;
		// FOOTER_Y is 27 + 136 + 5 = 168, so the buttons start at 165.
		float y = FOOTER_Y - PATREON_BUTTON_LIFT;

		String tierLabel = highest == null ? "Shown Tier"
				: LooksCatalog.tierShortName(ClientPatreonDisplayData.shownTier(highest));
		this.drawPatreonButton("patreon:tier", tierLabel,
				0, buttonWidth, y, usable, "Which of your tiers your name shows",
				() -> this.cycleShownTier(owned, highest));
		this.drawPatreonButton("patreon:colour", "Colour " + (display.enableColour ? "On" : "Off"),
				1, buttonWidth, y, usable, "Your name takes the colour of your shown tier",
				() -> ClientPatreonDisplayData.change(highest,
						p -> p.enableColour = !p.enableColour));
		this.drawPatreonButton("patreon:emblem", "Emblem " + (display.enableEmblem ? "On" : "Off"),
				2, buttonWidth, y, usable, "Your shown tier's emblem stands in front of your name",
				() -> ClientPatreonDisplayData.change(highest,
						p -> p.enableEmblem = !p.enableEmblem));
	}

	private void drawPatreonButton(String id, String label, int slot, int width, float y, boolean usable,
								   String tip, Runnable onClick) {
		this.widgets.button(id, label, RIGHT_X + slot * (width + PATREON_BUTTON_GAP), y, width, PATREON_BUTTON_HEIGHT)
				.disabled(!usable)
				.onClick(onClick)
				.tooltip(() -> usable
						? List.of(new TextComponent(tip))
						: List.of(new TextComponent(tip),
								new TextComponent("For patrons. Support Vault Hunters on Patreon")
										.m_130940_(ChatFormatting.GOLD)))
				.draw();
	}

	/** Steps your name display to your next owned tier, wrapping. */
	private void cycleShownTier(List<PatreonTier> owned, @Nullable PatreonTier highest) {
		if (highest == null) {
			return;
		}

		PatreonTier shown = ClientPatreonDisplayData.shownTier(highest);

		// indexOf gives -1 when the shown tier is not among the owned ones, so the step lands on
		// index 0, the lowest owned tier. From the highest tier it wraps to the lowest. owned is
		// non-empty here because highest was taken from it, so the modulo never divides by zero.
		PatreonTier next = owned.get((owned.indexOf(shown) + 1) % owned.size());

		ClientPatreonDisplayData.change(highest, p -> p.displayTier = next);
	}

	private void drawChip(int colourIndex, float x, int selected) {
		String id = "chip:" + colourIndex;

		boolean hovered = this.input.isHovered(id);

		this.drawChipFrame(x, selected == colourIndex, hovered);

		if (colourIndex == -1) {
			this.canvas.fill(x, FOOTER_Y, CHIP_SIZE, CHIP_SIZE, 0x8B8B8B);
			this.canvas.fill(x + 2, FOOTER_Y + 2, CHIP_SIZE - 4, CHIP_SIZE - 4, 0xC6C6C6);
		} else {
			this.canvas.fill(x, FOOTER_Y, CHIP_SIZE, CHIP_SIZE, DyeColor.getColorByIndex(colourIndex));
		}

		this.input.hit(this.canvas, id, x - 1, FOOTER_Y - 1, CHIP_SIZE + 2, CHIP_SIZE + 2)
				.onClick(() -> this.pickColour(colourIndex))
				.tooltip(() -> List.of(new TextComponent(DyeColor.getNameByIndex(colourIndex))));
	}

	/** The frame behind a chip, 1px outside the swatch: white when selected, light grey on
	 *  hover, otherwise a dark grey outline. */
	private void drawChipFrame(float x, boolean selected, boolean hovered) {
		// Same footprint as the chip's hit region.
		float frameX = x - 1, frameY = FOOTER_Y - 1;
		int frameSize = CHIP_SIZE + 2;

		if (selected || hovered) {
			this.canvas.fill(frameX, frameY, frameSize, frameSize, selected ? 0xFFFFFF : 0xA0A0A0);
		} else {
			this.canvas.nineSlice(ScreenTextures.INSET_DARK_GREY_OUTLINE, frameX, frameY, frameSize, frameSize);
		}
	}

	private void pickColour(int colourIndex) {
		// The pick is kept even when nothing is worn, so it applies to the next thing worn in this
		// category.
		this.pendingColours.put(this.category, colourIndex);

		String worn = this.wornId(this.category);

		// With nothing worn, only the pending pick changes. Otherwise the worn id is re-sent with
		// the new colour, so the change takes effect at once.
		if (worn != null) {
			ModNetwork.sendToServer(new ServerboundWearLookMessage(this.category, worn, colourIndex));
		}
	}

	// --- the stage ---

	private void drawStage(long now) {
		this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, STAGE_X, STAGE_Y, STAGE_WIDTH, STAGE_HEIGHT);

		ShownLook look = this.shownLook();

		// The stage is advanced with the shown trail, so a hovered trail row is simulated before
		// it is worn.
		this.stage.tick(now, look.trail(), DyeColor.getColorByIndex(look.trailColour()));

		// Sampled once and shared by every stage element, so they stay in step.
		float partialTick = this.stage.partialTick();

		// Worked: origin x = 7 + round(136 × 0.62) = 7 + 84 = 91, and floor y = 7 + 172 - 30 =
		// 149. The figure therefore stands right of the stage centre (75).
		float originX = STAGE_X + Math.round(STAGE_WIDTH * 0.62f);
		float floorY = STAGE_Y + STAGE_HEIGHT - STAGE_FLOOR_FROM_BOTTOM;

		// Clip 1px inside the stage border.
		this.canvas.pushClip(STAGE_X + 1, STAGE_Y + 1, STAGE_WIDTH - 2, STAGE_HEIGHT - 2);

		this.stage.drawFloor(this.canvas, originX, floorY, partialTick);

		// The shown aura's pattern on the floor.
		PatronAuraPreview.draw(this.canvas, PatronAuraRenderer.patternFor(PatronAurasConfig.tierFromId(look.aura())),
				originX, floorY, now * TICKS_PER_MS, 32, 10);

		// Trail pixels in two passes: one behind the figure, one in front of it.
		this.stage.drawPixels(this.canvas, originX, floorY, partialTick, false);
		this.stage.drawFigure(this.canvas, originX, floorY, partialTick);
		this.stage.drawPixels(this.canvas, originX, floorY, partialTick, true);

		this.canvas.popClip();

		// The head top is taken as 64px above the floor, which is 85 for a floor at 149. That puts
		// the plate top at max(12, 72) = 72; the max only clamps it to 12 when the floor sits
		// high.
		float headTop = floorY - 64;

		// The plate is centred on the stage's middle (x 75), and its width is capped at 136 - 8 =
		// 128.
		this.drawNameplate(look, STAGE_X + STAGE_WIDTH / 2f, Math.max(STAGE_Y + NAMEPLATE_GAP - 8,
				headTop - NAMEPLATE_GAP), STAGE_WIDTH - NAMEPLATE_SIDE_INSET * 2);

		// The two "Trying on" lines appear only for a hovered locked entry. Hovering an unlocked
		// entry or "None" just previews it.
		if (this.tryOn != null && this.tryOn.entry() != null && !this.tryOn.entry().unlocked()) {
			this.canvas.textCentered("Trying on", STAGE_X + STAGE_WIDTH / 2f,
					STAGE_Y + STAGE_HEIGHT - TRYING_ON_LINE_ONE, 0xAAAAAA, true);
			String sentence = this.tryOn.entry().requirementSentence();
			this.canvas.textCentered(this.canvas.fitText(sentence, STAGE_WIDTH - 8),
					STAGE_X + STAGE_WIDTH / 2f, STAGE_Y + STAGE_HEIGHT - TRYING_ON_LINE_TWO, 0xFF5555, true);
		}
	}

	/** Draws the shown nameplate, centred on the model and shrunk (never truncated) to fit. */
	private void drawNameplate(ShownLook look, float centerX, float topY, float maxWidth) {
		Player player = Minecraft.m_91087_().f_91074_;
		// With no player the name is empty, and the plate holds only the emblem and titles.
		String name = player == null ? "" : player.m_36316_().getName();

		MutableComponent plate = new TextComponent("");

		// The emblem leads the plate, in its chosen colour.
		if (look.emblem() != null) {
			EmblemConfig emblem = EmblemConfig.fromName(look.emblem());
			if (emblem != null) {
				plate.m_7220_(emblem.getPrefix(look.emblemColour()));
			}
		}

		MutableComponent titled = new TextComponent("");

		if (look.prefix() != null) {
			titled.m_7220_(titleComponent(LooksCategory.PREFIX, look.prefix(), look.prefixColour()));
		}

		titled.m_7220_(new TextComponent(name));

		if (look.suffix() != null) {
			titled.m_7220_(titleComponent(LooksCategory.SUFFIX, look.suffix(), look.suffixColour()));
		}

		// The emblem stays outside styleName; only prefix, name and suffix go through the Patreon
		// styling.
		plate.m_7220_(ClientPatreonDisplayData.styleName(titled));

		float width = this.canvas.font().m_92852_(plate);
		// Shrink only, never enlarge: a 160px plate against a 128px limit draws at scale 0.8. The
		// x offset -round(width / 2) is in unscaled units under the scaled pose, so the plate
		// stays centred on centerX.
		float scale = width > maxWidth ? maxWidth / width : 1f;
		PoseStack pose = this.canvas.pose();

		pose.m_85836_();
		pose.m_85837_(Math.round(centerX), topY, 0);
		pose.m_85841_(scale, scale, 1f);

		this.canvas.text(plate, -Math.round(width / 2f), 0, 0xFFFFFF, true);

		pose.m_85849_();
	}

	/** One coloured title span: a prefix is followed by a space, a suffix preceded by one. */
	private static Component titleComponent(LooksCategory category, String titleId, int colourIndex) {
		LooksCatalog.Entry entry = LooksCatalog.entries(category).stream()
				.filter(candidate -> candidate.id().equals(titleId))
				.findFirst().orElse(null);

		if (entry == null) {
			// An id missing from the catalogue yields an empty component, so it adds nothing to
			// the plate.
			return TextComponent.f_131282_;
		}

		// An index DyeColor rejects, such as the default chip's -1, falls back to the entry's own
		// colour.
		int rgb = DyeColor.isValidIndex(colourIndex) ? DyeColor.getColorByIndex(colourIndex) : entry.rgb();

		String text = category == LooksCategory.PREFIX ? entry.label() + " " : " " + entry.label();

		return new TextComponent(text).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
	}

	// --- requirement toast ---

	private void drawToast(long now) {
		if (this.toast == null) {
			return;
		}

		long age = now - this.toastAtMs;

		// The toast is cleared here, on the first frame past its lifetime.
		if (age > TOAST_MS) {
			this.toast = null;
			return;
		}

		// Fully opaque until the last TOAST_FADE_MS, then fade out.
		this.canvas.pushOpacity(Math.min(1f, (TOAST_MS - age) / (float) TOAST_FADE_MS));
		// In window-relative coordinates: centred under the window, 6px below its bottom edge, at
		// y 192.
		this.canvas.textCentered(this.toast, WINDOW_WIDTH / 2f, WINDOW_HEIGHT + TOAST_GAP,
				this.toastRgb, true);
		this.canvas.popOpacity();
	}

	// --- shown state (presets + tried-on override) ---

	private ShownLook shownLook() {
		String prefix = ClientDiscoveredTitlesData.isPrefixEnabled()
				? ClientDiscoveredTitlesData.getSelectedPrefix() : null;
		String suffix = ClientDiscoveredTitlesData.isSuffixEnabled()
				? ClientDiscoveredTitlesData.getSelectedSuffix() : null;
		EmblemConfig wornEmblem = ClientDiscoveredEmblemsData.isEmblemEnabled()
				? ClientDiscoveredEmblemsData.getSelectedEmblem() : null;
		String emblem = wornEmblem == null ? null : wornEmblem.name();
		String trail = ClientDiscoveredTrailsData.isTrailEnabled()
				? ClientDiscoveredTrailsData.getSelectedTrail() : null;
		String aura = this.wornId(LooksCategory.AURA);
		LookRow tried = this.tryOn;

		// Only the tried-on row's own category is overridden. Trying on "None" sets that slot to
		// null, showing the category empty.
		if (tried != null) {
			String triedId = tried.entry() == null ? null : tried.entry().id();

			switch (tried.category()) {
				case PREFIX -> prefix = triedId;
				case SUFFIX -> suffix = triedId;
				case EMBLEM -> emblem = triedId;
				case TRAIL -> trail = triedId;
				case AURA -> aura = triedId;
			}
		}

		// Colours come from selectedColour, so a pending pick shows on the stage before anything
		// is sent.
		return new ShownLook(prefix, suffix, emblem, trail, aura,
				this.selectedColour(LooksCategory.PREFIX), this.selectedColour(LooksCategory.SUFFIX),
				this.selectedColour(LooksCategory.EMBLEM), this.selectedColour(LooksCategory.TRAIL));
	}

	/** The worn id in a category, honouring the enable switches (a disabled preset
	 *  wears nothing). */
	@Nullable
	private String wornId(LooksCategory category) {
		// shownLook reads the same sources for the four preset categories; the two must stay in
		// step, or the stage and the pressed rows disagree.
		return switch (category) {
			case PREFIX -> ClientDiscoveredTitlesData.isPrefixEnabled()
					? ClientDiscoveredTitlesData.getSelectedPrefix() : null;
			case SUFFIX -> ClientDiscoveredTitlesData.isSuffixEnabled()
					? ClientDiscoveredTitlesData.getSelectedSuffix() : null;
			case EMBLEM -> {
				EmblemConfig emblem = ClientDiscoveredEmblemsData.isEmblemEnabled()
						? ClientDiscoveredEmblemsData.getSelectedEmblem() : null;
				yield emblem == null ? null : emblem.name();
			}
			case TRAIL -> ClientDiscoveredTrailsData.isTrailEnabled()
					? ClientDiscoveredTrailsData.getSelectedTrail() : null;
			case AURA -> {
				Player player = Minecraft.m_91087_().f_91074_;
				PatreonTier aura = player == null ? null : ClientPatronAuras.get(player.m_142081_());
				yield aura == null ? null : PatronAurasConfig.tierId(aura);
			}
		};
	}

	/** The colour a category would wear: a pending pick if any, else what's worn. */
	private int selectedColour(LooksCategory category) {
		Integer pending = this.pendingColours.get(category);

		// A pending pick wins over the saved index for the rest of the screen's life;
		// pendingColours is only ever added to.
		if (pending != null) {
			return pending;
		}

		return switch (category) {
			case PREFIX -> ClientDiscoveredTitlesData.getPrefixColorIndex();
			case SUFFIX -> ClientDiscoveredTitlesData.getSuffixColorIndex();
			case EMBLEM -> ClientDiscoveredEmblemsData.getColorIndex();
			case TRAIL -> ClientDiscoveredTrailsData.getSelectedColorIndex();
			// Auras take no colour; -1 is also the default chip's index, so the chip row treats it
			// as "default".
			case AURA -> -1;
		};
	}

	/** A one-pixel bob, up and down, for the "new" badges. */
	private static float bob(long now) {
		// Rounding the sine gives only -1, 0 or 1, so badges jump by whole pixels; a full cycle
		// takes about 1005 ms.
		return Math.round(Math.sin(now / (double) BOB_MS));
	}

	private final class LookRow implements GreedBuyList.Row {
		private final LooksCategory rowCategory;
		@Nullable
		private final LooksCatalog.Entry entry;

		private LookRow(LooksCategory rowCategory, @Nullable LooksCatalog.Entry entry) {
			this.rowCategory = rowCategory;
			this.entry = entry;
		}

		LooksCategory category() {
			return this.rowCategory;
		}

		@Nullable
		LooksCatalog.Entry entry() {
			return this.entry;
		}

		@Override
		public String id() {
			// Hover is looked up by this id, so it must differ between rows. The "None" row uses
			// the category name, other rows the entry key.
			return "look:" + (this.entry == null
					? this.rowCategory.name() + ":none" : this.entry.key());
		}

		@Override
		public boolean isOpen() {
			// The "None" row is always open, so it can always be clicked.
			return this.entry == null || this.entry.unlocked();
		}

		@Override
		public boolean isPressedIn() {
			String worn = LooksScreen.this.wornId(this.rowCategory);

			// The "None" row reads as pressed exactly when the category wears nothing.
			return this.entry == null ? worn == null : this.entry.id().equals(worn);
		}

		@Override
		public void drawContent(GreedBuyList.Frame frame) {
			// The hovered row is the one tried on; hovering a new row also marks it seen.
			if (LooksScreen.this.input.isHovered(this.id())) {
				// Set during the list draw; drawWindow clears it just before, so it only survives
				// while the row stays hovered.
				LooksScreen.this.tryOn = this;

				if (this.entry != null && this.entry.isNew()) {
					ClientSeenData.markSeen(this.entry.key());
				}
			}

			OptionsCanvas canvas = LooksScreen.this.canvas;
			boolean open = this.isOpen();

			float textX = frame.x() + ROW_TEXT_INSET + this.drawIcon(frame, open);

			String status = this.status();
			// Room for the status text is reserved before the name is fitted.
			int statusWidth = status == null ? 0 : canvas.textWidth(status) + 8;

			String label = this.entry == null
					? (this.rowCategory == LooksCategory.AURA
					? NO_AURA_LABEL : NONE_LABEL) : this.entry.label();

			canvas.text(canvas.fitText(label, Math.round(
							frame.width() - (textX - frame.x()) - statusWidth - 4)),
					textX, frame.y() + ROW_TEXT_Y, open ? WHITE_RGB : 0xB3A68A, open);

			if (status != null) {
				boolean worn = this.isPressedIn();
				boolean patron = this.entry != null && this.entry.patronTier() != null;

				// Green for a worn row, the patron tier's own hue for patron rows.
				canvas.textRight(status, frame.x() + frame.width() - ROW_TEXT_INSET, frame.y() + ROW_TEXT_Y,
						worn ? GREEN_RGB : patron ? this.entry.rgb() : 0xB3A68A, worn || patron);
			}
			if (this.entry != null && this.entry.isNew()) {
				canvas.sprite(ScreenTextures.NEW_BADGE,
						frame.x() + frame.width() - ROW_BADGE_FROM_RIGHT,
						frame.y() - 2 + bob(frame.now()));
			}
		}

		/** Draws the row's icon (a glyph or trail swatches) and returns how far it advanced
		 *  the text start. */
		private float drawIcon(GreedBuyList.Frame frame, boolean open) {
			if (this.entry == null) {
				// The "None" row has no icon, so its text starts right at ROW_TEXT_INSET.
				return 0;
			}

			OptionsCanvas canvas = LooksScreen.this.canvas;

			if (this.entry.glyph() != null) {
				int rgb = open ? this.entry.rgb() : 0xB3A68A;
				canvas.text(this.entry.glyph(), frame.x() + ROW_TEXT_INSET, frame.y() + ROW_TEXT_Y, rgb, open);
				return ROW_GLYPH_WIDTH;
			}

			if (this.entry.trail() != null) {
				// A fixed-palette trail shows up to three of its colours; any other shows the
				// trail colour currently picked. Locked rows draw them faded.
				List<Integer> palette = this.entry.trail().getColorMode()
						== TrailsConfig.ColorMode.FIXED
						? this.entry.trail().getPalette()
						: List.of(DyeColor.getColorByIndex(LooksScreen.this.selectedColour(LooksCategory.TRAIL)));
				canvas.pushOpacity(open ? 1f : 0.45f);
				// At most three swatches, each 3px square and 4px apart, spanning 11px of the 14px
				// the text is pushed over.
				for (int i = 0; i < Math.min(3, palette.size()); i++) {
					canvas.fill(frame.x() + ROW_TEXT_INSET + i * ROW_SWATCH_STEP, frame.y() + ROW_TEXT_Y + 2,
							ROW_SWATCH_SIZE, ROW_SWATCH_SIZE, palette.get(i));
				}
				canvas.popOpacity();
				return ROW_SWATCH_WIDTH;
			}

			return 0;
		}

		/** The requirement colour: the patron tier's own hue for patron rows, red otherwise. */
		private int lockedRgb() {
			return this.entry != null && this.entry.patronTier() != null ? this.entry.rgb() : RED_RGB;
		}

		/** "Wearing" for the worn row, the short requirement for locked rows, nothing for the
		 *  rest. */
		@Nullable
		private String status() {
			// The "None" row never shows "Wearing", even when pressed in.
			if (this.isPressedIn() && this.entry != null) {
				return "Wearing";
			}

			if (this.entry != null && !this.entry.unlocked()) {
				return this.entry.shortRequirement();
			}

			return null;
		}

		@Override
		public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
			// A click wears the row; clicking the worn row (or "None") sends null, taking it off.
			String id = this.entry == null || this.isPressedIn() ? null : this.entry.id();
			int colour = LooksScreen.this.selectedColour(this.rowCategory);

			ModNetwork.sendToServer(new ServerboundWearLookMessage(this.rowCategory, id, colour));
			if (this.entry != null) {
				ClientSeenData.markSeen(this.entry.key());
			}
		}

		@Override
		public void refuseLocked(GreedBuyList.Frame frame) {
			// A locked row says what it takes, as a toast.
			if (this.entry != null) {
				LooksScreen.this.showToast(this.entry.requirementSentence(), this.lockedRgb());
			}
		}

		@Override
		public List<Component> tooltip(boolean armed) {
			List<Component> lines = new ArrayList<>();

			if (this.entry == null) {
				lines.add(new TextComponent(this.rowCategory == LooksCategory.AURA
						? NO_AURA_LABEL : NONE_LABEL));
				lines.add(new TextComponent("Wear nothing here").m_130940_(ChatFormatting.GRAY));
				return lines;
			}

			lines.add(new TextComponent(this.entry.label())
					.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(this.entry.rgb()))));

			// How the trail is coloured.
			if (this.entry.trail() != null) {
				lines.add(new TextComponent(
						switch (this.entry.trail().getColorMode()) {
							case TINT -> "Takes the colour you pick";
							case RAINBOW -> "Cycles through every colour as you walk";
							case FIXED -> "Has its own colours";
						}).m_130940_(ChatFormatting.GRAY));
			}
			if (this.entry.category() == LooksCategory.AURA) {
				lines.add(new TextComponent("A small glow under your feet, for active patrons")
						.m_130940_(ChatFormatting.GRAY));
			}

			// What a click on this row does: take it off if worn, wear it if unlocked,
			// otherwise what it takes to unlock.
			lines.add(TextComponent.f_131282_);
			if (this.isPressedIn()) {
				lines.add(new TextComponent("Wearing. Click to take it off")
						.m_130940_(ChatFormatting.GREEN));
			} else if (this.entry.unlocked()) {
				lines.add(new TextComponent("Click to wear").m_130940_(ChatFormatting.DARK_GRAY));
			} else {
				lines.add(new TextComponent(this.entry.requirementSentence())
						.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(this.lockedRgb()))));
			}

			return lines;
		}
	}

	private void showToast(String sentence, int rgb) {
		this.toast = sentence;
		this.toastRgb = rgb;
		// The input clock, the same one drawToast measures age against.
		this.toastAtMs = this.input.now();
	}

	// --- input: forwarded to the canvas input router ---

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		return this.input.mousePressed(mouseX, mouseY, button);
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		return this.input.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// Drags are forwarded as plain moves and always reported handled.
		this.input.mouseMoved(mouseX, mouseY);
		return true;
	}

	@Override
	public void m_94757_(double mouseX, double mouseY) {
		this.input.mouseMoved(mouseX, mouseY);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Scroll passed on as a single step, +1 or -1.
		return this.input.mouseScrolled(mouseX, mouseY, delta > 0 ? 1 : -1);
	}

}
