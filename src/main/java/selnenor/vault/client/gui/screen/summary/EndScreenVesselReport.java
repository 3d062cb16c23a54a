/*
 * Draws the Greed Trial panel of the vault end screen from a VesselReport as a timed sequence. The
 * sequence runs through a headline plate, the kill time and score heroes, a score table, a player
 * table or solo tiles, a stat strip, and the reward cards. The constructor works out every start
 * time once, from fixed durations and the report's contents. Each draw helper asks progress() how
 * far its own window has run, so what appears depends only on elapsed time. Elapsed time starts at
 * the first frame that asks for it, and after skip(), or with motion off, it jumps far past the
 * end, so every animation shows its final state. A caller draws with draw(), polls dueCues() each
 * frame, plays what it gets with playCue(), and reads finished() and paysOut() to decide what
 * comes next.
 */
package selnenor.vault.client.gui.screen.summary;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.client.GreedTrialEndClient;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.PlayerFaceElement;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.objective.VesselReport;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.entity.boss.vessel.VesselScore;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** The Greed Trial's section of the end screen, drawn from the trial's {@link VesselReport}. */
final class EndScreenVesselReport {
    /**
     * One run of coloured text; drawParts lays a list of parts side by side, and partsWidth
     * measures the same list.
     */
    private record Part(String text, int rgb) {}

    /** The sound beats of the report's animation. */
    enum Cue {
        /**
         * dueCues hands out each value at most once per report, so a caller that plays every
         * returned cue hears each beat a single time.
         */
        STAMP, GRADE, ROWS, MULTIPLIER, TOTAL, RECORD, PLAYERS, REWARDS
    }

    // layout (the end view's canvas: 400 wide window, 196 tall) ----------------------------------
    static final int WIDTH = 400;
    /**
     * The whole panel, window background included, has this size; draw() places the left column at
     * x + PAD and the right column RIGHT_WIDTH wide after COLUMN_GAP.
     */
    static final int HEIGHT = 196;
    static final int PAD = 8;
    static final int COLUMN_GAP = 8;
    static final int RIGHT_WIDTH = 142;
    /**
     * Width left for the hero, player and tile column: 400 - 2 * 8 - 8 - 142 = 234, so the two
     * columns, the gap and the padding fill the window's width exactly.
     */
    static final int LEFT_WIDTH = WIDTH - PAD * 2 - COLUMN_GAP - RIGHT_WIDTH;
    static final int PLATE_HEIGHT = 52;
    /**
     * drawPlate's base position is y - 52 + 14, so the plate starts 38 pixels above the window's
     * top edge and only its lowest 14 rows overlap the window.
     */
    static final int PLATE_OVERLAP = 14;
    /**
     * Height kept free at the bottom of the window for the claim row; the strip and the reward
     * zone are both placed relative to it.
     */
    static final int CLAIM_HEIGHT = 20;

    /**
     * The plate never gets narrower than 220 pixels, however short the headline and header are.
     */
    private static final int PLATE_MIN_WIDTH = 220;
    /**
     * Room for the grade badge; only a kill reserves it, together with PLATE_GAP.
     */
    private static final int PLATE_BADGE_WIDTH = 46;
    private static final int PLATE_GAP = 10;
    private static final int PLATE_PAD = 12;
    /**
     * The grade letter rests at three times text size, so the badge's letter is 8 * 3 = 24 pixels
     * tall.
     */
    private static final float BADGE_GRADE_SCALE = 3f;
    private static final int BADGE_LABEL_Y = 32;

    /**
     * The hero and score insets both start 18 below the window top and are 74 tall; the Y values
     * below are offsets inside the hero inset.
     */
    private static final int HERO_TOP = 18;
    private static final int HERO_HEIGHT = 74;
    private static final int HERO_NUMBER_Y = 12;
    private static final int HERO_CAPTION_Y = 32;
    private static final int HERO_RECORD_Y = 47;
    private static final int HERO_WAS_Y = 58;

    /**
     * Score rows are 11 apart, starting 5 into the inset, with their values right-aligned at 134
     * inside the 142 wide column.
     */
    private static final int ROW_HEIGHT = 11;
    private static final int ROWS_Y = 5;
    private static final int ROW_VALUE_RIGHT = 134;

    /**
     * The player table and the solo tiles start 96 below the window top, just under the hero
     * inset, which ends at 18 + 74 = 92.
     */
    private static final int PLAYERS_TOP = 96;
    private static final int PLAYERS_HEADER = 13;
    private static final int PLAYER_ROW = 11;
    /** Right edges of the DPS, Taken, Hits and Coins columns, measured from the inset's left */
    private static final int[] PLAYER_COLUMNS = {116, 156, 190, 226};

    /**
     * Solo tiles use a fixed-height inset, fixed number and label rows, and a padding that each
     * tile gets beyond its widest text.
     */
    private static final int TILES_HEIGHT = 56;
    private static final int TILE_NUMBER_Y = 13;
    private static final int TILE_LABEL_Y = 35;
    private static final int TILE_PAD = 4;

    /** How far the strip sits below the top of the claim row */
    private static final int STRIP_FROM_CLAIM = 6;

    /**
     * Space between the Staggers and Hoard chips in the strip.
     */
    private static final int CHIP_GAP = 10;

    /**
     * Reward zone in the right column, below the score inset; the sizes serve both the
     * side-by-side row with 32 pixel icons and the stacked list with 16 pixel icons and 16 pixel
     * rows.
     */
    private static final int REWARDS_TOP = 96;
    private static final int REWARD_SIZE = 32;
    private static final int REWARD_SLOT_GAP = 8;
    private static final int REWARD_CAPTION_GAP = 3;
    private static final int REWARD_ROW_MARGIN = 4;
    private static final int REWARD_LIST_ICON = 16;
    private static final int REWARD_LIST_ROW = 16;
    private static final int REWARD_LIST_TEXT_GAP = 4;
    /**
     * REWARD_LIST_DROP and REWARD_ROW_DROP are passed with 0 as the bounds of each card's drop
     * offset, for the list and row layouts respectively.
     */
    private static final int REWARD_LIST_DROP = 12;
    private static final int REWARD_ROW_DROP = 30;
    /** Scale of the tier number in the reward row and in the reward list */
    private static final float TIER_NUMBER_SCALE_ROW = 1.5f;
    private static final float TIER_NUMBER_SCALE_LIST = 1f;
    /** Vessel Effigy line, right above the rewards row */
    private static final int EFFIGY_LINE_ABOVE_ROW = 15;
    /**
     * Height the effigy line takes at the top of the stacked reward list.
     */
    private static final int EFFIGY_LINE_HEIGHT = 13;

    // motion (ms from the first drawn frame) -----------------------------------------------------
    private static final long PLATE_DROP_MS = 420;
    /**
     * Plate timings. The drop runs over 0-420 ms, and the word stamps at 147 ms (35% into the
     * drop) for 280 ms. A death's shake fades over the 380 ms after the stamp, and a kill's sweep
     * runs for 700 ms from 620 ms.
     */
    private static final long PLATE_STAMP_MS = 280;
    private static final long PLATE_SHAKE_MS = 380;
    private static final long PLATE_SWEEP_DELAY_MS = 200;
    private static final long PLATE_SWEEP_MS = 700;

    /**
     * The hero counts run 350-950 ms and the grade slams at 900-1120 ms. The three score rows
     * start at 1250, 1360 and 1470 ms and count for 300 ms each. The constructor chains the later
     * beats from these.
     */
    private static final long HERO_AT_MS = 350;
    private static final long TIME_COUNT_MS = 600;
    private static final long GRADE_AT_MS = 900;
    private static final long GRADE_SLAM_MS = 220;
    private static final long ROWS_AT_MS = 1250;
    private static final long ROW_GAP_MS = 110;
    private static final long ROW_COUNT_MS = 300;
    private static final long MULTIPLIER_DELAY_MS = 140;
    private static final long SCORE_DELAY_MS = 120;
    private static final long SCORE_COUNT_MS = 550;
    private static final long RECORD_DELAY_MS = 180;

    /**
     * Player rows start 200 ms after the record beat, 90 ms apart, and each counts for 400 ms.
     */
    private static final long PLAYERS_DELAY_MS = 200;
    private static final long PLAYER_GAP_MS = 90;
    private static final long PLAYER_COUNT_MS = 400;

    /**
     * Reward cards start 200 ms after the last player row has counted, 160 ms apart, and each
     * drops for 480 ms. Once the whole run has finished they bob with a 2400 ms period.
     */
    private static final long REWARDS_DELAY_MS = 200;
    private static final long REWARD_GAP_MS = 160;
    private static final long REWARD_DROP_MS = 480;
    private static final long REWARD_BOB_MS = 2400;
    /**
     * The record line blinks three times within 600 ms: 600 / 3 / 2 = 100 ms on, then 100 ms off.
     */
    private static final long RECORD_BLINK_MS = 600;
    private static final int RECORD_BLINKS = 3;
    /**
     * Length of the bump on a landed hero number; the appearance fades that use LAND_MS - 20 run
     * for 240 ms.
     */
    private static final long LAND_MS = 260;
    /** Period of the reward glow's breathing */
    private static final double REWARD_GLOW_BREATHE_MS = 520;

    /**
     * Both the kill and the death version of the score table have three rows, and rowAt holds one
     * start time per row.
     */
    private static final int SCORE_ROWS = 3;

    // palette -------------------------------------------------------------------------------------
    private static final int WHITE = 0xFFFFFF;
    /**
     * Colours are 0xRRGGBB without alpha; opacity comes from canvas.pushOpacity or from the alpha
     * argument of fill.
     */
    private static final int GRAY = 0xAAAAAA;
    private static final int DARK_GRAY = 0x555555;
    private static final int WAS_GRAY = 0x7A7A7A;
    private static final int PLATE_DARK = 0x404040;
    private static final int PLATE_SOFT = 0x555555;
    private static final int PLATE_GREED = 0x8A6A00;
    /** The headline colour */
    private static final int PLATE_GOLD = 0xFFD84A;
    private static final int VESSEL_GOLD = 0xF2C94C;
    private static final int RECORD_YELLOW = 0xFFFF55;
    private static final int YOU_YELLOW = 0xFFFF55;
    private static final int AQUA = 0x55FFFF;
    private static final int GREEN = 0x55FF55;
    private static final int DEATH_RED = 0xFF5555;
    /** Tint over the tile the tier reward sits on */
    private static final int TIER_SQUARE_GOLD = 0xFFB42E;
    /** The glow behind the reward icons */
    private static final int REWARD_GLOW = 0xFFD65A;

    /**
     * HOURGLASS and CLEAN_ICON mark the Speed and Clean rows on a kill; TIER_SQUARE backs the tier
     * reward icon.
     */
    private static final ResourceLocation HOURGLASS = VaultMod.id("textures/gui/screen/hourglass.png");
    private static final ResourceLocation CLEAN_ICON = VaultMod.id("textures/gui/vessel/status_guarded.png");
    private static final ResourceLocation TIER_SQUARE = VaultMod.id("textures/gui/greed-tiers/tier_square.png");

    /**
     * One card kind per payout line that buildRewards can produce; amount holds the new tier, the
     * coin count, the reputation or the crate tier.
     */
    private enum RewardKind { TIER, COINS, REPUTATION, CRATE }

    private record Reward(RewardKind kind, int amount) {}

    /**
     * The drawing target, the hover and tooltip registry, and the glow renderer, all handed in by
     * the end screen.
     */
    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final BoardDrawing glows;

    private final VesselReport report;
    /**
     * The viewing player's row in the report, empty when that player has none; records, rewards,
     * solo tiles and the yellow name all read from it.
     */
    private final Optional<VesselReport.Row> own;
    /**
     * False when the caller asked for no animation or motion is off globally; every draw then
     * shows the final state.
     */
    private final boolean animated;
    /**
     * Cues already handed out by dueCues; they are never returned again.
     */
    private final java.util.Set<Cue> playedCues = new java.util.HashSet<>();
    /**
     * Built once in the constructor, so the number and order of cards stay fixed for rewardAt and
     * for every frame.
     */
    private final List<Reward> rewards;

    /**
     * Start of each score row, in ms from the first frame.
     */
    private final long[] rowAt = new long[SCORE_ROWS];
    private final long multiplierAt;
    private final long scoreAt;
    /** When the score count ends: after the total counts up on a kill, when the score rows end otherwise */
    private final long scoreEnd;
    private final long recordAt;
    /**
     * One start time per player row, with at least one entry, so playerAt[0] and the last entry
     * exist for solo and empty reports alike.
     */
    private final long[] playerAt;
    /**
     * One start time per reward card, with at least one entry, so drawEmptyRewards can time its
     * ghosts from rewardAt[0].
     */
    private final long[] rewardAt;
    // -1 until the first frame is drawn
    private long startedAtMs = -1;
    /**
     * Set by skip(); from then on elapsed() returns the far-past value for the rest of this
     * object's life.
     */
    private boolean skipped;
    /** When the last animation has finished */
    private final long end;

    /**
     * Looks in the snapshot's end vault for RebirthObjective entries that carry a stored report
     * and reads the first one found. The result is empty when there is no end vault, no
     * objectives, or no trial with a report.
     */
    static Optional<VesselReport> find(VaultSnapshot snapshot) {
        Vault vault = snapshot.getEnd();
        if (vault == null || !vault.has(Vault.OBJECTIVES)) {
            return Optional.empty();
        }
        return vault.get(Vault.OBJECTIVES).getAll(RebirthObjective.class).stream()
                .filter(trial -> trial.has(RebirthObjective.VESSEL_REPORT))
                .map(trial -> VesselReport.read(trial.get(RebirthObjective.VESSEL_REPORT)))
                .findFirst();
    }

    /**
     * Computes every beat time once. For a two-player kill with three rewards: rows at 1250, 1360
     * and 1470, rowsEnd 1770, multiplier 1910, and score 2150, which includes an extra 120 ms on
     * top of SCORE_DELAY_MS. After that come scoreEnd 2700, record 2880, players 3080 and 3170,
     * rewards 3770, 3930 and 4090, and end 4570.
     */
    EndScreenVesselReport(OptionsCanvas canvas,
            OptionsInput input,
            BoardDrawing glows,
            VesselReport report,
            UUID asPlayer,
            boolean animated) {
        this.canvas = canvas;
        this.input = input;
        this.glows = glows;
        this.report = report;
        // own must be set before buildRewards runs, because buildRewards reads it.
        this.own = report.rowOf(asPlayer);
        this.animated = animated && !GuiMotion.isOff();
        // Rewards are built before the timing loops, because their count sizes rewardAt.
        this.rewards = buildRewards();

        for (int i = 0; i < SCORE_ROWS; i++) {
            rowAt[i] = ROWS_AT_MS + i * ROW_GAP_MS;
        }
        long rowsEnd = rowAt[SCORE_ROWS - 1] + ROW_COUNT_MS;
        this.multiplierAt = rowsEnd + MULTIPLIER_DELAY_MS;
        this.scoreAt = multiplierAt + SCORE_DELAY_MS + 120;
        // Without a kill there is no total to count, so the later beats follow the score rows
        // directly; on a death recordAt becomes 1770 + 180 = 1950.
        this.scoreEnd = report.killed() ? scoreAt + SCORE_COUNT_MS : rowsEnd;
        this.recordAt = scoreEnd + RECORD_DELAY_MS;

        long playersAt = recordAt + PLAYERS_DELAY_MS;
        // An empty row list still gets one player slot, which keeps playerAt[rowCount - 1] a valid
        // index just below.
        int rowCount = Math.max(1, report.rows().size());
        this.playerAt = new long[rowCount];
        for (int i = 0; i < rowCount; i++) {
            playerAt[i] = playersAt + i * PLAYER_GAP_MS;
        }

        long rewardsAt = playerAt[rowCount - 1] + PLAYER_COUNT_MS + REWARDS_DELAY_MS;
        // Keeps at least one slot even when nothing was paid, for the timing of the ghost
        // placeholders.
        int slotCount = Math.max(1, rewards.size());
        this.rewardAt = new long[slotCount];
        for (int i = 0; i < slotCount; i++) {
            rewardAt[i] = rewardsAt + i * REWARD_GAP_MS;
        }
        // The reward term always wins here: its smallest case, a death with one row, gives 2750 +
        // 480 = 3230, past the grade slam's 1120.
        this.end = Math.max(rewardAt[slotCount - 1] + REWARD_DROP_MS, GRADE_AT_MS + GRADE_SLAM_MS);
    }

    /** The reward ledger: one card per actual payout line, empty when nothing was paid */
    private List<Reward> buildRewards() {
        // Returns an empty list on a death, without an own row, or when that row was not paid.
        // Otherwise a first clear adds the tier card first, coins always follow, and reputation
        // and crate are added only when positive. Example: a first clear with 1200 coins, 50
        // reputation and crate tier 3 gives TIER, COINS, REPUTATION, CRATE.
        List<Reward> built = new ArrayList<>();
        if (!report.killed() || own.isEmpty() || !own.get().paid()) {
            return built;
        }
        VesselReport.Row row = own.get();
        if (row.isFirstClear()) {
            built.add(new Reward(RewardKind.TIER, row.newGreedTier()));
        }
        built.add(new Reward(RewardKind.COINS, row.coinsPaid()));
        if (row.gradeBonusReputation() > 0) {
            built.add(new Reward(RewardKind.REPUTATION, row.gradeBonusReputation()));
        }
        if (row.crateTier() > 0) {
            built.add(new Reward(RewardKind.CRATE, row.crateTier()));
        }
        return built;
    }

    /**
     * True only when at least one card was built, which means a paid kill with an own row.
     */
    boolean paysOut() {
        return !rewards.isEmpty();
    }

    /** Milliseconds since the first frame; far past the end when skipped or not animated */
    private long elapsed(long now) {
        // The first call fixes the start, whichever of draw, dueCues or finished makes it. The
        // value Long.MAX_VALUE / 2 leaves headroom, so subtracting a start time such as recordAt
        // cannot overflow, and every window's fraction comes out far above 1.
        if (startedAtMs < 0) {
            startedAtMs = now;
        }
        return skipped || !animated ? Long.MAX_VALUE / 2 : now - startedAtMs;
    }

    boolean finished(long now) {
        // Compares against end, so a skipped or unanimated report counts as finished from its
        // first call.
        return elapsed(now) >= end;
    }

    void skip() {
        // Takes effect at the next elapsed() call; cues not yet handed out are then never
        // returned.
        skipped = true;
    }

    /** The beats whose moment has come since the last frame — handed out once, in order */
    List<Cue> dueCues(long now) {
        // elapsed is read first, so even a frame that returns no cues fixes the start time.
        // Several beats can fall due in one call, for example after a stall, and they come out in
        // this order. STAMP at 120 ms and GRADE at 1054 ms (inside the 900-1120 ms slam) are
        // fixed. MULTIPLIER comes 100 ms after multiplierAt, and REWARDS 264 ms after the first
        // card starts to drop.
        long elapsed = elapsed(now);
        if (skipped || !animated) {
            return List.of();
        }
        List<Cue> due = new ArrayList<>();
        cue(due, Cue.STAMP, elapsed >= 120);
        cue(due, Cue.GRADE, report.killed() && elapsed >= 1054);
        cue(due, Cue.ROWS, elapsed >= rowAt[0]);
        cue(due, Cue.MULTIPLIER, report.killed() && elapsed >= multiplierAt + 100);
        cue(due, Cue.TOTAL, report.killed() && elapsed >= scoreEnd);
        cue(due, Cue.RECORD, isAnyRecord() && elapsed >= recordAt);
        cue(due, Cue.PLAYERS, elapsed >= playerAt[0]);
        cue(due, Cue.REWARDS, !rewards.isEmpty() && elapsed >= rewardAt[0] + 264);
        return due;
    }

    /**
     * HashSet.add returns false for a cue that was already played, and that is what limits each
     * cue to one appearance.
     */
    private void cue(List<Cue> due, Cue cue, boolean ready) {
        if (ready && playedCues.add(cue)) {
            due.add(cue);
        }
    }

    /**
     * True only on a kill when the viewer's row beats its stored time record or score record; it
     * gates the RECORD cue.
     */
    private boolean isAnyRecord() {
        return report.killed() && own.map(row -> row.beatsTimeRecord(report.ticks())
                || row.beatsScoreRecord(report.scoreTotal())).orElse(false);
    }

    /**
     * The fraction of lengthMs that has passed since startMs, passed through Mth.m_14036_ with
     * bounds 0 and 1. For example, at 1300 ms with start 1250 and length 300 the raw value is 50 /
     * 300, about 0.17. Callers treat a result of 0 or less as not yet started.
     */
    private float progress(long now, long startMs, long lengthMs) {
        return Mth.m_14036_((float) (elapsed(now) - startMs) / lengthMs, 0f, 1f);
    }

    void draw(float x, float y, long now) {
        // The right column starts after the 234 pixel left column and the 8 pixel gap.
        float left = x + PAD;
        float right = left + LEFT_WIDTH + COLUMN_GAP;

        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, WIDTH, HEIGHT);

        drawHeroes(left, y + HERO_TOP, now);
        drawScore(right, y + HERO_TOP, now);
        // More than one row gets the table. A single row, or none, gets the solo tiles, which draw
        // only their background when there is no own row.
        if (report.rows().size() > 1) {
            drawPlayers(left, y + PLAYERS_TOP, now);
        } else {
            drawSoloTiles(left, y + PLAYERS_TOP, now);
        }
        // The strip sits in the claim area: HEIGHT - PAD - CLAIM_HEIGHT is that area's top, and
        // the strip goes STRIP_FROM_CLAIM lower, 2 pixels in from the column edge.
        drawStrip(left + 2, y + HEIGHT - PAD - CLAIM_HEIGHT + STRIP_FROM_CLAIM, now);
        drawRewards(right, y, now);

        // The plate is drawn last, so it lies over the window's top edge and over the panels.
        drawPlate(x, y, now);
    }

    private void drawPlate(float x, float y, long now) {
        // A death gets the red headline and no grade badge; a kill gets the gold headline, the
        // badge and the light sweep.
        boolean died = !report.killed();
        String word = died ? "The Hoard Takes It Back" : "Vessel Slain";
        int wordColor = died ? DEATH_RED : PLATE_GOLD;

        // The line under the headline gives the mode, the tier and the kill time, each part in its
        // own colour.
        List<Part> header = List.of(
                new Part(report.rematch() ? "Rematch" : "Greed Trial", PLATE_DARK),
                new Part("   Greed Tier " + report.tier(), PLATE_GREED),
                new Part("   " + clock(report.ticks()), PLATE_DARK));

        // the word is drawn at double size (bigText), so the plate's text measure doubles with it
        float textWidth = Math.max(canvas.textWidth(word) * 2, partsWidth(header));
        // A kill reserves 46 + 10 pixels on the left for the badge and its divider.
        float badge = died ? 0f : PLATE_BADGE_WIDTH + PLATE_GAP;
        // Example: a text measure of 180 with the badge gives 24 + 56 + 180 = 260; a narrow
        // headline on a death still gets 220.
        float width = Math.max(PLATE_MIN_WIDTH, PLATE_PAD * 2 + badge + textWidth);
        // Centred on the 400 pixel window, with rounding so the plate sits on whole pixels.
        float plateX = x + Math.round((WIDTH - width) / 2f);

        // the drop: slams down from off-top and settles with a soft bounce
        float dropT = progress(now, 0, PLATE_DROP_MS);
        float fromY = y - PLATE_HEIGHT + PLATE_OVERLAP;
        float plateY = fromY + Math.round(Mth.m_14179_(Easing.EASE_OUT_BACK.calc(dropT), -22f, 0f));
        // This opacity covers the whole plate, reaches full at half the drop, and is popped only
        // at the end of the method, so the badge and the header fade in with it.
        canvas.pushOpacity(Mth.m_14036_(dropT * 2f, 0f, 1f));
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, plateX, plateY, width, PLATE_HEIGHT);

        // the word and its stamp: slams in oversized, sheens once, and a death thuds in with a shake
        float textLeft = plateX + PLATE_PAD + badge;
        float wordCenter = textLeft + textWidth / 2f;
        // The stamp starts 35% into the drop: 420 * 35 / 100 = 147 ms.
        long stampAt = PLATE_DROP_MS * 35 / 100;
        float stampT = progress(now, stampAt, PLATE_STAMP_MS);
        long elapsed = elapsed(now);
        // a death wobbles its word briefly: a sine that fades out after the stamp
        float shake = died && !skipped && animated
                ? (float) Math.sin(elapsed * 0.09) * 2.5f * (1f - progress(now, stampAt + PLATE_STAMP_MS,
                PLATE_SHAKE_MS))
                : 0f;
        // Nothing is drawn before the stamp's window opens; the word's opacity reaches full at 1 /
        // 1.6 of the stamp, about 62%.
        if (stampT > 0f) {
            canvas.pushOpacity(Mth.m_14036_(stampT * 1.6f, 0f, 1f));
            // The eased stamp is given bounds 1.6 and 1, and the result is doubled for the plate's
            // double-size word.
            float stampScale = 2f * Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(stampT), 1.6f, 1f);
            // plateY + 16 is the position passed to bigText; the shake only moves the word
            // sideways.
            bigText(word, wordCenter + shake, plateY + 8 + 8, wordColor, stampScale, true);
            canvas.popOpacity();
        }

        if (!died) {
            // a thin light band crosses the word once, like loot catching the sun
            float sweepT = progress(now, PLATE_DROP_MS + PLATE_SWEEP_DELAY_MS, PLATE_SWEEP_MS);
            // Drawn only while the sweep is under way, so after 620 + 700 = 1320 ms the word stays
            // plain.
            if (sweepT > 0f && sweepT < 1f) {
                int wordWidth = canvas.textWidth(word) * 2;
                // The band runs across the word's doubled width, starting 10 pixels before it and
                // ending 10 pixels past its end.
                float sweepX = Math.round(wordCenter - wordWidth / 2f + Mth.m_14179_(sweepT, -10f, wordWidth + 10f));
                // Clipping to a 6 pixel column means only that slice of the white copy shows, at
                // up to 70% opacity, peaking mid-sweep.
                canvas.pushClip(sweepX, plateY + 7, 6, 18);
                canvas.pushOpacity(0.7f * (float) Math.sin(sweepT * Math.PI));
                bigText(word, wordCenter, plateY + 8 + 8, 0xFFFFFF, 2f, false);
                canvas.popOpacity();
                canvas.popClip();
            }
            // The badge is drawn inside the plate's opacity, in the space reserved to the left of
            // the text.
            drawPlateBadge(plateX + PLATE_PAD, plateY, now);
        }

        // The header is centred under the headline, at the same height as the badge's party label.
        drawParts(header, Math.round(wordCenter - partsWidth(header) / 2f), plateY + BADGE_LABEL_Y + 1, false);
        canvas.popOpacity();
    }

    private void drawPlateBadge(float left, float plateY, long now) {
        // Centre of the 46 pixel badge column.
        float centerX = left + PLATE_BADGE_WIDTH / 2f;
        float gradeHeight = 8 * BADGE_GRADE_SCALE;

        // divider between the badge and the text
        canvas.fill(left + PLATE_BADGE_WIDTH + Math.round(PLATE_GAP / 2f), plateY + PLATE_PAD - 5, 1, PLATE_HEIGHT
                - PLATE_PAD * 2 + 10, 0x000000, 0.18f);

        // the grade slams in like a stamp, shrinking to its resting size
        float gradeT = progress(now, GRADE_AT_MS, GRADE_SLAM_MS);
        // The grade and its party label appear only from 900 ms onward; a skip puts their window
        // far in the past, so they show at once.
        if (gradeT > 0f) {
            canvas.pushOpacity(Mth.m_14036_(gradeT * 1.8f, 0f, 1f));
            float scale = BADGE_GRADE_SCALE * Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(gradeT), 2.2f, 1f);
            bigText(report.grade(), centerX, plateY + 6 + gradeHeight / 2f,
                    GreedTrialEndClient.gradeColor(report.grade()), scale, true);
            canvas.popOpacity();

            // The party label fades in over 200 ms once the slam ends at 1120 ms.
            float labelT = progress(now, GRADE_AT_MS + GRADE_SLAM_MS, 200);
            canvas.pushOpacity(labelT);
            canvas.textCentered(report.partyLabel(), centerX, plateY + BADGE_LABEL_Y + 4, PLATE_SOFT, false);
            canvas.popOpacity();
        }

        // The tooltip area is registered every frame, even before the grade shows, so hovering
        // works as soon as the plate is in place.
        input.hit(canvas, "vessel:grade", left, plateY + 4, PLATE_BADGE_WIDTH, 44)
                .tooltip(this::gradeTooltip);
    }

    private List<Component> gradeTooltip() {
        // getLastGradedSeconds is in seconds while clock takes ticks, so the value is multiplied
        // by 20 ticks per second; 300 s becomes 6000 ticks.
        int s = ModConfigs.VESSEL_FIGHT.getGrades().getLastGradedSeconds();
        List<Component> lines = new ArrayList<>();
        lines.add(colored("Grade " + report.grade() + "  \u00b7  " + report.partyLabel(),
                GreedTrialEndClient.gradeColor(report.grade())));
        lines.add(colored("From the kill time, " + clock(report.ticks()), GRAY));
        lines.add(colored("C past " + clock((long) s * 20), DARK_GRAY));
        return lines;
    }

    private void drawHeroes(float x, float y, long now) {
        canvas.nineSlice(ScreenTextures.INSET_DARK_GREY_BACKGROUND, x, y, LEFT_WIDTH, HERO_HEIGHT);
        // half = 117 for the 234 pixel inset; the left half holds the time, the right half the
        // score or the health left.
        int half = LEFT_WIDTH / 2;
        boolean firstClear = own.map(VesselReport.Row::isFirstClear).orElse(false);
        // On a first clear the divider stops under the caption at 43, because the FIRST CLEAR line
        // spans both halves; otherwise it stops under the record lines at 68.
        int dividerBottom = firstClear ? HERO_CAPTION_Y + 11 : HERO_RECORD_Y + 21;
        canvas.fill(x + half, y + 6, 1, dividerBottom - 6, 0xFFFFFF, 0.08f);
        float leftCenter = x + Math.round(half / 2f);
        float rightCenter = x + half + Math.round(half / 2f);

        // each half counts up from HERO_AT_MS; on a death the right half shows the health left
        // instead of the score
        float showT = progress(now, HERO_AT_MS, TIME_COUNT_MS);
        // The time counts from 0 up to report.ticks() with EASE_OUT_CUBIC over 600 ms, and its
        // bump lands at 950 ms.
        if (showT > 0f) {
            heroNumber(clock(Math.round(report.ticks() * Easing.EASE_OUT_CUBIC.calc(showT))), WHITE,
                    leftCenter, y, half, now, HERO_AT_MS + TIME_COUNT_MS);
            canvas.textCentered(report.killed() ? "Kill Time" : "Time Lasted", leftCenter,
                    y + HERO_CAPTION_Y, GRAY, true);
        }

        // A death draws health left, phase and killer in the right half, then returns before the
        // tooltip areas are registered, so time and score have no tooltips on a death.
        if (!report.killed()) {
            int phaseColor = phaseColor();
            if (showT > 0f) {
                // The eased count is given bounds 100 and healthLeft(), which is at least 1.
                int left = Math.round(Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(showT),
                        100f, healthLeft()));
                heroNumber(left + "%", phaseColor, rightCenter, y, half, now,
                        HERO_AT_MS + TIME_COUNT_MS);
                drawPartsCentred(List.of(new Part("left in ", GRAY), new Part(report.phaseName(),
                        phaseColor)), rightCenter, y + HERO_CAPTION_Y, true);
                drawPartsCentred(List.of(new Part("Killed by ", GRAY), new Part(
                        report.killedBy(), WHITE)), rightCenter, y + HERO_RECORD_Y, true);
            }
            return;
        }

        // The score hero shares its window with the total in drawScore, so both numbers count
        // together from scoreAt.
        float scoreT = progress(now, scoreAt, SCORE_COUNT_MS);
        if (scoreT > 0f) {
            heroNumber(whole(Math.round(report.scoreTotal() * Easing.EASE_OUT_CUBIC.calc(scoreT))), VESSEL_GOLD,
                    rightCenter, y, half, now, scoreAt + SCORE_COUNT_MS);
            canvas.textCentered("Greed Score", rightCenter, y + HERO_CAPTION_Y, GRAY, true);
        }
        // A first clear replaces both record lines with one FIRST CLEAR line centred across the
        // whole inset.
        if (firstClear) {
            drawPopLine("FIRST CLEAR", PLATE_GOLD, x + LEFT_WIDTH / 2f, y + HERO_RECORD_Y, now, false);
        } else {
            // Without an own row no record lines are drawn.
            own.ifPresent(row -> {
                drawHeroRecord(row.hadRecordBefore(), row.beatsTimeRecord(report.ticks()), clock(row.bestTicks()),
                        leftCenter, y, now);
                drawHeroRecord(row.hadRecordBefore(), row.beatsScoreRecord(report.scoreTotal()),
                        whole(row.bestScore()), rightCenter, y, now);
            });
        }

        input.hit(canvas, "vessel:time", x, y, half, HERO_HEIGHT).tooltip(this::recordTooltip);
        input.hit(canvas, "vessel:score", x + half, y, half, HERO_HEIGHT).tooltip(this::scoreTooltip);
    }

    /** The hero number fitted to its half, with a brief bump once its count lands */
    private void heroNumber(String value, int rgb, float centerX, float y, int half, long now, long landAtMs) {
        // The bump swells to 1.15 halfway through the 260 ms after landAtMs and returns to 1;
        // outside that window it stays at 1.
        float landT = progress(now, landAtMs, LAND_MS);
        // bump-on-land: swells a little and settles back to the resting scale
        float bump = landT > 0f && landT < 1f ? 1f + 0.15f * (float) Math.sin(landT * Math.PI) : 1f;
        // Double size is used only when the doubled width fits in half - 8 = 109 pixels; a long
        // score text falls back to size 1.
        boolean big = canvas.textWidth(value) * 2 <= half - 8;
        bigText(value, centerX, y + HERO_NUMBER_Y + 8, rgb, (big ? 2 : 1) * bump, true);
    }

    private void drawHeroRecord(boolean hadRecord,
                                boolean beaten,
                                String was,
                                float centerX,
                                float y,
                                long now) {
        // Appears at recordAt and fades in over 240 ms.
        float appearT = progress(now, recordAt, LAND_MS - 20);
        if (appearT <= 0f) {
            return;
        }
        // A row with no earlier record treats any result as new; otherwise only a beaten record is
        // new.
        if (!hadRecord || beaten) {
            // the record pop: lands big and bouncing, blinks a few times to tell you to look
            drawPopLine("NEW RECORD", RECORD_YELLOW, centerX, y + HERO_RECORD_Y, now, true);
            // The "was" line shows the old best only when there was one.
            if (hadRecord) {
                canvas.pushOpacity(appearT);
                canvas.textCentered("was " + was, centerX, y + HERO_WAS_Y, WAS_GRAY, true);
                canvas.popOpacity();
            }
            return;
        }
        // An unbeaten record shows the standing best in the same spot instead.
        canvas.pushOpacity(appearT);
        drawPartsCentred(
                List.of(new Part("Best ", GRAY), new Part(was, WHITE)), centerX, y + HERO_RECORD_Y, true);
        canvas.popOpacity();
    }

    /** A pop line that blinks three times, then holds steady */
    private void drawPopLine(String text,
                             int rgb,
                             float centerX,
                             float y,
                             long now,
                             boolean blinks) {
        // Uses recordAt like the record lines, so FIRST CLEAR and NEW RECORD land on the same
        // beat. With blinks on, the line shows while since / 100 is even: visible 0-99 ms, hidden
        // 100-199, and so on until 600 ms, after which it stays visible. Without blinks it fades
        // in instead.
        float appearT = progress(now, recordAt, LAND_MS - 20);
        if (appearT <= 0f) {
            return;
        }
        long since = elapsed(now) - recordAt;
        boolean visible = !blinks || since >= RECORD_BLINK_MS
                || (since / (RECORD_BLINK_MS / RECORD_BLINKS / 2)) % 2 == 0;
        if (visible) {
            // A blinking line skips the fade and is drawn at full opacity whenever it is visible.
            canvas.pushOpacity(blinks ? 1f : appearT);
            bigText(text, centerX, y + 8 / 2, rgb,
                    Mth.m_14179_(Easing.EASE_OUT_BACK.calc(appearT), 1.6f, 1f), true);
            canvas.popOpacity();
        }
    }

    private List<Component> recordTooltip() {
        // A first clear takes priority over an earlier best; with neither, only the first and last
        // lines appear.
        List<Component> lines = new ArrayList<>();
        lines.add(colored("Kill Time " + clock(report.ticks()), 0xFFFFFF));
        own.ifPresent(row -> {
            if (row.isFirstClear()) {
                lines.add(colored("Your first kill at Greed Tier " + report.tier(), PLATE_GOLD));
            } else if (row.hadRecordBefore()) {
                lines.add(colored("Best " + report.partyLabel() + ": " + clock(
                        row.bestTicks()), GRAY));
            }
        });
        lines.add(colored("Records are kept per Greed Tier and party size", DARK_GRAY));
        return lines;
    }

    private List<Component> scoreTooltip() {
        List<Component> lines = new ArrayList<>();
        // The breakdown line appears only when the report carries a VesselScore, and the best line
        // only when there was an earlier record. The multiplier is printed with one decimal under
        // Locale.ROOT, so 1.5 prints as x1.5 whatever the system locale.
        lines.add(colored("Greed Score " + whole(report.scoreTotal()), VESSEL_GOLD));
        VesselScore score = report.score();
        if (score != null) {
            lines.add(colored("(Speed " + whole(score.speed()) + " + Clean " + whole(score.clean()) + " + Hoard "
                    + whole(score.hoard()) + ") x" + String.format(Locale.ROOT, "%.1f", score.tierMultiplier()), GRAY));
        }
        own.filter(VesselReport.Row::hadRecordBefore)
                .ifPresent(row -> lines.add(colored("Best " + report.partyLabel() + ": " + whole(row.bestScore()),
                        DARK_GRAY)));
        return lines;
    }

    private void drawScore(float x, float y, long now) {
        // Same height as the hero inset, so the two top panels line up.
        canvas.nineSlice(ScreenTextures.INSET_DARK_GREY_BACKGROUND, x, y, RIGHT_WIDTH, HERO_HEIGHT);
        VesselScore score = report.score();

        // the score table unfolds row by row, slid in from the left and counting its numbers up
        for (int index = 0; index < SCORE_ROWS; index++) {
            // Rows are 11 apart starting 5 into the inset, at 5, 16 and 27.
            float rowY = y + ROWS_Y + index * ROW_HEIGHT;
            // Each row fades in over 140 ms, while its number counts for 300 ms from the same
            // start.
            float rowT = progress(now, rowAt[index], 140);
            final int row = index;
            if (rowT > 0f) {
                float countT = Easing.EASE_OUT_CUBIC.calc(progress(now, rowAt[index], ROW_COUNT_MS));
                float slide = Math.round(Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(rowT), -6f, 0f));
                canvas.pushOpacity(rowT);
                drawScoreIcon(row, x + 4 + slide, rowY - 1);
                canvas.text(scoreRowName(row), x + 16 + slide, rowY, GRAY, true);
                canvas.textRight(scoreRowValue(row, score, countT), x + ROW_VALUE_RIGHT, rowY,
                        scoreRowColor(row), true);
                canvas.popOpacity();
            }
            // Tooltip areas are registered for all three rows every frame, whether or not the rows
            // have appeared yet.
            input.hit(canvas, "vessel:scoreRow" + index, x + 2, rowY - 1, RIGHT_WIDTH - 4, ROW_HEIGHT)
                    .tooltip(() -> scoreRowTooltip(row));
        }

        // The divider, multiplier and total exist only on a kill that has a score; a death's table
        // ends after its three rows.
        if (!report.killed() || score == null) {
            return;
        }

        // a rule under the rows, then the tier multiplier slams in
        float dividerY = y + ROWS_Y + SCORE_ROWS * ROW_HEIGHT + 1;
        // The divider sits just under the third row, 5 + 33 + 1 = 39 into the inset, and the
        // multiplier row sits 5 below it.
        float multiT = progress(now, multiplierAt, LAND_MS - 20);
        if (multiT > 0f) {
            canvas.pushOpacity(multiT);
            canvas.fadedRule(x + 4, dividerY, RIGHT_WIDTH - 8, VESSEL_GOLD, 0.6f);
            canvas.popOpacity();

            float multiRow = dividerY + 5;
            canvas.pushOpacity(Mth.m_14036_(multiT * 2f, 0f, 1f));
            canvas.text("Greed Tier " + report.tier(), x + 16, multiRow, GRAY, true);
            // slams down onto the row: shrinks from overshoot
            float slam = Mth.m_14179_(Easing.EASE_OUT_BACK.calc(multiT), 2.2f, 1f);
            // One decimal under Locale.ROOT, so a multiplier of 1.5 reads x1.5.
            String multiplier = "x" + String.format(Locale.ROOT, "%.1f", score.tierMultiplier());
            canvas.pose().m_85836_();
            canvas.pose().m_85837_(x + ROW_VALUE_RIGHT - canvas.textWidth(multiplier) / 2f, multiRow + 4, 0);
            canvas.pose().m_85841_(slam, slam, 1f);
            // Drawing at half its width to the left and 4 up centres the text on the pose's point,
            // so the slam scales it around its middle, with its right edge near the value column.
            canvas.text(multiplier, -canvas.textWidth(multiplier) / 2f, -4, AQUA, true);
            canvas.pose().m_85849_();
            canvas.popOpacity();
            // The tooltip turns the configured per-tier multiplier into a percentage; 0.1 becomes
            // +10%.
            input.hit(canvas, "vessel:scoreTier", x + 2, multiRow - 1, RIGHT_WIDTH - 4, ROW_HEIGHT)
                    .tooltip(() -> List.of(colored("Greed Tier " + report.tier(), PLATE_GOLD),
                            colored("+" + Math.round(ModConfigs.VESSEL_FIGHT.getScore().getTierMultiplierPerTier() * 100)
                                    + "% score per Greed Tier", GRAY)));
        }

        // the total counts up below the multiplier
        float totalT = progress(now, scoreAt, SCORE_COUNT_MS);
        if (totalT > 0f) {
            float totalY = dividerY + 5 + ROW_HEIGHT + 2;
            canvas.text("Greed Score", x + 16, totalY, WHITE, true);
            canvas.textRight(whole(Math.round(score.total() * Easing.EASE_OUT_CUBIC.calc(totalT))),
                    x + ROW_VALUE_RIGHT, totalY, VESSEL_GOLD, true);
            input.hit(canvas, "vessel:scoreTotal", x + 2, totalY - 1, RIGHT_WIDTH - 4, ROW_HEIGHT)
                    .tooltip(this::scoreTooltip);
        }
    }

    private void drawScoreIcon(int row, float x, float y) {
        // On a death only the Coins Lost row gets an icon, the coin.
        if (!report.killed()) {
            if (row == 0) {
                canvas.item(new ItemStack(ModItems.GREED_COIN), x, y, 9);
            }
            return;
        }
        switch (row) {
            case 0 -> canvas.texture(HOURGLASS, x, y, 9, 9);
            case 1 -> canvas.texture(CLEAN_ICON, x, y, 9, 9);
            default -> canvas.item(new ItemStack(ModItems.GREED_COIN), x, y, 9);
        }
    }

    private String scoreRowName(int row) {
        // A death reuses the three rows for coins lost, reputation kept and the phase reached.
        if (!report.killed()) {
            return switch (row) {
                case 0 -> "Coins Lost";
                case 1 -> "Reputation Kept";
                default -> "Phase";
            };
        }
        return switch (row) {
            case 0 -> "Speed";
            case 1 -> "Clean";
            default -> "Hoard";
        };
    }

    private String scoreRowValue(int row, VesselScore score, float countT) {
        if (!report.killed()) {
            return switch (row) {
                // Counts up to the viewer's grabbed coins, which is 0 without an own row.
                case 0 -> String.valueOf(Math.round(ownCoins() * countT));
                case 1 -> "Kept";
                default -> report.phaseName();
            };
        }
        // A kill without a score still fills its rows, with +0 each.
        if (score == null) {
            return "+0";
        }
        int value = switch (row) {
            case 0 -> score.speed();
            case 1 -> score.clean();
            default -> score.hoard();
        };
        // Row values count up from 0 with the eased fraction; a Speed of 1200 at 0.5 shows +600.
        return "+" + whole(Math.round(value * countT));
    }

    private int scoreRowColor(int row) {
        if (!report.killed()) {
            return switch (row) {
                case 0 -> DEATH_RED;
                case 1 -> GREEN;
                default -> phaseColor();
            };
        }
        return WHITE;
    }

    private List<Component> scoreRowTooltip(int row) {
        if (!report.killed()) {
            return switch (row) {
                case 0 -> List.of(colored("Coins Lost", DEATH_RED),
                        colored("Everything you grabbed goes back to the hoard", GRAY));
                case 1 -> List.of(colored("Reputation Kept", GREEN), colored("Reputation is never lost", GRAY));
                default -> List.of(colored(report.phaseName(), phaseColor()), colored(
                        "The phase you reached", GRAY));
            };
        }
        // par is in seconds and is shown through clock as ticks (times 20); the configured doubles
        // are rounded to whole numbers for display.
        int par = ModConfigs.VESSEL_FIGHT.getGrades().getLastGradedSeconds();
        double perSecond = ModConfigs.VESSEL_FIGHT.getScore().getSpeedPointsPerSecond();
        return switch (row) {
            case 0 -> List.of(colored("Speed", WHITE), colored(whole(Math.round(perSecond))
                    + " per second under " + clock((long) par * 20), GRAY));
            case 1 -> List.of(colored("Clean", WHITE), colored(whole(Math.round(
                    ModConfigs.VESSEL_FIGHT.getScore().getCleanMax())) + " for a flawless fight, 0 after losing "
                            + whole(Math.round(
                            ModConfigs.VESSEL_FIGHT.getScore().getCleanZeroAtMaxHealths()))
                            + "x your health", GRAY));
            default -> List.of(colored("Hoard", WHITE), colored(
                    report.hoardGrabbed() + " of " + report.hoardSpilled() + " grabbed", GRAY));
        };
    }

    private void drawPlayers(float x, float y, long now) {
        List<VesselReport.Row> rows = report.rows();
        // The height is the 13 pixel header, a 3 pixel gap, 11 per row and 2 below; three players
        // give 13 + 3 + 33 + 2 = 51.
        float height = PLAYERS_HEADER + 3 + rows.size() * PLAYER_ROW + 2;
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, LEFT_WIDTH, height);
        canvas.text("Player", x + 5, y + 4, GRAY, true);
        String[] labels = {"DPS", "Taken", "Hits", "Coins"};
        for (int column = 0; column < labels.length; column++) {
            canvas.textRight(labels[column], x + PLAYER_COLUMNS[column], y + 4, GRAY, true);
        }
        canvas.fadedRule(x + 4, y + PLAYERS_HEADER, LEFT_WIDTH - 8, WHITE, 0.25f);

        // the best value of each column turns gold once its count has landed
        double bestDps = rows.stream().mapToDouble(other -> other.damagePerSecond(report.ticks())).max().orElse(0);
        // DPS and coins look for the highest value, damage taken and hits taken for the lowest; a
        // tie turns every matching cell gold. The DPS leader is found by running the same
        // computation per row, so the equality check below matches it.
        double bestTaken = rows.stream().mapToDouble(VesselReport.Row::damageTaken).min().orElse(0);
        int bestHits = rows.stream().mapToInt(VesselReport.Row::hitsTaken).min().orElse(0);
        int bestCoins = rows.stream().mapToInt(VesselReport.Row::coinsGrabbed).max().orElse(0);
        for (int index = 0; index < rows.size(); index++) {
            VesselReport.Row row = rows.get(index);
            // Rows start 3 below the header rule and are 11 apart.
            float rowY = y + 3 + PLAYERS_HEADER + index * PLAYER_ROW;
            String id = "vessel:player:" + row.id();
            // A hovered row gets a light band behind its content.
            if (input.isHovered(id)) {
                canvas.fill(x + 2, rowY - 2, LEFT_WIDTH - 4, PLAYER_ROW, WHITE, 0.14f);
            }
            // The index is clamped to the last start time, so a row beyond the array's length
            // still finds one.
            long at = playerAt[Math.min(index, playerAt.length - 1)];
            float appearT = progress(now, at, 140);
            if (appearT > 0f) {
                float countT = Easing.EASE_OUT_CUBIC.calc(progress(now, at, PLAYER_COUNT_MS));
                // Cells turn gold only after the count has fully landed, so numbers that are still
                // counting stay white.
                boolean done = countT >= 1f;
                float slide = Math.round(Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(appearT), -6f, 0f));
                canvas.pushOpacity(appearT);
                PlayerFaceElement.drawFace(canvas.pose(), CoopPlayerProfile.of(row.id()).skin(),
                        Math.round(x + 5 + slide), Math.round(rowY - 1), 8, 8);
                // The viewer's own name is drawn in yellow.
                boolean you = own.map(mine -> mine.id().equals(row.id())).orElse(false);
                // The name is fitted to 116 - 40 - 16 = 60 pixels, which keeps it clear of the DPS
                // column.
                canvas.text(canvas.fitText(row.name(), PLAYER_COLUMNS[0] - 40 - 16), x + 16 + slide, rowY,
                        you ? YOU_YELLOW : WHITE, true);
                double dps = row.damagePerSecond(report.ticks());
                canvas.textRight(shortNumber(dps * countT), x + PLAYER_COLUMNS[0], rowY,
                        done && dps == bestDps ? VESSEL_GOLD : WHITE, true);
                canvas.textRight(shortNumber(row.damageTaken() * countT), x + PLAYER_COLUMNS[1], rowY,
                        done && row.damageTaken() == bestTaken ? VESSEL_GOLD : WHITE, true);
                canvas.textRight(String.valueOf(Math.round(row.hitsTaken() * countT)), x + PLAYER_COLUMNS[2], rowY,
                        done && row.hitsTaken() == bestHits ? VESSEL_GOLD : WHITE, true);
                canvas.textRight(String.valueOf(Math.round(row.coinsGrabbed() * countT)), x + PLAYER_COLUMNS[3], rowY,
                        done && row.coinsGrabbed() == bestCoins ? VESSEL_GOLD : WHITE, true);
                canvas.popOpacity();
            }
            input.hit(canvas, id, x + 2, rowY - 2, LEFT_WIDTH - 4, PLAYER_ROW).tooltip(() -> playerTooltip(row));
        }
    }

    private List<Component> playerTooltip(VesselReport.Row row) {
        // Shows full, rounded values for the numbers that the table shortens.
        return List.of(colored(row.name(), WHITE),
                colored("Damage per second: " + whole(Math.round(row.damagePerSecond(report.ticks()))), GRAY),
                colored("Damage Taken: " + whole(Math.round(row.damageTaken())), GRAY),
                colored("Hits Taken: " + row.hitsTaken(), GRAY),
                colored("Coins Grabbed: " + row.coinsGrabbed(), GRAY));
    }

    private int ownCoins() {
        return own.map(VesselReport.Row::coinsGrabbed).orElse(0);
    }

    /**
     * Tile order is DPS, Damage Taken, Hits Taken, Coins. Only the last two set whole, so they
     * print as rounded integers and the other two go through shortNumber.
     */
    private static final List<SoloTile> SOLO_TILES = List.of(
            new SoloTile("DPS", "Damage per second", /* ticks-based */ null, false),
            new SoloTile("Damage Taken", "Damage Taken", r -> r.damageTaken(), false),
            new SoloTile("Hits Taken", "Hits Taken", r -> (double) r.hitsTaken(), true),
            new SoloTile("Coins", "Coins Grabbed", r -> (double) r.coinsGrabbed(), true));

    /**
     * label is shown under the number and name in the tooltip; a null value stands for DPS, which
     * tileValue computes from the kill time.
     */
    private record SoloTile(String label, String name,
                            java.util.function.Function<VesselReport.Row, Double> value, boolean whole) {}

    /** DPS has no stored column, so null means it is worked out from the kill time */
    private double tileValue(SoloTile tile, VesselReport.Row row) {
        return tile.value() == null ? row.damagePerSecond(report.ticks()) : tile.value().apply(row);
    }

    private static String tileText(SoloTile tile, double value) {
        // Hits and coins print as plain integers; the damage figures use shortNumber.
        return tile.whole() ? String.valueOf(Math.round(value)) : shortNumber(value);
    }

    /** A solo run shows its one row as four tiles instead of a table */
    private void drawSoloTiles(float x, float y, long now) {
        // Without an own row only the empty inset is drawn.
        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, x, y, LEFT_WIDTH, TILES_HEIGHT);
        if (own.isEmpty()) {
            return;
        }
        VesselReport.Row row = own.get();

        // each tile keeps its content plus the same padding, and the spare width is handed out evenly
        float[] natural = new float[SOLO_TILES.size()];
        float naturalSum = 0f;
        for (int index = 0; index < SOLO_TILES.size(); index++) {
            SoloTile tile = SOLO_TILES.get(index);
            // Widths use the final, uncounted values, so a tile's width does not change while its
            // number counts. Example: a label 40 wide and a value 15 wide give max(40, 30) + 4 =
            // 44.
            natural[index] = Math.max(canvas.textWidth(tile.label()),
                    canvas.textWidth(tileText(tile, tileValue(tile, row))) * 2) + TILE_PAD;
            naturalSum += natural[index];
        }
        // Spare width per tile from the 232 usable pixels: four tiles summing 176 get (232 - 176)
        // / 4 = 14 each. If the tiles need more than 232, spare turns negative and each tile is
        // narrowed by the same amount.
        float spare = (LEFT_WIDTH - 2 - naturalSum) / SOLO_TILES.size();
        // All tiles count together from playerAt[0]; only their fade-ins are staggered by
        // PLAYER_GAP_MS.
        float countT = Easing.EASE_OUT_CUBIC.calc(progress(now, playerAt[0], PLAYER_COUNT_MS));
        float left = x + 1;

        for (int index = 0; index < SOLO_TILES.size(); index++) {
            SoloTile tile = SOLO_TILES.get(index);
            float width = Math.round(natural[index] + spare);
            float center = Math.round(left + width / 2f);

            // faint dividers between the tiles
            float tileT = progress(now, playerAt[0] + index * PLAYER_GAP_MS, 160);
            // A divider sits at the left edge of every tile except the first.
            if (index > 0) {
                canvas.fill(left, y + 6, 1, TILES_HEIGHT - 12, 0xFFFFFF, 0.08f);
            }
            if (tileT > 0f) {
                double value = tileValue(tile, row);
                float valueText = canvas.textWidth(tileText(tile, value));
                // Picks the largest of 2, 1.5 and 1 at which the value fits in width - 6.
                float scale = valueText * 2 <= width - TILE_PAD * 1.5f ? 2f
                        : valueText * 1.5f <= width - TILE_PAD * 1.5f ? 1.5f : 1f;

                canvas.pushOpacity(tileT);
                // The offset keeps the number's position at y + 21 for every scale: 13 + 0 + 8 at
                // 2, 13 + 2 + 6 at 1.5, and 13 + 4 + 4 at 1.
                bigText(tileText(tile, value * countT), center,
                        y + TILE_NUMBER_Y + Math.round((2 - scale) * 4) + 4 * scale, WHITE, scale, true);
                canvas.textCentered(tile.label(), center, y + TILE_LABEL_Y, GRAY, true);
                canvas.popOpacity();
            }

            // The tooltip shows the uncounted value, rounded to a whole number.
            input.hit(canvas, "vessel:tile" + index, left, y, width, TILES_HEIGHT)
                    .tooltip(() -> List.of(colored(tile.name(), WHITE),
                            colored(whole(Math.round(tileValue(tile, row))), GRAY)));
            // Each tile starts where the previous one ended.
            left += width;
        }
    }

    private void drawStrip(float x, float y, long now) {
        // Fades in over 300 ms from the last player row's start time.
        float t = progress(now, playerAt[playerAt.length - 1], ROW_COUNT_MS);
        if (t <= 0f) {
            return;
        }
        canvas.pushOpacity(t);
        List<Part> staggers = List.of(new Part("Staggers ", DARK_GRAY), new Part(String.valueOf(
                report.staggers()), PLATE_DARK));
        drawParts(staggers, x, y, false);
        // The Hoard chip starts after the Staggers chip's measured width plus CHIP_GAP.
        float hoardX = x + partsWidth(staggers) + CHIP_GAP;
        drawParts(List.of(new Part("Hoard ", DARK_GRAY), new Part(
                report.hoardGrabbed() + " / " + report.hoardSpilled(), PLATE_DARK)), hoardX, y, false);
        canvas.popOpacity();
    }

    private void drawRewards(float right, float windowY, long now) {
        float top = windowY + REWARDS_TOP;
        float zoneHeight = HEIGHT - REWARDS_TOP - PAD - CLAIM_HEIGHT - REWARD_ROW_MARGIN; // above the claim zone
        // For the row layout, zoneHeight = 196 - 96 - 8 - 20 - 4 = 68. The 32 pixel icon, the 3
        // pixel gap and the 8 pixel caption leave 25, so the row starts about 12.5 below the zone
        // top.
        float rowY = Math.round(top + (zoneHeight - REWARD_SIZE - REWARD_CAPTION_GAP - 8) / 2f);
        float centerX = right + RIGHT_WIDTH / 2f;

        if (rewards.isEmpty()) {
            drawEmptyRewards(centerX, rowY, now);
            return;
        }
        // The idle bob starts only after everything has finished in an animated, unskipped run. It
        // follows the wall-clock now with a 2400 ms period and moves up to 1.5 pixels either way.
        float bob = finished(now) && animated && !skipped
                ? (float) Math.sin((now % REWARD_BOB_MS) / (double) REWARD_BOB_MS * Math.PI * 2) * 1.5f
                : 0f;

        // The effigy line shows only on a paid rematch.
        boolean effigy = report.rematch() && own.map(VesselReport.Row::paid).orElse(false);
        List<String> captions = rewards.stream().map(this::rewardCaption).toList();
        // One row is used when the slots fit in 134 pixels, which is RIGHT_WIDTH - 8.
        if (slotsWidth(captions) <= RIGHT_WIDTH - 8) {
            // everything fits side by side in one row
            drawRewardRow(captions, centerX, rowY, bob, now);
            if (effigy) {
                // In the row layout the effigy line sits 15 pixels above the icons.
                drawEffigyLine(centerX, rowY - EFFIGY_LINE_ABOVE_ROW, now);
            }
            return;
        }

        // too wide for one row: the rewards stack as a list, with the effigy line on top
        float listHeight = (effigy ? EFFIGY_LINE_HEIGHT : 0) + rewards.size() * REWARD_LIST_ROW;
        float listTop = Math.round(top + (zoneHeight - listHeight) / 2f);
        if (effigy) {
            drawEffigyLine(centerX, listTop + 1, now);
            listTop += EFFIGY_LINE_HEIGHT;
        }
        drawRewardList(captions, centerX, listTop, bob, now);
    }

    /** Faded placeholders for the rewards when nothing was paid out */
    private void drawEmptyRewards(float centerX, float rowY, long now) {
        // The ghosts use the first reward slot's timing, and that slot exists even when there are
        // no rewards.
        float appearT = progress(now, rewardAt[0], REWARD_DROP_MS);
        if (appearT <= 0f) {
            return;
        }
        // A death shows a faded coin pile. An unpaid kill shows coins and a crate at the run's
        // tier, matching the tooltip's "With a Vessel Effigy" lines.
        boolean died = !report.killed();
        // the loot that a paid run would have brought, shown faded
        List<Reward> ghosts = died
                ? List.of(new Reward(RewardKind.COINS, ownCoins()))
                : List.of(new Reward(RewardKind.COINS, ownCoins()),
                        new Reward(RewardKind.CRATE, report.tier()));
        // Empty captions make every slot exactly REWARD_SIZE wide, so two ghosts span 32 + 8 + 32
        // = 72 pixels.
        float[] centers = rewardSlots(ghosts.stream().map(ghost -> "").toList(), centerX);
        canvas.pushOpacity(0.2f * appearT);
        for (int i = 0; i < ghosts.size(); i++) {
            drawRewardIcon(ghosts.get(i), centers[i], rowY, REWARD_SIZE);
        }
        canvas.popOpacity();

        canvas.pushOpacity(appearT);
        // A kill reaches this point only without an own row or with an unpaid row, and it is
        // captioned as a casual run.
        canvas.textCentered(died ? "Nothing paid" : "Casual run", centerX, rowY + REWARD_SIZE + REWARD_CAPTION_GAP,
                DARK_GRAY, false);
        canvas.popOpacity();

        // The hover area runs from the first icon's left edge to the last icon's right edge and
        // includes the caption below.
        float left = centers[0] - REWARD_SIZE / 2f;
        float width = centers[centers.length - 1] + REWARD_SIZE / 2f - left;
        input.hit(canvas, "vessel:ghosts", left, rowY, width, REWARD_SIZE + REWARD_CAPTION_GAP + 9)
                .tooltip(() -> died
                        ? List.of(colored("The hoard took it back", DEATH_RED),
                                colored(ownCoins() + " coins lost", GRAY))
                        : List.of(colored("With a Vessel Effigy", VESSEL_GOLD),
                                colored(whole(ownCoins()) + " Greed Coins", GRAY),
                                colored("Greed Crate, Greed Tier " + report.tier(), GRAY)));
    }

    /** The effigy line over the rewards: the item and its name */
    private void drawEffigyLine(float centerX, float lineY, long now) {
        // appears once the last reward has landed
        float appearT = progress(now, rewardAt[rewards.size() - 1] + REWARD_DROP_MS, REWARD_BOB_MS / 8);
        // Called only when rewards exist, so rewards.size() - 1 is a valid index; the line fades
        // in over 2400 / 8 = 300 ms once the last card has landed.
        String label = "Vessel Effigy";
        // 11 pixels hold the 9 pixel item and its gap before the text.
        float labelWidth = 11 + canvas.textWidth(label);
        canvas.pushOpacity(appearT);
        canvas.item(new ItemStack(ModItems.VESSEL_EFFIGY), Math.round(centerX - labelWidth / 2f), lineY - 1, 9);
        canvas.text(label, Math.round(centerX - labelWidth / 2f) + 11, lineY, DARK_GRAY, false);
        canvas.popOpacity();
        input.hit(canvas, "vessel:effigy", Math.round(centerX - labelWidth / 2f) - 1, lineY - 2, labelWidth + 2, 11)
                .tooltip(() -> List.of(colored("Vessel Effigy", VESSEL_GOLD),
                        colored("Used by this rematch: it paid out like Greed Tier " + report.tier(), GRAY)));
    }

    private String rewardCaption(Reward reward) {
        // Only coins and reputation put their amount in the caption; the tier card shows its
        // number on the icon, and the crate gives its tier in the tooltip.
        return switch (reward.kind()) {
            case TIER -> "+1 Greed Tier";
            case COINS -> whole(reward.amount()) + " Coins";
            case REPUTATION -> "+" + whole(reward.amount()) + " Reputation";
            case CRATE -> "Greed Crate";
        };
    }

    private float slotWidth(String caption) {
        // A slot is as wide as its caption, but never narrower than the icon.
        return Math.max(REWARD_SIZE, canvas.textWidth(caption));
    }

    private float slotsWidth(List<String> captions) {
        // n captions have n - 1 gaps; captions 32, 50 and 60 wide total 158, which is too wide for
        // the 134 pixel row.
        float total = REWARD_SLOT_GAP * (captions.size() - 1);
        for (String caption : captions) {
            total += slotWidth(caption);
        }
        return total;
    }

    private float[] rewardSlots(List<String> captions, float centerX) {
        float[] centers = new float[captions.size()];
        // Slots are laid left to right from the row's left edge. Example: widths 32 and 50 give a
        // total of 90. The first centre is centerX - 45 + 16 = centerX - 29, and the second is
        // centerX - 5 + 25 = centerX + 20.
        float left = centerX - slotsWidth(captions) / 2f;
        for (int i = 0; i < captions.size(); i++) {
            float width = slotWidth(captions.get(i));
            centers[i] = Math.round(left + width / 2f);
            left += width + REWARD_SLOT_GAP;
        }
        return centers;
    }

    private void drawRewardRow(List<String> captions, float centerX, float rowY, float bob, long now) {
        float[] centers = rewardSlots(captions, centerX);

        for (int i = 0; i < rewards.size(); i++) {
            Reward reward = rewards.get(i);
            float centerX2 = centers[i];
            // drop stagger: each card floats down from above and settles with a soft bounce
            float dropT = progress(now, rewardAt[i], REWARD_DROP_MS);
            // Cards that have not started are skipped entirely, their tooltip area included.
            if (dropT <= 0f) {
                continue;
            }
            float y = Math.round(rowY + Mth.m_14179_(Easing.EASE_OUT_BACK.calc(dropT),
                    -REWARD_ROW_DROP, 0f) + bob);

            // a glow behind the icon, growing in with the drop
            drawRewardGlow(centerX2, rowY + REWARD_SIZE / 2f, REWARD_SIZE, dropT);
            // The icon reaches full opacity after a third of the drop; the caption below only
            // starts fading in at half the drop.
            canvas.pushOpacity(Mth.m_14036_(dropT * 3f, 0f, 1f));
            drawRewardIcon(reward, centerX2, y, REWARD_SIZE);
            canvas.popOpacity();

            // the captions fade in after the icon
            canvas.pushOpacity(Mth.m_14036_(dropT * 2f - 1f, 0f, 1f));
            canvas.textCentered(captions.get(i), centerX2, rowY + REWARD_SIZE + REWARD_CAPTION_GAP,
                    rewardCaptionColour(reward), false);
            canvas.popOpacity();

            // The hit box is 28 pixels wide, trimmed 2 pixels from each side of the icon, and
            // stays at rowY instead of following the drop.
            int hitX = Math.round(centerX2 - REWARD_SIZE / 2f + 2);
            input.hit(canvas, "vessel:reward" + i, hitX, rowY, REWARD_SIZE - 4, REWARD_SIZE)
                    .tooltip(() -> rewardTooltip(reward));
        }
    }

    private void drawRewardList(List<String> captions, float centerX, float rowTop, float bob, long now) {
        // icons form a left column beside their captions, and the whole stack centers as one unit
        int textWidth = captions.stream().mapToInt(canvas::textWidth).max().orElse(0);
        int pack = REWARD_LIST_ICON + REWARD_LIST_TEXT_GAP + textWidth;
        float stackX = Math.round(centerX - pack / 2f);
        float iconCenterX = stackX + REWARD_LIST_ICON / 2f;
        for (int i = 0; i < rewards.size(); i++) {
            Reward reward = rewards.get(i);
            float dropT = progress(now, rewardAt[i], REWARD_DROP_MS);
            if (dropT <= 0f) {
                continue;
            }
            // Each list row is 16 tall, and its caption sits 4 below the row top.
            float rowY = rowTop + i * REWARD_LIST_ROW;
            float y = Math.round(rowY + Mth.m_14179_(Easing.EASE_OUT_BACK.calc(dropT), -REWARD_LIST_DROP, 0f) + bob);

            drawRewardGlow(iconCenterX, rowY + REWARD_LIST_ROW / 2f, REWARD_LIST_ICON, dropT);
            canvas.pushOpacity(Mth.m_14036_(dropT * 3f, 0f, 1f));
            drawRewardIcon(reward, iconCenterX, y, REWARD_LIST_ICON);
            canvas.popOpacity();
            canvas.pushOpacity(Mth.m_14036_(dropT * 2f - 1f, 0f, 1f));
            canvas.text(captions.get(i), stackX + REWARD_LIST_ICON + REWARD_LIST_TEXT_GAP, rowY + 4, rewardCaptionColour(
                    reward), false);
            canvas.popOpacity();

            // The hover area covers the whole icon-and-caption width of the stack.
            input.hit(canvas, "vessel:reward" + i, stackX, rowY, pack, REWARD_LIST_ROW)
                    .tooltip(() -> rewardTooltip(reward));
        }
    }

    /** The rewards' own aura: centered under the icon, brightening with the drop */
    private void drawRewardGlow(float centerX, float centerY, int iconSize, float dropT) {
        // The breathing uses the system clock rather than elapsed(), so it keeps moving after a
        // skip. Strength swings between 0.20 and 0.32 and is scaled by the first half of the drop
        // and by the canvas opacity in effect.
        float breathe = 0.26f + 0.06f * (float) Math.sin(System.currentTimeMillis() / REWARD_GLOW_BREATHE_MS);
        float strength = breathe * Mth.m_14036_(dropT * 2f, 0f, 1f);
        glows.drawGlows(canvas.pose(),
                List.of(new BoardDrawing.Glow(centerX, centerY, iconSize * 0.8f, REWARD_GLOW,
                        strength * canvas.opacity(), "crate_pile")));
    }

    private int rewardCaptionColour(Reward reward) {
        // Only the tier card's caption uses the greed colour.
        return reward.kind() == RewardKind.TIER ? PLATE_GREED : PLATE_DARK;
    }

    private void drawRewardIcon(Reward reward, float centerX, float y, int size) {
        float x = centerX - size / 2f;
        switch (reward.kind()) {
            case TIER -> {
                // the tier number on its gold-tinted tile
                int inset = size / 10;
                canvas.pushOpacity(1f);
                canvas.texture(TIER_SQUARE, x, y, size, size);
                canvas.popOpacity();
                // The tint is inset by size / 10 in integer division: 3 pixels on the 32 pixel row
                // icon and 1 on the 16 pixel list icon.
                canvas.fill(x + inset, y + inset, size - inset * 2, size - inset * 2,
                        TIER_SQUARE_GOLD, 0.25f);
                // The number is drawn at 1.5 on row icons (32 or more) and at 1 on list icons.
                bigText(String.valueOf(reward.amount()), centerX, y + size / 2f, WHITE,
                        size >= 32 ? TIER_NUMBER_SCALE_ROW : TIER_NUMBER_SCALE_LIST, true);
            }
            case COINS -> canvas.item(new ItemStack(ModItems.GREED_COIN), x, y, size);
            case REPUTATION -> canvas.item(new ItemStack(ModItems.GREED_KEY), x, y, size);
            case CRATE -> canvas.item(new ItemStack(VaultCrateBlock.getCrateBlock(VaultCrateBlock.Type.GREED)), x, y,
                    size);
        }
    }

    private List<Component> rewardTooltip(Reward reward) {
        // The tier and crate cards both read their tier from amount.
        return switch (reward.kind()) {
            case TIER -> List.of(colored("Greed Tier " + reward.amount(), PLATE_GOLD), colored(
                    "You are now Greed Tier " + reward.amount(), GRAY));
            case COINS -> coinsTooltip(reward.amount());
            case REPUTATION -> List.of(colored("+" + whole(reward.amount())
                    + " Greed Reputation", WHITE), colored(report.grade()
                    + " grade bonus", PLATE_GOLD));
            case CRATE -> List.of(colored("Greed Crate", WHITE), colored("Greed Tier " + reward.amount(),
                    PLATE_GOLD));
        };
    }

    private List<Component> coinsTooltip(int coinsPaid) {
        // The grade bonus is split out only when the own row has a positive gradeBonusCoins; 1500
        // paid with a 300 bonus shows 1200 for grabbed plus kill burst, and +300 for the bonus.
        int gradeBonus = own.map(VesselReport.Row::gradeBonusCoins).orElse(0);
        if (gradeBonus <= 0) {
            return List.of(colored(whole(coinsPaid) + " Greed Coins", WHITE), colored(
                    "Grabbed + kill burst (" + report.grade() + ")", DARK_GRAY));
        }
        return List.of(colored(whole(coinsPaid) + " Greed Coins", WHITE), colored("Grabbed + kill burst: "
                + whole(coinsPaid - gradeBonus), DARK_GRAY), colored(report.grade() + " grade bonus: +"
                + whole(gradeBonus), PLATE_GOLD));
    }

    // helpers -------------------------------------------------------------------------------------
    /** Health left clamps to at least 1%, so a death never shows 0% */
    private int healthLeft() {
        // Math.round of 0.4 gives 0, which is raised to 1; 37.6 rounds to 38.
        return Math.max(1, Math.round(report.healthLeftPercent()));
    }

    private int phaseColor() {
        // A phase colour of 0 falls back to white.
        return report.phaseColor() == 0 ? WHITE : report.phaseColor();
    }

    private void bigText(String text, float centerX, float y, int rgb, float scale, boolean shadow) {
        // All scaled text goes through the end screen's shared helper.
        VaultEndScreen.drawBigText(canvas, text, centerX, y, rgb, scale, shadow);
    }

    private float partsWidth(List<Part> parts) {
        // Sums the parts' widths, the same advance that drawParts moves its cursor by.
        return parts.stream().mapToInt(part -> canvas.textWidth(part.text())).sum();
    }

    private void drawParts(List<Part> parts, float x, float y, boolean shadow) {
        float cursor = x;
        for (Part part : parts) {
            canvas.text(part.text(), cursor, y, part.rgb(), shadow);
            cursor += canvas.textWidth(part.text());
        }
    }

    private void drawPartsCentred(List<Part> parts, float centerX, float y, boolean shadow) {
        // Rounding the left edge keeps centred parts on whole pixels.
        drawParts(parts, Math.round(centerX - partsWidth(parts) / 2f), y, shadow);
    }

    private static Component colored(String text, int rgb) {
        return new TextComponent(text).m_6270_(Style.f_131099_.m_178520_(rgb));
    }

    private static String clock(long ticks) {
        // Negative tick counts print as zero.
        return UIHelper.formatTimeString(Math.max(0, ticks));
    }

    private static String whole(long value) {
        return TextUtil.fullNumber(value);
    }

    private static String shortNumber(double value) {
        return TextUtil.shortNumber(value);
    }

    /** Plays the sound of one beat */
    static void playCue(Cue cue) {
        // ROWS and PLAYERS also share one sound; the two numbers after each sound are passed
        // unchanged to VaultEndScreen.playUi.
        switch (cue) {
            case STAMP -> VaultEndScreen.playUi(net.minecraft.sounds.SoundEvents.f_11669_, 1.6f, 0.25f);
            case GRADE, MULTIPLIER ->
                // the grade slam and the multiplier's drop share one sound
                    VaultEndScreen.playUi(net.minecraft.sounds.SoundEvents.f_12208_, 0.8f, 0.5f);
            case ROWS, PLAYERS -> VaultEndScreen.playUi(net.minecraft.sounds.SoundEvents.f_12215_, 1.4f, 0.3f);
            case TOTAL ->
                VaultEndScreen.playUi(net.minecraft.sounds.SoundEvents.f_11871_, 1.2f, 0.4f);
            case RECORD ->
                VaultEndScreen.playUi(net.minecraft.sounds.SoundEvents.f_12275_, 1.0f, 0.5f);
            case REWARDS ->
                VaultEndScreen.playUi(net.minecraft.sounds.SoundEvents.f_12635_, 0.8f, 0.6f);
        }
    }
}
