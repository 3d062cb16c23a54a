/*
 * Shows the summary of one vault run from a VaultSnapshot. The constructor builds stats, modifier
 * dock, run map, rewards, an optional vessel report, the party order and an EndScreenTimeline from
 * that snapshot. Each frame first opens the tooltip, renderer, canvas and input frames, then
 * draws, then closes them and renders tooltips last. With a vessel report, that report and its own
 * cues replace the tabbed layout. Otherwise the timeline's progress values gate every animation
 * and its due cues pick the sounds. Favourite and hero choices live in ModOptions and are read
 * again on every frame. Closing sends the player stats message unless viewing history, and a
 * removal without a close hands the snapshot back to the scheduler.
 */
package selnenor.vault.client.gui.screen.summary;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.PlayerFaceElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.canvas.CanvasModifierDock;
import selnenor.vault.client.gui.screen.canvas.TiledLevelBar;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatPick;
import selnenor.vault.client.gui.screen.stats.StatStars;
import selnenor.vault.client.gui.tooltip.StatSectionsTooltip;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ServerboundOpenHistoricMessage;
import selnenor.vault.network.message.VaultPlayerStatsMessage;
import selnenor.vault.util.TextUtil;
import selnenor.vault.util.scheduler.EndScreenScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * The vault end screen, drawn on the element framework and driven by an
 * {@link EndScreenTimeline}. All tabs share the same window frame and the
 * result plate above it, so the result banner and the claim button never move.
 */
public class VaultEndScreen extends AbstractElementScreen {

    // Window size and layout.
    private static final int WIDTH = 400;
    private static final int HEIGHT = 222;
    private static final int PAD = 8;
    private static final int COLUMN_GAP = 8;
    private static final int RIGHT_WIDTH = 142;
    /**
     * The columns fill the window exactly: PAD 8 + LEFT_WIDTH 234 + COLUMN_GAP 8 + RIGHT_WIDTH 142
     * + PAD 8 = 400 = WIDTH.
     */
    private static final int LEFT_WIDTH = 234;

    // The result plate above the window, overlapping its top edge. The frame is the same for every
    // outcome, the word carries the colour.
    private static final int PLATE_WIDTH = 220;
    private static final int PLATE_HEIGHT = 44;
    private static final int PLATE_OVERLAP = 14; // how far the plate cuts in from the top edge
    private static final int PLATE_PAD = 20;

    /**
     * Vertical offsets from the window top: the XP panel spans 18 to 92, which leaves 4 px before
     * the level bar at BAR_TOP 96.
     */
    private static final int PANEL_TOP = 18;
    private static final int PANEL_HEIGHT = 74;

    // The XP panel lays the stars out as wide rows: icon, then the full stat name, then the value at a
    // fixed right edge, so the numbers line up.
    private static final int ROW_HEIGHT = 11;
    private static final int ROW_VALUE_RIGHT = 130;  // right edge of the stats half

    private static final int BAR_TOP = 96;        // the level bar
    private static final int HERO_TOP = 119;      // the two hero stats
    private static final int HERO_HEIGHT = 28;
    private static final int MODIFIERS_TOP = 152; // the modifier dock
    private static final int MAP_TOP = PANEL_TOP; // the run map beside it holds the same baseline
    private static final int MAP_HEIGHT = 120;
    private static final int CLAIM_HEIGHT = 20;
    private static final int TAB_STEP = 31;       // vertical step between tab buttons
    /**
     * The tab hit box is TAB_SIDE - 4 wide and TAB_STEP - 3 tall, and left() adds TAB_SIDE to the
     * window width when centring.
     */
    private static final int TAB_SIDE = TAB_STEP;

    /**
     * The details title and favourites counter are drawn at top - 11, so this 12 px offset keeps
     * them inside the window below PANEL_TOP's band.
     */
    private static final int DETAILS_TOP = PANEL_TOP + 12;
    private static final int DETAILS_COLUMN_GAP = 6;

    private static final int COOP_WIDTH = 220;
    private static final int COOP_ROW_HEIGHT = 20;

    // the most stars the panel can hold
    private static final int MAX_FAVOURITES = 6;
    /**
     * Favourite icons are 9 px inside 11 px rows; six rows starting at y + 5 end at y + 71, inside
     * the 74 px panel.
     */
    private static final int FAVOURITE_ICON = 9;
    private static final int HERO_ICON = 16;

    private static final int LEVELS_GAINED_GLOW_RADIUS = 24;
    private static final float LEVELS_GAINED_GLOW_ALPHA = 0.45f;
    private static final float LEVELS_GAINED_BREATHE = 0.12f;
    /**
     * Used as sin(now / 480), so one full breath takes about 2 * pi * 480, roughly 3016 ms.
     */
    private static final float LEVELS_GAINED_BREATHE_MS = 480f;
    private static final long LEVELS_GAINED_POP_MS = 260;
    private static final long LEVELS_GAINED_BUMP_MS = 300;
    private static final float LEVELS_GAINED_BUMP = 0.35f;
    private static final long LEVEL_FLASH_MS = 320;
    private static final long PROGRESS_FADE_MS = 260;
    private static final long ROW_APPEAR_MS = 140;
    private static final long HERO_APPEAR_MS = 160;
    private static final long HERO_LAND_MS = 260;
    private static final long TOTAL_POP_MS = 260;
    private static final long STAMP_MS = 280;
    private static final long SHAKE_MS = 380;
    private static final long SWEEP_MS = 700;
    private static final long SWEEP_DELAY_MS = 200;

    /**
     * Caps the levelsGained loop, so an xp total far past the configured levels still ends after
     * 1000 steps.
     */
    private static final int MAX_SIMULATED_LEVELS = 1000;
    /**
     * Totals at or above this many (by absolute value) switch from the short form to the millions
     * form in xpTotalText.
     */
    private static final double MILLION = 1_000_000.0;

    /**
     * Public so resultColor(Completion) can be reached from outside this screen with the same
     * colours the plate uses.
     */
    public static final int RESULT_COMPLETED = 0xFFD84A;
    public static final int RESULT_SURVIVED = 0xFFFFFF;
    public static final int RESULT_DEFEATED = 0xFF5555;

    /**
     * Plain RGB without alpha; opacity is applied separately through the canvas's opacity stack or
     * fill's alpha argument.
     */
    private static final int DARK_TEXT = 0x404040;
    private static final int SOFT_TEXT = 0x555555;
    private static final int GREED_TEXT = 0x8A6A00;
    private static final int NAME_TEXT = 0xAAAAAA;
    private static final int WHITE = 0xFFFFFF;
    private static final int XP_YELLOW = 0xFFE637;
    private static final int AQUA = 0x55FFFF;
    private static final int YOU_YELLOW = 0xFFFF55;
    private static final int CLAIM_GLOW = 0x7CFF6B;
    /**
     * Indexed by detailsTab, so the order must match the icon array in drawTabs and the tab
     * indices passed to stats.tab; index 4 is the Coop tab.
     */
    private static final String[] TAB_NAMES = {"Run", "Vault Information", "Loot", "Combat Stats", "Coop"};


    private final VaultSnapshot snapshot;
    private final UUID asPlayer;
    /**
     * History mode shows no level gain, passes a zero speed to the timeline, labels the button
     * Back and sends no stats message on close.
     */
    private final boolean isHistory;
    /**
     * Opened from a link: the button reads Close and claimOrBack closes directly, ahead of every
     * other branch.
     */
    private final boolean fromLink;
    /**
     * Set only in m_7379_ outside history; m_7861_ reads it to decide whether the snapshot must be
     * handed back.
     */
    private boolean rewardsClaimed;

    /**
     * One canvas and one input are shared by every sub-element, so all hits and draws of a frame
     * go through the same begin/end frame pair in m_6305_.
     */
    private final OptionsCanvas canvas = new OptionsCanvas();
    private final OptionsInput input = new OptionsInput();
    private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);
    private final GreedHoverTooltips hoverTooltips = new GreedHoverTooltips();
    /**
     * Owned by this screen and closed in m_7861_.
     */
    private final BoardTextures glowTextures = new BoardTextures(
            "end_screen", List.of("textures/gui/end-screen/glows", "textures/gui/bounty/glows"));
    private final BoardDrawing glows = new BoardDrawing(glowTextures);

    private final EndScreenStats stats;
    private final CanvasModifierDock dock;
    private final EndScreenMap map;
    private final EndScreenRewards rewards;
    private final @Nullable EndScreenVesselReport vessel;
    private final EndScreenTimeline timeline;
    /**
     * computeIfAbsent hands back the same StatList for a given tab and column id on every frame
     * instead of building a new one.
     */
    private final Map<String, StatList> detailLists = new HashMap<>();
    private final EndScreenStatPicker picker = new EndScreenStatPicker(canvas, input, "end");
    /**
     * Insertion order is the experience order set in the constructor; drawCoop draws rows in this
     * order and isParty counts its entries.
     */
    private final Map<UUID, CoopPlayerProfile> coopProfiles = new LinkedHashMap<>();
    private final StatStars favouriteStars = new FavouriteStars();

    /**
     * The bar as it stood before the run; both values stay fixed for the whole animation, and
     * drawLevelRow rebuilds the current level from them.
     */
    private final int levelBefore;
    private final double barFillBefore;
    private final double gainLevels;

    /**
     * 0 is the animated Run layout; 1 to 4 show the detail tabs named in TAB_NAMES.
     */
    private int detailsTab;
    private int pickerSlot = -1; // -1 picker closed, 0..1 the hero slot being edited
    private @Nullable Screen returnTo;

    public VaultEndScreen(VaultSnapshot snapshot, Component title, UUID asPlayer) {
        this(snapshot, title, asPlayer, false);
    }

    public VaultEndScreen(VaultSnapshot snapshot, Component title, UUID asPlayer, boolean isHistory) {
        this(snapshot, title, asPlayer, isHistory, false);
    }

    public VaultEndScreen(VaultSnapshot snapshot, Component title, UUID asPlayer, boolean isHistory, boolean fromLink) {
        super(title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        this.snapshot = snapshot;
        this.asPlayer = asPlayer;
        this.isHistory = isHistory;
        this.fromLink = fromLink;

        this.stats = new EndScreenStats(snapshot, asPlayer);
        // The dock, map and rewards are all built from the snapshot's stats, and their counts feed
        // the timeline below.
        this.dock = new CanvasModifierDock(this.canvas, this.input, this.stats.vault().get(Vault.MODIFIERS));
        this.map = new EndScreenMap(this.canvas, this.input, this.stats.map(), RIGHT_WIDTH - 2, MAP_HEIGHT - 2);
        this.rewards = new EndScreenRewards(this.canvas, this.input, this.hoverTooltips,
                this.glows, this.stats.stats().getReward());
        this.vessel = EndScreenVesselReport.find(snapshot)
                .map(report -> new EndScreenVesselReport(this.canvas, this.input, this.glows, report,
                        asPlayer, !isHistory))
                .orElse(null);

        // The overlay's static values are read once here; later changes to them do not move the
        // animation's starting point.
        this.levelBefore = VaultBarOverlay.vaultLevel;
        // A tnl of 0 or less gives an empty fill and avoids the division; for example 300 exp of a
        // 1200 tnl gives 0.25, and the result is clamped to 0..1.
        this.barFillBefore = VaultBarOverlay.tnl > 0
                ? Mth.m_14008_((double) VaultBarOverlay.vaultExp / VaultBarOverlay.tnl, 0.0, 1.0)
                : 0;
        // History runs add no levels, so the bar just shows its starting state.
        this.gainLevels = isHistory ? 0 : levelsGained(this.levelBefore, this.barFillBefore, this.stats.xpTotal());

        float speed = isHistory ? 0 : GuiMotion.current().getTimeFactor();
        // The timeline schedules one slot per favourite row, the bar over gainLevels, one beat per
        // dock kind, the crates, the artifact and the map rings; drawing later asks it for
        // progress at these times.
        this.timeline = new EndScreenTimeline(this.input.now(), speed, favourites().size(),
                this.barFillBefore, this.gainLevels, this.dock.kinds(), this.rewards.crateCount(), this.rewards.hasArtifact(),
                this.stats.map().maxRing());

        // The party, sorted by experience, highest first.
        List<Map.Entry<UUID, StatCollector>> players = new ArrayList<>(this.stats.vault().get(Vault.STATS).getMap().entrySet());
        // Compares right before left, so the sort is descending: the highest experience comes
        // first.
        players.sort((left, right) -> Integer.compare(
                right.getValue().getExperience(this.stats.vault()),
                left.getValue().getExperience(this.stats.vault())));
        // The LinkedHashMap keeps this sorted order for the Coop tab.
        for (Map.Entry<UUID, StatCollector> entry : players) {
            this.coopProfiles.put(entry.getKey(), CoopPlayerProfile.of(entry.getKey()));
        }
    }

    /** Step back to the given screen instead of closing out. */
    public VaultEndScreen returnTo(Screen screen) {
        // Returns this so the call can be chained onto the constructor; claimOrBack then shows
        // that screen instead of closing.
        this.returnTo = screen;
        return this;
    }

    /** Fractional levels the run would add to a bar at {@code level} filled to {@code fill}. */
    private static double levelsGained(int level, double fill, int xp) {
        // Walks level by level: the first step uses the live overlay tnl, later ones the config
        // for level + i. Example: fill 0.5, tnl 1000, xp 700: 500 fills the bar (gained 0.5, 200
        // left); if the next tnl is 2000, 200 / 2000 adds 0.1, giving 0.6.
        double gained = 0;
        double remaining = xp;
        double current = fill;
        for (int i = 0; i < MAX_SIMULATED_LEVELS && remaining > 0; i++) {
            int tnl = (i == 0) ? VaultBarOverlay.tnl : ModConfigs.LEVELS_META.getLevelMeta(level + i).tnl;
            // A level with no xp requirement ends the walk and returns what has been counted so
            // far.
            if (tnl <= 0) break;
            double toFull = (1.0 - current) * tnl;
            // The remaining xp cannot finish this level, so only its fraction of the level is
            // added and the walk stops.
            if (remaining < toFull) {
                gained += remaining / tnl;
                break;
            }
            gained += 1.0 - current;
            remaining -= toFull;
            // Every level after the first starts from an empty bar.
            current = 0;
        }
        return gained;
    }

    private boolean isParty() {
        // A party means more than one player in the vault's stats; this controls the Coop tab.
        return this.coopProfiles.size() > 1;
    }

    private List<EndScreenStat> favourites() {
        // Keys are taken in option order; keys with no matching stat are skipped, and at most
        // MAX_FAVOURITES are kept. Called by the constructor and again on every frame.
        List<EndScreenStat> found = new ArrayList<>();
        for (String key : ModOptions.END_SCREEN_FAVOURITES.getValue()) {
            EndScreenStat stat = this.stats.stat(key);
            if (stat != null && found.size() < MAX_FAVOURITES) {
                found.add(stat);
            }
        }
        return found;
    }

    /** A key that no longer maps to a stat falls back to the default, so the slot is never empty. */
    private EndScreenStat hero(int slot) {
        List<String> heroes = ModOptions.END_SCREEN_HEROES.getValue();
        List<String> defaults = ModOptions.END_SCREEN_HEROES.getDefaultValue();
        // Resolves in three steps: the option's key for this slot, then the default key, then a
        // placeholder stat with empty text and value 0.
        EndScreenStat stat = slot < heroes.size() ? this.stats.stat(heroes.get(slot)) : null;
        if (stat == null) {
            stat = this.stats.stat(defaults.get(slot));
        }
        return stat == null ? EndScreenStat.stat(defaults.get(slot), "", 0) : stat;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // The background goes down first, then each frame helper is reset before this frame's hits
        // and draws are registered.
        this.m_7333_(poseStack);
        this.hoverTooltips.beginFrame();
        this.elementRenderer.beginFrame();
        this.canvas.beginFrame(this.elementRenderer, poseStack);
        this.input.beginFrame(mouseX, mouseY);

        long now = this.input.now();
        // The vessel report and the timeline are exclusive: with a report, only its cues play and
        // the timeline's cues are not read.
        if (this.vessel != null) {
            // A vessel report replaces the normal layout.
            this.vessel.dueCues(now).forEach(EndScreenVesselReport::playCue);
            drawVesselScreen(this.vessel, now);
        } else {
            playCues(now);
            drawScreen(now);
        }

        // Frames close after all drawing, and tooltips render last so they sit above everything
        // drawn in this method.
        this.canvas.endFrame();
        this.elementRenderer.endFrame();
        this.input.endFrame();
        this.hoverTooltips.render(this, this.input, poseStack, mouseX, mouseY);
    }

    // The tab buttons stick out of the window's right edge, so their width is taken into account
    // when centring the window.
    private float left() {
        // Example: a 480 wide screen gives (480 - 400 - 31 + 4) / 2 = 26.5, rounded to 27.
        return Math.round((this.f_96543_ - WIDTH - TAB_SIDE + 4) / 2f);
    }

    private float top() {
        // The plate's visible height above the window is added so the pair is centred; a 270 tall
        // screen gives (270 - 222 + 44 - 14) / 2 = 39.
        return Math.round((this.f_96544_ - HEIGHT + PLATE_HEIGHT - PLATE_OVERLAP) / 2f);
    }

    /** Draws the vessel report in place of the tabs, with its own claim button. */
    private void drawVesselScreen(EndScreenVesselReport report, long now) {
        // No tab buttons are drawn here, so the window is centred on its own width.
        float x = Math.round((this.f_96543_ - WIDTH) / 2f);
        float y = Math.round((this.f_96544_ - 196 + 52 - PLATE_OVERLAP) / 2f);

        report.draw(x, y, now);

        // The claim button under the right column.
        float contentLeft = x + PAD;
        float left = contentLeft + LEFT_WIDTH + COLUMN_GAP;
        float claimY = y + 196 - PAD - CLAIM_HEIGHT;
        // Only a live run that pays out offers Claim; history or a link turns it into Back or
        // Close.
        boolean pays = report.paysOut() && !this.isHistory && !this.fromLink;
        if (pays && report.finished(now)) {
            // A cosine pulse from 0 up to 1 and back every 1400 ms, for example 0 at 0 ms and 1 at
            // 700 ms.
            float beat = 0.5f - 0.5f * (float) Math.cos((now % 1400) / 1400.0 * Math.PI * 2);
            this.canvas.fill(left - 1, claimY - 1, RIGHT_WIDTH + 2, CLAIM_HEIGHT + 2, CLAIM_GLOW, 0.55f * beat);
        }
        String label = this.isHistory ? "Back" : (pays ? "Claim" : "Close");
        this.widgets.button("claim", label, left, claimY, RIGHT_WIDTH, CLAIM_HEIGHT)
                .tint(pays ? VaultButtonTint.CONFIRM : VaultButtonTint.NEUTRAL)
                .onClick(this::claimOrBack)
                .tooltip(pays ? this::claimTooltip : () -> List.of(new TextComponent(label)))
                .draw();

        // A click anywhere while the report is still playing skips it.
        if (!report.finished(now)) {
            // The skip hit covers the whole screen and is only registered while the report still
            // plays.
            this.input.hit(this.canvas, "skip", 0, 0, this.f_96543_, this.f_96544_).onClick(report::skip);
        }
    }

    private void drawScreen(long now) {
        float x = left();
        float y = top();

        float contentLeft = x + PAD;
        float right = contentLeft + LEFT_WIDTH + COLUMN_GAP;

        // The right column x is the left content edge plus the left column and gap; the map,
        // rewards and claim button all line up on it.
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, WIDTH, HEIGHT);

        drawTabs(x, y);

        if (this.detailsTab == 0) {
            drawXpPanel(contentLeft, y + PANEL_TOP, now);
            drawLevelRow(contentLeft, y + BAR_TOP, now);
            drawHeroes(contentLeft, y + HERO_TOP, now);
            this.dock.draw(contentLeft, y + MODIFIERS_TOP, LEFT_WIDTH, this.timeline, now);
            // The map sits one pixel inside its inset frame on each side, matching the RIGHT_WIDTH
            // - 2 by MAP_HEIGHT - 2 size it was built with.
            float mapLeft = right + 1;
            this.canvas.nineSlice(ScreenTextures.INSET_DARK_GREY_BACKGROUND, right, y + MAP_TOP, RIGHT_WIDTH, MAP_HEIGHT);
            this.map.draw(mapLeft, y + MAP_TOP + 1, RIGHT_WIDTH - 2, MAP_HEIGHT - 2,
                    this.timeline, now, this.stats::themeTooltip, this.stats.themeName(), this.stats.series());
            // Rewards sit 3 px above the claim button's top.
            this.rewards.draw(right, RIGHT_WIDTH, y + HEIGHT - PAD - CLAIM_HEIGHT - 3, this.timeline, now);
        } else {
            drawDetails(x, y);
        }

        // The plate and claim button are drawn on every tab, after the content, so the plate
        // overlaps the window's top edge.
        drawResultPlate(x, y, now);
        drawClaim(right, y + HEIGHT - PAD - CLAIM_HEIGHT, now);

        // A click anywhere finishes the run's animation.
        if (!this.timeline.finished(now) && this.detailsTab == 0) {
            this.input.hit(this.canvas, "skip", 0, 0, this.f_96543_, this.f_96544_).onClick(this.timeline::skip);
        }

        // The picker is drawn last so it covers the rest of the window.
        if (this.pickerSlot >= 0) {
            drawPicker(x, y);
        }
    }


    /** Plays the sounds of the timeline's cues that have come due. */
    private void playCues(long now) {
        // A defeat changes only the stamp sound; every other cue sounds the same for all results.
        boolean failed = this.stats.completion() == Completion.FAILED;
        for (EndScreenTimeline.Cue cue : this.timeline.dueCues(now)) {
            switch (cue) {
                case STAMP -> playUi(failed ? SoundEvents.f_11668_ : SoundEvents.f_11669_,
                        failed ? 0.6f : 1.6f, 0.25f);
                case ROW, HERO -> playUi(SoundEvents.f_12215_, 1.4f, 0.3f);
                case THUMP -> playUi(SoundEvents.f_12208_, 0.8f, 0.5f);
                case TOTAL -> playUi(SoundEvents.f_11871_, 1.2f, 0.4f);
                case LEVEL_UP -> playUi(ModSounds.VAULT_LEVEL_UP_SFX, 1.0f, 0.6f);
                case MODIFIER -> playUi(SoundEvents.f_12019_, 1.8f, 0.12f);
                case CRATE -> playUi(SoundEvents.f_12635_, 0.8f, 0.6f);
                case ARTIFACT -> playUi(SoundEvents.f_144243_, 1.0f, 1.0f);
            }
        }
        // The count tick comes from the timeline separately from the cue list, at a higher pitch
        // and lower volume than the row sound.
        if (this.timeline.countTickDue(now)) {
            playUi(SoundEvents.f_12215_, 2.0f, 0.15f);
        }
    }

    /** A one shot UI sound, not tied to a world position. */
    static void playUi(SoundEvent sound, float pitch, float volume) {
        // Package visible and static so other end screen parts can share it; claimOrBack uses it
        // for the chest sound.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /** The tab buttons along the window's right edge; the Coop tab only shows in a party. */
    private void drawTabs(float x, float y) {
        TextureAtlasRegion[] icons = {
                ScreenTextures.TAB_ICON_PORTAL_VAULT,
                ScreenTextures.TAB_ICON_CRYSTAL,
                ScreenTextures.TAB_ICON_LOOT,
                ScreenTextures.TAB_ICON_MOBS_KILLED,
                ScreenTextures.TAB_ICON_COOP,
        };
        // The Coop tab is last, so skipping it leaves no gap; each tab keeps the position tab *
        // TAB_STEP.
        for (int tab = 0; tab < icons.length; tab++) {
            if (tab == 4 && !isParty()) continue;
            boolean selected = this.detailsTab == tab;
            // Tabs start 3 px inside the window's right edge; an unselected tab is pushed 3 px
            // further right, so the selected one reaches further in.
            float tabX = x + WIDTH - 3;
            float tabY = y + 6 + tab * TAB_STEP;
            this.canvas.sprite(selected ? ScreenTextures.TAB_BACKGROUND_RIGHT_SELECTED : ScreenTextures.TAB_BACKGROUND_RIGHT,
                    tabX + (selected ? 0 : 3), tabY);
            this.canvas.sprite(icons[tab], tabX + (selected ? 4 : 6), tabY + 6, HERO_ICON, HERO_ICON);
            final int target = tab;
            this.input.hit(this.canvas, "tab:" + tab, tabX, tabY, TAB_SIDE - 4, TAB_STEP - 3).onClick(() -> {
                        OptionsWidgets.playClick();
                        this.detailsTab = target;
                        // Changing tab also closes any open hero picker.
                        this.pickerSlot = -1;
                        // Switching away from the run finishes its animation.
                        if (target != 0) this.timeline.skip();
                    })
                    .tooltip(() -> List.of(new TextComponent(TAB_NAMES[target])));
        }
    }

    /**
     * One coloured run of header text; parts are drawn side by side, each advanced by its own text
     * width.
     */
    private record HeaderPart(String text, int color) {
    }

    private List<HeaderPart> headerParts() {
        List<HeaderPart> parts = new ArrayList<>();
        parts.add(new HeaderPart("Level ", SOFT_TEXT));
        parts.add(new HeaderPart(String.valueOf(this.stats.level()), DARK_TEXT));
        // Three spaces separate the header fields, and their width counts towards the plate's
        // size.
        parts.add(new HeaderPart("   " + this.stats.objective(), DARK_TEXT));
        parts.add(new HeaderPart("   " + EndScreenStats.timeText(this.stats.timeSpentTicks()), DARK_TEXT));
        // Time left beside time spent, only on a completed run.
        if (this.stats.completion() == Completion.COMPLETED) {
            parts.add(new HeaderPart("   " + EndScreenStats.timeText(this.stats.timeLeftTicks()), DARK_TEXT));
            parts.add(new HeaderPart(" left", SOFT_TEXT));
        }
        // The greed tier part appears only when the stats hold a tier.
        this.stats.greedTier().ifPresent(tier ->
                parts.add(new HeaderPart("   Greed " + tier, GREED_TEXT)));
        return parts;
    }

    private void drawResultPlate(float x, float y, long now) {
        List<HeaderPart> parts = headerParts();
        // The summed width of all parts both sizes the plate and centres the header inside it.
        int headerWidth = parts.stream().mapToInt(part -> this.canvas.textWidth(part.text())).sum();
        // The plate never shrinks below 220: a 250 px header gives a plate 270 wide.
        float plateWidth = Math.max(PLATE_WIDTH, headerWidth + PLATE_PAD);
        float plateX = x + Math.round((WIDTH - plateWidth) / 2f);

        // The plate drops in from above the window, and the word and header move with it.
        float dropProgress = this.timeline.progress(now, 0, 420);
        // At rest the frame top is 30 px above the window (44 - 14); the eased offset starts it 22
        // px higher still, and ease-out-back may overshoot before it settles.
        float frameY = y - PLATE_HEIGHT + PLATE_OVERLAP
                + Math.round(Mth.m_14179_(Easing.EASE_OUT_BACK.calc(dropProgress), -22, 0));
        // Full opacity at half the drop; this push wraps the whole plate, word and header, and is
        // popped at the end.
        this.canvas.pushOpacity(Mth.m_14036_(dropProgress * 2, 0, 1));
        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, plateX, frameY, plateWidth, PLATE_HEIGHT);

        // The word stamps in oversized and shrinks to size. On a defeat it shakes as it lands.
        String word = resultWord();
        float centreX = plateX + plateWidth / 2f;
        float wordY = frameY + 7;
        // The word's stamp starts 147 ms into the timeline and takes STAMP_MS.
        float stampProgress = this.timeline.progress(now, 147, STAMP_MS);
        double ticks = this.timeline.elapsed(now);
        // Defeat only: a 2.5 px sideways wobble that decays to nothing over SHAKE_MS from 427 ms;
        // skipped when the elapsed time is infinite.
        float offset = (this.stats.completion() == Completion.FAILED && !Double.isInfinite(ticks))
                ? (float) Math.sin(ticks * 0.09) * 2.5f * (1 - this.timeline.progress(now, 427, SHAKE_MS)) : 0;

        if (stampProgress > 0) {
            this.canvas.pushOpacity(Mth.m_14036_(stampProgress * 1.6f, 0, 1));
            bigText(word, centreX + offset, wordY + 8, resultColor(),
                    2f * Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(stampProgress), 1.6f, 1f), true);
            this.canvas.popOpacity();
        }

        // Completed sweeps a bright bar across once, left to right.
        if (this.stats.completion() == Completion.COMPLETED) {
            // The sweep runs from 620 ms to 1320 ms and is drawn only while strictly between its
            // start and end.
            float sweep = this.timeline.progress(now, 620, SWEEP_MS);
            if (sweep > 0 && sweep < 1) {
                // The word is drawn at scale 2, so its width on screen is twice its text width.
                float labelWidth = this.canvas.textWidth(word) * 2; // scale 2x
                // The 6 px band moves from 10 px left of the word's start to its right end; the
                // clip shows the white copy only inside that band.
                float bandX = Math.round(centreX - labelWidth / 2f + Mth.m_14179_(sweep, -10, labelWidth + 10));
                this.canvas.pushClip(bandX, wordY - 1, 6, 18);
                // The band is brightest at the middle of the sweep, since sin(pi * sweep) peaks at
                // 0.5.
                this.canvas.pushOpacity(0.7f * (float) Math.sin(sweep * Math.PI));
                bigText(word, centreX, wordY + 8, WHITE, 2f, false);
                this.canvas.popOpacity();
                this.canvas.popClip();
            }
        }

        // The header starts at the plate's centre minus half its summed width.
        float headerX = plateX + Math.round((plateWidth - headerWidth) / 2f);
        for (HeaderPart part : parts) {
            this.canvas.text(part.text(), headerX, frameY + 31, part.color(), false);
            headerX += this.canvas.textWidth(part.text());
        }

        this.canvas.popOpacity();
    }

    private String resultWord() {
        return resultWord(this.stats.completion());
    }

    private int resultColor() {
        return resultColor(this.stats.completion());
    }

    /** What the vault reads as at a glance: Completed, Survived, or Defeated. */
    public static String resultWord(Completion completion) {
        return switch (completion) {
            case COMPLETED -> "Completed";
            case BAILED -> "Survived";
            case FAILED -> "Defeated";
        };
    }

    public static int resultColor(Completion completion) {
        return switch (completion) {
            case COMPLETED -> RESULT_COMPLETED;
            case BAILED -> RESULT_SURVIVED;
            case FAILED -> RESULT_DEFEATED;
        };
    }

    /** A word painted large, scaled about its centre. */
    private void bigText(String text, float centreX, float centreY, int color, float scale, boolean shadow) {
        drawBigText(this.canvas, text, centreX, centreY, color, scale, shadow);
    }

    /** A word painted large, scaled about its centre. */
    static void drawBigText(OptionsCanvas canvas, String text, float centreX, float centreY, int color, float scale, boolean shadow) {
        // A scale of zero or less draws nothing.
        if (scale <= 0) return;
        canvas.pose().m_85836_();
        canvas.pose().m_85837_(centreX, centreY, 0);
        canvas.pose().m_85841_(scale, scale, 1);
        // The text is placed about the translated origin, shifted left by half its width and up by
        // 4, so scaling leaves it centred on centreX, centreY.
        canvas.text(text, -canvas.textWidth(text) / 2f, -4, color, shadow);
        canvas.pose().m_85849_();
    }

    /** Your chosen stars stacked in the left half, and the xp total big and yellow in the right half. */
    private void drawXpPanel(float x, float y, long now) {
        this.canvas.nineSlice(ScreenTextures.INSET_DARK_GREY_BACKGROUND, x, y, LEFT_WIDTH, PANEL_HEIGHT);

        // The starred stats, one row each, counting up to their values.
        List<EndScreenStat> favourites = favourites();
        for (int index = 0; index < favourites.size(); index++) {
            EndScreenStat stat = favourites.get(index);
            // Favourites can change after the timeline was built; a row with no scheduled slot
            // appears at 300 ms instead.
            double rowAt = index < this.timeline.rowAt.length ? this.timeline.rowAt[index] : 300;
            float progress = this.timeline.progress(now, rowAt, ROW_APPEAR_MS);
            float rowY = y + 5 + index * ROW_HEIGHT;
            if (progress > 0) {
                // A star slides a few pixels in from the left as it fades up.
                float count = Easing.EASE_OUT_CUBIC.calc(this.timeline.progress(now, rowAt, 300));
                float slide = Math.round(Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(progress), -6, 0));
                this.canvas.pushOpacity(progress);
                stat.drawIcon(this.canvas, x + 4 + slide, rowY - 1, FAVOURITE_ICON);
                // The name is trimmed to leave room for the final value.
                String finalText = stat.valueText(true);
                // The name's room comes from the final value text, not the counting one, so the
                // name keeps one length while the number grows.
                String name = this.canvas.fitText(stat.fullName(), ROW_VALUE_RIGHT - 16 - this.canvas.textWidth(finalText) - 6);
                this.canvas.text(name, x + 16 + slide, rowY, NAME_TEXT, true);
                this.canvas.textRight(stat.valueText(true, count), x + ROW_VALUE_RIGHT, rowY, WHITE, true);
                this.canvas.popOpacity();
            }

            // The tooltip hit is registered for every row, even before that row has appeared.
            this.input.hit(this.canvas, "favourite:" + index, x + 2, rowY - 1, ROW_VALUE_RIGHT, ROW_HEIGHT)
                    .tooltip(() -> this.stats.tooltip(stat));
        }
        // Once the animation ends and there is room, the next free row invites the user to star
        // stats on the detail tabs.
        if (this.timeline.finished(now) && favourites.size() < MAX_FAVOURITES) {
            float rowY = y + 5 + favourites.size() * ROW_HEIGHT;
            this.canvas.sprite(ScreenTextures.TAB_ICON_FAVORITES_GRAY, x + 4, rowY - 1, 9, 9);
            this.canvas.text(favourites.isEmpty() ? "Star stats in Details" : "Star more in Details", x + 16, rowY, SOFT_TEXT, true);
        }

        // The vertical rule between the stats and the total.
        float divider = x + ROW_VALUE_RIGHT + 6;
        // The divider sits at x + 136, 6 px right of the values' right edge.
        this.canvas.fill(divider, y + 5, 1, PANEL_HEIGHT - 10, WHITE, 0.08f);

        // Centre of the space between the divider and the panel's right edge: (x + 136 + x + 234)
        // / 2 = x + 185.
        float totalCentre = Math.round((divider + x + LEFT_WIDTH) / 2f);

        // The multiplier stamps above the total.
        float multiplierProgress = this.timeline.progress(now, this.timeline.multiplierAt, 240);
        if (multiplierProgress > 0) {
            this.canvas.pushOpacity(Mth.m_14036_(multiplierProgress * 2.5f, 0, 1));
            // The multiplier line scales from 2.4 down to 1 with an ease-out-back, so it stamps in
            // large.
            bigText(EndScreenStats.multiplierText(this.stats.xpMultiplier()) + " multiplier",
                    totalCentre, y + 13, AQUA,
                    Mth.m_14179_(Easing.EASE_OUT_BACK.calc(multiplierProgress), 2.4f, 1f), true);
            this.canvas.popOpacity();
        }

        float counting = this.timeline.progress(now, this.timeline.totalAt, 500);
        if (counting > 0) {
            float pop = this.timeline.progress(now, this.timeline.totalEnd, TOTAL_POP_MS);
            // While the pop runs the total swells to at most 1.22 times its size at the midpoint
            // and returns to 1.
            float popScale = (pop > 0 && pop < 1) ? 1f + 0.22f * (float) Math.sin(pop * Math.PI) : 1f;
            float room = (x + LEFT_WIDTH) - divider - 8;
            int target = this.stats.xpTotal();
            // The digits-or-short choice uses the final target, so the format does not switch
            // while counting; room here is 234 - 136 - 8 = 90, so full digits need at most 45 px
            // at scale 1.
            boolean whole = this.canvas.textWidth("+" + TextUtil.fullNumber(target)) * 2 <= room;
            double shown = target * Easing.EASE_OUT_CUBIC.calc(counting);
            String text = "+" + xpTotalText(shown, whole);
            // Drops to normal size when the text is too wide for the room.
            boolean fits = this.canvas.textWidth(text) * 2 <= room;
            bigText(text, totalCentre, y + 36, XP_YELLOW,
                    (fits ? 2 : 1) * popScale, true);
            this.canvas.textCentered("Vault XP", totalCentre, y + 50, NAME_TEXT, true);
            // A fading flash behind the total as it pops.
            if (pop > 0 && pop < 1) {
                this.canvas.fill(divider + 2, y + 24, x + LEFT_WIDTH - divider - 5, 24,
                        XP_YELLOW, 0.35f * (1 - pop));
            }
        }

        // The xp tooltip covers the whole right half of the panel, inside its 1 px border.
        this.input.hit(this.canvas, "xpTotal", divider + 1, y + 1, x + LEFT_WIDTH - divider - 2, PANEL_HEIGHT - 2)
                .tooltip(this.stats::xpTooltip);
    }

    /** Full digits when the whole total fits, a short form otherwise. */
    private static String xpTotalText(double value, boolean whole) {
        // Full digits round to a whole number; the short forms take the raw double.
        if (whole) return TextUtil.fullNumber(Math.round(value));
        return Math.abs(value) >= MILLION ? TextUtil.millionsNumber(value) : TextUtil.shortNumber(value);
    }

    /**
     * The level bar, filling from where it stood before the run through every level gained.
     */
    private void drawLevelRow(float x, float y, long now) {
        float rise = this.timeline.progress(now, this.timeline.barAt, this.timeline.barMs);
        // Example: fill 0.5, gain 2.3, rise 0.5 gives 1.65, so one level up, the level shown is
        // levelBefore + 1, filled to 0.65.
        double total = this.barFillBefore + this.gainLevels * rise;
        int levelsUp = (int) Math.floor(total);
        int levelNow = this.levelBefore + levelsUp;
        float fillNow = (float) (total - levelsUp);

        // Each side label gets the width of levelBefore + 9 plus 6 px, and the bar takes what is
        // left, rounded by TiledLevelBar.widthFor.
        int labelWidth = this.canvas.textWidth(String.valueOf(this.levelBefore + 9)) + 6;
        int width = TiledLevelBar.widthFor(LEFT_WIDTH - labelWidth * 2);
        float barX = x + Math.round((LEFT_WIDTH - width) / 2f);
        float barY = y + 7;

        this.canvas.textRight(String.valueOf(levelNow), barX - 4, y + 5, DARK_TEXT, false);
        this.canvas.text(String.valueOf(levelNow + 1), barX + width + 4, y + 5, SOFT_TEXT, false);

        // The before-run fill marker is passed only while still on the starting level; after the
        // first level up it is 0.
        TiledLevelBar.draw(this.canvas, barX, barY, width, fillNow, levelsUp == 0 ? (float) this.barFillBefore : 0);

        // A bright flash washes over the bar on each level crossed.
        List<Double> levelUps = this.timeline.levelUps;
        if (levelsUp > 0 && !levelUps.isEmpty()) {
            // The flash follows the most recently crossed level; min keeps the index inside the
            // list if more levels were crossed than were scheduled.
            double flashAt = levelUps.get(Math.min(levelsUp, levelUps.size()) - 1);
            float flash = this.timeline.progress(now, flashAt, LEVEL_FLASH_MS);
            if (flash < 1) {
                this.canvas.fill(barX - 1, barY - 1, width + 2, 7, WHITE, 0.8f * (1 - flash));
            }
            drawLevelsGained(barX + width / 2f, barY + 2, levelsUp,
                    levelUps.get(0), flashAt, now);
        } else if (rise >= 1) {
            // No level gained: once the bar has filled, show how far it is to the next level.
            float reveal = this.timeline.progress(now, this.timeline.barAt + this.timeline.barMs, PROGRESS_FADE_MS);
            if (reveal > 0) {
                String percent = Math.round(fillNow * 100) + "% to level ";
                String next = String.valueOf(levelNow + 1);
                float statusX = Math.round(barX + width / 2f
                        - (this.canvas.textWidth(percent) + this.canvas.textWidth(next)) / 2f);
                this.canvas.pushOpacity(reveal);
                this.canvas.text(percent, statusX, barY - 2, WHITE, true);
                this.canvas.text(next, statusX + this.canvas.textWidth(percent), barY - 2, XP_YELLOW, true);
                this.canvas.popOpacity();
            }
        }

        final int levelBefore = this.levelBefore;
        // The tooltip always shows the final level after the whole gain, whatever the animation
        // has reached.
        int levelAfter = this.levelBefore + (int) Math.floor(this.barFillBefore + this.gainLevels);
        this.input.hit(this.canvas, "levelBar", barX - 2, y + 2, width + 4, 12)
                .tooltip(() -> List.of(
                        new TextComponent("Vault Experience"),
                        new TextComponent("Level " + levelBefore + " > " + levelAfter)
                                .m_130940_(ChatFormatting.GRAY),
                        new TextComponent("Experience: " + TextUtil.fullNumber(VaultBarOverlay.vaultExp) + " / " + TextUtil.fullNumber(VaultBarOverlay.tnl))
                                .m_130940_(ChatFormatting.DARK_GRAY)
                ));
    }

    /** A "+N" stamp over the bar, pulsing a soft glow while the run's levels settle. */
    private void drawLevelsGained(float centreX, float centreY, int levelsUp,
                                  double firstLevelAt, double lastLevelAt, long now) {
        float appear = this.timeline.progress(now, firstLevelAt, LEVELS_GAINED_POP_MS);
        // Nothing is drawn before the first level's stamp time.
        if (appear <= 0) return;

        float settle = this.timeline.progress(now, lastLevelAt, LEVELS_GAINED_BUMP_MS);
        float scale = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(appear), 0.4f, 1f);
        // The settle bump only plays when the last level came at a different time from the first,
        // so a single level just pops in.
        if (settle < 1 && lastLevelAt != firstLevelAt) {
            scale *= 1f + LEVELS_GAINED_BUMP * (float) Math.sin(settle * Math.PI);
        }

        // A soft glow behind the stamp, breathing gently.
        float breathe = LEVELS_GAINED_GLOW_ALPHA + LEVELS_GAINED_BREATHE * (float) Math.sin(now / LEVELS_GAINED_BREATHE_MS);
        breathe *= Mth.m_14036_(appear * 2, 0, 1);
        // The glow alpha is multiplied by the canvas's current opacity so the glow fades along
        // with any enclosing opacity push.
        this.glows.drawGlows(this.canvas.pose(),
                List.of(new BoardDrawing.Glow(centreX, centreY, LEVELS_GAINED_GLOW_RADIUS, XP_YELLOW, breathe * this.canvas.opacity(), "levels_gained")));

        this.canvas.pushOpacity(Mth.m_14036_(appear * 3, 0, 1));
        bigText("+" + levelsUp, centreX, centreY + 1, XP_YELLOW, 2f * scale, true);
        this.canvas.popOpacity();
    }

    private void drawHeroes(float x, float y, long now) {
        // Each hero takes half of the left column, 117 px; its hit and hover box are 4 px
        // narrower.
        float halfWidth = Math.floorDiv(LEFT_WIDTH, 2);
        boolean settled = this.timeline.finished(now);

        for (int slot = 0; slot < 2; slot++) {
            EndScreenStat stat = hero(slot);
            float heroX = x + slot * halfWidth;
            double appearAt = this.timeline.heroAt[slot];
            float appear = this.timeline.progress(now, appearAt, HERO_APPEAR_MS);
            // A hero can be picked only after the animation ends and while no picker is open.
            boolean pickable = settled && this.pickerSlot < 0;
            String hoverId = "hero:" + slot;

            // Hover is invitation only once the stat is locked.
            if (pickable && this.input.isHovered(hoverId)) {
                this.canvas.fill(heroX, y - 2, halfWidth - 4, HERO_HEIGHT + 2, WHITE, 0.22f);
            }

            if (appear > 0) {
                float count = Easing.EASE_OUT_CUBIC.calc(this.timeline.progress(now, appearAt, 600));

                // It lands, then a single settle pop.
                float landed = this.timeline.progress(now, appearAt + 600, HERO_LAND_MS);
                float heroZoom = (landed > 0 && landed < 1) ? 1f + 0.12f * (float) Math.sin(landed * Math.PI) : 1f;
                float iconScale = Easing.EASE_OUT_BACK.calc(appear);

                if (iconScale > 0) {
                    this.canvas.pose().m_85836_();
                    // The icon is scaled about its own centre, growing from zero with an
                    // ease-out-back.
                    this.canvas.pose().m_85837_(heroX + HERO_ICON / 2 + 2, y + HERO_ICON / 2 + 1, 0);
                    this.canvas.pose().m_85841_(iconScale, iconScale, 1);
                    stat.drawIcon(this.canvas, -HERO_ICON / 2, -HERO_ICON / 2, HERO_ICON);
                    this.canvas.pose().m_85849_();
                }
                this.canvas.pushOpacity(Mth.m_14036_(appear * 2, 0, 1));
                this.canvas.pose().m_85836_();
                this.canvas.pose().m_85837_(heroX + HERO_ICON + 6, y + 8, 0);
                this.canvas.pose().m_85841_(2f * heroZoom, 2f * heroZoom, 1);
                // The value is drawn at twice size, times the small settle zoom, counting up over
                // 600 ms.
                this.canvas.text(stat.valueText(true, count), 0, -4, DARK_TEXT, false);
                this.canvas.pose().m_85849_();
                this.canvas.text(this.canvas.fitText(stat.fullName(), Math.round(halfWidth - HERO_ICON - 10)), heroX + HERO_ICON + 6, y + 18, SOFT_TEXT, false);
                this.canvas.popOpacity();
            }

            final int pickedSlot = slot;
            // Unclickable while the run still plays, so a click always picks a locked stat.
            this.input.hit(this.canvas, hoverId, heroX, y - 2, halfWidth - 4, HERO_HEIGHT + 2)
                    .tooltip(() -> heroTooltip(stat, settled))
                    .onClick(pickable ? () -> {
                        OptionsWidgets.playClick();
                        this.pickerSlot = pickedSlot;
                    } : null);
        }
    }

    private List<Component> heroTooltip(EndScreenStat stat, boolean settled) {
        List<Component> lines = new ArrayList<>(this.stats.tooltip(stat));
        // The hint changes once the run has settled, matching when the hero becomes clickable.
        lines.add(new TextComponent(settled ? "Click to show another stat here" : "Click to skip, then click to change")
                .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** The claim button, pulsing once the run has played out. */
    private void drawClaim(float x, float y, long now) {

        // The pulse only plays for a live claim, not in history or from a link.
        if (this.timeline.finished(now) && !this.isHistory && !this.fromLink) {
            float beat = 0.5f - 0.5f * (float) Math.cos((now % 1400) / 1400.0 * Math.PI * 2);
            this.canvas.fill(x - 1, y - 1, RIGHT_WIDTH + 2, CLAIM_HEIGHT + 2, CLAIM_GLOW, 0.55f * beat);
        }

        // Close when opened from a link, Back in the history, Claim otherwise.
        String label = this.fromLink ? "Close" : (this.isHistory ? "Back" : "Claim");
        this.widgets.button("claim", label, x, y, RIGHT_WIDTH, CLAIM_HEIGHT)
                .tint(this.isHistory || this.fromLink ? VaultButtonTint.NEUTRAL : VaultButtonTint.CONFIRM)
                .onClick(this::claimOrBack)
                .tooltip(this::claimTooltip)
                .draw();
    }

    /**
     * Checked in order: a link closes, a set return screen is shown, history asks the server for
     * the history view, and otherwise the chest sound plays and the screen closes.
     */
    private void claimOrBack() {
        if (this.fromLink) {
            this.m_7379_();
        } else if (this.returnTo != null) {
            // Return to the screen that opened this one.
            Minecraft.m_91087_().m_91152_(this.returnTo);
        } else if (this.isHistory) {
            ModNetwork.sendToServer(ServerboundOpenHistoricMessage.INSTANCE);
        } else {
            playUi(ModSounds.VAULT_CHEST_RARE_OPEN, 1.25f, 1.0f);
            // Closing goes through m_7379_, which sends the stats message.
            this.m_7379_();
        }
    }

    private List<Component> claimTooltip() {
        if (this.fromLink) {
            return List.of(new TextComponent("Close"));
        }
        if (this.isHistory) {
            return List.of(new TextComponent("Back to History"));
        }
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Claim Rewards").m_130940_(ChatFormatting.GREEN));
        lines.add(new TextComponent("  " + TextUtil.fullNumber(this.stats.xpTotal()) + " xp")
                .m_130948_(Style.f_131099_.m_178520_(XP_YELLOW)));
        // One line per reward stack: count, then the stack's name.
        for (ItemStack reward : this.stats.stats().getReward()) {
            lines.add(new TextComponent("  " + reward.m_41613_() + "x ").m_7220_(reward.m_41786_())
                    .m_130940_(ChatFormatting.WHITE));
        }
        return lines;
    }

    private void drawDetails(float x, float y) {
        float left = x + PAD;
        float top = y + DETAILS_TOP;
        float width = WIDTH - PAD * 2;
        // Height runs from the details top down to 4 px above the claim button.
        float height = y + HEIGHT - PAD - CLAIM_HEIGHT - 4 - top;

        this.canvas.text(TAB_NAMES[this.detailsTab], left + 1, top - 11, DARK_TEXT, false);

        // The Coop tab returns early and shows no favourites counter or stat lists.
        if (this.detailsTab == 4) {
            drawCoop(left, top, width, height);
            return;
        }

        this.canvas.textRight("Star a stat for your favourites ("
                        + ModOptions.END_SCREEN_FAVOURITES.getValue().size() + " / " + MAX_FAVOURITES + ")",
                left + width - 1, top - 11, SOFT_TEXT, false);

        // Two columns: (384 - 6) / 2 = 189 px each.
        float columnWidth = Math.floorDiv((int) width - DETAILS_COLUMN_GAP, 2);
        List<List<EndScreenGroup>> columns = this.stats.tab(this.detailsTab);
        for (int column = 0; column < columns.size(); column++) {
            // The list id pairs tab and column so each column keeps its own StatList; the
            // favourite stars are wired into each list.
            this.detailList("tab" + this.detailsTab + ":" + column)
                    .draw(left + column * (columnWidth + DETAILS_COLUMN_GAP), top, columnWidth, height,
                            StatList.Content.of(this.stats.listGroups(columns.get(column))).stars(this.favouriteStars));
        }

        // The seed sits under the Vault Information lists, with a button to copy it.
        if (this.detailsTab == 1) {
            // The seed row sits on the claim button's row, at its left, 2 px lower.
            float seedY = y + HEIGHT - PAD - CLAIM_HEIGHT + 2;
            this.canvas.text("Seed", left + 1, seedY + 4, SOFT_TEXT, false);
            this.widgets.button("copySeed", "Copy seed", left + 28, seedY, 64, 16)
                    .onClick(() -> GLFW.glfwSetClipboardString(
                            GLFW.glfwGetCurrentContext(), String.valueOf(this.stats.seed())))
                    .tooltip(() -> List.of(new TextComponent("Copy seed"),
                            new TextComponent(String.valueOf(this.stats.seed())).m_130940_(ChatFormatting.GRAY)))
                    .draw();
        }
    }

    private StatList detailList(String id) {
        return this.detailLists.computeIfAbsent(id, key -> new StatList(this.canvas, this.input, "end:" + key));
    }

    /** One row per player, with the xp that player earned. */
    private void drawCoop(float left, float top, float width, float height) {
        float rowWidth = COOP_WIDTH;
        float insetX = left + Math.round((width - rowWidth) / 2f);
        Vault vault = this.stats.vault();
        Map<UUID, StatCollector> collectors = vault.get(Vault.STATS).getMap();

        // The inset is sized for every profile plus 6 px of padding, but never taller than the
        // area.
        this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, insetX, top,
                rowWidth, Math.min(height, this.coopProfiles.size() * COOP_ROW_HEIGHT + 6));

        int index = 0;
        for (Map.Entry<UUID, CoopPlayerProfile> entry : this.coopProfiles.entrySet()) {
            StatCollector collector = collectors.get(entry.getKey());
            // Players with no stats entry are skipped, and index only advances for drawn rows, so
            // no gaps appear.
            if (collector == null) continue;

            float rowY = top + 3 + index * COOP_ROW_HEIGHT;
            String hoverId = "coop:" + entry.getKey();
            if (this.input.isHovered(hoverId)) {
                this.canvas.fill(insetX + 2, rowY, rowWidth - 4, COOP_ROW_HEIGHT, WHITE, 0.14f);
            }

            // Player head, then the name, yours in yellow.
            PlayerFaceElement.drawFace(this.canvas.pose(), entry.getValue().skin(),
                    Math.round(insetX + 6), Math.round(rowY + 2), 16, 16);

            // Your own row is matched by the UUID the screen was opened for.
            boolean isYou = entry.getKey().equals(this.asPlayer);
            this.canvas.text(entry.getValue().name(), insetX + 28, rowY + 6, isYou ? YOU_YELLOW : WHITE, true);
            // Only your own xp includes the greed bonus.
            int xp = isYou
                    ? VaultExitContainerScreenData.applyGreedXpBonus(collector.getExperience(vault))
                    : collector.getExperience(vault);
            this.canvas.textRight("+" + TextUtil.fullNumber(xp) + " xp",
                    insetX + rowWidth - 8, rowY + 6, XP_YELLOW, true);

            this.input.hit(this.canvas, hoverId, insetX + 2, rowY, rowWidth - 4, COOP_ROW_HEIGHT)
                    .tooltip(() -> coopTooltip(vault, collector, xp));
            index++;
        }
    }

    /**
     * The xp sources behind a player's total, each scaled by their displayed multiplier, under a
     * Vault Xp banner and above the total.
     */
    private static List<Component> coopTooltip(Vault vault, StatCollector collector, int xp) {
        // Each source is multiplied by the player's displayed multiplier and rounded on its own.
        float bonus = VaultExitContainerScreenData.getDisplayedXpMultiplier(collector);
        List<StatSectionsTooltip.Row> rows = new ArrayList<>();
        for (EndScreenStats.XpSource source : EndScreenStats.xpSourcesOf(vault, collector)) {
            rows.add(StatSectionsTooltip.Row.of(
                    source.icon(), source.name(), "+" + TextUtil.fullNumber(Math.round(source.value() * bonus))));
        }

        return List.of(
                new TextComponent("Vault Xp").m_130948_(Style.f_131099_.m_178520_(XP_YELLOW)),
                StatSectionsTooltip.table(rows, 1),
                new TextComponent("Total ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent("+" + TextUtil.fullNumber(xp) + " xp")
                                .m_130948_(Style.f_131099_.m_178520_(XP_YELLOW))));
    }

    private void drawPicker(float x, float y) {
        int slot = this.pickerSlot;
        // The picker covers the window minus padding; its close callback clears pickerSlot.
        this.picker.draw(x + PAD, y + 6, WIDTH - PAD * 2, HEIGHT - 12, this.f_96543_, this.f_96544_,
                slot == 0 ? "Left hero stat" : "Right hero stat",
                this.stats, new HeroPick(slot), () -> this.pickerSlot = -1);
    }

    /** Stars read from and write to the favourites option. */
    private final class FavouriteStars implements StatStars {
        @Override
        public boolean isStarred(String key) {
            // Stars read straight from the option on each call, so they always match the list the
            // XP panel reads.
            return ModOptions.END_SCREEN_FAVOURITES.getValue().contains(key);
        }

        @Override
        public void toggle(String key) {
            // A key that is present is removed; a missing key is added only when fewer than
            // MAX_FAVOURITES are stored, otherwise nothing is saved.
            List<String> next = new ArrayList<>(ModOptions.END_SCREEN_FAVOURITES.getValue());
            if (!next.remove(key)) {
                if (next.size() >= MAX_FAVOURITES) return;
                next.add(key);
            }
            ModOptions.END_SCREEN_FAVOURITES.setValue(next);
        }

        @Override
        public List<Component> tooltip(String key, boolean starred) {
            // An unstarred key with the list full gets the warning instead of the add hint.
            boolean full = ModOptions.END_SCREEN_FAVOURITES.getValue().size() >= MAX_FAVOURITES;
            if (!starred && full) {
                return List.of(
                        new TextComponent("6 favourites at most").m_130940_(ChatFormatting.RED),
                        new TextComponent("Remove one first.").m_130940_(ChatFormatting.GRAY));
            }
            return List.of(
                    new TextComponent(starred ? "Remove from favourites" : "Add to favourites")
                            .m_130940_(ChatFormatting.YELLOW),
                    new TextComponent("Favourites show in the XP panel, 6 at most.").m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Fills one hero slot; picking the other slot's stat swaps the two. */
    private final class HeroPick implements StatPick {
        private final int slot;

        private HeroPick(int slot) {
            this.slot = slot;
        }

        @Override
        public boolean isCurrent(String key) {
            return key.equals(hero(this.slot).key());
        }

        @Override
        public void pick(String key) {
            OptionsWidgets.playClick();
            // Rebuilt from the resolved hero keys, so a stale or missing entry in the option is
            // replaced by its fallback.
            List<String> heroes = new ArrayList<>();
            heroes.add(hero(0).key());
            heroes.add(hero(1).key());

            // Taking the other slot's stat hands that slot this one's.
            int partner = 1 - this.slot;
            // Example: heroes [a, b], slot 0 picks b; the partner gets a and the slot gets b,
            // giving [b, a].
            if (key.equals(heroes.get(partner))) {
                heroes.set(partner, heroes.get(this.slot));
            }
            heroes.set(this.slot, key);
            ModOptions.END_SCREEN_HEROES.setValue(heroes);
            // A pick always closes the picker.
            VaultEndScreen.this.pickerSlot = -1;
        }

        @Override
        public List<Component> tooltip(StatListRow row) {
            String key = row.getKey();
            // Rows without a key get an empty hint and fall back to their label.
            String hint = key == null ? ""
                    : isCurrent(key) ? "Shown here now"
                    : key.equals(hero(1 - this.slot).key()) ? "Swaps with the other hero stat"
                    : "Show this stat here";
            EndScreenStat stat = key == null ? null : VaultEndScreen.this.stats.stat(key);
            return List.of(
                    new TextComponent(stat == null ? row.getLabel() : stat.fullName()),
                    new TextComponent(hint).m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes the picker first, only then the whole screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.pickerSlot >= 0) {
            this.pickerSlot = -1;
            return true;
        }
        // Any other key finishes the run's animation before it is read as anything else.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && this.timeline.skip()) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // All mouse events go to the shared input, which the next frame's hits read.
        return this.input.mousePressed(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return this.input.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A drag only moves the pointer and always reports handled.
        this.input.mouseMoved(mouseX, mouseY);
        return true;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        this.input.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The scroll delta is reduced to its direction, 1 or -1.
        return this.input.mouseScrolled(mouseX, mouseY, delta > 0 ? 1 : -1);
    }

    /** Closing the screen, however it happens, sends the player stats message, except in the history. */
    @Override
    public void m_7379_() {
        // rewardsClaimed is set before the message is sent, and m_7861_ then leaves the snapshot
        // alone; the message carries the vault id from the snapshot's end state.
        if (!this.isHistory) {
            this.rewardsClaimed = true;
            ModNetwork.sendToServer(new VaultPlayerStatsMessage.C2S(this.snapshot.getEnd().get(Vault.ID)));
        }
        super.m_7379_();
    }

    /**
     * When the screen goes away in a world without having been closed normally, the snapshot is handed
     * back to the scheduler.
     */
    @Override
    public void m_7861_() {
        // The glow textures are released on every removal, history included.
        super.m_7861_();
        this.glowTextures.close();
        // Only a live run that was never closed, while a world is still loaded, hands the snapshot
        // back.
        if (!this.isHistory && !this.rewardsClaimed && Minecraft.m_91087_().f_91073_ != null) {
            EndScreenScheduler.getInstance().snapshot = this.snapshot;
        }
    }
}
