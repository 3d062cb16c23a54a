package selnenor.vault.client.gui.screen.greed;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientGreedData;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.button.GlintSweep;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GhostTrail;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.screen.canvas.CanvasNewBadge;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.options.ui.RankStrip;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.render.vessel.VesselBarFill;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundGreedRushPickMessage;
import selnenor.vault.network.message.ServerboundOpenGreedMessage;
import selnenor.vault.network.message.ServerboundRebirthMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class GreedTiersScreen extends AbstractElementScreen {

	// ---- layout ------------------------------------------------------------------------------

	private static final int WINDOW_WIDTH = 456;
	private static final int WINDOW_HEIGHT = 262;
	/** Minimum screen margin around the window. */
	private static final int SCREEN_MARGIN = 8;

	// ---- trial strip -------------------------------------------------------------------------

	private static final int BADGE_X = 15;
	private static final int BADGE_Y = 24;

	private static final int BAR_Y = 36;
	private static final int REP_BAR_HEIGHT = 8;
	/** The Reputation bar's fill tint. */
	private static final int REPUTATION_TINT = 0xE9A32C;

	/** How long the bright tip keeps the old fill's place after a change, before it starts to move. */
	private static final long REPUTATION_GHOST_DELAY_MS = 150L;
	/** The trailing tip's rate, counted in bars per second. */
	private static final double REPUTATION_GHOST_CATCH_UP_PER_SECOND = 1.6;
	/** The tip's glow, between rest and just after a gain. */
	private static final float REPUTATION_TIP_GLOW_RADIUS = 10.0F;
	private static final float REPUTATION_TIP_GLOW_ALPHA = 0.35F;
	private static final float REPUTATION_TIP_GLOW_POP_ALPHA = 0.4F;
	/** Rendered gap between "Trial to Tier N" and the Reputation count at the right edge. */
	private static final int LABEL_GAP = 6;

	private static final int TRIAL_BUTTON_WIDTH = 92;
	private static final int TRIAL_BUTTON_HEIGHT = 20;
	private static final int TRIAL_BUTTON_X = 356;
	/** Centred on the bar's middle. */
	private static final int TRIAL_BUTTON_Y = BAR_Y + Math.round(REP_BAR_HEIGHT / 2.0F) - TRIAL_BUTTON_HEIGHT / 2;

	/** The bar's right end. */
	private static final int BAR_END_X = 348;
	/** The line under the bar. */
	private static final int UNDER_BAR_Y = BAR_Y + REP_BAR_HEIGHT + 4;
	/** Digits the rank badge draws at triple scale. */
	private static final int TIER_DIGITS_AT_TRIPLE_SCALE = 1;
	/** The next-unlock stack's step: an icon plus one pixel. */
	private static final int NEXT_UNLOCK_STACK_STEP = 17;
	/** The room the under-bar's left text keeps from the right-hand "Next" line. */
	private static final int NEXT_LINE_MIN_LEFT_GAP = 100;

	// ---- body --------------------------------------------------------------------------------
	//
	// The trial strip above spans the window; the body below holds the tier grid on the left
	// and the tier panel on the right.

	private static final int HERO_HEIGHT = 66;
	private static final int BODY_Y = HERO_HEIGHT;

	/**
	 * The body spans y 66 to 255 of the 262px window.
	 */
	private static final int BODY_HEIGHT = 189;

	// ---- tier grid ---------------------------------------------------------------------------

	private static final int GRID_X = 7;

	private static final int GRID_WIDTH = 170;

	// ---- tier panel --------------------------------------------------------------------------

	private static final int PANEL_X = GRID_X + GRID_WIDTH + 5;
	/**
	 * This works out to 456 - 7 - 182 = 267, leaving a right margin equal to GRID_X.
	 */
	private static final int PANEL_WIDTH = WINDOW_WIDTH - GRID_X - PANEL_X;

	// ---- tier square -------------------------------------------------------------------------

	/** Squares per grid row. */
	private static final int GRID_COLUMNS = 5;
	private static final int SQUARE = 30;
	/** The digit scale on a tier square. */
	private static final float NUMBER_SCALE = 1.5F;
	/** A digit's ink height in font pixels - glyphs sit at the top of the font's cell. */
	private static final int FONT_DIGIT_INK_HEIGHT = 7;
	private static final int SQUARE_GAP = 3;

	// ---- panel content -----------------------------------------------------------------------

	private static final int PANEL_TITLE_HEIGHT = 20;
	private static final int PANEL_PADDING = 7;
	/** The Reputation bar's left edge. */
	private static final int BAR_START_X = 189;
	private static final int PANEL_BUTTON_WIDTH = 48;
	private static final int PANEL_BUTTON_HEIGHT = 18;

	// ---- the Rewards / Difficulty sheet --------------------------------------------------------

	/** Gap between the sheet's two columns. */
	private static final int SHEET_COLUMN_GAP = 8;
	private static final float SHEET_LEFT_COLUMN_SHARE = 0.47F;
	private static final int SHEET_LINE_HEIGHT = 11;
	/** A sheet header's height, above its first line. */
	private static final int SHEET_HEADER_HEIGHT = 12;

	// ---- item stacks -------------------------------------------------------------------------

	private static final int STACK_ROW_HEIGHT = 18;
	private static final int ICON_SIZE = 16;
	private static final int ICON_TEXT_GAP = 18;
	private static final int CHIP_GAP = 7;
	private static final int STACK_NAME_GAP = 10;

	// ---- colours -----------------------------------------------------------------------------

	/** The window's dark label text. */
	private static final int TITLE_COLOR = 0x3F3F3F;
	private static final int WHITE = 0xFFFFFF;
	/** Sheet labels and the locked marker. */
	private static final int PLAIN_TEXT = 0xBDB6A8;
	/** Sheet headers. */
	private static final int FLAVOR_TEXT = 0xE6DCC8;
	/** The Herald warning. */
	private static final int HERALD_TEXT = 0xAA0000;
	private static final int RENOWN_INK = 0x8A5A00;
	/** The next trial's ink, in the panel and tooltips. */
	private static final int TRIAL_ON_SQUARE = 0xE3B3FF;
	/** Paler ink for the shimmering Jackpot value. */
	private static final int PIP_LIGHT = 0xFFF8E0;

	/** The sheet headers' faded rules. */
	private static final int RULE_RGB = 0xFFFFFF;
	private static final float RULE_ALPHA = 0.45F;

	/** The greed tier seen on the last open: a tier gained since shows as new.
	 *  `-1` until the first open reads it. */
	private static int lastSeenGreedTier = -1;

	// ---- state -------------------------------------------------------------------------------

	private final OptionsCanvas canvas = new OptionsCanvas();
	private final OptionsInput input = new OptionsInput();
	private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);
	private final BoardTextures glowTextures =
			new BoardTextures("greed_tiers", List.of("textures/gui/greed-tiers/glows", "textures/gui/bounty/glows"));
	private final BoardDrawing boardDrawing = new BoardDrawing(glowTextures);
	private final RankStrip rankStrip = new RankStrip(canvas, input, boardDrawing);
	private final GreedHoverTooltips hoverTooltips = new GreedHoverTooltips();
	private final GreedTierFacts facts = new GreedTierFacts();
	/** The panel's scroll; a new selection resets it to the top. */
	private final OptionsScroll panelScroll = new OptionsScroll();

	/** The screen's effects layer. */
	private final GreedScreenEffects effects = new GreedScreenEffects();
	/** The Rewards sheet / Challenges view switch and the challenge list. */
	private final GreedTierChallengesPanel challenges = new GreedTierChallengesPanel(canvas, input, rankStrip, effects);
	/** The square's wobble after refusing a locked tier. */
	private final Map<String, Long> shakeStartById = new HashMap<>();
	/** When the screen opened: the entrance animations' origin. */
	private final long openedAtMs = input.now();

	/** Tier the panel is showing. */
	private int selectedTier;
	/** The played plate's shape, masking its glint. */
	private final GreedTierSquares.PlateMask playingPlateMask;
	/** The played plate's glint clock: a hover restarts it. */
	private long activeGlintStartMs;
	private boolean activePlateHovered;
	/** The tier shown before the current one, the numbers' tween source; `-1` for none. */
	private int previousSelectedTier = -1;
	/** When the selection last changed: the panel's tween and entrance origin. */
	private long selectedAtMs = this.openedAtMs;
	/** The badge's pop: set on open if a tier was gained since the last open. */
	private long rankPopAtMs;
	/** The Reputation bar's lagging fill. */
	private final GhostTrail reputationGhost = new GhostTrail(REPUTATION_GHOST_DELAY_MS, REPUTATION_GHOST_CATCH_UP_PER_SECOND);
	/** The painted hero banner, or null to fall back to the rank badge. */
	@Nullable
	private ResourceLocation heroBanner;
	private int heroBannerWidth;
	private int heroBannerHeight;

	/** The tier gained since the last open, marked as new. `-1` when nothing new. */
	private int newTier = -1;
	/** The tier just picked, shown until the server's tree arrives. */
	private int pendingPlayedTier = -1;
	/** `pendingPlayedTier` expires when the server's snapshot moves past this revision. */
	private int pendingTreeRevision;

	public GreedTiersScreen() {
		super(new TextComponent("Greed Tiers"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
		int rank = ClientGreedTreeData.getGreedTier();
		// lastSeenGreedTier is static, so it outlives this screen. The first construction never
		// marks a tier as new because the field is still -1.
		if (lastSeenGreedTier >= 0 && rank > lastSeenGreedTier) {
			this.newTier = rank;
			this.rankPopAtMs = this.openedAtMs;
		}
		// This updates on every construction, so a gained tier is marked new only on the first
		// open after it was gained.
		lastSeenGreedTier = rank;
		// The selection starts on the played tier, or on tier 1 when nothing is played
		// (playedTier() returns 0).
		this.selectedTier = Mth.m_14045_(this.playedTier() > 0 ? this.playedTier() : 1, 1, this.lastTrialTier());

		// The frame atlas and the banner texture are registered on glowTextures, which is closed
		// when the screen is torn down.
		Map<Object, int[]> frames = GreedTierSquares.framePixels();
		this.glowTextures.buildFrameAtlas(frames);
		this.playingPlateMask = GreedTierSquares.playingPlateMask(frames);
		// The first glint sweep starts 450ms after opening.
		this.activeGlintStartMs = this.openedAtMs + 450;
		GreedTiersBanner.paintedArt().ifPresent(art -> {
			this.heroBanner = this.glowTextures.registerPixels("hero_banner", art.width(), art.height(), art.argb());
			this.heroBannerWidth = art.width();
			this.heroBannerHeight = art.height();
		});
	}

	/** Whether the Herald is beaten and the reputation opens the next trial. */
	public static boolean isTrialReady() {
		int tier = ClientGreedTreeData.getGreedTier();
		return ModConfigs.GREED != null
				&& ClientGreedData.isCompletedHerald()
				&& ModConfigs.GREED.canAccessTrial(tier, ClientGreedTreeData.getGreedReputation());
	}

	// ---- lifecycle ---------------------------------------------------------------------------

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public void m_7861_() {
		super.m_7861_();
		this.glowTextures.close();
	}

	@Override
	public void m_96624_() {
		super.m_96624_();
		this.effects.tick();
	}

	@Override
	public void m_7379_() {
		super.m_7379_();

		ModNetwork.CHANNEL.sendToServer(ServerboundOpenGreedMessage.INSTANCE);
	}

	// ---- frame -------------------------------------------------------------------------------

	@Override
	public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
		// Any change to the tree's revision drops the pending pick, even a change that doesn't
		// carry the pick. The square then shows whatever the server's tree says.
		if (this.pendingPlayedTier >= 0 && ClientGreedTreeData.getTreeRevision() != this.pendingTreeRevision) {
			this.pendingPlayedTier = -1;
		}

		this.m_7333_(poseStack);

		// All begin calls run before anything draws and all end calls run after. The hover
		// tooltips render last, outside the window's pose and fade.
		this.hoverTooltips.beginFrame();
		this.elementRenderer.beginFrame();
		this.canvas.beginFrame(this.elementRenderer, poseStack);
		this.input.beginFrame(mouseX, mouseY);

		long now = this.input.now();

		// Timers run before drawing, so effects they start appear in this same frame.
		this.effects.runTimers(now);

		this.drawWindow(partialTick);

		this.canvas.endFrame();
		this.elementRenderer.endFrame();
		this.input.endFrame();

		this.hoverTooltips.render(this, this.input, poseStack, mouseX, mouseY);
	}

	/** The window's entrance: it scales and fades up from slightly small, centred and fitted
	 *  to the screen. */
	private void drawWindow(float partialTick) {
		long now = this.input.now();
		// open eases from 0 to 1 over the first 190ms after opening. It drives both the scale and
		// the fade.
		float open = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((now - this.openedAtMs) / 190F, 0F, 1F));
		// The window is never enlarged, only shrunk to fit the screen minus the margin. A
		// 400px-wide screen gives (400 - 8) / 456 ≈ 0.86.
		float fit = Math.min(1.0F, Math.min((this.f_96543_ - SCREEN_MARGIN) / (float) WINDOW_WIDTH,
				(this.f_96544_ - SCREEN_MARGIN) / (float) WINDOW_HEIGHT));
		// The window grows from 96.5% of the fitted size to the full fitted size as open goes from
		// 0 to 1.
		float scale = fit * (0.965F + (1.0F - 0.965F) * open);

		PoseStack pose = this.canvas.pose();
		pose.m_85836_();
		// Move to the screen's centre, scale, then shift back by half the window. This makes the
		// scale pivot on the window's centre.
		pose.m_85837_(this.f_96543_ / 2.0F, this.f_96544_ / 2.0F, 0);
		pose.m_85841_(scale, scale, 1.0F);
		pose.m_85837_(-WINDOW_WIDTH / 2.0F, -WINDOW_HEIGHT / 2.0F, 0);
		// This push is paired with the popOpacity and the pose pop at the end of the method. Every
		// draw in between inherits the fade.
		this.canvas.pushOpacity(open);

		this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);

		this.drawTitleRow();
		this.drawTrialStrip(now);
		this.drawTierGrid(now);
		this.drawPanel(now);

		// Effects draw over everything else.
		this.effects.draw(this.canvas, now, partialTick);

		this.canvas.popOpacity();
		pose.m_85849_();
	}

	// ---- title row ---------------------------------------------------------------------------

	private void drawTitleRow() {
		this.canvas.text("Greed Tiers", this.heroBanner != null ? this.heroTextX() : SCREEN_MARGIN, 6, TITLE_COLOR, false);

		if (this.isAtLadderTop()) {
			// The top-of-ladder strip shows the deepest run instead.
			return;
		}

		String deepest = "Deepest run: Tier " + this.deepestRun();
		int width = this.canvas.textWidth(deepest);
		this.canvas.textRight(deepest, WINDOW_WIDTH - SCREEN_MARGIN, 6, TITLE_COLOR, false);
		this.input.hit(this.canvas, "deepest", WINDOW_WIDTH - SCREEN_MARGIN - width, 4, width, 11)
				.tooltip(this::deepestRunTooltip);
	}

	// ---- trial strip -------------------------------------------------------------------------

	private void drawTrialStrip(long now) {
		int tier = this.greedTier();
		float canvasPop = RankStrip.pop(now, this.rankPopAtMs);
		if (this.heroBanner != null) {
			this.drawHeroBanner(tier, canvasPop);
		} else {
			this.rankStrip.drawBadge("rank_badge", BADGE_X, BADGE_Y, String.valueOf(tier), TIER_DIGITS_AT_TRIPLE_SCALE, canvasPop)
					.tooltip(this::rankBadgeTooltip);
		}

		if (this.isAtLadderTop()) {
			this.drawTopOfLadder();
			return;
		}

		int threshold = ModConfigs.GREED.getReputationThreshold(tier);
		int reputation = this.reputation();
		// A non-positive threshold shows a full bar. Reputation above the threshold is capped at a
		// full bar.
		float progress = threshold <= 0 ? 1.0F : Math.min(1.0F, reputation / (float) threshold);

		// Left: what the next rank asks. Right: how far you are.
		this.drawBarLabels(tier + 1,
				threshold > 0 ? GreedTierFacts.formatWhole(Math.min(reputation, threshold)) + " / "
						+ GreedTierFacts.formatWhole(threshold) : "");

		this.drawReputationBar(this.input.spring("reputation", progress, 6F), canvasPop);

		// The hit area starts 12px above the bar, so it also covers the labels at y 25.
		this.input.hit(this.canvas, "reputation", BAR_START_X, BAR_Y - 12, BAR_END_X - BAR_START_X, 20)
				.tooltip(() -> this.reputationTooltip(tier, threshold));

		boolean ready = this.isTrialReadyHere();
		if (!ClientGreedData.isCompletedHerald()) {
			this.canvas.text("Defeat the Herald first", BAR_START_X, UNDER_BAR_Y + 2, HERALD_TEXT, false);
		} else if (ready) {
			// The ready label breathes.
			this.canvas.pushOpacity(0.7F + 0.3F * (BoardAnimations.breathe(1400, 0) * 2.0F - 1.0F));
			this.canvas.text("Trial ready!", BAR_START_X, UNDER_BAR_Y + 2, RENOWN_INK, false);
			this.canvas.popOpacity();
		} else {
			this.canvas.text(GreedTierFacts.formatWhole(threshold - reputation) + " to go", BAR_START_X, UNDER_BAR_Y + 2,
					TITLE_COLOR, false);
		}

		this.drawNextUnlocks(tier + 1);

		this.widgets.button("take_trial", "Take the Trial", TRIAL_BUTTON_X, TRIAL_BUTTON_Y, TRIAL_BUTTON_WIDTH, TRIAL_BUTTON_HEIGHT)
				.purple()
				.disabled(!ready)
				.tooltip(() -> this.facts.trialTooltip(tier, this.reputation(), ClientGreedData.isCompletedHerald()))
				.onClick(this::takeTrial).draw();

		if (ready) {
			this.rankStrip.drawReadyPulse(TRIAL_BUTTON_X, TRIAL_BUTTON_Y, TRIAL_BUTTON_WIDTH, TRIAL_BUTTON_HEIGHT);
		}
	}

	/**
	 * The trial strip's left and right bar labels: "Greed Trial to Tier N" left, "R / threshold"
	 * right. Shrinks before it overflows: full label, short label, then the shortest.
	 */
	private void drawBarLabels(int nextTier, String reputation) {
		// Variants run from widest to narrowest. The last one is used even if it still overflows.
		String[][] variants = {
				{"Greed Trial to Tier " + nextTier, reputation.isEmpty() ? "" : reputation + " Reputation"},
				{"Greed Trial to Tier " + nextTier, reputation},
				{"Trial to Tier " + nextTier, reputation}};

		String[] label = variants[variants.length - 1];
		for (String[] variant : variants) {
			// The room available is 348 - 189 = 159px.
			if (this.canvas.textWidth(variant[0]) + LABEL_GAP + this.canvas.textWidth(variant[1]) <= BAR_END_X - BAR_START_X) {
				label = variant;
				break;
			}
		}

		this.canvas.text(label[0], BAR_START_X, 25, TITLE_COLOR, false);
		if (!label[1].isEmpty()) {
			this.canvas.textRight(label[1], BAR_END_X, 25, TITLE_COLOR, false);
		}
	}

	/** The trial strip's Reputation bar. */
	private void drawReputationBar(float progress, float canvasPop) {
		this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, BAR_START_X, BAR_Y, BAR_END_X - BAR_START_X, REP_BAR_HEIGHT);

		// The fill sits 1px inside the frame on each side, so it is 157px wide.
		int innerLeft = BAR_START_X + 1;
		int innerWidth = BAR_END_X - BAR_START_X - 2;
		double ghostProgress = this.reputationGhost.update(progress);
		// For example, progress 0.5 gives 190 + round(78.5) = 269.
		int filledRight = innerLeft + (int) Math.round(innerWidth * (double) progress);
		int ghostRight = innerLeft + (int) Math.round(innerWidth * ghostProgress);

		PoseStack pose = this.canvas.pose();
		// The ghost is drawn only when it runs ahead of the fill, after the fill has shrunk.
		if (ghostRight > filledRight) {
			VesselBarFill.drawGhost(pose, innerLeft, innerWidth, filledRight, ghostRight, BAR_Y + 1, this.canvas.opacity());
		}
		if (filledRight <= innerLeft) {
			return; // Nothing filled: only the ghost shows.
		}
		VesselBarFill.draw(pose, innerLeft, innerWidth, innerLeft, filledRight, BAR_Y + 1, REPUTATION_TINT, this.canvas.opacity());

		// Add-blended so the tip brightens rather than paints over it.
		this.boardDrawing.drawGlowsAdditive(pose, List.of(new BoardDrawing.Glow(
				filledRight, BAR_Y + REP_BAR_HEIGHT / 2.0F, REPUTATION_TIP_GLOW_RADIUS, REPUTATION_TINT,
				REPUTATION_TIP_GLOW_ALPHA + REPUTATION_TIP_GLOW_POP_ALPHA * canvasPop, "reputation_tip")),
				this.canvas.opacity());
	}

	private int heroTextX() {
		return BADGE_X + this.heroBannerWidth + 8;
	}

	/** The painted hero banner with the greed tier centred on its emblem; the number pops when
	 *  a tier was gained since the last open. */
	private void drawHeroBanner(int tier, float canvasPop) {
		int x = BADGE_X;
		int y = 2;

		float cx = x + this.heroBannerWidth / 2.0F;
		// cy is the midpoint between 6px below the banner's top and 16px above its bottom. A
		// 60px-high banner gives 27.
		float cy = y + (6 + this.heroBannerHeight - 1 - 15) / 2.0F;
		this.boardDrawing.drawGlowsAdditive(this.canvas.pose(), List.of(new BoardDrawing.Glow(
				cx, cy, this.heroBannerHeight * 0.75F, 0xFFB42E, 0.20F + 0.50F * canvasPop,
				"hero_banner")), this.canvas.opacity());
		this.canvas.texture(this.heroBanner, x, y, this.heroBannerWidth, this.heroBannerHeight);
		float scale = 3.0F * (1.0F + 0.25F * Mth.m_14031_(canvasPop * (float) Math.PI));
		this.drawInkCentred(String.valueOf(tier), cx, cy, scale, WHITE, true);

		int textX = this.heroTextX();
		this.canvas.text("Your Greed Tier", textX, 22, TITLE_COLOR, false);
		int played = this.playedTier();
		if (played > 0 && played != tier) {
			this.canvas.text("Playing Tier " + played, textX, 31, RENOWN_INK, false);
		}

		this.input.hit(this.canvas, "hero_banner", x, y, this.heroBannerWidth, this.heroBannerHeight).tooltip(this::rankBadgeTooltip);
	}

	private void drawNextUnlocks(int nextRank) {
		List<GreedTierFacts.Unlock> unlocks = this.facts.unlocksAt(nextRank, true);
		if (unlocks.isEmpty()) {
			List<GreedTierFacts.Line> rewards = this.facts.unlockRows(nextRank);
			// This relies on unlockRows returning at least one line. Its first line's value
			// becomes the fallback "Next:" text.
			String points = rewards.get(0).format().apply(rewards.get(0).number().applyAsDouble(nextRank));
			int maxWidth = BAR_END_X - BAR_START_X - NEXT_LINE_MIN_LEFT_GAP;
			String line = "Next: " + points + " Greed Points";
			if (this.canvas.textWidth(line) <= maxWidth) {
				// The line is dropped rather than clipped when it is wider than 159 - 100 = 59px.
				this.canvas.textRight(line, BAR_END_X, UNDER_BAR_Y + 2, TITLE_COLOR, false);
			}
			return;
		}

		// Right-aligned against the bar's end.
		int cursor = UNDER_BAR_Y - 3;
		float x = BAR_END_X;
		// Icons are placed right to left, 17px apart, from the bar's end. With two unlocks they
		// sit at x 331 and 314, and "Next:" ends at 311.
		for (int i = unlocks.size() - 1; i >= 0; i--) {
			GreedTierFacts.Unlock unlock = unlocks.get(i);
			x -= NEXT_UNLOCK_STACK_STEP;
			this.canvas.item(unlock.icon(), x, cursor, ICON_SIZE);
			this.hitWithTooltip("next:stack:" + i, x, cursor, ICON_SIZE, ICON_SIZE, unlock.tooltip(), unlock.tooltipStack());
		}
		this.canvas.textRight("Next:", x - 3, UNDER_BAR_Y + 2, TITLE_COLOR, false);
	}

	/** At the ladder's top: the bar gives way to the deepest-run record. */
	private void drawTopOfLadder() {
		this.canvas.text("The top of the ladder", BAR_START_X, 25, TITLE_COLOR, false);
		this.canvas.textRight("Deepest run: Tier " + this.deepestRun(), WINDOW_WIDTH - SCREEN_MARGIN, 25, TITLE_COLOR, false);

		List<String> lines = this.canvas.wrap("Push your deepest run: every bar you fill counts as a tier.",
				WINDOW_WIDTH - SCREEN_MARGIN - BAR_START_X);
		for (int i = 0; i < lines.size(); i++) {
			this.canvas.text(lines.get(i), BAR_START_X, BAR_Y + 1 + i * 10, RENOWN_INK, false);
		}
	}

	// ---- tier grid ---------------------------------------------------------------------------

	/** The grid of tier squares, one per tier up to the last trial tier. */
	private void drawTierGrid(long now) {
		int last = this.lastTrialTier();
		// Rounds up: a last tier of 12 gives 3 rows.
		int rows = (last + GRID_COLUMNS - 1) / GRID_COLUMNS;
		// 5 × 30 + 4 × 3 = 162, so startX is 7 + round(4) = 11.
		int contentWidth = GRID_COLUMNS * SQUARE + (GRID_COLUMNS - 1) * SQUARE_GAP;
		int contentHeight = rows * SQUARE + (rows - 1) * SQUARE_GAP;
		// Centred in its column.
		int startX = GRID_X + Math.round((GRID_WIDTH - contentWidth) / 2.0F);
		int startY = BODY_Y + Math.round((BODY_HEIGHT - contentHeight) / 2.0F);

		for (int tier = 1; tier <= last; tier++) {
			int index = tier - 1;
			// The index modulo 5 gives the column, and the index divided by 5 gives the row.
			this.drawTierSquare(now, tier, index,
					startX + index % GRID_COLUMNS * (SQUARE + SQUARE_GAP),
					startY + index / GRID_COLUMNS * (SQUARE + SQUARE_GAP));
		}
	}

	private void drawTierSquare(long now, int tier, int index, int x, int y) {
		String id = "tier:" + tier;
		boolean unlocked = this.isUnlocked(tier);
		boolean selected = tier == this.selectedTier;
		boolean playing = tier == this.playedTier();
		boolean nextTrial = this.isNextTrial(tier);
		boolean hovered = this.input.isHovered(id);

		// The entrance cascade: each square rises a step after the last.
		float enter = this.squareEnter(now, index);

		this.input.hit(this.canvas, id, x, y, SQUARE, SQUARE).onClick(() -> this.clickSquare(tier))
				.tooltip(() -> this.squareTooltip(tier));

		// Precedence: playing, then next trial, then beaten, then locked. The played tier never
		// shows as merely beaten.
		GreedTierSquares.State state = playing ? GreedTierSquares.State.PLAYING
				: nextTrial ? GreedTierSquares.State.NEXT_TRIAL
				: unlocked ? GreedTierSquares.State.BEATEN
				: GreedTierSquares.State.LOCKED;

		// The played plate is two pixels larger, centred on the same spot.
		int squareSize = playing ? SQUARE + 2 : SQUARE;
		float squareX = x + this.shakeOffset(now, id) - (squareSize - SQUARE) / 2;
		// A press nudges the plate down 1px. The entrance raises it from 6px below its place.
		float squareY = y + (this.input.isPressed(id) ? 1 : 0) + Math.round((1.0F - enter) * 6.0F)
				- (squareSize - SQUARE) / 2;

		this.canvas.pushOpacity(enter);

		this.drawSquareGlow(state, squareX, squareY, squareSize);

		if (hovered || selected) {
			// Hover shows the ring at once; a new selection fades it in.
			float progress = hovered ? -1.0F : this.input.pulseProgress("select:" + tier, 220);
			this.canvas.pushOpacity(progress >= 0 ? Easing.EASE_OUT_CUBIC.calc(progress) : 1.0F);
			this.boardDrawing.drawFrame(this.canvas.pose(), new GreedTierSquares.RingKey(playing),
					squareX - 1, squareY - 1, squareSize + 2, this.canvas.opacity());
			this.canvas.popOpacity();
		}
		this.boardDrawing.drawFrame(this.canvas.pose(), new GreedTierSquares.SquareKey(state, playing), squareX, squareY,
				squareSize, this.canvas.opacity());
		if (playing) {
			this.drawActivePlateGlint(now, hovered, squareX, squareY, squareSize);
		}

		// The number pops when this tier is just picked.
		float pulse = this.input.pulseProgress("play:" + tier, 280);
		float scale = NUMBER_SCALE * (pulse >= 0 ? 1.0F + 0.25F * Mth.m_14031_(pulse * (float) Math.PI) : 1.0F);
		// The next-trial square is lit even though it is not yet unlocked.
		boolean lit = unlocked || nextTrial;
		this.drawSquareNumber(String.valueOf(tier), squareX, squareY, squareSize, scale, lit);

		if (!this.facts.unlocksAt(tier, true).isEmpty()) {
			this.drawUnlockMarker(squareX, squareY, squareSize, lit);
		}
		if (unlocked) {
			// Challenge pips on beaten tiers.
			this.challenges.drawPips(tier, squareX, squareY, squareSize);
		}
		// The new badge shows only while that tier is also unlocked.
		if (tier == this.newTier && unlocked) {
			// A tier gained since the last open.
			CanvasNewBadge.draw(this.canvas, squareX - 2, squareY - 4, now);
		}

		this.canvas.popOpacity();
	}

	/** A glint sweeps the played plate every few seconds, masked to its shape; hovering
	 *  restarts it. */
	private void drawActivePlateGlint(long now, boolean hovered, float squareX, float squareY, int squareSize) {
		// Only the start of a hover restarts the sweep, not each hovered frame.
		if (hovered && !this.activePlateHovered) {
			this.activeGlintStartMs = now;
		}
		this.activePlateHovered = hovered;
		// With no hover, the sweep repeats every 3.5 seconds.
		if (now - this.activeGlintStartMs >= 3500L) {
			this.activeGlintStartMs = now;
		}
		GlintSweep.draw(this.canvas.pose(), squareX, squareY, 0.0F, squareSize, squareSize,
				GlintSweep.progress(this.activeGlintStartMs), this.canvas.opacity(), this.playingPlateMask);
	}

	/** The state's breathing glow, behind the plate. */
	private void drawSquareGlow(GreedTierSquares.State state, float squareX, float squareY, int squareSize) {
		float alpha = state.glowAlpha(BoardAnimations.breathe(1100, 0));
		if (alpha <= 0) {
			return;
		}
		// A wide soft wash: the plate stays the subject.
		BoardDrawing.Glow glow = new BoardDrawing.Glow(
				squareX + squareSize / 2.0F, squareY + squareSize / 2.0F, squareSize * 0.80F,
				state.glowRgb(), alpha, "tier_square");
		this.boardDrawing.drawGlowsAdditive(this.canvas.pose(), List.of(glow), this.canvas.opacity());
	}

	/** One tier number, white with a shadow when lit. */
	private void drawSquareNumber(String text, float squareX, float squareY, int squareSize, float scale, boolean lit) {
		this.drawInkCentred(text, squareX + squareSize / 2.0F, squareY + squareSize / 2.0F,
				scale, lit ? WHITE : GreedTierSquares.lockedNumberRgb(), lit);
	}

	/** Ink centred from its real width: font digits carry different side bearings, so cell maths
	 *  leaves them visibly offset. */
	private void drawInkCentred(String text, float centerX, float centerY, float scale, int rgb, boolean shadow) {
		// The ink width is taken as one pixel less than textWidth.
		float inkWidth = this.canvas.textWidth(text) - 1;
		PoseStack pose = this.canvas.pose();
		pose.m_85836_();
		// The offset is rounded to whole pixels before scaling.
		pose.m_85837_(
				Math.round(centerX - inkWidth * scale / 2.0F),
				Math.round(centerY - FONT_DIGIT_INK_HEIGHT * scale / 2.0F),
						0);
		pose.m_85841_(scale, scale, 1.0F);
		this.canvas.text(text, 0, 0, rgb, shadow);
		pose.m_85849_();
	}

	/** The unlock marker, centred on the plate's top edge. */
	private void drawUnlockMarker(float squareX, float squareY, int squareSize, boolean lit) {
		this.canvas.pushOpacity(lit ? 1.0F : 0.5F);
		// The 4×5 marker sits (30 - 4) / 2 = 13px in on a 30px plate.
		this.canvas.texture(GreedTierSquares.UNLOCK_MARKER,
				squareX + Math.round((squareSize - 4) / 2.0F), squareY, 4, 5);
		this.canvas.popOpacity();
	}

	private void clickSquare(int tier) {
		boolean selected = tier == this.selectedTier;
		// The first click on a square only looks at it. A second click picks an unlocked tier that
		// isn't already played, or shakes a locked one. A second click on the played tier falls
		// through to lookAt, which does nothing for the same tier.
		if (selected && this.isUnlocked(tier) && tier != this.playedTier()) {
			this.selectForGreedRush(tier);
		} else if (selected && !this.isUnlocked(tier)) {
			// A locked tier refuses: the square shakes.
			this.shake("tier:" + tier);
		} else {
			OptionsWidgets.playClick();
			this.lookAt(tier);
		}
	}

	/** Shows a tier in the panel, its lines entering again. */
	private void lookAt(int tier) {
		int clamped = Mth.m_14045_(tier, 1, this.lastTrialTier());
		// Reselecting the shown tier does nothing, so it doesn't pulse, reset the scroll or
		// restart the tween.
		if (clamped == this.selectedTier) {
			return;
		}
		// The outgoing tier becomes the source of the numbers' tween.
		this.previousSelectedTier = this.selectedTier;
		this.selectedTier = clamped;
		this.selectedAtMs = this.input.now();
		this.input.pulse("select:" + clamped);
		this.panelScroll.reset();
	}

	private void selectForGreedRush(int tier) {
		// This check matters for Enter and the panel button, which don't go through clickSquare.
		if (!this.isUnlocked(tier)) {
			this.shake("tier:" + tier);
			return;
		}
		OptionsWidgets.playClick();

		ServerboundGreedRushPickMessage.select(tier);
		// The pick shows at once, before the server answers. The revision is recorded now so the
		// first snapshot after it ends the pending state.
		this.pendingPlayedTier = tier;
		this.pendingTreeRevision = ClientGreedTreeData.getTreeRevision();
		this.input.pulse("play:" + tier);
		this.activeGlintStartMs = this.input.now();
	}

	private void takeTrial() {
		// Readiness is checked again here rather than relying on the button's disabled state.
		if (!this.isTrialReadyHere()) {
			return;
		}

		ModNetwork.sendToServer(new ServerboundRebirthMessage());

		if (this.f_96541_ != null) {
			this.f_96541_.m_91152_(null);
		}
	}

	// ---- tier panel --------------------------------------------------------------------------

	/** The selected tier's panel: title, tabs, and the scrolling sheet or challenge list. */
	private void drawPanel(long now) {
		int tier = this.selectedTier;
		boolean unlocked = this.isUnlocked(tier);
		boolean played = tier == this.playedTier();

		this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, PANEL_X, BODY_Y, PANEL_WIDTH, BODY_HEIGHT);

		int left = PANEL_X + PANEL_PADDING;
		int width = PANEL_WIDTH - 2 * PANEL_PADDING;

		// The title takes entrance index 0, and the sheet's lines start at 1.
		float head = lineEnter(now, 0);
		this.canvas.pushOpacity(head);
		this.canvas.text("Greed Tier " + tier, left, BODY_Y + 7, WHITE, true);
		this.canvas.popOpacity();
		int right = left + width + 1;
		// On the played tier neither the Select button nor a status label is drawn.
		if (unlocked && !played) {
			this.widgets.button("select", "Select", right - PANEL_BUTTON_WIDTH, BODY_Y + 4, PANEL_BUTTON_WIDTH,
					PANEL_BUTTON_HEIGHT).green()
					.onClick(() -> this.selectForGreedRush(tier)).draw();
		} else if (!unlocked) {
			boolean nextTrial = this.isNextTrial(tier);
			String labelText = nextTrial ? "Next trial" : "Locked";
			int labelWidth = this.canvas.textWidth(labelText);
			this.canvas.pushOpacity(head);
			this.canvas.textRight(labelText, right - 1, BODY_Y + 7, nextTrial ? TRIAL_ON_SQUARE : PLAIN_TEXT, true);
			this.canvas.popOpacity();
			this.input.hit(this.canvas, "panel_locked", right - 1 - labelWidth, BODY_Y + 5, labelWidth, 11).tooltip(() -> {
				List<Component> lines = new ArrayList<>();
				lines.add(GreedTierFacts.gray("Greed Tier " + tier));
				lines.addAll(GreedTierFacts.wrapped(nextTrial
						? "Opens when you beat the next Greed Trial."
						: "Opens with the Greed Trial at Tier " + (tier - 1) + ".", ChatFormatting.GRAY));
				return lines;
			});
		}

		int innerY = BODY_Y + PANEL_TITLE_HEIGHT;
		this.challenges.drawTabs(tier, left, innerY - 1, this::replayPanelLines);
		// The tabs take 16px above the content.
		innerY += 16;
		boolean challenges = this.challenges.view() == GreedTierChallengesPanel.View.CHALLENGES;
		int viewportHeight = BODY_Y + BODY_HEIGHT - innerY;

		int contentTop = innerY + 5;
		// The first pass only measures (draw is false, top is 0). The second pass draws at the
		// scrolled offset. Both run the same layout, so the height and the hit regions match. The
		// 6 adds bottom padding.
		float contentHeight = this.layoutPanelContent(now, tier, left, 0, width, false, challenges) + 6;
		// The extra 2 keeps the last line clear of the clip's 1px inset. A maxScroll of 0 means
		// the content fits and no scrollbar is drawn.
		float maxScroll = Math.max(0, contentHeight - viewportHeight + 2);
		this.panelScroll.update(maxScroll, this.input.deltaSeconds(), 18.0F);

		this.input.hit(this.canvas, "panel_area", PANEL_X, innerY, PANEL_WIDTH, viewportHeight)
				.scrollsList(direction -> this.panelScroll.scrollBy(direction * 26));
		// The clip sits 1px inside the panel's frame.
		this.canvas.pushClip(PANEL_X + 1, innerY + 1, PANEL_WIDTH - 2, viewportHeight - 2);
		this.layoutPanelContent(now, tier, left, contentTop - Math.round(this.panelScroll.shown()), width, true, challenges);
		this.canvas.popClip();

		if (maxScroll > 0) {
			this.widgets.slimScrollbar("panel_bar", PANEL_X + PANEL_WIDTH - PANEL_PADDING, innerY + 1,
					viewportHeight - 2, maxScroll, this.panelScroll);
		}
	}

	/** Lays out, and when asked draws, the panel's content: the two-column sheet or the challenge
	 *  list. One pass both measures and draws, so the hit regions and the height agree. */
	private float layoutPanelContent(long now, int tier, float left, float top, int width, boolean draw, boolean challenges) {
		return challenges
				? this.challenges.layout(now, tier, left, top, width, draw, index -> this.lineEnter(now, index))
				: this.layoutSheet(now, tier, left, top, width, draw);
	}

	/** Replays the panel's line entrance from the top. */
	private void replayPanelLines() {
		this.selectedAtMs = this.input.now();
		this.previousSelectedTier = -1;
		this.panelScroll.reset();
	}

	/** The sheet's body: the drops line at the top, then two columns that fill
	 *  down by the rows' own heights, then the unlocks stack beneath both.
	 *  @return the total height either way (the scroll range reads it). */
	private float layoutSheet(long now, int tier, float left, float top, int width, boolean draw) {
		// With a 253px content width, the left column gets round(245 × 0.47) = 115px and the right
		// gets 130px.
		int leftWidth = Math.round((width - SHEET_COLUMN_GAP) * SHEET_LEFT_COLUMN_SHARE);
		int rightWidth = width - SHEET_COLUMN_GAP - leftWidth;
		float rightColumn = left + leftWidth + SHEET_COLUMN_GAP;

		// enterIndex must advance the same way whether or not this pass draws, so each line keeps
		// its place in the stagger.
		int enterIndex = 1; // 0 was the title row
		float y = top;

		if (draw) {
			this.drawCrateDropsHeader(now, tier, left, y, width, enterIndex);
		}
		enterIndex++;
		y += SHEET_HEADER_HEIGHT + 1;

		float wx = left;
		List<GreedTierFacts.Line> drops = this.facts.crateDrops(tier, this.greedTier());
		for (int i = 0; i < drops.size(); i++) {
			GreedTierFacts.Line stat = drops.get(i);
			float chipWidth = ICON_TEXT_GAP + this.chipTextWidth(now, stat, tier) + CHIP_GAP;
			// Wrap only when this chip is not first in its row, so a chip wider than the row still
			// gets a row of its own. The trailing CHIP_GAP is not counted against the row width.
			if (wx > left && wx + chipWidth - CHIP_GAP > left + width) {
				wx = left;
				y += STACK_ROW_HEIGHT;
			}
			if (draw) {
				float enter = this.lineEnter(now, enterIndex + i);
				this.canvas.pushOpacity(enter);
				this.drawPoppedItem(stat.icon(), wx, y, enter);
				this.canvas.text(stat.format().apply(this.shownNumber(now, stat.number(), stat.countsInSteps(), tier)),
						wx + ICON_TEXT_GAP, y + 4, 0xFFD34D, true);
				this.canvas.popOpacity();
				this.hitWithTooltip("drop:" + stat.id(), wx, y, chipWidth - CHIP_GAP, 16, stat.tooltip(), stat.tooltipStack());
			}
			wx += chipWidth;
		}
		enterIndex += drops.size();
		y += ICON_SIZE + 5;

		float leftY = y;
		float rightY = y;
		if (draw) {
			this.drawSheetHeader("Rewards", left, leftY, leftWidth);
		}
		leftY += SHEET_HEADER_HEIGHT;
		for (GreedTierFacts.Line row : this.facts.rewards(tier)) {
			if (draw) {
				this.drawSheetLine(now, row, tier, left, leftY, leftWidth, enterIndex);
			}
			enterIndex++;
			leftY += SHEET_LINE_HEIGHT;
		}

		if (draw) {
			this.drawSheetHeader("Difficulty", rightColumn, rightY, rightWidth);
		}
		rightY += SHEET_HEADER_HEIGHT;
		for (GreedTierFacts.Line row : this.facts.difficulty(tier)) {
			if (draw) {
				this.drawSheetLine(now, row, tier, rightColumn, rightY, rightWidth, enterIndex);
			}
			enterIndex++;
			rightY += SHEET_LINE_HEIGHT;
		}

		// Both columns start at the same y. The unlocks begin below whichever column is taller.
		y = Math.max(leftY, rightY) + 4;
		if (draw) {
			this.drawSheetHeader("Unlocks", left, y, width);
		}
		y += SHEET_HEADER_HEIGHT;
		List<GreedTierFacts.Line> unlockSummary = this.facts.unlockRows(tier);
		if (draw) {
			// unlockRows must return at least two lines here. enterIndex still advances by the
			// list's full size.
			this.drawSheetLine(now, unlockSummary.get(0), tier, left, y, leftWidth, enterIndex);
			this.drawSheetLine(now, unlockSummary.get(1), tier, rightColumn, y, rightWidth, enterIndex + 1);
		}
		enterIndex += unlockSummary.size();
		y += SHEET_LINE_HEIGHT + 3;

		float nx = left;
		List<GreedTierFacts.Unlock> unlocks = this.facts.unlocksAt(tier, false);
		for (int i = 0; i < unlocks.size(); i++) {
			GreedTierFacts.Unlock unlock = unlocks.get(i);
			float stackWidth = ICON_TEXT_GAP + this.canvas.textWidth(unlock.name()) + STACK_NAME_GAP;
			if (nx > left && nx + stackWidth - STACK_NAME_GAP > left + width) {
				nx = left;
				y += STACK_ROW_HEIGHT;
			}
			if (draw) {
				float enter = this.lineEnter(now, enterIndex + i);
				this.canvas.pushOpacity(enter);
				this.drawPoppedItem(unlock.icon(), nx, y, enter);
				// The name is cut to the room left in this row.
				this.canvas.text(this.canvas.fitText(unlock.name(), Math.round(left + width - nx - ICON_TEXT_GAP)),
						nx + ICON_TEXT_GAP, y + 4, 0xFFD34D, true);
				this.canvas.popOpacity();
				this.hitWithTooltip("sheet:stack:" + i, nx, y, Math.min(stackWidth - STACK_NAME_GAP, left + width - nx), 16,
						unlock.tooltip(), unlock.tooltipStack());
			}
			nx += stackWidth;
		}
		// The icon's height is added only when at least one unlock was placed.
		if (!unlocks.isEmpty()) {
			y += ICON_SIZE;
		}

		return y - top;
	}

	/** The sheet's drops header: "Crate Drops" left, the Jackpot chance right. */
	private void drawCrateDropsHeader(long now, int tier, float left, float y, int width, int enterIndex) {
		String title = "Crate Drops";
		this.canvas.text(title, left, y, FLAVOR_TEXT, true);

		// Right-anchored by the shimmered value's own width.
		String labelText = "Jackpot ";
		String valueText = GreedTierFacts.chanceText(this.shownNumber(now, this.facts::jackpotChance, false, tier));
		MutableComponent value = ShimmerText.shimmer(valueText, 0xFFD34D, PIP_LIGHT);
		int valueWidth = this.canvas.font().m_92852_(value);
		int labelWidth = this.canvas.textWidth(labelText);
		// The label and value together end flush at left + width.
		float rightTextX = left + width - valueWidth - labelWidth;

		// A faded rule fills the gap between the title and the Jackpot.
		float ruleStart = left + this.canvas.textWidth(title) + 5;
		float ruleLength = rightTextX - 5 - ruleStart;
		this.canvas.fadedRule(ruleStart, y + 4, ruleLength, RULE_RGB, RULE_ALPHA);

		this.canvas.pushOpacity(this.lineEnter(now, enterIndex));
		this.canvas.text(labelText, rightTextX, y, FLAVOR_TEXT, true);

		this.canvas.text(value, rightTextX + labelWidth, y, WHITE, true);
		this.canvas.popOpacity();
		this.input.hit(this.canvas, "jackpot", rightTextX, y - 1, labelWidth + valueWidth, 10)
				.tooltip(() -> this.facts.jackpotTooltip(tier));
	}

	/** A sheet column's heading with a faded rule to its right. */
	private void drawSheetHeader(String title, float x, float y, int width) {
		this.canvas.text(title, x, y, FLAVOR_TEXT, true);
		float ruleStart = x + this.canvas.textWidth(title) + 5;
		this.canvas.fadedRule(ruleStart, y + 4, x + width - ruleStart, RULE_RGB, RULE_ALPHA);
	}

	/** One sheet row: label left, value right-aligned and fitted to the room left over. */
	private void drawSheetLine(long now, GreedTierFacts.Line line, int tier, float x, float y, int width, int index) {
		float enter = this.lineEnter(now, index);
		int slide = Math.round((1.0F - Easing.EASE_OUT_CUBIC.calc(enter)) * 5.0F);
		this.canvas.pushOpacity(enter);
		this.canvas.text(line.label(), x + slide, y, PLAIN_TEXT, true);

		String number = line.format().apply(this.shownNumber(now, line.number(), line.countsInSteps(), tier));
		int valueRoom = width - LABEL_GAP - this.canvas.textWidth(line.label());
		this.canvas.textRight(this.canvas.fitText(number, valueRoom), x + width, y, WHITE, true);
		this.canvas.popOpacity();

		this.hitWithTooltip("line:" + line.id(), x, y - 1, width, 10, line.tooltip(), line.tooltipStack());
	}

	private void drawPoppedItem(@Nullable ItemStack stack, float x, float y, float enter) {
		if (stack == null) {
			return;
		}
		// The icon grows about its centre, not its corner.
		float size = ICON_SIZE * (1.0F + 0.30F * Easing.BUMP.calc(enter));
		this.canvas.item(stack, x + ICON_SIZE / 2.0F - size / 2.0F, y + ICON_SIZE / 2.0F - size / 2.0F, size);
	}

	/** A chip's width includes the larger of its fading text pair; otherwise the next chip would
	 *  start from the new value's narrower width while the old value is still visible. */
	private int chipTextWidth(long now, GreedTierFacts.Line stat, int tier) {
		int current = this.canvas.textWidth(stat.format().apply(stat.number().applyAsDouble(tier)));
		// The 360ms window matches the tween length in shownNumber, so the wider width is kept
		// exactly while both values can be seen.
		if (this.previousSelectedTier >= 0 && now - this.selectedAtMs < 360) {
			int previous = this.canvas.textWidth(stat.format().apply(stat.number().applyAsDouble(this.previousSelectedTier)));
			return Math.max(current, previous);
		}
		return current;
	}

	/** Doubling stats count in steps; flat lines tween, eased as one motion end to end. */
	private double shownNumber(long now, IntToDoubleFunction number, boolean countsInSteps, int tier) {
		double target = number.applyAsDouble(tier);
		if (this.previousSelectedTier < 0) {
			return target;
		}
		double from = number.applyAsDouble(this.previousSelectedTier);
		// The tween runs for 360ms from the last selection change, eased.
		float progress = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((now - this.selectedAtMs) / 360F, 0F, 1F));
		if (progress >= 1.0F || from == target) {
			return target;
		}
		// The geometric tween applies only when both ends are positive. A zero or negative end
		// falls back to the linear tween below.
		if (countsInSteps && from > 0 && target > 0) {
			// For example, going from 2 to 8 at progress 0.5 gives 2 × 4^0.5 = 4, halfway in
			// doublings.
			return from * Math.pow(target / from, progress); // geometric: each doubling takes equal time
		}
		return from + (target - from) * progress;
	}

	// ---- tooltips ----------------------------------------------------------------------------

	/** Element tooltip with an attached vanilla item tooltip, both coexisting. */
	private void hitWithTooltip(String id, float x, float y, float width, float height, Supplier<List<Component>> lines, @Nullable ItemStack tooltipStack) {
		this.input.hit(this.canvas, id, x, y, width, height).tooltip(lines);
		if (tooltipStack != null && this.input.isHovered(id)) {
			this.hoverTooltips.showItem(id, tooltipStack);
		}
	}

	// ---- animation helpers -------------------------------------------------------------------

	/** The squares' entrance cascade: each starts 22ms after the last and settles over 210ms. */
	private float squareEnter(long now, int row) {
		// The argument is the square's index. Square 10 starts 220ms after open and settles at
		// 430ms.
		return Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((now - this.openedAtMs - row * 22L) / 210F, 0F, 1F));
	}

	/** The panel's staggered line entrance. */
	private float lineEnter(long now, int index) {
		// Lines start 30ms apart and each fades in over 200ms. Line 5 starts 150ms after the
		// selection and is fully in at 350ms.
		return Mth.m_14036_((now - Math.max(this.selectedAtMs, this.openedAtMs) - index * 30L) / 200F, 0F, 1F);
	}

	// ---- shake -------------------------------------------------------------------------------

	private void shake(String id) {
		// Shaking again restarts the wobble from its beginning.
		this.shakeStartById.put(id, this.input.now());
	}

	private int shakeOffset(long now, String id) {
		Long start = this.shakeStartById.get(id);
		if (start == null) {
			return 0;
		}
		float progress = (now - start) / 260F;
		if (progress >= 1.0F) {
			return 0;
		}
		// Over 260ms this makes three full swings (6π), up to 3px at the start and shrinking
		// linearly to 0.
		return Math.round(Mth.m_14031_(progress * (float) Math.PI * 6.0F) * 3.0F * (1.0F - progress));
	}

	// ---- tooltip text -------------------------------------------------------------------------

	private List<Component> squareTooltip(int tier) {
		List<Component> tooltip = new ArrayList<>();
		tooltip.add(new TextComponent("Greed Tier " + tier));

		String guidance;
		Style guidanceStyle;
		if (tier == this.playedTier()) {
			guidance = "Selected: Greed Rush and your normal vaults play this tier.";
			guidanceStyle = Style.f_131099_.m_131140_(ChatFormatting.GREEN);
		} else if (this.isNextTrial(tier)) {
			guidance = "The next Greed Trial opens it.";
			guidanceStyle = Style.f_131099_.m_178520_(TRIAL_ON_SQUARE);
		} else if (!this.isUnlocked(tier)) {
			guidance = "Beat the Greed Trial at Tier " + (tier - 1) + " to open it.";
			guidanceStyle = Style.f_131099_.m_131140_(ChatFormatting.RED);
		} else {
			guidance = tier == this.selectedTier ? "Click again to select it." : "Click to look, click again to select.";
			guidanceStyle = Style.f_131099_.m_131140_(ChatFormatting.GRAY);
		}
		for (String line : this.canvas.wrap(guidance, 190)) {
			tooltip.add(new TextComponent(line).m_130948_(guidanceStyle));
		}

		List<GreedTierFacts.Unlock> unlocks = this.facts.unlocksAt(tier, true);
		if (!unlocks.isEmpty()) {
			tooltip.add(TextComponent.f_131282_);
			tooltip.add(GreedTierFacts.gray("Unlocks"));
			unlocks.forEach(unlock -> tooltip.add(GreedTierFacts.named(unlock.name())));
		}

		return tooltip;
	}

	private List<Component> rankBadgeTooltip() {
		List<Component> tooltip = new ArrayList<>();
		tooltip.add(new TextComponent("Greed Tier " + this.greedTier()).m_130948_(Style.f_131099_.m_178520_(0xFCBA03)));
		tooltip.addAll(GreedTierFacts.wrapped(this.greedTier() == 0
				? "Beat the first Greed Trial to start climbing."
				: "Your highest greed tier. Beat the Greed Trial to climb.", ChatFormatting.GRAY));
		tooltip.add(GreedTierFacts.darkGray("The ladder tops out at Greed Tier " + this.lastTrialTier() + "."));
		return tooltip;
	}

	private List<Component> deepestRunTooltip() {
		List<Component> tooltip = new ArrayList<>();
		tooltip.add(new TextComponent("Deepest run"));
		tooltip.addAll(GreedTierFacts.wrapped("Your deepest Greed Rush you cashed out of: the tier you played plus the bars you filled.", ChatFormatting.GRAY));
		tooltip.add(GreedTierFacts.darkGray("It can go past Greed Tier " + this.lastTrialTier() + "."));
		return tooltip;
	}

	private List<Component> reputationTooltip(int rank, int threshold) {
		List<Component> tooltip = new ArrayList<>();
		tooltip.add(new TextComponent("Greed Reputation"));
		tooltip.add(GreedTierFacts.gray("The Tier " + rank + " trial asks for " + GreedTierFacts.formatWhole(threshold) + "."));
		tooltip.addAll(GreedTierFacts.wrapped("Earned from Greed Crates, greed bounties, the reputation wager and the Taxman.", ChatFormatting.DARK_GRAY));
		tooltip.addAll(GreedTierFacts.wrapped("Beating the Vessel resets it. Die and you keep it.", ChatFormatting.DARK_GRAY));
		return tooltip;
	}

	// ---- thin wrappers over the tree ---------------------------------------------------------

	private GreedTree tree() {
		return ClientGreedTreeData.getTree();
	}

	private int greedTier() {
		return ClientGreedTreeData.getGreedTier();
	}

	private int reputation() {
		return ClientGreedTreeData.getGreedReputation();
	}

	private int lastTrialTier() {
		return ModConfigs.GREED.getLastTrialTier();
	}

	/** At the ladder's top: there is no next trial. */
	private boolean isAtLadderTop() {
		// Any tier at or past the last trial tier counts as the top, so there is no next trial.
		return this.greedTier() >= this.lastTrialTier();
	}

	private boolean isUnlocked(int tier) {
		// Tier 0 and below are never unlocked.
		return tier >= 1 && tier <= this.greedTier();
	}

	private boolean isNextTrial(int tier) {
		return tier == this.greedTier() + 1 && !this.isAtLadderTop();
	}

	private boolean isTrialReadyHere() {
		return !this.isAtLadderTop() && isTrialReady();
	}

	/** The tier Greed Rush and normal vaults play; a pending pick shows until the server confirms it. */
	private int playedTier() {
		if (this.pendingPlayedTier >= 0) {
			return this.pendingPlayedTier;
		}
		// A greed tier of 0 always yields 0, whatever the tree has picked. A pending pick still
		// wins over both.
		return this.greedTier() <= 0 ? 0 : this.tree().getPickedGreedTier();
	}

	/** The deepest Greed Rush cashed out of, floored by the greed tier. */
	private int deepestRun() {
		// The deepest run never shows below the greed tier.
		return Math.max(this.tree().getGreedRushDeepest(), this.greedTier());
	}

	// ---- input -------------------------------------------------------------------------------

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		switch (keyCode) {
			// These are GLFW key codes. Arrow keys move by one square or one row, and lookAt
			// bounds the result.
			case 257, 335 -> this.selectForGreedRush(this.selectedTier); // Enter, keypad Enter
			case 262 -> this.lookAt(this.selectedTier + 1); // Right
			case 263 -> this.lookAt(this.selectedTier - 1); // Left
			case 264 -> this.lookAt(this.selectedTier + GRID_COLUMNS); // Down
			case 265 -> this.lookAt(this.selectedTier - GRID_COLUMNS); // Up
			default -> {
				return super.m_7933_(keyCode, scanCode, modifiers);
			}
		}
		// Handled keys are consumed. Others go to the default handling.
		return true;
	}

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
		this.input.mouseMoved(mouseX, mouseY);
		// A drag is reported only as a move and is always consumed.
		return true;
	}

	@Override
	public void m_94757_(double mouseX, double mouseY) {
		this.input.mouseMoved(mouseX, mouseY);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Only the sign of the delta is passed. A zero delta passes -1.
		return this.input.mouseScrolled(mouseX, mouseY, delta > 0 ? 1 : -1);
	}
}
