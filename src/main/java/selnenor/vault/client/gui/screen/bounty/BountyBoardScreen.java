/*
 * Shows the bounty board from a server snapshot held in board, and turns clicks into
 * ServerboundBountyBoardActionMessage packets sent through ModNetwork. The board changes only when
 * onBoardChanged swaps in a new snapshot. Drawing is immediate mode: each frame m_6305_ starts the
 * canvas and input frames, then draws the rank strip, the board, the panel and the bottom bar.
 * Along the way it registers hitboxes whose onClick and tooltip callbacks the forwarded mouse
 * events reach. Animation state (flip-ins, hover glints, done checks, leaving scrolls, claim
 * flights) lives in maps and lists keyed by scroll UUID or start time, all measured against
 * BoardAnimations.now().
 */
package selnenor.vault.client.gui.screen.bounty;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.render.TaskPillarRenderer;
import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.options.ui.RankStrip;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.gui.screen.player.looks.LooksScreen;
import selnenor.vault.client.render.hud.modern.HudBarKind;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.bounty.BountyBoardConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.bounty.ClientboundBountyBoardMessage;
import selnenor.vault.network.message.bounty.ServerboundBountyBoardActionMessage;
import selnenor.vault.util.ScreenParticle;
import selnenor.vault.util.TextUtil;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.WorldSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * The Bounty Board: the rank strip on top, the scrolls on the board, the
 * selected scroll's details in the side panel and the refresh bar at the
 * bottom. Every action goes to the server as a
 * ServerboundBountyBoardActionMessage; new board snapshots arrive through
 * onBoardChanged.
 */
public class BountyBoardScreen extends AbstractElementScreen {
    // Window geometry.
    private static final int WINDOW_WIDTH = 456;
    private static final int WINDOW_HEIGHT = 282;
    /**
     * The width that drawWindow uses instead of WINDOW_WIDTH when fitting the window to the
     * screen, as computed by CanvasStationFrame.fitWidth.
     */
    private static final int FIT_WIDTH = CanvasStationFrame.fitWidth(WINDOW_WIDTH, 0);
    // Screen space left free when the window is scaled to fit.
    private static final int SCREEN_MARGIN = 8;

    /**
     * The rank strip's area. The badge, renown bar and next-reward slot are laid out from HERO_X
     * and HERO_WIDTH, and HERO_Y sets only the badge's top. The bar's height on the window comes
     * from RENOWN_BAR_Y instead.
     */
    private static final int HERO_X = 7;
    private static final int HERO_Y = 18;
    private static final int HERO_WIDTH = 442;

    /**
     * The scroll board. drawBoard clips scrolls one pixel inside these bounds, so a lifted or
     * leaving scroll cannot spill over the border.
     */
    private static final int BOARD_X = 7;
    private static final int BOARD_Y = 74;
    private static final int BOARD_WIDTH = 292;
    private static final int BOARD_HEIGHT = 166;

    /**
     * The selected scroll's panel, right of the board: the board ends at 7 + 292 = 299, leaving a
     * 5 px gap. Its right edge, 304 + 145 = 449, lines up with the hero strip's 7 + 442.
     */
    private static final int PANEL_X = 304;
    private static final int PANEL_Y = 74;
    private static final int PANEL_WIDTH = 145;
    private static final int PANEL_HEIGHT = 166;

    /**
     * The refresh bar runs the same width as the hero strip and starts 6 px below the board's
     * bottom edge, which is at 74 + 166 = 240.
     */
    private static final int BAR_X = 7;
    private static final int BAR_Y = 246;
    private static final int BAR_WIDTH = 442;
    private static final int BAR_HEIGHT = 18;

    // Scroll layout on the board.
    /** Horizontal gap between scrolls on the board. */
    private static final int SCROLL_GAP = 12;
    /** Board top to the scroll tops. */
    private static final int SCROLL_TOP_OFFSET = 14;
    /** The done check's side length on the face. */
    private static final int DONE_CHECK_SIZE = 32;
    /** The done check's left edge on the face, relative to the tile's centre. */
    private static final int DONE_CHECK_LEFT_FROM_CENTER = 0;
    /** The done check's top edge on the face. */
    private static final int DONE_CHECK_TOP = 28;
    /** The reward's top on the face's content. */
    private static final int SCROLL_REWARD_TOP = 18;
    /** The reward's side length on the face. */
    private static final int SCROLL_REWARD_SIZE = 32;
    /** The dim over scrolls that are not selected while another one is. */
    private static final int UNSELECTED_DIM_RGB = 0x18120A;
    /** The shade over a taken scroll written for a higher difficulty. */
    private static final int PAUSED_SHADE_RGB = 0x140E08;
    /**
     * The opacity of the paused shade that drawScrollFace lays over a paused scroll's face.
     */
    private static final float PAUSED_SHADE_ALPHA = 0.35F;

    /**
     * The rank strip sizes. The renown bar starts at 7 + 8 + 30 + 6 = 51, just right of the badge.
     * RENOWN_BAR_Y is a window coordinate, and claim tokens sit at 34 + 10 + 4 = 48.
     */
    private static final int RANK_BADGE_SIZE = 30;
    private static final int RENOWN_BAR_HEIGHT = 10;
    private static final int RENOWN_BAR_Y = 34;
    private static final int RANK_DIGITS_AT_TRIPLE_SCALE = 2;
    private static final int NEXT_REWARD_SLOT_SIZE = 22;
    private static final int RANK_GAP = 6;
    /**
     * A claim token is a 22 px square with its 16 px icon inset 3 px on each side (3 + 16 + 3 =
     * 22). Neighbouring tokens are CLAIM_TOKEN_SIZE + CLAIM_TOKEN_GAP = 26 px apart.
     */
    private static final int CLAIM_TOKEN_SIZE = 22;
    private static final int CLAIM_TOKEN_ITEM_INSET = 3;
    private static final int CLAIM_TOKEN_SPARK_WIDTH = 14;
    private static final int CLAIM_TOKEN_GAP = 4;
    /**
     * The cap on how many claim tokens shownClaimTokens returns. The "rank rewards ready" label
     * still counts every pending rank.
     */
    private static final int MAX_CLAIM_TOKENS = 10;

    /**
     * The refresh button's padding and gaps around its "New Bounties" label,
     * gold icon and price.
     */
    private static final int REFRESH_PADDING_LEFT = 7;
    /**
     * The right padding after the price text, which completes the refresh button's computed width
     * in drawBottomBar.
     */
    private static final int REFRESH_PADDING_RIGHT = 7;
    private static final int REFRESH_LABEL_TO_GOLD_GAP = 8;
    private static final int REFRESH_GOLD_TO_PRICE_GAP = 2;
    /** The gold icon's opacity on a disabled refresh button. */
    private static final float REFRESH_DISABLED_GOLD_OPACITY = 0.5F;

    /**
     * The Take, Claim and Deliver buttons use PANEL_BUTTON_WIDTH at the panel's right. Abandon is
     * wider and sits at the panel's left, so both can show at once.
     */
    private static final int PANEL_BUTTON_WIDTH = 48;
    private static final int PANEL_BUTTON_HEIGHT = 18;
    private static final int ABANDON_BUTTON_WIDTH = 56;
    /** The abandon button's id, also its click-twice key. */
    private static final String ABANDON_ID = "abandon";
    /** The heat bar's track beside the refresh price: 1.0–3.0x onto 58px of fill. */
    private static final int PRICE_RISE_BAR_WIDTH = 60;
    /**
     * The heat bar's track height. The fill is drawn 2 px shorter, inside the track's border.
     */
    private static final int PRICE_RISE_BAR_HEIGHT = 6;
    private static final double PRICE_RISE_BAR_FULL_MULTIPLIER = 3.0;

    /**
     * These colours are plain 0xRRGGBB values. burstAt and the heat bar gradient pass them through
     * ColorUtil.opaque before use.
     */
    private static final int TITLE_COLOR = 0x3F3F3F;
    private static final int GOLD = 0xFFAA00;
    private static final int RENOWN_GOLD = 0xFFD34D;
    private static final int FINISHED_GREEN = 0x7FD36B;
    private static final int PARCHMENT_INK = 0x7A5532;
    private static final int PARCHMENT_INK_DARK = 0x3B2A18;
    private static final int RENOWN_INK = 0x8A5A00;
    private static final int HIGHLIGHT_TEXT = 0xFFFFFF;
    private static final int PLAIN_TEXT = 0xBDB6A8;
    private static final int FLAVOR_TEXT = 0xE6DCC8;
    private static final int PAUSED_TEXT = 0xFFB0A0;
    private static final int FULL_SLOTS_TEXT = 0x8A5A00;
    private static final int PRICE_RISE_LOW = 0xFFAA00;
    private static final int PRICE_RISE_HIGH = 0xFF4040;

    /**
     * One shared stack shown in place of the reward on greed bounties, both on the scroll face and
     * in the panel. This class only draws it and never changes it.
     */
    private static final ItemStack GREED_REPUTATION_MARK = new ItemStack(ModItems.GREEDY_CHARM);

    /**
     * The canvas and input are shared by every drawing helper. Widgets, the click-twice guard and
     * the rank strip are built on these same two instances, so hit tests and drawing agree on one
     * frame's state.
     */
    private final OptionsCanvas canvas = new OptionsCanvas();
    private final OptionsInput input = new OptionsInput();
    private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);
    private final CanvasClickTwice clickTwice = new CanvasClickTwice(input, "bounty");
    private final BountyScrollArt scrollArt = new BountyScrollArt();
    /**
     * The glow textures are owned by this screen and closed in m_7861_. glowDrawing and rankStrip
     * draw with them.
     */
    private final BoardTextures glowTextures = new BoardTextures("bounty_board", List.of("textures/gui/bounty/glows"));
    private final BoardDrawing glowDrawing = new BoardDrawing(glowTextures);
    private final RankStrip rankStrip = new RankStrip(canvas, input, glowDrawing);

    /**
     * One emitter serves every burst. burstAt sets the colours, position and zero-size spawn area
     * just before each pop, so each burst takes the colours of its own call.
     */
    private final ScreenParticle bursts = new ScreenParticle()
            .angleRange(0, 360).speedRange(0.6F, 2.2F).lifespanRange(14, 30).sizeRange(1, 3).quantityRange(18, 26);
    /**
     * Pops one particle at a time. The periodic code in m_96624_ places each spark over the claim
     * token whose turn it is.
     */
    private final ScreenParticle tokenSparks = new ScreenParticle()
            .angleRange(-100, -80).speedRange(0.4F, 0.7F).lifespanRange(16, 26).sizeRange(1, 2).quantityRange(1, 1)
            .colors(0xFFFFFFFF, 0xFFFFE27A);

    /**
     * The time each scroll's flip-in starts. Entries are only ever added, so onBoardChanged can
     * treat any id missing here as new. A scroll with no entry reads 0 through getOrDefault, which
     * makes it look long since flipped.
     */
    private final Map<UUID, Long> flipStartById = new HashMap<>();
    /**
     * The time the current hover on a scroll began. drawScroll adds it on hover and removes it
     * when the hover ends, so each new hover restarts the 620 ms glint sweep.
     */
    private final Map<UUID, Long> hoverStartById = new HashMap<>();
    /**
     * The first time each finished scroll's face drew its check. computeIfAbsent keeps that first
     * time, so the stamp animation plays once per id and not on every redraw.
     */
    private final Map<UUID, Long> checkedAtById = new HashMap<>();
    /**
     * Finished scrolls that left the board, drawn floating up until LeavingScroll.DURATION_MS has
     * passed. Their presence also delays new scrolls' flip-in in onBoardChanged.
     */
    private final List<LeavingScroll> leavingScrolls = new ArrayList<>();
    /**
     * The reward icons flying from a clicked claim token to the rank badge. drawClaimFlights drops
     * each one after ClaimFlight.DURATION_MS.
     */
    private final List<ClaimFlight> claimFlights = new ArrayList<>();
    /**
     * Set once when the screen is built. drawWindow eases the open scale and fade from this time.
     */
    private final long openedAtMs = BoardAnimations.now();

    /**
     * The latest snapshot, replaced only in onBoardChanged. Every draw method reads it fresh each
     * frame.
     */
    private ClientboundBountyBoardMessage board;
    /**
     * The snapshot object the dock entries were built from. drawDock compares by identity, so the
     * entries are rebuilt once for each new snapshot and not on every frame.
     */
    private @Nullable ClientboundBountyBoardMessage dockBuiltFromBoard;
    private List<CanvasMaterialsDock.Entry> dockEntries = List.of();
    private @Nullable UUID selectedScrollId;
    private @Nullable ItemStack hoveredReward;
    /**
     * Cleared at the start of each frame, then set by a hovered scroll or claim token.
     * playHoverOnNewTarget compares it with the last frame's target to play the hover sound once
     * per new target.
     */
    private String hoverSoundTarget;
    private String lastHoverSoundTarget;
    /**
     * Refreshed by claim flights in their last 30%. drawRankStrip passes it to RankStrip.pop for
     * the badge and bar pop.
     */
    private long rankPopAtMs;
    private int ticks;

    /**
     * Staggers the opening flip-ins: the first scroll starts 120 ms after the screen is built, and
     * each next one 110 ms later. For example, the scroll at index 2 starts at 120 + 2 × 110 = 340
     * ms.
     */
    public BountyBoardScreen(ClientboundBountyBoardMessage board) {
        super(new TextComponent("Bounty Board"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.board = board;
        long now = BoardAnimations.now();
        for (int index = 0; index < board.scrolls().size(); index++) {
            this.flipStartById.put(board.scrolls().get(index).getId(), now + 120 + index * 110L);
        }
    }

    /**
     * Applies a fresh board snapshot. Finished scrolls that left the board
     * float away with a burst; newly appeared scrolls flip in, staggered, or
     * after the leaving ones are gone.
     */
    public void onBoardChanged(ClientboundBountyBoardMessage changedBoard) {
        // Reads the old board before the swap at the end, so scrolls that vanished can still be
        // found with their old index and count.
        long now = BoardAnimations.now();
        List<UUID> newIds = changedBoard.scrolls().stream().map(BountyScroll::getId).toList();

        // The burst centres on the old slot, at scrollX + 40 for an 80 px wide scroll. It uses the
        // old scroll count, so it lands where the scroll was drawn.
        for (int index = 0; index < this.board.scrolls().size(); index++) {
            BountyScroll oldScroll = this.board.scrolls().get(index);
            // Only finished scrolls get the leaving animation. A scroll that disappears
            // unfinished, for example one replaced by a refresh, vanishes at once.
            if (!newIds.contains(oldScroll.getId()) && oldScroll.isFinished()) {
                this.leavingScrolls.add(new LeavingScroll(oldScroll, index, now));
                this.burstAt(this.scrollX(index, this.board.scrolls().size()) + 40.0F, BOARD_Y + 74.0F,
                        FINISHED_GREEN, RENOWN_GOLD);
            }
        }

        // New scrolls normally start at now, now + 110, now + 220 and so on. If anything is
        // leaving, including scrolls still leaving from an earlier snapshot, every new scroll
        // starts together 450 ms later, which matches LeavingScroll.DURATION_MS. Ids already in
        // flipStartById keep their old start, so they do not flip again.
        int stagger = 0;
        for (BountyScroll scroll : changedBoard.scrolls()) {
            if (!this.flipStartById.containsKey(scroll.getId())) {
                long delay = this.leavingScrolls.isEmpty() ? stagger++ * 110L : 450L;
                this.flipStartById.put(scroll.getId(), now + delay);
            }
        }

        // Clears a selection that points at a scroll no longer on the board. Otherwise drawScroll
        // would see a non-null selectedScrollId matching nothing and dim every scroll, while the
        // panel showed the intro text.
        if (this.selectedScrollId != null && !newIds.contains(this.selectedScrollId)) {
            this.selectedScrollId = null;
        }
        // Swaps in the new snapshot last, after both loops above have read the old one.
        this.board = changedBoard;
    }

    /**
     * Calls the parent, counts ticks and advances both particle emitters. Every 7th tick it
     * sparkles one shown claim token, taking them in turn. With 3 tokens, tick 21 picks index (21
     * / 7) % 3 = 0, tick 28 picks 1 and tick 35 picks 2.
     */
    @Override
    public void m_96624_() {
        super.m_96624_();
        this.ticks++;
        this.bursts.tick();
        this.tokenSparks.tick();

        // Claim tokens sparkle in turn.
        if (ticks % 7 == 0) {
            int shownTokens = this.shownClaimTokens().size();
            if (shownTokens > 0) {
                int index = (ticks / 7) % shownTokens;
                // The spark strip starts 4 px into the token and 2 px below its top. At 14 px wide
                // it ends at 18, inside the 22 px token.
                this.tokenSparks.spawnedPosition(Math.round(this.claimTokenX(index)) + 4,
                        this.claimTokensY() + 2)
                        .spawnedWidthHeight(CLAIM_TOKEN_SPARK_WIDTH, 2).pop();
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Closes the glow textures after the parent's own handling, since this screen created and owns
     * them.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        this.glowTextures.close();
    }

    /**
     * Draws one frame. Per-frame hover state (hoveredReward, hoverSoundTarget) is cleared before
     * the canvas and input frames begin, so only this frame's hits can set it. The tooltip is
     * drawn last, after both frames end, so it uses the hits this frame registered.
     */
    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.m_7333_(poseStack);
        this.hoveredReward = null;
        this.elementRenderer.beginFrame();
        this.canvas.beginFrame(this.elementRenderer, poseStack);
        this.input.beginFrame(mouseX, mouseY);
        this.clickTwice.disarmWhenLeft();
        this.hoverSoundTarget = null;

        this.drawWindow(partialTick);
        // The hover sound plays once per new hover target.
        this.playHoverOnNewTarget();

        this.canvas.endFrame();
        this.elementRenderer.endFrame();
        this.input.endFrame();
        this.drawTooltip(poseStack, mouseX, mouseY);
    }

    /**
     * fit is the smaller of the width and height ratios, capped at 1, so the window shrinks to fit
     * a small screen but never grows. For a screen 250 high, the height ratio is (250 − 8) / 282 ≈
     * 0.858.
     */
    private void drawWindow(float partialTick) {
        long now = BoardAnimations.now();
        // The opening progress rises from 0 to 1 over the first 190 ms and is eased, then drives
        // both the scale and the opacity.
        float opened = Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_((now - this.openedAtMs) / 190.0F, 0.0F, 1.0F));
        float fit = Math.min(1.0F, Math.min((this.f_96543_ - SCREEN_MARGIN) / (float) FIT_WIDTH,
                (this.f_96544_ - SCREEN_MARGIN) / (float) WINDOW_HEIGHT));
        // The scale grows from 96.5% of fit to the full fit as opened goes from 0 to 1. At fit
        // 0.858 it starts near 0.828.
        float scale = fit * (0.965F + (1.0F - 0.965F) * opened);

        // The window scales in about the screen center as it opens.
        PoseStack pose = this.canvas.pose();
        pose.m_85836_();
        pose.m_85837_(this.f_96543_ / 2.0F, this.f_96544_ / 2.0F, 0.0);
        pose.m_85841_(scale, scale, 1.0F);
        pose.m_85837_(-208.0, -WINDOW_HEIGHT / 2.0F, 0.0);
        // Every section drawn below is multiplied by this opacity, so the whole window fades in
        // with the same curve as the scale.
        this.canvas.pushOpacity(opened);
        // The dock is drawn first, before the window background, and uses the same scaled pose.
        this.drawDock();
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);
        this.canvas.text("Bounty Board", 8, 6, TITLE_COLOR, false);

        // The sections draw in a fixed order. Bursts, sparks and claim flights come after them so
        // they land on top of the board, panel and rank strip.
        this.drawRankStrip(now);
        this.drawBoard(now);
        this.drawPanel(now);
        this.drawBottomBar();

        this.bursts.render(pose, partialTick);
        this.tokenSparks.render(pose, partialTick);
        this.drawClaimFlights(now);

        this.canvas.popOpacity();
        // Ends the pose pushed at the start of drawWindow. The opacity was popped just before, in
        // reverse order of the pushes.
        pose.m_85849_();
    }

    /**
     * The materials dock, used only for the refresh: hovering the
     * "New Bounties" button shows its gold cost. The entries are rebuilt
     * whenever the board changes.
     */
    private void drawDock() {
        // The refresh cost as a stack of vault gold. Math.max(1, price) keeps the count at one or
        // more even when the price is 0, which is when the dock hides its needs anyway.
        int price = this.board.refreshPrice();
        ItemStack refreshCost = new ItemStack(ModBlocks.VAULT_GOLD, Math.max(1, price));
        if (this.dockBuiltFromBoard != this.board) {
            this.dockBuiltFromBoard = this.board;
            // The have-count function returns this.board.gold() for every stack. It reads the
            // field when called, so it follows the current snapshot.
            this.dockEntries = CanvasMaterialsDock.recipeEntries(Minecraft.m_91087_().f_91074_,
                    List.of(refreshCost), stack -> this.board.gold());
        }
        // The cost shows in the dock only while the refresh button is hovered and the refresh
        // costs something.
        boolean showNeeds = price > 0 && this.input.isHovered("refresh");
        CanvasMaterialsDock.Needs needs = showNeeds
                ? CanvasMaterialsDock.Needs.of("New Bounties", List.of(refreshCost))
                : CanvasMaterialsDock.Needs.NONE;
        CanvasMaterialsDock.draw(this.canvas, this.input, 0.0F, 0.0F, this.dockEntries, needs);
    }

    private void drawRankStrip(long now) {
        int rank = this.board.rank();
        // Progress inside the current rank. With 130 renown, a rank start of 100 and the next rank
        // at 200, have is 30, need is 100, the fraction is 0.3 and the label reads "30 / 100
        // Renown". need is at least 1 so the division cannot be by zero.
        int have = this.board.renown() - this.board.renownForRank();
        int need = Math.max(1, this.board.renownForNextRank() - this.board.renownForRank());
        float fraction = Math.min(1.0F, (float) have / need);
        float pop = RankStrip.pop(now, this.rankPopAtMs);

        int badgeX = HERO_X + 8;
        int badgeY = HERO_Y + 6;
        int barY = RENOWN_BAR_Y;
        int barStartX = badgeX + RANK_BADGE_SIZE + RANK_GAP;
        // For the constants above, the bar runs from x 51 to 7 + 442 − 22 − 8 − 6 = 413, leaving
        // room for the next-reward slot at its right.
        int barEndX = HERO_X + HERO_WIDTH - NEXT_REWARD_SLOT_SIZE - 8 - RANK_GAP;
        this.rankStrip.drawPaintedBar(barStartX, barEndX, barY, fraction, pop, HudBarKind.VAULT);
        this.canvas.text("Bounty Hunter Rank", barStartX, barY - 11, TITLE_COLOR, false);
        String progress = have + " / " + need + " Renown";
        this.canvas.textRight(progress, barEndX, barY - 11, TITLE_COLOR, false);

        // The badge's tooltip is built lazily from rankLadderTooltip, so it reads the board only
        // when the tooltip is shown.
        this.rankStrip.drawBadge("rank_badge", badgeX, badgeY, String.valueOf(rank), RANK_DIGITS_AT_TRIPLE_SCALE, pop)
                .tooltip(this::rankLadderTooltip);

        // Right of the bar: the next rank's reward.
        int underY = barY + RENOWN_BAR_HEIGHT + 4;
        List<Integer> pending = this.board.pendingRanks();
        ClientboundBountyBoardMessage.RankReward next = this.board.rewardFor(rank + 1);
        // The slot sits at x 7 + 442 − 22 − 8 = 419, just past barEndX plus RANK_GAP. Its y, 34 +
        // 5 − 11 = 28, centres it on the bar's middle.
        int slotX = HERO_X + HERO_WIDTH - NEXT_REWARD_SLOT_SIZE - 8;
        int slotY = barY + RENOWN_BAR_HEIGHT / 2 - NEXT_REWARD_SLOT_SIZE / 2;
        this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, slotX, slotY, NEXT_REWARD_SLOT_SIZE,
                NEXT_REWARD_SLOT_SIZE);
        this.canvas.pushOpacity(0.9F);
        this.drawRankIcon(next, slotX + CLAIM_TOKEN_ITEM_INSET, slotY + CLAIM_TOKEN_ITEM_INSET, 16.0F);
        this.canvas.popOpacity();
        int nextRank = rank + 1;
        // Held at zero so a rank already past its threshold never shows negative renown to go.
        int renownToGo = Math.max(0, this.board.renownForNextRank() - this.board.renown());
        this.input.hit(this.canvas, "next_reward", slotX, slotY, NEXT_REWARD_SLOT_SIZE, NEXT_REWARD_SLOT_SIZE)
                .tooltip(() -> List.of(
                        new TextComponent(next.name()).m_130940_(ChatFormatting.GOLD),
                        new TextComponent("Bounty Hunter Rank " + nextRank).m_130940_(ChatFormatting.DARK_GRAY),
                        new TextComponent(renownToGo + " Renown to go").m_130940_(ChatFormatting.GRAY)));

        // Pending claims take the place of the "Next:" line: the tokens are drawn in its row and
        // the method returns before the text.
        if (pending.isEmpty()) {
            // No claim waiting: name the next rank's reward under the bar.
            this.canvas.textRight(this.canvas.fitText("Next: " + next.name(), barEndX - barStartX),
                    barEndX, underY + 2, TITLE_COLOR, false);
            return;
        }
        // Passes the capped token list and the full pending count, so the label can say "12 rank
        // rewards ready" while only 10 tokens show.
        this.drawClaimTokens(this.shownClaimTokens(), pending.size());
    }

    /**
     * The rank ladder tooltip on the badge: each rank's reward and whether it
     * is claimed, ready, or how much renown it still needs, then the endless
     * rank and the reward odds.
     */
    private List<Component> rankLadderTooltip() {
        // For rank 3 with pendingRanks [2], the lines read 1 Claimed, 2 Ready, 3 Claimed, and 4
        // onward show their renownNeeded. Ladder entry i describes rank i + 1.
        List<Component> lines = new ArrayList<>();
        int rank = this.board.rank();
        List<Integer> pending = this.board.pendingRanks();
        List<ClientboundBountyBoardMessage.LadderRank> ladder = this.board.ladder();
        lines.add(new TextComponent("Bounty Hunter Rank " + rank).m_130940_(ChatFormatting.GOLD));
        for (int ladderRank = 1; ladderRank <= ladder.size(); ladderRank++) {
            ClientboundBountyBoardMessage.LadderRank entry = ladder.get(ladderRank - 1);
            boolean reached = rank >= ladderRank;
            // A rank counts as claimed once reached, unless the server still lists it as pending.
            boolean claimed = reached && !pending.contains(ladderRank);
            String status = claimed ? "Claimed"
                    : reached ? "Ready" : entry.renownNeeded() + " Renown";
            ChatFormatting statusColor = claimed ? ChatFormatting.GREEN
                    : reached ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY;
            Component line = new TextComponent(ladderRank + "  ")
                    .m_130940_(reached ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)
                    .m_7220_(new TextComponent(entry.reward().name() + "  ")
                            .m_130940_(reached ? ChatFormatting.WHITE : ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(status).m_130940_(statusColor));
            lines.add(line);
        }
        // Past the ladder, a reward every endlessRankCost renown.
        boolean endlessReached = rank > ladder.size();
        lines.add(new TextComponent((ladder.size() + 1) + "+  ")
                .m_130940_(endlessReached ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)
                .m_7220_(new TextComponent(this.board.endlessReward().name() + "  ")
                        .m_130940_(endlessReached ? ChatFormatting.WHITE : ChatFormatting.GRAY))
                .m_7220_(new TextComponent("every " + this.board.endlessRankCost() + " Renown")
                        .m_130940_(ChatFormatting.DARK_GRAY)));
        lines.add(TextComponent.f_131282_);
        lines.add(this.rewardOddsLine());
        return lines;
    }

    /** The reward odds, each rarity named in its own color. */
    private Component rewardOddsLine() {
        // Pairs each configured rarity with the odds at the same index and stops at the shorter of
        // the two lists.
        MutableComponent line = new TextComponent("Reward odds:").m_130940_(ChatFormatting.GRAY);
        List<VaultGearRarity> rarities = BountyBoardConfig.REWARD_RARITIES;
        for (int index = 0; index < rarities.size() && index < this.board.rewardOdds().size(); index++) {
            VaultGearRarity rarity = rarities.get(index);
            double percent = this.board.rewardOdds().get(index) * 100.0;
            // Odds under 10% keep one decimal, others none. 0.035 shows "3.5%", 0.42 shows "42%",
            // and 0.0996 rounds to "10.0%" because it is tested before rounding.
            String shownPercent = percent < 10.0 ? String.format("%.1f%%", percent)
                    : String.format("%.0f%%", percent);
            line.m_130946_("  ").m_7220_(rarity.getDisplayName().m_6881_().m_130946_(" " + shownPercent)
                    .m_130938_(style -> style.m_131148_(rarity.getColor())));
        }
        return line;
    }

    private void drawClaimTokens(List<Integer> shownRanks, int pendingCount) {
        // Tokens run left to right from the renown bar's start in 26 px steps, one per shown
        // pending rank.
        int y = this.claimTokensY();
        for (int index = 0; index < shownRanks.size(); index++) {
            int rank = shownRanks.get(index);
            ClientboundBountyBoardMessage.RankReward view = this.board.rewardFor(rank);
            float tokenX = this.claimTokenX(index);
            String id = "claim_rank_" + rank;
            boolean hovered = this.input.isHovered(id);
            if (hovered) {
                this.hoverSoundTarget = id;
            }

            // Tokens bob and glow on phase-shifted clocks; hover lifts them
            // and brightens the glow.
            int bob = Math.round((BoardAnimations.breathe(900, -index * 0.8) * 2.0F - 1.0F) * 2.0F);
            // A hovered token rises 2 px more. Its hit below uses this same bobbed y, so the
            // hitbox moves with the token.
            float tokenY = y - bob - (hovered ? 2 : 0);
            this.glows(List.of(new BoardDrawing.Glow(tokenX + CLAIM_TOKEN_SIZE / 2.0F,
                    tokenY + CLAIM_TOKEN_SIZE / 2.0F, 15.0F, RENOWN_GOLD,
                    0.28F + 0.14F * (BoardAnimations.breathe(1760, index) * 2.0F - 1.0F) + (hovered ? 0.2F : 0.0F),
                    "claim_token")));
            this.drawRankIcon(view, tokenX + CLAIM_TOKEN_ITEM_INSET, tokenY + CLAIM_TOKEN_ITEM_INSET, 16.0F);

            // The click captures the rank, its reward and the token's drawn position, so the claim
            // flight starts where the icon was drawn on that frame.
            this.input.hit(this.canvas, id, tokenX, tokenY, CLAIM_TOKEN_SIZE, CLAIM_TOKEN_SIZE)
                    .onClick(() -> this.claimRank(rank, view, tokenX, tokenY))
                    .tooltip(() -> List.of(
                            new TextComponent(view.name()).m_130940_(ChatFormatting.GOLD),
                            new TextComponent("Bounty Hunter Rank " + rank).m_130940_(ChatFormatting.DARK_GRAY),
                            new TextComponent("Click to claim").m_130940_(ChatFormatting.YELLOW)));
        }
        // Counts every pending rank, not only the shown tokens. The label starts just past the
        // last shown token, at claimTokenX(shownRanks.size()) plus the inset.
        String label = pendingCount == 1 ? "Rank reward ready" : pendingCount + " rank rewards ready";
        // The label's opacity pulses around 0.7 on a 1400 ms breathing clock.
        float pulse = 0.7F + 0.3F * (BoardAnimations.breathe(1400, 0) * 2.0F - 1.0F);
        this.canvas.pushOpacity(pulse);
        this.canvas.text(label, this.claimTokenX(shownRanks.size()) + CLAIM_TOKEN_ITEM_INSET + 1, y + CLAIM_TOKEN_SIZE / 2.0F - 4,
                GOLD, true);
        this.canvas.popOpacity();
    }

    private void claimRank(int rank, ClientboundBountyBoardMessage.RankReward view, float tokenX, float tokenY) {
        OptionsWidgets.playClick();
        // The claim is sent before any reply. The flight and burst start at once, and the token
        // stays until a later snapshot drops the rank from pendingRanks.
        ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.claimRank(rank));
        // The flight starts at the icon's top-left, the token position plus the 3 px inset, so it
        // lifts off exactly where the icon sat.
        this.claimFlights.add(new ClaimFlight(view, tokenX + CLAIM_TOKEN_ITEM_INSET, tokenY + CLAIM_TOKEN_ITEM_INSET,
                BoardAnimations.now()));
        this.burstAt(tokenX + CLAIM_TOKEN_SIZE / 2.0F, tokenY + CLAIM_TOKEN_SIZE / 2.0F, RENOWN_GOLD, HIGHLIGHT_TEXT);
    }

    private void drawClaimFlights(long now) {
        // The target point is x 30, the badge's centre (badgeX 15 plus half of 30), and y 39, the
        // bar's middle (34 + 5).
        float targetX = HERO_X + 23;
        float targetY = RENOWN_BAR_Y + RENOWN_BAR_HEIGHT / 2.0F;
        // Finished flights are removed before drawing, so none draws past 650 ms.
        this.claimFlights.removeIf(flight -> now - flight.startMs() > ClaimFlight.DURATION_MS);
        for (ClaimFlight flight : this.claimFlights) {
            float progress = (now - flight.startMs()) / (float) ClaimFlight.DURATION_MS;
            float eased = Easing.EASE_OUT_CUBIC.calc(progress);
            // The icon moves from its start toward the target on the eased progress. The −8 and
            // −10 shifts move the 16 px icon's top-left so it ends near the badge. The extra term
            // of progress × π lifts the icon in mid-flight and grows its size from 16 px.
            float x = flight.fromX() + (targetX - 8 - flight.fromX()) * eased;
            float y = flight.fromY() + (targetY - 10 - flight.fromY()) * eased
                    - Mth.m_14031_(progress * (float) Math.PI) * 14.0F;
            float size = 16.0F + 10.0F * Mth.m_14031_(progress * (float) Math.PI);
            // Every frame past 70% refreshes rankPopAtMs, so the badge pop keeps restarting until
            // the flight ends.
            if (progress > 0.7F) {
                this.rankPopAtMs = now;
            }
            // Opacity stays 1 up to 70% progress, then falls linearly to 0 at the end. At 85% it
            // is 1 − 0.15 / 0.3 = 0.5.
            this.canvas.pushOpacity(1.0F - Math.max(0.0F, progress - 0.7F) / 0.3F);
            // Offsetting by 8 − size / 2 keeps the growing icon centred on the point (x + 8, y +
            // 8) instead of on its top-left corner.
            this.drawRankIcon(flight.reward(), x + 8.0F - size / 2.0F,
                    y + 8.0F - size / 2.0F, size);
            this.canvas.popOpacity();
        }
    }

    private void drawBoard(long now) {
        this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, BOARD_X, BOARD_Y, BOARD_WIDTH, BOARD_HEIGHT);
        // Clip the scrolls to the inside of the board's border.
        this.canvas.pushClip(BOARD_X + 1, BOARD_Y + 1, BOARD_WIDTH - 2, BOARD_HEIGHT - 2);

        // Live scrolls draw before leaving ones, so a scroll floating away passes over the others.
        List<BountyScroll> scrolls = this.board.scrolls();
        for (int index = 0; index < scrolls.size(); index++) {
            this.drawScroll(now, scrolls.get(index), this.scrollX(index, scrolls.size()));
        }

        // Expired leaving scrolls are removed before the loop, so none draws past 450 ms.
        this.leavingScrolls.removeIf(leaving -> now - leaving.startMs() > LeavingScroll.DURATION_MS);
        for (LeavingScroll leaving : this.leavingScrolls) {
            // The slot count is at least index + 1, so a leaving scroll from a longer old board
            // still gets a slot. If 3 scrolls shrink to 2, the one that left from index 2 is laid
            // out with a count of 3.
            this.drawLeavingScroll(now, leaving, this.scrollX(leaving.index(), Math.max(scrolls.size(), leaving.index() + 1)));
        }
        this.canvas.popClip();
    }

    /** Side-by-side scroll slots, centered on the board. */
    private float scrollX(int index, int count) {
        // Each scroll is 80 px wide. For 3 scrolls the row is 3 × 80 + 2 × 12 = 264 px, starting
        // at 7 + (292 − 264) / 2 = 21, so the slots are at 21, 113 and 205. A single scroll lands
        // at 113.
        int total = count * 80 + (count - 1) * SCROLL_GAP;
        return BOARD_X + (BOARD_WIDTH - total) / 2.0F + index * (80 + SCROLL_GAP);
    }

    private void drawScroll(long now, BountyScroll scroll, float x) {
        float y = BOARD_Y + 14.0F;
        String id = "scroll_" + scroll.getId();
        String rewardId = "scroll_reward_" + scroll.getId();

        // Flip progress runs over 380 ms. It stays negative until the scroll's start time, so the
        // back shows unsquashed while the scroll waits.
        float flipProgress = (now - this.flipStartById.getOrDefault(scroll.getId(), 0L)) / 380.0F;
        boolean flipped = flipProgress >= 1.0F;

        // Hover counts only once the flip is done, so a scroll still turning neither lifts nor
        // plays the hover sound. Hovering its reward counts as hovering the scroll.
        boolean hovered = flipped && (this.input.isHovered(id) || this.input.isHovered(rewardId));
        if (hovered) {
            this.hoverSoundTarget = id;
        }
        boolean selected = scroll.getId().equals(this.selectedScrollId);
        if (hovered) {
            // putIfAbsent keeps the first hover time, so the glint sweep runs once per hover and
            // does not restart every frame.
            this.hoverStartById.putIfAbsent(scroll.getId(), now);
        } else {
            this.hoverStartById.remove(scroll.getId());
        }
        // Hovered scrolls lift 4px, the selected one 2px.
        int lift = hovered ? 4 : selected ? 2 : 0;

        // The shadow is drawn before the flip pose, so it keeps its full width while the scroll
        // squashes.
        this.scrollArt.drawShadow(this.canvas, x, y, lift, hovered ? 0.4F : 0.28F);

        // The flip-in: squash the scroll horizontally about its center,
        // showing the back for the first half.
        PoseStack pose = this.canvas.pose();
        pose.m_85836_();
        // The squash is |1 − 2p|. At p = 0.25 the width is half, at 0.5 it is none, at 0.75 half
        // again, and from 1 it is full. The face replaces the back from p = 0.5, when the width is
        // smallest.
        float scaleX = flipProgress < 0.0F ? 1.0F
                : flipProgress < 1.0F ? Math.abs(1.0F - 2.0F * flipProgress) : 1.0F;
        boolean showFace = flipProgress >= 0.5F;
        pose.m_85837_(x + 40.0F, 0, 0);
        // The scale is kept at 0.01 or more, so the matrix never scales x to zero at the flip's
        // midpoint. The steps around it scale about x + 40, the scroll's centre.
        pose.m_85841_(Math.max(0.01F, scaleX), 1.0F, 1.0F);
        pose.m_85837_(-(x + 40.0F), 0, 0);

        if (showFace) {
            this.drawScrollFace(now, scroll, x, y - lift, hovered);
        } else {
            // The back's art seed is the id's low bits plus 17, while the face uses the low bits
            // alone. Both stay the same for a scroll across frames.
            this.scrollArt.drawBack(this.canvas, x, y - lift,
                    scroll.getId().getLeastSignificantBits() + 17);
        }
        // While a scroll is selected, dim the others that are not hovered.
        if (this.selectedScrollId != null && !selected && !hovered) {
            this.scrollArt.drawShade(this.canvas, x, y - lift, UNSELECTED_DIM_RGB, 0.22F);
        }
        pose.m_85849_();

        // A finished scroll bobs a "!" at its top right.
        if (scroll.isFinished() && flipped) {
            // The "!" sits near the scroll's right edge at x + 71, moves with the scroll's lift
            // and bounces up to 3 px on a 520 ms clock.
            float bounce = Math.abs(Mth.m_14031_(now / 520.0F * (float) Math.PI)) * 3.0F;
            pose.m_85836_();
            pose.m_85837_(x + 80 - 9, y - 3 - bounce - lift, 0);
            pose.m_85841_(2.0F, 2.0F, 1.0F);
            this.canvas.text("!", 0F, 0F, 0xFFFF55, true);
            pose.m_85849_();
        }

        // The hitbox starts at the lifted top and is 120 + lift tall, so its bottom stays at y +
        // 120 whatever the lift. A click selects or deselects the scroll through select.
        this.input.hit(this.canvas, id, x, y - lift, 80, 120 + lift)
                .onClick(() -> this.select(scroll.getId()));
        if (flipped) {
            this.hitScrollReward(scroll, rewardId, x, y - lift, lift);
        }
    }

    /**
     * The reward hitbox on a flipped scroll's face: clicking selects the
     * scroll, hovering shows the reward's tooltip, or the greed reputation
     * tooltip for a greed bounty.
     */
    private void hitScrollReward(BountyScroll scroll, String rewardId, float x, float faceY, int lift) {
        // Placed at the same spot drawScrollFace draws the reward, the content top plus
        // SCROLL_REWARD_TOP, centred on x + 40. Like the scroll's hitbox, it grows by the lift.
        float rewardX = x + 40.0F - SCROLL_REWARD_SIZE / 2.0F;
        float rewardY = faceY + this.scrollArt.contentShift() + SCROLL_REWARD_TOP;
        OptionsInput.Hit rewardHit = this.input.hit(this.canvas, rewardId, rewardX, rewardY,
                SCROLL_REWARD_SIZE, SCROLL_REWARD_SIZE + lift).onClick(() -> this.select(scroll.getId()));
        // A greed bounty shows the fixed reputation tooltip on its hit. Any other bounty sets
        // hoveredReward, which drawTooltip shows as the item's own tooltip ahead of any hit
        // tooltip.
        if (scroll.isGreedBounty()) {
            rewardHit.tooltip(this::greedReputationTooltip);
        } else if (this.input.isHovered(rewardId)) {
            this.hoveredReward = scroll.getReward();
        }
    }

    /**
     * Draws a scroll's face: the art and type icon, the reward, the gain, the
     * glint, the paused shade and the done check.
     */
    private void drawScrollFace(long now, BountyScroll scroll, float x, float y, boolean hovered) {
        // The art is seeded from the id's low bits, so each scroll keeps the same look from frame
        // to frame and between the board and a leaving animation.
        this.scrollArt.drawFace(this.canvas, x, y, scroll.getId().getLeastSignificantBits());
        this.scrollArt.drawTypeIcon(this.canvas, x, y, scroll.getCardIcon());

        float centerX = x + 40.0F;
        float contentY = y + this.scrollArt.contentShift();

        // The reward bobs a pixel while the scroll is hovered.
        int bob = hovered ? Math.round(Mth.m_14031_(now / 220.0F)) : 0;
        // Greed bounties show the reputation mark instead of their reward stack, matching the
        // panel and the reward hit's tooltip.
        ItemStack shownReward = scroll.isGreedBounty() ? GREED_REPUTATION_MARK : scroll.getReward();
        this.canvas.itemWithOverlays(shownReward,
                centerX - SCROLL_REWARD_SIZE / 2.0F, contentY + 18.0F + bob, 32.0F);
        if (shownReward.m_41613_() > 1) {
            // The stack count under the reward.
            this.canvas.textCentered("x" + shownReward.m_41613_(),
                    centerX, contentY + 53.0F, PARCHMENT_INK_DARK, false);
        }

        // A dotted rule under the reward.
        float opacity = this.canvas.opacity();
        BoardDrawing.drawPixels(this.canvas.pose(), pixels -> {
            // Dots every 2 px from x + 16 up to x + 64, which is 24 dots. The alpha is multiplied
            // by the canvas opacity, so the rule fades with a leaving scroll.
            for (float dotX = x + 16.0F; dotX < x + 80 - 16.0F; dotX += 2.0F) {
                pixels.fill(dotX, contentY + 64.0F, 1.0F, 1.0F,
                        ColorUtil.withAlpha(PARCHMENT_INK, 0.35F * opacity));
            }
        });

        // The gain at double scale, its kind below it.
        PoseStack pose = this.canvas.pose();
        // Greed bounties show reputation and the rest show renown, matching the word drawn
        // beneath.
        String gain = "+" + (scroll.isGreedBounty() ? scroll.getReputation() : scroll.getRenown());
        pose.m_85836_();
        // At double scale the text is 2 × its width wide, so starting one width left of centerX
        // centres it. The extra pixel nudges it right.
        pose.m_85837_(centerX - this.canvas.textWidth(gain) + 1.0F, contentY + 70.0F, 0);
        pose.m_85841_(2.0F, 2.0F, 1.0F);
        this.canvas.text(gain, 0, 0, RENOWN_INK, false);
        pose.m_85849_();
        this.canvas.textCentered(scroll.isGreedBounty() ? "Reputation" : "Renown",
                centerX, contentY + 88.0F, PARCHMENT_INK, false);

        // A glint sweep on hover, otherwise a periodic one.
        this.drawScrollGlint(now, scroll, x, y);

        // Paused scrolls get a dark shade.
        if (this.isPaused(scroll)) {
            this.scrollArt.drawShade(this.canvas, x, y, PAUSED_SHADE_RGB, PAUSED_SHADE_ALPHA);
        }

        // Finished scrolls get a check stamp.
        if (scroll.isFinished()) {
            // With DONE_CHECK_LEFT_FROM_CENTER at 0, the 32 px check's centre lands at centerX +
            // 16, so its left edge sits on the scroll's centre line. Its top is DONE_CHECK_TOP
            // below the content top.
            this.drawDoneCheck(now, scroll,
                    centerX - DONE_CHECK_LEFT_FROM_CENTER + DONE_CHECK_SIZE / 2.0F,
                    contentY + DONE_CHECK_TOP + DONE_CHECK_SIZE / 2.0F);
        }
    }

    /**
     * The check stamped on a finished scroll's face: over 240 ms it fades in
     * and shrinks from 1.6x to full size about its center.
     */
    private void drawDoneCheck(long now, BountyScroll scroll, float centerX, float centerY) {
        // The timer starts the first time this scroll's check is drawn and is kept by id. A scroll
        // that keeps its id, including while leaving, does not replay the stamp.
        long checkedAt = this.checkedAtById.computeIfAbsent(scroll.getId(), id -> now);
        float progress = Mth.m_14036_((now - checkedAt) / 240.0F, 0.0F, 1.0F);
        // The scale starts at 1.6 when progress is 0 and eases down to 1.0 at 240 ms. The opacity
        // below reaches full halfway, at 120 ms.
        float scale = 1.0F + 0.6F * (1.0F - Easing.EASE_OUT_CUBIC.calc(progress));

        PoseStack pose = this.canvas.pose();
        pose.m_85836_();
        pose.m_85837_(centerX, centerY, 0);
        pose.m_85841_(scale, scale, 1.0F);
        this.canvas.pushOpacity(Math.min(1.0F, progress * 2.0F));
        // The texture is drawn from −16 to 16 about the translated origin, so the scale shrinks it
        // about its centre.
        this.canvas.texture(TaskPillarRenderer.CHECKMARK, -16, -16, 32, 32);
        this.canvas.popOpacity();
        pose.m_85849_();
    }

    /**
     * A diagonal highlight sweeping across the parchment when the scroll is
     * hovered, and otherwise periodically at a rarity-based interval.
     */
    private void drawScrollGlint(long now, BountyScroll scroll, float x, float y) {
        // −1 means no glint. A hover sweeps for its first 620 ms. Otherwise each period of
        // BountyBoardMotion.glintEveryMs sweeps during its first 620 ms.
        float glint = -1.0F;
        Long hoverStart = this.hoverStartById.get(scroll.getId());
        if (hoverStart != null && now - hoverStart < 620L) {
            glint = (now - hoverStart) / 620.0F;
        }
        if (glint < 0.0F) {
            long every = BountyBoardMotion.glintEveryMs(scroll.getRarity());
            // Offsetting the clock by the id's hash × 733 puts each scroll's sweep out of step.
            // floorMod keeps the phase non-negative when the hash is negative.
            long phase = Math.floorMod(now + scroll.getId().hashCode() * 733L, every);
            if (phase < 620L) {
                glint = phase / 620.0F;
            }
        }
        if (glint < 0.0F) {
            return;
        }
        // A cubic ease-out on the glint progress. At 0.5 it gives 1 − 0.125 = 0.875, so the sweep
        // moves fast at first. The centre runs from −30 to 110, starting and ending past the 80 px
        // art.
        float eased = 1.0F - (float) Math.pow(1.0F - glint, 3.0);
        float center = -30.0F + 140.0F * eased;
        float opacity = this.canvas.opacity();
        BoardDrawing.drawPixels(this.canvas.pose(), pixels -> {
            // Rows 7 to 112 get an 11 px band that slants 0.45 px per row around row 60. Its alpha
            // is 0.30 at the centre and 0.30 × (1 − 5/6) = 0.05 at ±5 px. Pixels that
            // scrollArt.covers rejects are skipped, so the glint stays on the parchment.
            for (int row = 7; row < 113; row++) {
                float glintX = center + (row - 60.0F) * 0.45F;
                for (int offset = -5; offset <= 5; offset++) {
                    int pixelX = Math.round(glintX + offset);
                    if (this.scrollArt.covers(pixelX, row)) {
                        pixels.fill(x + pixelX, y + row, 1.0F, 1.0F,
                                ColorUtil.withAlpha(HIGHLIGHT_TEXT, 0.30F * (1.0F - Math.abs(offset) / 6.0F) * opacity));
                    }
                }
            }
        });
    }

    private void drawLeavingScroll(long now, LeavingScroll leaving, float x) {
        // A leaving scroll rises 26 px while fading out over 450 ms. At halfway it is 13 px up at
        // half opacity. It gets no shadow, flip or hitbox, so it cannot be hovered or clicked.
        float progress = (now - leaving.startMs()) / (float) LeavingScroll.DURATION_MS;
        float y = BOARD_Y + 14 - Math.round(progress * 26.0F);
        this.canvas.pushOpacity(1.0F - progress);
        this.drawScrollFace(now, leaving.scroll(), x, y, false);
        this.canvas.popOpacity();
    }

    private void drawPanel(long now) {
        this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
        this.scrollArt.drawPanelBackground(this.canvas, PANEL_X + 1, PANEL_Y + 1);

        int x = PANEL_X + 7;
        int width = PANEL_WIDTH - 14;
        Optional<BountyScroll> selected = this.selectedScroll();
        // With nothing selected, or with the selected id not on the board, the panel shows only
        // the intro text.
        if (selected.isEmpty()) {
            this.canvas.text("The Bounty Board", x, PANEL_Y + 8, HIGHLIGHT_TEXT, true);
            int y = PANEL_Y + 22;
            for (String line : this.canvas.wrap("Pick a scroll to read what the guild wants done.", width)) {
                this.canvas.text(new TextComponent(line).m_130940_(ChatFormatting.ITALIC), x, y, FLAVOR_TEXT, true);
                y += 10;
            }
            return;
        }
        BountyScroll scroll = selected.get();

        // The buttons sit at the panel's bottom with the reward above them;
        // the text above is clipped to the space left.
        int buttonY = PANEL_Y + PANEL_HEIGHT - PANEL_BUTTON_HEIGHT - 5;
        int rewardTop = buttonY - 38;

        this.canvas.pushClip(PANEL_X + 1, PANEL_Y + 1, PANEL_WIDTH - 2, rewardTop - PANEL_Y - 1 - 3);
        int y = PANEL_Y + 7;
        // Title words in square brackets are drawn highlighted. See markedWords and wrapMarked.
        List<List<MarkedWord>> titleLines = wrapMarked(markedWords(scroll.getTitle()), width);
        for (List<MarkedWord> line : titleLines) {
            this.drawMarkedLine(line, x, y);
            y += 10;
        }
        y += 5;
        this.canvas.fadedRule(x, y, width, HIGHLIGHT_TEXT, 0.45F);
        y += 6;
        for (String line : this.canvas.wrap(scroll.getFlavor(), width)) {
            this.canvas.text(new TextComponent(line).m_130940_(ChatFormatting.ITALIC), x, y, FLAVOR_TEXT, true);
            y += 10;
        }
        // Taken bounties show their status under the flavor text.
        if (!scroll.isOffered()) {
            y += 6;
            this.drawPanelStatus(scroll, x, y, width);
        }
        this.canvas.popClip();

        // The reward and buttons come after popClip, so long text above can never hide them.
        this.drawPanelReward(scroll, x, rewardTop, width);
        this.drawPanelButtons(now, scroll, buttonY);
    }

    /**
     * The status of a taken bounty: done, paused because it was written for a
     * higher difficulty, or in progress.
     */
    private void drawPanelStatus(BountyScroll scroll, int x, int y, int width) {
        String text;
        int textColor;
        // Done is checked first, so a finished scroll never reads as paused.
        if (scroll.isFinished()) {
            text = "Done";
            textColor = FINISHED_GREEN;
        } else if (this.isPaused(scroll)) {
            String writtenFor = scroll.getWrittenFor().getDisplayName().getString();
            text = "Paused: written for " + writtenFor
                    + ". Play " + writtenFor + " or harder, or abandon it for a new one";
            textColor = PAUSED_TEXT;
        } else {
            text = "Hold Tab in a vault to track it";
            textColor = PLAIN_TEXT;
        }
        int lineY = y;
        for (String line : this.canvas.wrap(text, width)) {
            this.canvas.text(line, x, lineY, textColor, true);
            lineY += 10;
        }
    }

    private void drawPanelReward(BountyScroll scroll, int x, int rewardTop, int width) {
        if (scroll.isGreedBounty()) {
            this.drawPanelReputation(scroll, x, rewardTop, width);
            return;
        }
        // Non-greed rewards show the stack's icon, name and renown. Hovering the wide hit area
        // shows the item's tooltip through hoveredReward.
        ItemStack reward = scroll.getReward();
        this.canvas.itemWithOverlays(reward, x, rewardTop + 2, 16.0F);
        if (this.input.isHovered("reward")) {
            this.hoveredReward = reward;
        }
        this.input.hit(this.canvas, "reward", x, rewardTop + 2, width, 26);
        String rewardName = (reward.m_41613_() > 1 ? reward.m_41613_() + " " : "")
                + reward.m_41786_().getString();
        // The name wraps beside the 16 px icon, starting at x + 21, in width − 22. Three or more
        // lines fold into two by fitting the second and third together into one line.
        List<String> nameLines = this.canvas.wrap(rewardName, width - 22);
        if (nameLines.size() > 2) {
            nameLines = List.of(nameLines.get(0),
                    this.canvas.fitText(nameLines.get(1) + " " + nameLines.get(2), width - 22));
        }
        // Two name lines start at rewardTop + 1 and one line at rewardTop + 6. With one line at
        // rewardTop 179, the name sits at 185 and the renown at 185 + 10 + 3 = 198.
        int nameTop = nameLines.size() == 2 ? rewardTop + 1 : rewardTop + 6;
        for (int index = 0; index < nameLines.size(); index++) {
            this.canvas.text(nameLines.get(index), x + 21, nameTop + index * 10, HIGHLIGHT_TEXT, true);
        }
        this.canvas.text("+" + scroll.getRenown() + " Renown",
                x + 21, nameTop + nameLines.size() * 10 + 3, RENOWN_GOLD, true);
    }

    private void drawPanelReputation(BountyScroll scroll, int x, int rewardTop, int width) {
        // Uses the same "reward" hit id as the item branch, so the hover target keeps its name
        // whichever kind of bounty is selected.
        this.canvas.item(GREED_REPUTATION_MARK, x, rewardTop + 2, 16.0F);
        this.input.hit(this.canvas, "reward", x, rewardTop + 2, width, 26)
                .tooltip(this::greedReputationTooltip);
        this.canvas.text("+" + scroll.getReputation() + " Greed Reputation",
                x + 21, rewardTop + 6, HIGHLIGHT_TEXT, true);
        this.canvas.text("Greed bounty", x + 21, rewardTop + 19, RENOWN_GOLD, true);
    }

    private List<Component> greedReputationTooltip() {
        return List.of(new TextComponent("Greed Reputation"),
                new TextComponent("Counts toward your next greed trial.").m_130940_(ChatFormatting.GRAY),
                new TextComponent("A greed bounty pays no item and no Renown.").m_130940_(ChatFormatting.GRAY));
    }

    private void drawPanelButtons(long now, BountyScroll scroll, int buttonY) {
        // One state per scroll. An offered scroll gets Take. A finished one gets Claim with a
        // ready pulse. A taken, unfinished one gets Abandon, plus Deliver when its type is
        // "deliver".
        int rightButtonX = PANEL_X + PANEL_WIDTH - PANEL_BUTTON_WIDTH - 6;
        if (scroll.isOffered()) {
            // Every non-offered scroll takes a slot, finished ones too. With 3 taken and 3 active
            // slots, Take is disabled and shows the full-slots tooltip.
            boolean slotFree = this.takenScrollCount() < this.board.activeSlots();
            this.widgets.button("take", "Take", rightButtonX, buttonY, PANEL_BUTTON_WIDTH, PANEL_BUTTON_HEIGHT)
                    .green().disabled(!slotFree)
                    .tooltip(slotFree ? null : () -> List.<Component>of(new TextComponent(
                            "Every bounty slot is taken").m_130940_(ChatFormatting.GRAY)))
                    .onClick(() -> this.send(ServerboundBountyBoardActionMessage.Action.TAKE, scroll)).draw();
        } else if (scroll.isFinished()) {
            this.widgets.button("claim", "Claim", rightButtonX, buttonY, PANEL_BUTTON_WIDTH, PANEL_BUTTON_HEIGHT)
                    .green().onClick(() -> this.send(ServerboundBountyBoardActionMessage.Action.CLAIM, scroll)).draw();
            this.rankStrip.drawReadyPulse(rightButtonX, buttonY, PANEL_BUTTON_WIDTH, PANEL_BUTTON_HEIGHT);
        } else {
            this.widgets.button(ABANDON_ID, "Abandon", PANEL_X + 5, buttonY, ABANDON_BUTTON_WIDTH, PANEL_BUTTON_HEIGHT)
                    .tint(VaultButtonTint.DANGER)
                    .tooltip(() -> this.isPaused(scroll)
                            ? List.of(
                                    new TextComponent("A new bounty for your difficulty takes its place,").m_130940_(ChatFormatting.GRAY),
                                    new TextComponent("no heat added").m_130940_(ChatFormatting.GRAY),
                                    new TextComponent(CanvasClickTwice.hint(
                                            this.clickTwice.isArmed(ABANDON_ID), "abandon"))
                                            .m_130940_(ChatFormatting.DARK_GRAY))
                            : List.of(
                                    new TextComponent("The bounty goes back on the board,").m_130940_(ChatFormatting.GRAY),
                                    new TextComponent("but it adds a lot of heat to the refresh price").m_130940_(ChatFormatting.GRAY),
                                    new TextComponent(CanvasClickTwice.hint(
                                            this.clickTwice.isArmed(ABANDON_ID), "abandon"))
                                            .m_130940_(ChatFormatting.DARK_GRAY)))
                    .onClick(() -> {
                        // The action is sent only when armOrConfirm returns true, so an Abandon
                        // needs a second click while the button is armed. The corners below show
                        // the armed state.
                        if (this.clickTwice.armOrConfirm(ABANDON_ID)) {
                            this.send(ServerboundBountyBoardActionMessage.Action.ABANDON, scroll);
                        }
                    }).draw();
            if (this.clickTwice.isArmed(ABANDON_ID)) {
                this.clickTwice.drawCorners(this.canvas, ABANDON_ID, PANEL_X + 5, buttonY, ABANDON_BUTTON_WIDTH, PANEL_BUTTON_HEIGHT);
            }
            // Deliver is disabled while the scroll is paused. Unlike Abandon, it sends on the
            // first click.
            if ("deliver".equals(scroll.getType())) {
                this.widgets.button("deliver", "Deliver", rightButtonX, buttonY, PANEL_BUTTON_WIDTH, PANEL_BUTTON_HEIGHT)
                        .green().disabled(this.isPaused(scroll))
                        .tooltip(() -> List.<Component>of(
                                new TextComponent("Hands in the items from your inventory,").m_130940_(ChatFormatting.GRAY),
                                new TextComponent("backpacks and shulker boxes").m_130940_(ChatFormatting.GRAY)))
                        .onClick(() -> this.send(ServerboundBountyBoardActionMessage.Action.DELIVER, scroll)).draw();
            }
        }
    }

    private void drawBottomBar() {
        int price = this.board.refreshPrice();
        boolean anyOffered = this.board.scrolls().stream().anyMatch(BountyScroll::isOffered);
        // A refresh is affordable when the board's gold covers the price, or when the player's
        // m_7500_() is true. It is disabled when there is no offered scroll or it cannot be paid
        // for.
        boolean affordable = this.board.gold() >= price
                || Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_7500_();
        boolean disabled = !anyOffered || !affordable;

        // The refresh button fits its content: "New Bounties", then the gold
        // icon and the price.
        String label = "New Bounties";
        String priceText = TextUtil.fullNumber(price);
        // The button's width follows its content. With a label width L and a price width P,
        // refreshWidth = 7 + L + 8 + 16 + 2 + P + 7 = L + P + 40.
        float goldIconX = BAR_X + REFRESH_PADDING_LEFT + this.canvas.textWidth(label) + REFRESH_LABEL_TO_GOLD_GAP;
        float priceX = goldIconX + 16 + REFRESH_GOLD_TO_PRICE_GAP;
        float refreshWidth = (priceX + this.canvas.textWidth(priceText) + REFRESH_PADDING_RIGHT) - BAR_X;
        // The button gets an empty label. The label, gold icon and price are drawn over it
        // separately so the icon can sit between the words.
        this.widgets.button("refresh", "", BAR_X, BAR_Y, refreshWidth, BAR_HEIGHT)
                .disabled(disabled).tooltip(() -> this.refreshTooltip(price, anyOffered, affordable))
                .onClick(() -> ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.refreshBoard())).draw();
        boolean refreshHovered = !disabled && this.input.isHovered("refresh");
        int labelColor = disabled ? 0xA0A0A0 : refreshHovered ? 0xFFFFA0 : HIGHLIGHT_TEXT;
        this.canvas.text(label, BAR_X + REFRESH_PADDING_LEFT, BAR_Y + 5, labelColor, true);
        ItemStack gold = new ItemStack(ModBlocks.VAULT_GOLD);
        this.canvas.pushOpacity(disabled ? REFRESH_DISABLED_GOLD_OPACITY : 1.0F);
        this.canvas.item(gold, goldIconX, BAR_Y + 1, 16.0F);
        this.canvas.popOpacity();
        // A refresh you cannot cover reads red.
        int priceColor = !affordable ? 0xFF5555 : disabled ? 0xA0A0A0 : HIGHLIGHT_TEXT;
        this.canvas.text(priceText, priceX, BAR_Y + 5, priceColor, true);

        // The heat meter: how far the escalation has risen past its base.
        if (this.board.heat() > 0) {
            this.drawPriceRiseBar(price, BAR_X + refreshWidth + 8);
        }

        int taken = this.takenScrollCount();
        String activeText = "Active " + taken + " / " + this.board.activeSlots();
        // The active count turns to FULL_SLOTS_TEXT once taken scrolls reach the slot count, the
        // same test that disables Take.
        this.canvas.textRight(activeText, BAR_X + BAR_WIDTH - 2, BAR_Y + 5,
                taken >= this.board.activeSlots() ? FULL_SLOTS_TEXT : TITLE_COLOR, false);
    }

    private List<Component> refreshTooltip(int price, boolean anyOffered, boolean affordable) {
        // The reasons are checked in the same order as the button's disabled test, so the tooltip
        // names the first reason that applies.
        if (!anyOffered) {
            return List.of(new TextComponent("Every scroll on the board is taken")
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (!affordable) {
            return List.of(new TextComponent("You need " + TextUtil.fullNumber(price)
                    + " gold, you have " + TextUtil.fullNumber(this.board.gold()))
                    .m_130940_(ChatFormatting.RED));
        }
        return List.of(new TextComponent("Replaces every scroll you have not taken")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * The refresh price's heat, drawn: a slim track filling from amber toward
     * red as the multiplier climbs from 1.0x (empty) to 3.0x (full).
     */
    private void drawPriceRiseBar(int price, float x) {
        float y = BAR_Y + 6;
        // (mult - BASE) / (MAX - BASE) with both constants at 1.0 and 3.0.
        float fraction = (float) Math.min(1.0, (this.board.heatMultiplier() - 1.0) / 2.0);
        this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y,
                PRICE_RISE_BAR_WIDTH, PRICE_RISE_BAR_HEIGHT);
        // At least one pixel of fill shows whenever the bar is drawn, even when rounding gives
        // zero.
        float fillWidth = Math.max(1, Math.round((PRICE_RISE_BAR_WIDTH - 2) * fraction));
        int endColor = ColorUtil.mixRgb(PRICE_RISE_LOW, PRICE_RISE_HIGH, fraction);
        this.canvas.gradient(x + 1, y + 1, fillWidth, PRICE_RISE_BAR_HEIGHT - 2,
                ColorUtil.opaque(PRICE_RISE_LOW), ColorUtil.opaque(endColor),
                ColorUtil.opaque(endColor), ColorUtil.opaque(PRICE_RISE_LOW));
        // The hit spans the bar row's full 18 px height, although the track is only 6 px tall.
        this.input.hit(this.canvas, "price_rise", x, BAR_Y, PRICE_RISE_BAR_WIDTH, BAR_HEIGHT)
                .tooltip(() -> List.of(
                        new TextComponent(String.format("Heat: refresh price x%.2f (%d gold)",
                                this.board.heatMultiplier(), price)).m_130940_(ChatFormatting.GOLD),
                        new TextComponent("Refreshing and abandoning add heat,")
                                .m_130940_(ChatFormatting.GRAY),
                        new TextComponent("each finished bounty cools it down")
                                .m_130940_(ChatFormatting.GRAY)));
    }

    /** One title word, highlighted when it was inside square brackets. */
    private record MarkedWord(String word, boolean highlighted) {
    }

    /**
     * Splits text into words, highlighting the words wrapped in square
     * brackets. The brackets themselves are dropped.
     */
    private static List<MarkedWord> markedWords(String text) {
        // "Slay [Ancient Golems] now" gives Slay (plain), Ancient and Golems (highlighted), then
        // now (plain). "[Golem]" opens and closes in one word. Splitting on single spaces makes
        // empty pieces from double spaces, and the empty-word test drops them.
        List<MarkedWord> words = new ArrayList<>();
        boolean inside = false;
        for (String raw : text.split(" ")) {
            String word = raw;
            // A word takes the state left by earlier words, so every word between "[" and "]" is
            // highlighted. A word that only closes the bracket is still highlighted.
            boolean highlighted = inside;
            if (word.startsWith("[")) {
                highlighted = true;
                inside = true;
                word = word.substring(1);
            }
            if (word.endsWith("]")) {
                inside = false;
                word = word.substring(0, word.length() - 1);
            }
            if (!word.isEmpty()) {
                words.add(new MarkedWord(word, highlighted));
            }
        }
        return words;
    }

    /** Greedy-wraps {@link #markedWords} to the panel's width, keeping colors per word. */
    private List<List<MarkedWord>> wrapMarked(List<MarkedWord> words, int maxWidth) {
        List<List<MarkedWord>> lines = new ArrayList<>();
        List<MarkedWord> line = new ArrayList<>();
        int lineWidth = 0;
        for (MarkedWord word : words) {
            // The space counts only when the line already has a word. A word wider than maxWidth
            // still goes on an empty line, and the panel's clip cuts it off.
            int added = (line.isEmpty() ? 0 : this.canvas.textWidth(" ")) + this.canvas.textWidth(word.word());
            if (!line.isEmpty() && lineWidth + added > maxWidth) {
                lines.add(line);
                line = new ArrayList<>();
                // A new line starts with this word's own width, without the space that would have
                // joined it to the previous line.
                lineWidth = this.canvas.textWidth(word.word());
            } else {
                lineWidth += added;
            }
            line.add(word);
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    /** Draws one wrapped line word by word, highlighted words in white. */
    private void drawMarkedLine(List<MarkedWord> line, float x, float y) {
        float wordX = x;
        for (int index = 0; index < line.size(); index++) {
            // Every word after the first carries its leading space, so the drawn widths match
            // those wrapMarked measured.
            String piece = (index > 0 ? " " : "") + line.get(index).word();
            this.canvas.text(piece, wordX, y, line.get(index).highlighted() ? HIGHLIGHT_TEXT : PLAIN_TEXT, true);
            wordX += this.canvas.textWidth(piece);
        }
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    private void glows(List<BoardDrawing.Glow> glows) {
        // Glows are drawn additively at the canvas's current opacity, so they fade with the window
        // and with pushed opacities.
        this.glowDrawing.drawGlowsAdditive(this.canvas.pose(), glows, this.canvas.opacity());
    }

    /** A particle burst at a canvas point in the given colors, made opaque. */
    private void burstAt(float x, float y, int... colors) {
        // The colours are made opaque first. Callers pass plain RGB constants such as
        // FINISHED_GREEN.
        int[] opaqueColors = new int[colors.length];
        for (int index = 0; index < colors.length; index++) {
            opaqueColors[index] = ColorUtil.opaque(colors[index]);
        }
        // A zero-size spawn area, so every particle in the burst starts at the one rounded point.
        this.bursts.colors(opaqueColors).spawnedPosition(Math.round(x), Math.round(y)).spawnedWidthHeight(0, 0).pop();
    }

    private void select(UUID scrollId) {
        OptionsWidgets.playClick();
        // Clicking the selected scroll again clears the selection. Clicking another scroll moves
        // the selection to it.
        this.selectedScrollId = scrollId.equals(this.selectedScrollId) ? null : scrollId;
    }

    private void playHoverOnNewTarget() {
        if (this.hoverSoundTarget != null && !this.hoverSoundTarget.equals(this.lastHoverSoundTarget)) {
            OptionsWidgets.playHover();
        }
        // Updated every frame, including to null, so moving off a target and back onto it plays
        // the sound again.
        this.lastHoverSoundTarget = this.hoverSoundTarget;
    }

    private void send(ServerboundBountyBoardActionMessage.Action action, BountyScroll scroll) {
        ModNetwork.sendToServer(ServerboundBountyBoardActionMessage.onScroll(action, scroll.getId()));
    }

    private Optional<BountyScroll> selectedScroll() {
        if (this.selectedScrollId == null) {
            return Optional.empty();
        }
        // Looks the id up in the current snapshot. An id no longer on the board gives an empty
        // result.
        return this.board.scrolls().stream()
                .filter(scroll -> scroll.getId().equals(this.selectedScrollId)).findFirst();
    }

    private int takenScrollCount() {
        // Every scroll that is not offered counts, finished ones included, until it is claimed and
        // leaves the board.
        return (int) this.board.scrolls().stream().filter(scroll -> !scroll.isOffered()).count();
    }

    private List<Integer> shownClaimTokens() {
        List<Integer> pending = this.board.pendingRanks();
        // A view of the first MAX_CLAIM_TOKENS pending ranks. It holds the whole list when there
        // are fewer.
        return pending.subList(0, Math.min(pending.size(), MAX_CLAIM_TOKENS));
    }

    /** Where a claim token sits, left-aligned with the renown bar's start. */
    private float claimTokenX(int index) {
        // The same start as barStartX in drawRankStrip, which is 51. Index 0 sits at 51, index 1
        // at 77 and index 2 at 103.
        int barStartX = HERO_X + 8 + RANK_BADGE_SIZE + RANK_GAP;
        return barStartX + index * (CLAIM_TOKEN_SIZE + CLAIM_TOKEN_GAP);
    }

    /** Claim tokens sit under the renown bar. */
    private int claimTokensY() {
        return RENOWN_BAR_Y + RENOWN_BAR_HEIGHT + 4;
    }

    private boolean isPaused(BountyScroll scroll) {
        // Only taken scrolls can be paused, and only when the client has a player. The check
        // compares the player's difficulty from WorldSettings with the difficulty the scroll was
        // written for.
        if (Minecraft.m_91087_().f_91074_ != null && !scroll.isOffered()) {
            VaultDifficulty difficulty = WorldSettings.get(Minecraft.m_91087_().f_91073_)
                    .getPlayerDifficulty(Minecraft.m_91087_().f_91074_.m_142081_());
            return !difficulty.isAtLeast(scroll.getWrittenFor());
        }
        return false;
    }

    /** A rank reward's icon, for the next-reward slot, claim tokens and claim flights. */
    private void drawRankIcon(ClientboundBountyBoardMessage.RankReward view, float x, float y, float size) {
        // A reward with a looks category that LooksScreen has an icon for draws that sprite.
        // Otherwise it draws the first reward item, or a bounty crate when the item list is empty.
        Optional<TextureAtlasRegion> looksIcon = view.looks() == null
                ? Optional.empty() : LooksScreen.categoryIcon(view.looks());
        if (looksIcon.isPresent()) {
            this.canvas.sprite(looksIcon.get(), x, y, size, size);
            return;
        }
        this.canvas.item(view.items().isEmpty() ? new ItemStack(ModBlocks.VAULT_CRATE_BOUNTY) : view.items().get(0), x, y, size);
    }

    private void drawTooltip(PoseStack poseStack, int mouseX, int mouseY) {
        // A hovered reward item shows its item tooltip at once and takes priority. Hit tooltips
        // wait for 320 ms of hover and stay hidden while a mouse button is held.
        if (this.hoveredReward != null && !this.hoveredReward.m_41619_()) {
            this.m_6057_(poseStack, this.hoveredReward, mouseX, mouseY);
            return;
        }
        OptionsInput.Hit hovered = this.input.hovered();
        if (hovered == null || hovered.tooltip() == null || this.input.isMouseDown()
                || this.input.hoveredForMs() < 320L) {
            return;
        }
        // The tooltip supplier runs only here, so its lines reflect the board at the time they are
        // shown.
        List<Component> lines = hovered.tooltip().get();
        if (!lines.isEmpty()) {
            this.m_96597_(poseStack, lines, mouseX, mouseY);
        }
    }

    // ----------------------------------------------------------------
    // Input delegation
    // ----------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Mouse events go straight to the shared input. Clicks reach the onClick callbacks that
        // the last draw pass attached to hits.
        return this.input.mousePressed(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return this.input.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * A drag is handled as a plain move and always reports the event as handled.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        this.input.mouseMoved(mouseX, mouseY);
        return true;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        this.input.mouseMoved(mouseX, mouseY);
    }

    /**
     * The index is the scroll's position on the old board, used for its slot while it leaves.
     */
    private record LeavingScroll(BountyScroll scroll, int index, long startMs) {
        private static final long DURATION_MS = 450L;
    }

    /**
     * fromX and fromY are the icon's top-left at the click, and startMs times the 650 ms flight.
     */
    private record ClaimFlight(ClientboundBountyBoardMessage.RankReward reward, float fromX, float fromY, long startMs) {
        private static final long DURATION_MS = 650L;
    }
}
