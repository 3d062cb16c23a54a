/*
 * Draws the rune altar's container screen, where the party's rune hoard is split by a draggable
 * gold line into runes that feed a boss summon and runes that crumble. Each frame, drawWindow
 * finds the active vault's rune boss objective and the fight at the container's position. It lays
 * out one tile per rune strength, places the line, works out the fed fury and the crate tier, and
 * then draws the stats, header, strip, sealed-rune panel and summon button. The line position, the
 * fed sealed indices and the sealed scroll offset live in fields and carry from frame to frame.
 * Summoning takes two clicks and sends the fed counts per strength, plus the fed sealed indices,
 * in one serverbound message. A cached boss entity is drawn behind the window, sized to the space
 * above it.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.render.boss.rune.FuryBar;
import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.container.RuneAltarContainer;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.core.vault.objective.rune.RuneHoard;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.FuryRuneItem;
import selnenor.vault.network.message.ServerboundRuneAltarSummonMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class RuneAltarScreen extends CanvasContainerScreen<RuneAltarContainer> {

    /**
     * Window size in canvas pixels; the other positions below are offsets inside this window.
     */
    private static final int WINDOW_WIDTH = 236;
    private static final int WINDOW_HEIGHT = 168;
    private static final int TITLE_Y = 7;
    private static final int TITLE_RGB = 0x3F3F3F;

    private static final int STATS_Y = 20;
    private static final int HEADER_Y = 34;

    private static final int TILES_Y = 46;
    private static final int TILE_HEIGHT = 26;
    /**
     * The fury bar frame and fill are drawn from BAR_X, while the tiles, ticks and gold line are
     * drawn from STRIP_X; the fill's fraction is taken against STRIP_WIDTH.
     */
    private static final int BAR_X = 38;
    private static final int BAR_Y = 72;
    private static final int STRIP_X = 53;
    private static final int STRIP_WIDTH = 130;
    private static final int CHANNEL_Y = 80;
    /**
     * Every present strength gets at least this width, so a single rune still has room for its 16
     * px icon and count text.
     */
    private static final int MIN_TILE_WIDTH = 22;

    private static final int CRATE_Y = 98;
    private static final int LINE_OVERHANG = 2;
    private static final float UNLIT_TICK_ALPHA = 0.6f;

    private static final int SEALED_X = 8;
    private static final int SEALED_Y = 120;
    private static final int SEALED_TILE = 18;
    private static final int SEALED_PITCH = 20;
    private static final int SEALED_COLUMNS = 7;
    /**
     * The sealed panel shows 7 columns by 2 rows at a 20 px pitch, which makes a 140 by 40 clip
     * area, with a 2 px scroll track to its right.
     */
    private static final int SEALED_VISIBLE_ROWS = 2;
    private static final int SCROLL_TRACK_WIDTH = 2;
    private static final float SCROLL_TRACK_ALPHA = 0.35f;
    private static final String SEALED_AREA_ID = "rune_altar:sealed_area";
    private static final float SEALED_BOB_PIXELS = 1f;
    private static final double SEALED_BOB_SPEED = 0.003;

    private static final int BUTTON_WIDTH = 70;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_X = 158;
    private static final int BUTTON_Y = 142;

    /**
     * fitHeight adds this twice, 80 px in all, so the screen is sized with room for the boss drawn
     * behind the window.
     */
    private static final int LOOM_HEAD_ROOM = 40;
    private static final int LOOM_FEET_ABOVE_WINDOW_BOTTOM = 24;
    private static final int LOOM_HEAD_ABOVE_WINDOW = 64;
    private static final int LOOM_SCREEN_MARGIN = 6;
    private static final float LOOM_MIN_SCALE = 14f;
    private static final float LOOM_MAX_SCALE = 120f;
    private static final float BREATHE_SHARE = 0.015f;
    private static final float BREATHE_SPEED = 0.0025f;

    private static final int LINE_RGB = 0xFFD23F;
    private static final int DIM_RGB = 0x000000;
    private static final float DIM_ALPHA = 0.45f;
    private static final int GRAY_RGB = 0xAAAAAA;
    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int GOLD_RGB = 0xFFAA00;
    private static final int RED_RGB = 0xFF5555;

    private static final String SUMMON_ID = "rune_altar:summon";
    private static final String STRIP_ID = "rune_altar:strip";

    /**
     * One decimal place: a ratio of 1.1667 is shown as "1.2".
     */
    private static final DecimalFormat MULTIPLIER_FORMAT = new DecimalFormat("0.0");

    /**
     * x is the tile's offset from the strip's left edge and width is its span, both in pixels;
     * fury is its count times the strength's fury per rune.
     */
    private record Tile(VaultRuneBossConfig.Strength strength, int count, float x, float width) {
        int fury() {
            return count * strength.getFury();
        }
    }

    private final CanvasClickTwice clickTwice;
    private final OptionsWidgets widgets;

    /**
     * Indices into hoard.getSealed() whose runes are fed, not the runes themselves; they are
     * filtered against the current list size wherever they are read.
     */
    private final List<Integer> fedSealed = new ArrayList<>();

    /** NaN until the first draw places the gold line at the minimum fury. */
    private float lineX = Float.NaN;
    /** Strip fury the line was last placed for. */
    private int lastStripFury = -1;
    /**
     * First visible row of the sealed panel; it is set again each frame to lie between 0 and the
     * last row that can be scrolled to.
     */
    private int sealedRowOffset;
    /** How many sealed runes the panel knew about last frame; a new one is fed by default. */
    private int knownSealedCount;

    /**
     * Cached entity for the boss preview, reused while the fight's boss type equals
     * loomingBossType.
     */
    private @Nullable LivingEntity loomingBoss;
    private @Nullable ResourceLocation loomingBossType;

    public RuneAltarScreen(RuneAltarContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, WINDOW_WIDTH, WINDOW_HEIGHT);

        this.clickTwice = new CanvasClickTwice(this.input, SUMMON_ID);
        this.widgets = new OptionsWidgets(this.canvas, this.input);
    }

    @Override
    protected int fitWidth() {
        return CanvasStationFrame.fitWidth(WINDOW_WIDTH, 0);
    }

    @Override
    protected int fitHeight() {
        // The station frame's fitted height for the window, plus LOOM_HEAD_ROOM above and below.
        return CanvasStationFrame.fitHeight(WINDOW_HEIGHT) + 2 * LOOM_HEAD_ROOM;
    }

    @Override
    protected void m_7856_() {
        // f_97735_ comes from the station frame using this screen's fitted width, so the
        // horizontal placement follows fitWidth.
        super.m_7856_();
        // The station frame picks the left edge; the window is centred vertically.
        this.f_97735_ = CanvasStationFrame.windowLeft(this.f_96543_, this.fitWidth());
        this.f_97736_ = (this.f_96544_ - WINDOW_HEIGHT) / 2;
    }

    /**
     * Takes the first rune boss objective of the client's active vault; it is empty when no vault
     * is active or the vault has no such objective.
     */
    private Optional<RuneBossObjective> objective() {
        return ClientVaults.getActive()
                .flatMap(vault -> vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class).stream().findFirst());
    }

    private Optional<RuneBossFight> fight() {
        // Finds the fight bound to this altar's block position, so each altar shows its own fight.
        return objective().flatMap(obj -> obj.get(RuneBossObjective.FIGHTS).getFightAt(this.f_97732_.getPos()));
    }

    /**
     * Each present strength gets a minimum width; the spare width is shared out by fury.
     */
    private List<Tile> tiles(RuneHoard hoard) {
        // Only strengths with at least one rune get a tile, kept in config order. totalFury is the
        // fury of those tile runes alone, without sealed runes.
        List<VaultRuneBossConfig.Strength> present = new ArrayList<>();
        int totalFury = 0;
        for (VaultRuneBossConfig.Strength strength : ModConfigs.RUNE_BOSS.getStrengths()) {
            int count = hoard.count(strength.getKey());
            if (count > 0) {
                present.add(strength);
                totalFury += count * strength.getFury();
            }
        }

        List<Tile> tiles = new ArrayList<>();
        // Worked example: strength A has 3 runes at 2 fury (6) and B has 1 rune at 10 fury (10),
        // so totalFury is 16. spare is 130 - 44 = 86, A gets 22 + 86*6/16 = 54.25 and B gets 22 +
        // 86*10/16 = 75.75, and together they fill 130 px.
        float spare = Math.max(0, STRIP_WIDTH - MIN_TILE_WIDTH * present.size());
        float x = 0;
        for (VaultRuneBossConfig.Strength strength : present) {
            int count = hoard.count(strength.getKey());
            // The guard keeps a zero total from dividing; then each tile stays at the minimum
            // width.
            float width = MIN_TILE_WIDTH + (totalFury <= 0 ? 0
                    : spare * count * strength.getFury() / totalFury);
            tiles.add(new Tile(strength, count, x, width));
            x += width;
        }
        return tiles;
    }

    /**
     * Total fury of every tile rune, which is what would go in if the line sat at the strip's end.
     */
    private static int stripFury(List<Tile> tiles) {
        return tiles.stream().mapToInt(Tile::fury).sum();
    }

    /** Whole runes of that strength left of the gold line. */
    private static int fedCount(Tile tile, float lineX) {
        // A line at or past the tile's right edge feeds all of its runes, and one at or before its
        // left edge feeds none. Example: a tile at x 0 with width 54.25 and 3 runes, with the line
        // at 30, gives 30/54.25*3 = 1.66, which rounds to 2.
        if (lineX >= tile.x() + tile.width()) return tile.count();
        if (lineX <= tile.x()) return 0;
        return Math.round((lineX - tile.x()) / tile.width() * tile.count());
    }

    /** Snaps the line to the nearest whole-rune boundary inside its tile. */
    private static float snappedLine(List<Tile> tiles, float lineX) {
        // Only a line strictly inside a tile is moved. Continuing the example, a line at 30 snaps
        // to 0 + 2/3*54.25 = 36.17; lines on or outside every tile edge go through m_14036_ with
        // bounds 0 and the strip end.
        for (Tile tile : tiles) {
            if (lineX <= tile.x() || lineX >= tile.x() + tile.width()) continue;
            return tile.x() + (float) fedCount(tile, lineX) / tile.count() * tile.width();
        }
        return Mth.m_14036_(lineX, 0, tiles.isEmpty() ? 0 : tiles.get(tiles.size() - 1).x()
                + tiles.get(tiles.size() - 1).width());
    }

    /** Smallest line position whose whole runes reach the given fury. */
    private static float lineForFury(List<Tile> tiles, int fury) {
        // Walks the tiles in order, adding up fury until the tile that reaches the target; inside
        // it, the rune count is rounded up so the whole runes left of the returned position meet
        // the target.
        int reached = 0;
        for (Tile tile : tiles) {
            if (reached + tile.fury() >= fury) {
                // Example with tiles A (3 runes at 2 fury, width 54.25) and B: a target of 4 gives
                // need = ceil(4/2) = 2 and a position of 2/3*54.25 = 36.17. A target of 9 passes
                // A's 6 and needs ceil(3/10) = 1 rune of B, giving 54.25 + 75.75 = 130.
                int need = (int) Math.ceil((fury - reached) / (double) tile.strength().getFury());
                return tile.x() + (float) need / tile.count() * tile.width();
            }
            reached += tile.fury();
        }
        // A target above the strip's total fury puts the line at the strip's end; with no tiles,
        // at 0.
        return tiles.isEmpty() ? 0 : tiles.get(tiles.size() - 1).x() + tiles.get(tiles.size() - 1).width();
    }

    /**
     * Unlike lineForFury, this maps fury to a position without rounding to whole runes: with
     * furyPerTier 5 and tile A from above, fury 5 falls at 5/6*54.25 = 45.2. That is where a tier
     * tick is drawn, which can sit inside a rune.
     */
    private static float xForFury(List<Tile> tiles, int fury) {
        int reached = 0;
        for (Tile tile : tiles) {
            if (reached + tile.fury() >= fury) {
                return tile.x() + (float) (fury - reached) / tile.fury() * tile.width();
            }
            reached += tile.fury();
        }
        return tiles.isEmpty() ? 0 : tiles.get(tiles.size() - 1).x() + tiles.get(tiles.size() - 1).width();
    }

    private int fedFury(List<Tile> tiles, RuneHoard hoard) {
        int fury = 0;
        // Uses the raw lineX; fedCount rounds it the same way snappedLine does, so the fury
        // matches the drawn line.
        for (Tile tile : tiles) fury += fedCount(tile, this.lineX) * tile.strength().getFury();

        // Fed sealed runes add fury only when the config says so.
        if (ModConfigs.RUNE_BOSS.doSealedRunesAddFury()) {
            List<RuneHoard.SealedRune> sealed = hoard.getSealed();
            for (int index : this.fedSealed) {
                // Indices past the current sealed list are skipped, and a sealed rune whose
                // strength key is not in the config adds 0.
                if (index < sealed.size()) {
                    fury += ModConfigs.RUNE_BOSS.getStrength(sealed.get(index).strengthKey())
                            .map(VaultRuneBossConfig.Strength::getFury).orElse(0);
                }
            }
        }
        return fury;
    }

    @Override
    protected void drawWindow(long now) {
        // Called before anything else is drawn or hit-tested each frame.
        this.clickTwice.disarmWhenLeft();

        this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0, 0, WINDOW_WIDTH, WINDOW_HEIGHT);

        Optional<RuneBossObjective> objective = objective();
        Optional<RuneBossFight> fight = fight();
        // Without an objective or a fight for this altar, only the background and the title are
        // drawn, and no hit areas are registered.
        if (objective.isEmpty() || fight.isEmpty()) {
            this.canvas.text("Rune Altar", 8, TITLE_Y, TITLE_RGB, false);
            return;
        }
        RuneHoard hoard = objective.get().getHoard();
        // New sealed runes are marked as fed before the fury is totalled, so they count from the
        // first frame they appear.
        feedNewSealedByDefault(hoard);

        RuneBossFight altarFight = fight.get();
        int minimum = altarFight.getMinimumFury();
        List<Tile> tiles = tiles(hoard);
        int stripFury = stripFury(tiles);

        // The gold line starts at the minimum fury and resets whenever the strip's total fury changes.
        if (Float.isNaN(this.lineX) || stripFury != this.lastStripFury) {
            this.lineX = lineForFury(tiles, minimum);
            this.lastStripFury = stripFury;
        }

        int fed = fedFury(tiles, hoard);
        // The tier size depends on the active vault, which is passed as null when none is active,
        // and on the fight's minimum fury.
        int furyPerTier = RuneBossObjective.furyPerTier(ClientVaults.getActive().orElse(null), minimum);
        int tier = RuneBossFight.crateTierOf(fed, furyPerTier);
        VaultRuneBossConfig config = ModConfigs.RUNE_BOSS;
        double scalingFury = RuneBossFight.scalingFuryForCrateTier(tier);
        // The fed fury becomes a crate tier, that tier becomes a scaling fury, and the scaling
        // fury chooses the named fury tier shown in the stats row.
        VaultRuneBossConfig.FuryTier furyTier = config.getFuryTier(scalingFury);

        this.canvas.text("Rune Altar", 8, TITLE_Y, TITLE_RGB, false);
        this.canvas.textRight(altarFight.getBossName(), WINDOW_WIDTH - 8, TITLE_Y, TITLE_RGB, false);

        drawStats(config, scalingFury, furyTier);
        drawHeader(hoard, furyPerTier);
        drawStrip(tiles, stripFury, furyPerTier, fed, tier);
        drawSealed(hoard);
        drawSummon(tiles, hoard, fed, minimum, tier);
    }

    private void drawStats(VaultRuneBossConfig config, double scalingFury, VaultRuneBossConfig.FuryTier furyTier) {
        double minimumScalingFury = config.getMinimumFury();
        // Both values are ratios to a summon at the config's minimum fury. Example: with a minimum
        // of 10, a scaling fury of 20 and 2% damage per fury, health is 20/10 = 2.0 and damage is
        // (1 + 0.4)/(1 + 0.2) = 1.1667, shown as "1.2".
        double health = scalingFury / minimumScalingFury;
        double damage = (1 + config.getDamagePercentPerFury() / 100.0 * scalingFury)
                / (1 + config.getDamagePercentPerFury() / 100.0 * minimumScalingFury);

        float x = 8;
        String healthText = "Health x" + MULTIPLIER_FORMAT.format(health);
        this.canvas.text(healthText, x, STATS_Y, RED_RGB, true);
        // The damage text starts 10 px after the measured health text, so longer numbers push it
        // right instead of overlapping it.
        x += this.canvas.textWidth(healthText) + 10;
        String damageText = "Damage x" + MULTIPLIER_FORMAT.format(damage);
        this.canvas.text(damageText, x, STATS_Y, GOLD_RGB, true);

        this.canvas.textRight(furyTier.getName(), WINDOW_WIDTH - 8, STATS_Y, furyTier.getRgb(), true);

        // One hit box spans the whole stats row, so the tooltip shows anywhere along the row.
        this.input.hit(this.canvas, "rune_altar:stats", 8, STATS_Y - 2, WINDOW_WIDTH - 16, 12)
                .tooltip(() -> List.of(
                        new TextComponent("Boss health and damage compared to a Tier 1 summon."),
                        new TextComponent("Health grows by the same share with every crate tier."),
                        new TextComponent("Fury tier " + furyTier.getName() + ": the boss looks angrier and its "
                                + "attacks hit faster and wider.")));
    }

    private void drawHeader(RuneHoard hoard, int furyPerTier) {
        // This total comes from the hoard and the config, not from the tiles, so it can differ
        // from the strip's fury.
        int total = hoard.fury(ModConfigs.RUNE_BOSS);
        this.canvas.text("Rune Hoard", BAR_X, HEADER_Y, 0x3F3F3F, false);
        this.canvas.textRight(total + " Fury", 198, HEADER_Y, 0x3F3F3F, false);

        this.input.hit(this.canvas, "rune_altar:header", BAR_X, HEADER_Y - 2, 160, 11)
                .tooltip(() -> List.of(
                        new TextComponent("Every rune your party picked up."),
                        new TextComponent("Left of the gold line goes in, the rest crumbles."),
                        new TextComponent("One crate tier per " + furyPerTier + " Fury.")));
    }

    private void drawStrip(List<Tile> tiles, int stripFury, int furyPerTier, int fed, int tier) {
        // Everything drawn here uses the snapped line, while lineX itself keeps the raw dragged
        // position.
        float line = snappedLine(tiles, this.lineX);
        float stripEnd = stripEnd(tiles);

        for (Tile tile : tiles) {
            float tileX = STRIP_X + tile.x();
            this.canvas.fill(tileX + 1, TILES_Y, tile.width() - 2, TILE_HEIGHT - 1,
                    tile.strength().getRgb(), 0.22f);

            ItemStack icon = FuryRuneItem.create(tile.strength().getKey(), ItemStack.f_41583_);
            this.canvas.item(icon, tileX + tile.width() / 2 - 8, TILES_Y + 1, 16);

            int fedHere = fedCount(tile, this.lineX);
            // A tile cut by the line shows its fed and crumbling counts: 3 runes with 2 fed gives
            // "x2 | x1", and a tile wholly on one side gives "x3".
            String countText = fedHere <= 0 || fedHere >= tile.count()
                    ? "x" + tile.count()
                    : "x" + fedHere + " | " + "x" + (tile.count() - fedHere);
            this.canvas.textCentered(countText, tileX + tile.width() / 2f, TILES_Y + 17, WHITE_RGB, true);

            this.input.hit(this.canvas, "rune_altar:tile:" + tile.strength().getKey(),
                            tileX, TILES_Y, tile.width(), TILE_HEIGHT)
                    .tooltip(() -> List.of(icon.m_41786_(),
                            new TextComponent(tile.count() + " runes \u00b7 " + tile.fury() + " Fury")));
        }

        // Dim everything right of the line: those runes crumble.
        if (line < stripEnd) {
            // Covers from the snapped line to the strip's end, across every tile to its right.
            this.canvas.fill(STRIP_X + line, TILES_Y, stripEnd - line, TILE_HEIGHT - 1, DIM_RGB, DIM_ALPHA);
        }

        // Tick marks sit at every crate tier boundary the strip reaches.
        FuryBar.drawFrame(this::blitFuryBar, BAR_X, BAR_Y);
        // The fill fraction is the line's share of STRIP_WIDTH.
        FuryBar.drawFill(this::blitFuryBar, BAR_X, BAR_Y, 0f, line / STRIP_WIDTH);
        // One tick is drawn for each multiple of furyPerTier up to the strip's total fury. A tick
        // is lit by the fed total, which includes sealed fury, so ticks right of the line can be
        // lit.
        for (int mark = 1; mark * furyPerTier <= stripFury; mark++) {
            float markX = STRIP_X + xForFury(tiles, mark * furyPerTier);
            boolean lit = fed >= mark * furyPerTier;
            this.canvas.fill(markX, CHANNEL_Y, 1, 10, lit ? LINE_RGB : GRAY_RGB, lit ? 1f : UNLIT_TICK_ALPHA);
        }

        // The gold line spans the tiles down through the tick channel.
        this.canvas.fill(STRIP_X + line - 1, TILES_Y - LINE_OVERHANG, 2,
                CHANNEL_Y + 10 - TILES_Y + 2 * LINE_OVERHANG, LINE_RGB, 1f);

        // Rides the gold line, kept within the strip.
        ItemStack crate = new ItemStack(ModBlocks.VAULT_CRATE_RUNE_BOSS);
        // The 16 px crate centres on the line but is held between x 53 and 167, so it stays over
        // the strip at both ends.
        float crateX = Mth.m_14036_(STRIP_X + line - 8, STRIP_X, STRIP_X + STRIP_WIDTH - 16);
        this.canvas.item(crate, crateX, CRATE_Y, 16);
        // Tiers below 1 are shown as T0 in red; the summon button does not check the tier.
        this.canvas.textRight("T" + Math.max(0, tier), crateX + 17, CRATE_Y + 9, tier >= 1 ? WHITE_RGB : RED_RGB, true);

        // The hit box runs 4 px beyond the strip on each side and from 4 px above the tiles down
        // past the crate, so the line can be grabbed anywhere in that band.
        OptionsInput.Hit stripHit = this.input.hit(this.canvas, STRIP_ID, STRIP_X - 4, TILES_Y - 4,
                STRIP_WIDTH + 8, CRATE_Y - TILES_Y + 20);
        // Press and drag both move the line, using the tiles laid out this frame.
        stripHit.onDown(() -> moveLine(tiles))
                .onDrag(() -> moveLine(tiles))
                .tooltip(() -> List.of(
                        new TextComponent("Crate Tier " + Math.max(0, tier)),
                        new TextComponent(fed + " Fury goes in").m_130938_(style -> style.m_178520_(GOLD_RGB)),
                        new TextComponent((stripFury - (fed - sealedFury())) + " Fury crumbles")
                                .m_130938_(style -> style.m_178520_(GRAY_RGB)),
                        new TextComponent("Drag the gold line to choose")));
    }

    private void blitFuryBar(float x, float y, int fromX, int fromY, int width, int height) {
        // Matches the callback shape that FuryBar's draw methods take and forwards each region of
        // FuryBar.TEXTURE to the canvas.
        this.canvas.textureRegion(FuryBar.TEXTURE, x, y, fromX, fromY, width, height, 200, 50);
    }

    private static float stripEnd(List<Tile> tiles) {
        // Right edge of the last tile, or 0 with no tiles.
        return tiles.isEmpty() ? 0 : tiles.get(tiles.size() - 1).x() + tiles.get(tiles.size() - 1).width();
    }

    /** Fury added by the fed sealed runes, if the config counts them. */
    private int sealedFury() {
        // Looks up the hoard through the objective again, so the strip tooltip's lambda can work
        // out the sealed share whenever it runs; with no objective it gives 0.
        return objective().map(obj -> {
            List<RuneHoard.SealedRune> sealed = obj.getHoard().getSealed();
            int fury = 0;
            if (!ModConfigs.RUNE_BOSS.doSealedRunesAddFury()) return fury;
            for (int index : this.fedSealed) {
                if (index < sealed.size()) {
                    fury += ModConfigs.RUNE_BOSS.getStrength(sealed.get(index).strengthKey())
                            .map(VaultRuneBossConfig.Strength::getFury).orElse(0);
                }
            }
            return fury;
        }).orElse(0);
    }

    private void moveLine(List<Tile> tiles) {
        // Subtracting f_97735_ and STRIP_X puts the mouse x in the same strip-local units as
        // Tile.x.
        float local = (float) this.input.mouseX() - this.f_97735_ - STRIP_X;
        // The raw value is stored unsnapped, and drawing and counting round it to whole runes.
        this.lineX = Mth.m_14036_(local, 0, stripEnd(tiles));
    }

    private void drawSealed(RuneHoard hoard) {
        List<RuneHoard.SealedRune> sealed = hoard.getSealed();
        if (sealed.isEmpty()) return;

        // Ceiling division: 9 runes fill 2 rows, and 15 runes fill 3 rows, which allows one row of
        // scrolling.
        int rows = (sealed.size() + SEALED_COLUMNS - 1) / SEALED_COLUMNS;
        int maxOffset = Math.max(0, rows - SEALED_VISIBLE_ROWS);
        // The offset is held in range again each frame because the hoard can shrink while it is
        // scrolled.
        this.sealedRowOffset = Mth.m_14045_(this.sealedRowOffset, 0, maxOffset);

        float areaWidth = SEALED_COLUMNS * SEALED_PITCH;
        float areaHeight = SEALED_VISIBLE_ROWS * SEALED_PITCH;
        // A wheel step subtracts the direction, so a positive direction moves toward the first
        // row.
        this.input.hit(this.canvas, SEALED_AREA_ID, SEALED_X, SEALED_Y, areaWidth, areaHeight)
                .onWheel(direction -> this.sealedRowOffset =
                        Mth.m_14045_(this.sealedRowOffset - direction, 0, maxOffset));

        this.canvas.pushClip(SEALED_X, SEALED_Y, areaWidth, areaHeight);
        for (int index = 0; index < sealed.size(); index++) {
            // Runes in rows above the offset or below the two visible rows are skipped, and the
            // clip hides any that would draw past the area.
            int row = index / SEALED_COLUMNS - this.sealedRowOffset;
            if (row < 0 || row >= SEALED_VISIBLE_ROWS) continue;

            RuneHoard.SealedRune rune = sealed.get(index);
            boolean fed = this.fedSealed.contains(index);
            // The click lambda needs an effectively final copy, because the loop variable changes.
            int sealedIndex = index;
            float x = SEALED_X + index % SEALED_COLUMNS * SEALED_PITCH;
            float y = SEALED_Y + row * SEALED_PITCH;
            // The index shifts each rune's phase so the icons bob up and down by 1 px out of step
            // with each other.
            float bob = (float) Math.sin(this.input.now() * SEALED_BOB_SPEED + index) * SEALED_BOB_PIXELS;
            this.canvas.item(rune.item(), x + 1, y + 1 + bob, 16, fed ? IconLook.NORMAL : IconLook.GREYSCALE);

            OptionsInput.Hit hit = this.input.hit(this.canvas, "rune_altar:sealed:" + index, x, y, SEALED_TILE, SEALED_TILE)
                    .onClick(() -> toggleSealed(sealedIndex))
                    .onWheel(direction -> this.sealedRowOffset =
                            Mth.m_14045_(this.sealedRowOffset - direction, 0, maxOffset))
                    .tooltip(() -> List.of(new TextComponent(fed
                            ? "Goes in: the crate gets this item"
                            : "Click to feed this Sealed Rune")));
            this.hoverTooltips.showItem(hit.id(), rune.item());
        }
        this.canvas.popClip();

        if (maxOffset > 0) {
            // The thumb's share of the track is visible rows over total rows: with 3 rows it is
            // 40*2/3 = 26.67 px, and it moves over the remaining 13.33 px as the offset goes from
            // 0 to maxOffset.
            float thumbHeight = areaHeight * SEALED_VISIBLE_ROWS / rows;
            float thumbY = SEALED_Y + (areaHeight - thumbHeight) * this.sealedRowOffset / maxOffset;
            this.canvas.fill(SEALED_X + areaWidth, SEALED_Y, SCROLL_TRACK_WIDTH, areaHeight, DIM_RGB, SCROLL_TRACK_ALPHA);
            this.canvas.fill(SEALED_X + areaWidth, thumbY, SCROLL_TRACK_WIDTH, thumbHeight, GRAY_RGB, 1f);
        }
    }

    /** Marks sealed runes that appeared since the last frame as fed. */
    private void feedNewSealedByDefault(RuneHoard hoard) {
        int size = hoard.getSealed().size();
        // Example: if the list shrinks from 5 to 2, indices 2 to 4 are dropped, the loop below
        // does not run, and the known count becomes 2.
        if (size < this.knownSealedCount) {
            // The hoard shrank; forget indices that no longer point anywhere.
            this.fedSealed.removeIf(index -> index >= size);
        }
        // Only indices at or past last frame's count are new: going from 3 to 5 adds 3 and 4.
        // Runes the player unfed earlier stay unfed.
        for (int index = this.knownSealedCount; index < size; index++) {
            if (!this.fedSealed.contains(index)) this.fedSealed.add(index);
        }
        this.knownSealedCount = size;
    }

    private void toggleSealed(int index) {
        if (this.fedSealed.contains(index)) {
            // The cast makes this remove the Integer value, not the element at that position in
            // the list.
            this.fedSealed.remove((Integer) index);
        } else {
            this.fedSealed.add(index);
        }
        OptionsWidgets.playHover();
    }

    private void drawSummon(List<Tile> tiles, RuneHoard hoard, int fed, int minimum, int tier) {
        // The button is enabled by fury alone: the fed total, sealed fury included, must reach the
        // fight's minimum.
        boolean enough = fed >= minimum;
        boolean armed = this.clickTwice.isArmed(SUMMON_ID);

        this.widgets.button(SUMMON_ID, armed ? "Click again" : "Summon", BUTTON_X, BUTTON_Y,
                        BUTTON_WIDTH, BUTTON_HEIGHT)
                .tint(VaultButtonTint.CONFIRM)
                .disabled(!enough)
                .color(armed ? VaultButtons.armedLabelRgb() : -1)
                .onClick(() -> {
                    // The summon is only sent when armOrConfirm returns true; the first click only
                    // arms the button.
                    if (this.clickTwice.armOrConfirm(SUMMON_ID)) summon(tiles, hoard);
                })
                .tooltip(() -> enough
                        ? List.of(
                                new TextComponent("Summon the boss at Crate Tier " + tier),
                                new TextComponent(CanvasClickTwice.hint(armed, "summon")))
                        : List.of(new TextComponent("Needs " + minimum + " Fury")
                                .m_130938_(style -> style.m_178520_(RED_RGB))))
                .draw();
    }

    private void summon(List<Tile> tiles, RuneHoard hoard) {
        // Insertion order follows the tiles, so strengths are sent in config order, and every
        // present strength gets an entry even when none of its runes are fed.
        Map<String, Integer> fedCounts = new LinkedHashMap<>();
        for (Tile tile : tiles) fedCounts.put(tile.strength().getKey(), fedCount(tile, this.lineX));

        List<Integer> sealedIndices = new ArrayList<>();
        for (int index : this.fedSealed) {
            // Indices are checked against the current sealed list before sending.
            if (index < hoard.getSealed().size()) sealedIndices.add(index);
        }
        // Sends the chosen counts and indices; nothing else on the screen changes here.
        ServerboundRuneAltarSummonMessage.send(this.f_97732_.f_38840_, fedCounts, sealedIndices);
    }

    @Override
    protected void drawBehindWindow(PoseStack poseStack, long now) {
        Optional<RuneBossFight> fight = fight();
        // The boss is not drawn without a fight or when the fight has no boss type.
        if (fight.isEmpty() || fight.get().getBossType() == null) return;

        LivingEntity boss = this.loomingBoss(fight.get().getBossType());
        if (boss == null) return;

        // Example: with f_97736_ at 100, feetY is 100 + 168 - 24 = 244 and headY is max(6, 36) =
        // 36. A boss 2 high then gets a scale of 208/2 = 104, which lies inside the 14 to 120
        // bounds.
        float centreX = this.f_97735_ + WINDOW_WIDTH / 2f;
        float feetY = this.f_97736_ + WINDOW_HEIGHT - LOOM_FEET_ABOVE_WINDOW_BOTTOM;
        float headY = Math.max(LOOM_SCREEN_MARGIN, this.f_97736_ - LOOM_HEAD_ABOVE_WINDOW);
        // Dividing by at least 1 keeps a boss with near-zero height from giving a huge or infinite
        // scale before the bounds are applied.
        float scale = Mth.m_14036_((feetY - headY) / Math.max(1f, boss.m_20206_()),
                LOOM_MIN_SCALE, LOOM_MAX_SCALE);

        // Stretches the boss vertically by up to 1.5% either way, over a slow sine driven by the
        // frame time.
        float breathe = 1 + BREATHE_SHARE * (float) Math.sin(now * BREATHE_SPEED);

        poseStack.m_85836_();
        poseStack.m_85837_(centreX, feetY, 0);
        poseStack.m_85841_(1, breathe, 1);
        // The boss faces the mouse, measured from the window's centre column and the midpoint
        // between head and feet, with offsets held to ±120 and ±60.
        int lookX = (int) (this.input.mouseX() - centreX);
        int lookY = (int) (this.input.mouseY() - (headY + feetY) / 2f);
        UIHelper.drawFacingEntity(boss, poseStack,
                Mth.m_14045_(lookX, -120, 120),
                Mth.m_14045_(lookY, -60, 60),
                scale);
        poseStack.m_85849_();

        RenderSystem.m_69421_(256, Minecraft.f_91002_);
    }

    private @Nullable LivingEntity loomingBoss(ResourceLocation type) {
        // The cached entity is reused only when the requested type equals the cached type.
        if (this.loomingBoss != null && type.equals(this.loomingBossType)) return this.loomingBoss;

        EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(type);
        // Returns null when the registry has no entry for the type or f_91073_ is null.
        if (entityType == null || Minecraft.m_91087_().f_91073_ == null) return null;

        Entity created = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
        // A type that does not create a LivingEntity is not cached, so the lookup runs again on
        // the next frame.
        if (!(created instanceof LivingEntity living)) return null;

        this.loomingBoss = living;
        this.loomingBossType = type;
        return living;
    }
}
