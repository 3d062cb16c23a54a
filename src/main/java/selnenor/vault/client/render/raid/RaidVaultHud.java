/*
 * Draws the raid's top-of-screen HUD and, while a key is held, a larger info panel beneath it.
 * render reads the objective's hud tag and counters and draws the frame and its two-part progress
 * bar through drawFrame. It then stacks centred text lines downward from y 37, each drawn line
 * advancing y. The final y goes to ScreenCard and also becomes the top of the panel. drawTab first
 * measures every section in unscaled pixels so it can shrink the whole panel to fit the window. It
 * then draws in passes inside one pushed pose: filled rectangles, then atlas textures and items,
 * then all text into a single buffer flushed at the end.
 */
package selnenor.vault.client.render.raid;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.ScreenCard;
import selnenor.vault.client.gui.screen.summary.EndScreenStats;
import selnenor.vault.client.render.hud.HudCenteredText;
import selnenor.vault.client.render.hud.InventoryHudHelper;
import selnenor.vault.core.vault.objective.raid.RaidHoardKind;
import selnenor.vault.core.vault.objective.raid.RaidPhase;
import selnenor.vault.core.vault.objective.raid.RaidVaultObjective;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Holds only static drawing helpers; the private constructor keeps it from being instantiated.
 */
@OnlyIn(Dist.CLIENT)
public final class RaidVaultHud {

    /**
     * The frame texture is 200 by 50. The blits in drawFrame read the frame from its top 26 rows
     * and the progress-bar art from the strip starting at row 28.
     */
    private static final ResourceLocation FRAME = VaultMod.id("textures/gui/challenge/raid/hud.png");
    private static final int TEXTURE_WIDTH = 200;
    private static final int TEXTURE_HEIGHT = 50;
    private static final int FRAME_LEFT = -80;

    /**
     * The bar sits BAR_TOP below TOP, with BAR_LEFT pixels of left cap before its 130-pixel fill
     * area.
     */
    public static final int TOP = 8;
    private static final int BAR_LEFT = 15;
    private static final int BAR_WIDTH = 130;
    private static final int BAR_TOP = 8;
    private static final int BAR_HEIGHT = 10;

    /**
     * Text lines under the frame are drawn at 0.6 scale and spaced LINE_STEP apart.
     */
    private static final float TEXT_SCALE = 0.6F;
    private static final int LINE_STEP = 7;

    private static final int ICON_SIZE = 8;
    private static final int ICON_GAP = 3;

    private static final int TAB_WIDTH = 216;
    private static final int TAB_PADDING = 5;
    private static final int TAB_GAP = 6;
    private static final int TAB_HEADER = 9;

    /**
     * Cells are 20 pixels with 8 between them, so cells advance 28 across and 30 down, leaving 10
     * pixels under each cell for its count.
     */
    private static final int CELL_SIZE = 20;
    private static final int CELL_ICON_SIZE = 16;
    private static final int CELL_GAP = 8;
    private static final int CELL_STEP = CELL_SIZE + CELL_GAP;
    private static final int CELL_ROW_HEIGHT = CELL_SIZE + 10;
    private static final int PORTRAIT_BACKGROUND = 0xFF1C1210;
    private static final int PORTRAIT_FRAME_RGB = 0x8A5A3C;
    private static final int CHAMPION_FRAME_RGB = 0xE0B040;
    private static final int CHAMPION_BADGE_SIZE = 9;

    /**
     * A pact entry takes a 7-pixel name row, plus 6 per wrapped description line, plus a 3-pixel
     * gap, with text indented 11 pixels past its icon.
     */
    private static final int PACT_TEXT_INDENT = 11;
    private static final int PACT_NAME_ROW = 7;
    private static final int PACT_TEXT_ROW = 6;
    private static final int PACT_ENTRY_GAP = 3;
    private static final int RULE_GAP = 4;
    private static final int RULE_DROP = 3;
    private static final float RULE_ALPHA = 0.45F;
    private static final int TAB_SCREEN_MARGIN = 4;
    private static final float TAB_HEADER_SCALE = 0.7F;
    private static final float TAB_SMALL_SCALE = 0.6F;

    private static final int TAB_BACKGROUND = 0xC0100808;
    private static final int HORDE_RGB = 0xFFAA66;
    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0x9A9A9A;
    private static final int GOLD = 0xFFD34E;
    private static final int GREEN = 0x7BE36B;
    private static final int RED = 0xFF5544;
    private static final int ALIVE_RGB = 0xFF8A7A;
    private static final int COMING_RGB = 0xD0D0D0;
    private static final int WARLORD_BAR_WIDTH = 80;
    /**
     * Bounty seconds at or below 10 turn red, and seconds are turned into ticks at 20 per second
     * before formatting.
     */
    private static final int BOUNTY_WARNING_SECONDS = 10;
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Milliseconds per unit of input to the alive-segment pulse.
     */
    private static final float PULSE_SPEED = 180F;

    private RaidVaultHud() {
    }

    /**
     * Returns true on every path, including when the objective has no hud tag, in which case
     * nothing is drawn.
     */
    public static boolean render(
            RaidVaultObjective raid, PoseStack poseStack, Window window, float partialTicks) {
        CompoundTag hud = raid.getHud().orElse(null);
        if (hud == null) {
            return true;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        RaidPhase phase = raid.getPhase();
        int wave = raid.getOr(RaidVaultObjective.WAVE, 1);
        int cleared = raid.getOr(RaidVaultObjective.CLEARED, 0);
        // Roster is raised to at least 1, so the share divisions below never divide by zero.
        int roster = Math.max(1, raid.getOr(RaidVaultObjective.ROSTER, 0));
        int killed = raid.getOr(RaidVaultObjective.KILLED, 0);
        int alive = raid.getOr(RaidVaultObjective.ALIVE, 0);
        int coming = raid.getOr(RaidVaultObjective.COMING, 0);

        // During a wave the bar shows killed and alive as fractions of the roster. Outside a wave
        // it is full once any wave is cleared, and otherwise empty; HORN always shows it empty.
        // Example: roster 40, killed 10 and alive 12 give 0.25 and 0.3.
        boolean fighting = phase == RaidPhase.WAVE;
        float killedShare = fighting
                ? Mth.m_14036_((float) killed / roster, 0F, 1F)
                : (cleared > 0 && phase != RaidPhase.HORN ? 1F : 0F);
        // The alive share is given bounds of 0 and whatever part of the bar killedShare leaves.
        float aliveShare = fighting
                ? Mth.m_14036_((float) alive / roster, 0F, 1F - killedShare)
                : 0F;

        drawFrame(poseStack, killedShare, aliveShare);

        var buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        // Phases not listed here, including WAVE and HORN, show the current wave number.
        String label = switch (phase) {
            case PAYOUT -> "Cash Out!";
            case DONE -> "Raid over";
            case BREAK -> cleared == 0 ? "The raid begins" : "Wave " + cleared + " cleared";
            case CLEARED -> "Wave " + cleared + " cleared";
            default -> "Wave " + wave;
        };
        HudCenteredText.draw(poseStack, font, buffer, coloured(label, WHITE), 0F, 21.2F, TEXT_SCALE);

        float y = 37F;

        // In BREAK, the status offers cashing out once cleared reaches this line value, and
        // otherwise asks for a pact for the coming wave.
        int line = hud.m_128451_("line");

        // Phases without a status yield null and add no row, so y only advances for lines actually
        // drawn.
        Component status = switch (phase) {
            case WAVE -> waveStatus(alive, coming);
            case BREAK -> cleared >= line
                    ? coloured("Cash Out or push on", GOLD)
                    : coloured("Pick a pact for wave " + wave, WHITE);
            case CLEARED -> coloured("Cleared! ", GREEN)
                    .m_7220_(coloured(hud.m_128461_("last_banked_text"), GOLD));
            case PAYOUT -> coloured("The Hoard hits the pads", GOLD);
            case DONE -> coloured("Step into the portal to leave", GOLD);
            case HORN -> coloured("The gates open", RED);
            default -> null;
        };
        if (status != null) {
            HudCenteredText.draw(poseStack, font, buffer, status, 0F, y, TEXT_SCALE);
            y += LINE_STEP;
        }

        String warlordName = hud.m_128461_("warlord");
        boolean beforeWave = phase == RaidPhase.BREAK || phase == RaidPhase.HORN;
        // Before a wave starts, a two-line warning appears when the coming wave equals
        // next_warlord_wave.
        if (beforeWave && wave == hud.m_128451_("next_warlord_wave")) {
            HudCenteredText.draw(poseStack, font, buffer,
                    coloured(warlordName + " comes this wave", RED), 0F, y, TEXT_SCALE);
            y += LINE_STEP;
            HudCenteredText.draw(poseStack, font, buffer,
                    coloured("Kill him within " + hud.m_128451_("warlord_bounty_seconds") + " s for his bounty", GREY),
                    0F, y, TEXT_SCALE);
            y += LINE_STEP;
        }

        // Bounty state: 1 = warlord coming, 2 = bounty lost, above 2 = seconds left plus 2
        int bounty = raid.getOr(RaidVaultObjective.WARLORD_BOUNTY, 0);
        if (fighting && bounty == 1) {
            HudCenteredText.draw(poseStack, font, buffer,
                    coloured(warlordName + " is coming", RED), 0F, y, TEXT_SCALE);
            y += LINE_STEP;
        }
        // A non-zero permille value shows the warlord's name and bar; the name row and the 3-pixel
        // bar each advance y by only 5.
        int warlord = raid.getOr(RaidVaultObjective.WARLORD_PERMILLE, 0);
        if (warlord > 0 && fighting) {
            HudCenteredText.draw(poseStack, font, buffer, coloured(warlordName, RED), 0F, y, TEXT_SCALE);
            y += LINE_STEP - 2;
            buffer.m_109911_();
            // The fill maps 1..1000 onto 0..80 pixels: 1000 gives 80, 500 gives round(39.96) = 40,
            // and 1 gives an empty bar.
            int filled = Math.round(WARLORD_BAR_WIDTH * (warlord - 1) / 999F);
            GuiComponent.m_93172_(poseStack, -WARLORD_BAR_WIDTH / 2, Math.round(y),
                    WARLORD_BAR_WIDTH / 2, Math.round(y) + 3, 0x99000000);
            GuiComponent.m_93172_(poseStack, -WARLORD_BAR_WIDTH / 2, Math.round(y),
                    -WARLORD_BAR_WIDTH / 2 + filled, Math.round(y) + 3, 0xFFE03A2E);
            y += LINE_STEP - 2;
            if (bounty == 2) {
                HudCenteredText.draw(poseStack, font, buffer, coloured("Bounty lost", GREY), 0F, y, TEXT_SCALE);
                y += LINE_STEP;
            } else if (bounty > 2) {
                // Example: bounty 12 means 10 seconds left, which is passed as 200 ticks and drawn
                // red; 13 would give 11 seconds in gold.
                int seconds = bounty - 2;
                HudCenteredText.draw(poseStack, font, buffer,
                        coloured("Bounty ", GREY)
                                .m_7220_(coloured(UIHelper.formatTimeString((long) seconds * TICKS_PER_SECOND),
                                        seconds <= BOUNTY_WARNING_SECONDS ? RED : GOLD)), 0F, y, TEXT_SCALE);
                y += LINE_STEP;
            }
        }
        buffer.m_109911_();

        // The final y marks the bottom of the stacked lines; it is handed to ScreenCard and reused
        // as the top of the info panel.
        ScreenCard.keepClearBelowTopHud(poseStack, y);

        // The panel draws only while minecraft.f_91080_ is null and showRaidInfo's m_90857_ is
        // true. List type ids 10 and 8 select compound and string tags, matching the m_128728_ and
        // m_128778_ reads in drawTab and hordeStatLines.
        if (minecraft.f_91080_ == null && ModKeybinds.showRaidInfo.m_90857_()) {
            var horde = hud.m_128437_("horde", 10);
            Component warlordNote = coloured(warlordName + ": wave " + hud.m_128451_("next_warlord_wave"), RED);
            // The warlord note rides on the horde header. Glory defaults to 100, which makes every
            // hoard bonus zero, so none is shown.
            Tab tab = new Tab(hud.m_128437_("hoard", 10),
                    hud.m_128437_("boons", 10),
                    hud.m_128437_("banes", 10),
                    horde, hud.m_128437_("horde_stats", 8),
                    wave, warlordNote,
                    raid.getOr(RaidVaultObjective.GLORY_PERCENT, 100), true);
            drawTab(poseStack, font, window, tab, y + 2);
        }

        // Resets the shader colour to opaque white so later HUD drawing is not tinted.
        RenderSystem.m_157429_(1F, 1F, 1F, 1F);
        return true;
    }

    /**
     * Draws the frame first, then the killed segment as one blit whose width includes the left
     * cap. The alive segment follows right after it with a pulsing alpha, reading the same texture
     * columns so the two segments join. Example: killedShare 0.5 gives 65 pixels, a first blit 80
     * wide, and the alive part starting at u 80.
     */
    public static void drawFrame(PoseStack poseStack, float killedShare, float aliveShare) {
        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, FRAME);
        RenderSystem.m_157429_(1F, 1F, 1F, 1F);
        GuiComponent.m_93133_(poseStack, FRAME_LEFT, TOP, 0, 0, TEXTURE_WIDTH, 26,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);

        int killedPixels = Math.round(BAR_WIDTH * killedShare);
        int alivePixels = Math.round(BAR_WIDTH * aliveShare);
        GuiComponent.m_93133_(poseStack, FRAME_LEFT, TOP + BAR_TOP, 0, 28,
                BAR_LEFT + killedPixels, BAR_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        if (alivePixels > 0) {
            // Alpha is 0.32 plus 0.16 times GuiMotion.wave of the clock in 180 ms units. The
            // colour is reset to opaque afterwards so later blits are not faded.
            float pulse = 0.32F + 0.16F * GuiMotion.wave(System.currentTimeMillis() / (double) PULSE_SPEED);
            RenderSystem.m_157429_(1F, 1F, 1F, pulse);
            GuiComponent.m_93133_(poseStack, FRAME_LEFT + BAR_LEFT + killedPixels, TOP + BAR_TOP, BAR_LEFT + killedPixels,
                    28, alivePixels, BAR_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
            RenderSystem.m_157429_(1F, 1F, 1F, 1F);
        }
    }

    /**
     * Draws a heading and caller-supplied lines at the same positions and spacing render uses. It
     * reports the bottom to ScreenCard and returns it so a caller can place more below.
     */
    public static float drawHeadLines(PoseStack poseStack, Font font, Component inside, List<Component> lines) {
        var buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        HudCenteredText.draw(poseStack, font, buffer, inside, 0F, 21.2F, TEXT_SCALE);
        float y = 37F;
        for (Component line : lines) {
            HudCenteredText.draw(poseStack, font, buffer, line, 0F, y, TEXT_SCALE);
            y += LINE_STEP;
        }
        buffer.m_109911_();

        ScreenCard.keepClearBelowTopHud(poseStack, y);
        return y;
    }

    /**
     * Builds "N left   A alive   C coming", where N is alive plus coming; for example, 5 and 7
     * give "12 left   5 alive   7 coming".
     */
    public static MutableComponent waveStatus(int alive, int coming) {
        return coloured(String.valueOf(alive + coming), WHITE)
                .m_7220_(coloured(" left   ", GREY))
                .m_7220_(coloured(String.valueOf(alive), ALIVE_RGB))
                .m_7220_(coloured(" alive   ", GREY))
                .m_7220_(coloured(String.valueOf(coming), COMING_RGB))
                .m_7220_(coloured(" coming", GREY));
    }

    /**
     * Carries everything drawTab needs. A null hordeNote drops the right-aligned note and lets the
     * horde rule run the full width. A false showPacts removes the boon and bane section from both
     * layout and drawing.
     */
    public record Tab(
            ListTag hoard, ListTag boons, ListTag banes,
            ListTag horde, ListTag hordeStats,
            int wave, @Nullable Component hordeNote,
            int gloryPercent, boolean showPacts) {
    }

    /**
     * Holds a pact entry with its description already wrapped, so layout height and drawing use
     * the same line count; two wrapped lines give 7 + 12 + 3 = 22.
     */
    public record PactLine(CompoundTag entry, List<FormattedCharSequence> text) {
        int height() {
            return PACT_NAME_ROW + text.size() * PACT_TEXT_ROW + PACT_ENTRY_GAP;
        }
    }

    /**
     * Lays out the panel in unscaled pixels, centred on x 0 and starting at top, then scales it to
     * fit before drawing anything.
     */
    public static void drawTab(PoseStack poseStack, Font font, Window window, Tab tab, float top) {
        ListTag hoard = tab.hoard();
        ListTag horde = tab.horde();

        // Columns are (216 - 6) / 2 = 105 wide. Cells per row are (216 + 8) / 28 = 8, adding one
        // gap because the last cell needs none after it.
        int columnWidth = (TAB_WIDTH - TAB_GAP) / 2;
        int cellsPerRow = Math.max(1, (TAB_WIDTH + CELL_GAP) / CELL_STEP);

        List<PactLine> boonLines = pactLines(font, tab.boons(), columnWidth);
        List<PactLine> baneLines = pactLines(font, tab.banes(), columnWidth);
        List<FormattedCharSequence> statLines = hordeStatLines(font, tab.hordeStats());

        // Row counts round up, so 9 hoard entries need 2 rows. The horde always reserves at least
        // one row, even when empty.
        int hoardRows = (hoard.size() + cellsPerRow - 1) / cellsPerRow;
        int hordeRows = Math.max(1, (horde.size() + cellsPerRow - 1) / cellsPerRow);

        // Sections stack downward from 0. With 9 hoard entries, the cells start at 10 and take 60,
        // so the pact section starts at 76. An empty hoard reserves 10 for its "Nothing yet" line.
        int cellsTop = TAB_HEADER + 1;
        int cellsHeight = hoard.isEmpty() ? 10 : hoardRows * CELL_ROW_HEIGHT;
        int pactTop = cellsTop + cellsHeight + TAB_GAP;
        // Pact height is the taller column, at least 10 so "None yet" fits, plus the header and a
        // gap.
        int pactHeight = tab.showPacts()
                ? TAB_HEADER + Math.max(Math.max(columnHeight(boonLines), columnHeight(baneLines)), 10) + TAB_GAP
                : 0;
        int hordeTop = pactTop + pactHeight;
        int hordeCellsTop = hordeTop + TAB_HEADER + 1;
        int hordeCellsHeight = hordeRows * CELL_ROW_HEIGHT;
        int statTop = hordeCellsTop + hordeCellsHeight;
        int height = statTop + statLines.size() * 6;

        // fit is the largest scale, at most 1, at which the padded panel fits both the height
        // below top and the width from m_85445_ less margins. A width of 200 gives 192 / 226,
        // about 0.85.
        float hudBottom = window.m_85446_() - top - TAB_SCREEN_MARGIN;
        float fit = Math.min(1F, Math.min(hudBottom / (height + TAB_PADDING * 2),
                (window.m_85445_() - TAB_SCREEN_MARGIN * 2F) / (TAB_WIDTH + TAB_PADDING * 2F)));

        int x = -TAB_WIDTH / 2;
        int banesX = x + columnWidth + TAB_GAP;
        int glory = tab.gloryPercent();
        Component hoardTitle = coloured("Hoard", GOLD);
        Component boonsTitle = coloured("Boons", GREEN);
        Component banesTitle = coloured("Banes", RED);
        Component hordeTitle = coloured("Horde of wave " + tab.wave(), HORDE_RGB);
        Component hordeNote = tab.hordeNote();
        // The note's scaled width plus a gap is cut from the horde rule, so the rule stops short
        // of the right-aligned note.
        int noteWidth = hordeNote == null ? 0 : Math.round(font.m_92852_(hordeNote) * TAB_SMALL_SCALE) + RULE_GAP;

        // Every draw below shares this pushed, translated and scaled pose, which is popped at the
        // end of the method.
        poseStack.m_85836_();
        poseStack.m_85837_(0, top, 0);
        poseStack.m_85841_(fit, fit, 1F);
        GuiComponent.m_93172_(poseStack, x - TAB_PADDING, -TAB_PADDING,
                x + TAB_WIDTH + TAB_PADDING, height + TAB_PADDING, TAB_BACKGROUND);

        // The rules take the current matrix directly, so they get the same translation and scale
        // as everything else.
        Matrix4f trackPose = poseStack.m_85850_().m_85861_();
        headerRule(trackPose, font, hoardTitle, x, x + TAB_WIDTH, 0, GOLD);
        if (tab.showPacts()) {
            headerRule(trackPose, font, boonsTitle, x, x + columnWidth, pactTop, GREEN);
            headerRule(trackPose, font, banesTitle, banesX, x + TAB_WIDTH, pactTop, RED);
        }
        headerRule(trackPose, font, hordeTitle, x, x + TAB_WIDTH - noteWidth,
                hordeTop, HORDE_RGB);

        // Portrait frames are filled before any textures, so the art drawn later sits on top of
        // them.
        for (int i = 0; i < horde.size(); i++) {
            drawPortraitFrame(poseStack, horde.m_128728_(i),
                    cellLeft(x, i, cellsPerRow), cellTop(hordeCellsTop, i, cellsPerRow));
        }
        RenderSystem.m_69478_();
        if (tab.showPacts()) {
            drawPactIcons(poseStack, boonLines, x, pactTop + TAB_HEADER);
            drawPactIcons(poseStack, baneLines, banesX, pactTop + TAB_HEADER);
        }
        for (int i = 0; i < horde.size(); i++) {
            drawPortraitArt(poseStack, horde.m_128728_(i),
                    cellLeft(x, i, cellsPerRow), cellTop(hordeCellsTop, i, cellsPerRow));
        }
        for (int i = 0; i < hoard.size(); i++) {
            drawHoardIcon(poseStack, hoard.m_128728_(i),
                    cellLeft(x, i, cellsPerRow), cellTop(cellsTop, i, cellsPerRow));
        }

        // Text is queued last into one buffer so it lies over icons and frames.
        var buffer = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
        for (int i = 0; i < hoard.size(); i++) {
            int count = hoard.m_128728_(i).m_128451_("count");
            // The bonus beside each hoard count is count times (glory / 100 - 1). Glory 150 on 40
            // gives +20; glory 100 or less gives nothing, since only positive bonuses are shown.
            drawCellCount(poseStack, font, buffer, count, Math.round(count * (glory / 100F - 1F)), GOLD,
                    cellLeft(x, i, cellsPerRow), cellTop(cellsTop, i, cellsPerRow));
        }
        drawText(poseStack, font, buffer, hoardTitle, x, 0, TAB_HEADER_SCALE);
        if (hoard.isEmpty()) {
            drawText(poseStack, font, buffer, coloured("Nothing yet", GREY), x, cellsTop,
                    TEXT_SCALE);
        }
        if (tab.showPacts()) {
            drawText(poseStack, font, buffer, boonsTitle, x, pactTop, TAB_HEADER_SCALE);
            drawText(poseStack, font, buffer, banesTitle, banesX, pactTop, TAB_HEADER_SCALE);
            drawPactTexts(poseStack, font, buffer, boonLines, x, pactTop + TAB_HEADER);
            drawPactTexts(poseStack, font, buffer, baneLines, banesX, pactTop + TAB_HEADER);
        }
        drawText(poseStack, font, buffer, hordeTitle, x, hordeTop, TAB_HEADER_SCALE);
        if (hordeNote != null) {
            drawTextRight(poseStack, font, buffer, hordeNote,
                    x + TAB_WIDTH, hordeTop + 1, TEXT_SCALE);
        }
        for (int i = 0; i < horde.size(); i++) {
            CompoundTag entry = horde.m_128728_(i);
            drawCellCount(poseStack, font, buffer, entry.m_128451_("total"), entry.m_128451_("added"), RED,
                    cellLeft(x, i, cellsPerRow), cellTop(hordeCellsTop, i, cellsPerRow));
        }
        for (int i = 0; i < statLines.size(); i++) {
            drawSequence(poseStack, font, buffer, statLines.get(i),
                    x, statTop + i * 6, TEXT_SCALE);
        }
        buffer.m_109911_();
        poseStack.m_85849_();
    }

    /**
     * The rule starts after the title's scaled width plus a gap, and is skipped when no room is
     * left before right.
     */
    private static void headerRule(Matrix4f pose, Font font, Component title,
            int left, int right, int top, int rgb) {
        float fit = left + font.m_92852_(title) * TAB_HEADER_SCALE + RULE_GAP;
        if (right > fit) {
            ScreenDrawHelper.fadedRule(pose, fit, top + RULE_DROP,
                    right - fit, rgb, RULE_ALPHA);
        }
    }

    private static List<PactLine> pactLines(Font font, ListTag entries, int columnWidth) {
        List<PactLine> lines = new ArrayList<>();
        // Wrap width is in unscaled font pixels, so text fills the column after 0.6 scaling: (105
        // - 11) / 0.6 rounds to 157.
        int wrap = Math.round((columnWidth - PACT_TEXT_INDENT) / TEXT_SCALE);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            String text = entry.m_128461_("text");
            // Empty text gives no wrapped lines, so the entry takes only its name row and gap.
            List<FormattedCharSequence> wrapped = text.isEmpty()
                    ? List.of()
                    : font.m_92923_(coloured(text, GREY), wrap);
            lines.add(new PactLine(entry, wrapped));
        }
        return lines;
    }

    private static int columnHeight(List<PactLine> lines) {
        return lines.stream().mapToInt(PactLine::height).sum();
    }

    /**
     * Joins all stats into one red line with grey separators, then wraps it at 216 / 0.6 = 360
     * unscaled pixels so it fits once scaled. No stats means no rows and no extra height.
     */
    private static List<FormattedCharSequence> hordeStatLines(Font font, ListTag stats) {
        if (stats.isEmpty()) {
            return List.of();
        }
        MutableComponent line = new TextComponent("");
        for (int i = 0; i < stats.size(); i++) {
            if (i > 0) {
                line.m_7220_(coloured(",  ", GREY));
            }
            line.m_7220_(coloured(stats.m_128778_(i), RED));
        }
        return font.m_92923_(line, Math.round(TAB_WIDTH / TAB_SMALL_SCALE));
    }

    /**
     * Steps by the same PactLine heights as drawPactTexts, so each icon sits beside its name.
     * Entries whose icon string does not parse get no icon but still take their space.
     */
    private static void drawPactIcons(PoseStack poseStack, List<PactLine> lines, int x, int top) {
        int y = top;
        for (PactLine line : lines) {
            ResourceLocation icon = ResourceLocation.m_135820_(line.entry().m_128461_("icon"));
            if (icon != null) {
                TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, icon)
                        .blit(poseStack, x, y, 0, ICON_SIZE, ICON_SIZE);
            }
            y += line.height();
        }
    }

    private static void drawPactTexts(PoseStack poseStack, Font font, MultiBufferSource buffer,
            List<PactLine> lines, int x, int top) {
        // An empty list shows "None yet" in place of entries.
        if (lines.isEmpty()) {
            drawText(poseStack, font, buffer, coloured("None yet", GREY), x, top + 1, TEXT_SCALE);
            return;
        }
        int textX = x + PACT_TEXT_INDENT;
        int y = top;
        for (PactLine line : lines) {
            CompoundTag entry = line.entry();
            int count = entry.m_128451_("count");
            // A count above 1 prefixes the name, as in "3x ", and the name takes its colour from
            // the entry's rgb value.
            MutableComponent name = count > 1
                    ? coloured(count + "x ", WHITE)
                    : new TextComponent("");
            name.m_7220_(coloured(entry.m_128461_("name"), entry.m_128451_("rgb")));
            drawText(poseStack, font, buffer, name, textX, y + 1, TEXT_SCALE);
            for (int i = 0; i < line.text().size(); i++) {
                drawSequence(poseStack, font, buffer, line.text().get(i),
                        textX, y + PACT_NAME_ROW + i * PACT_TEXT_ROW, TEXT_SCALE);
            }
            y += line.height();
        }
    }

    /**
     * Cells fill row by row: index 9 with 8 per row lands in column 1, row 1, at gridLeft + 28 and
     * gridTop + 30.
     */
    private static int cellLeft(int gridLeft, int index, int cellsPerRow) {
        return gridLeft + (index % cellsPerRow) * CELL_STEP;
    }

    private static int cellTop(int gridTop, int index, int cellsPerRow) {
        return gridTop + (index / cellsPerRow) * CELL_ROW_HEIGHT;
    }

    /**
     * Draws a 1-pixel border, gold for champions, by filling the whole cell and then the inset
     * background.
     */
    private static void drawPortraitFrame(PoseStack poseStack, CompoundTag entry, int left, int top) {
        int rgb = entry.m_128471_("champion") ? CHAMPION_FRAME_RGB : PORTRAIT_FRAME_RGB;
        GuiComponent.m_93172_(poseStack, left, top, left + CELL_SIZE, top + CELL_SIZE, 0xFF000000 | rgb);
        GuiComponent.m_93172_(poseStack, left + 1, top + 1, left + CELL_SIZE - 1,
                top + CELL_SIZE - 1, PORTRAIT_BACKGROUND);
    }

    /**
     * The 16-pixel art is centred in the 20-pixel cell. With a head, a champion badge is drawn
     * small at the top-right corner, poking 2 pixels out. Without a head, a champion gets the
     * badge at full size instead, and other mobs get only the frame.
     */
    private static void drawPortraitArt(PoseStack poseStack, CompoundTag entry, int left, int top) {
        int artLeft = left + (CELL_SIZE - CELL_ICON_SIZE) / 2;
        int artTop = top + (CELL_SIZE - CELL_ICON_SIZE) / 2;
        boolean champion = entry.m_128471_("champion");
        TextureAtlasRegion head = mobHead(entry.m_128461_("entity"));
        TextureAtlasRegion badge = champion ? EndScreenStats.championIcon() : null;
        if (head != null) {
            head.blit(poseStack, artLeft, artTop, 0, CELL_ICON_SIZE, CELL_ICON_SIZE);
            if (badge != null) {
                badge.blit(poseStack, left + CELL_SIZE - CHAMPION_BADGE_SIZE + 2, top - 2, 0,
                        CHAMPION_BADGE_SIZE, CHAMPION_BADGE_SIZE);
            }
        } else if (badge != null) {
            badge.blit(poseStack, artLeft, artTop, 0, CELL_ICON_SIZE, CELL_ICON_SIZE);
        }
    }

    /**
     * Known hoard kinds use a fixed icon; anything else renders the item stack stored under icon.
     */
    private static void drawHoardIcon(PoseStack poseStack, CompoundTag entry, int left, int top) {
        int artLeft = left + (CELL_SIZE - CELL_ICON_SIZE) / 2;
        int artTop = top + (CELL_SIZE - CELL_ICON_SIZE) / 2;
        TextureAtlasRegion icon = hoardTileIcon(entry.m_128461_("kind"));
        if (icon != null) {
            icon.blit(poseStack, artLeft, artTop, 0, CELL_ICON_SIZE, CELL_ICON_SIZE);
        } else {
            InventoryHudHelper.renderScaledGuiItem(poseStack,
                    ItemStack.m_41712_(entry.m_128469_("icon")), artLeft, artTop, false);
        }
    }

    /**
     * Draws the total, plus " +added" in addedRgb when added is positive, centred 2 pixels below
     * the cell. The width is scaled by 0.6 because drawText scales from the left edge.
     */
    private static void drawCellCount(PoseStack poseStack, Font font, MultiBufferSource buffer,
            int total, int added, int addedRgb, int left, int top) {
        MutableComponent text = coloured(TextUtil.compactNumber(total), WHITE);
        if (added > 0) {
            text.m_7220_(coloured(" +" + TextUtil.compactNumber(added), addedRgb));
        }
        float x = left + CELL_SIZE / 2F - font.m_92852_(text) * TEXT_SCALE / 2F;
        drawText(poseStack, font, buffer, text, x, top + CELL_SIZE + 2, TEXT_SCALE);
    }

    /**
     * Returns null for an empty or unparsable id, or when the atlas lookup yields the
     * missing-texture sprite, so callers can fall back.
     */
    @Nullable
    private static TextureAtlasRegion mobHead(String encoded) {
        ResourceLocation entity = ResourceLocation.m_135820_(encoded);
        if (encoded.isEmpty() || entity == null) {
            return null;
        }
        TextureAtlasRegion head =
                TextureAtlasRegion.of(ModTextureAtlases.MOB_HEADS, VaultMod.id("gui/mob_heads/" + entity.m_135827_() + "/" + entity.m_135815_()));
        return MissingTextureAtlasSprite.m_118071_().equals(head.getSprite().m_118413_()) ? null : head;
    }

    /**
     * Returns null for unknown ids and for kinds without an icon here, which sends drawHoardIcon
     * to its item-stack fallback.
     */
    @Nullable
    private static TextureAtlasRegion hoardTileIcon(String encoded) {
        RaidHoardKind kind = RaidHoardKind.fromId(encoded);
        if (kind == null) {
            return null;
        }
        return switch (kind) {
            case WOODEN_CHEST -> ScreenTextures.ICON_WOODEN_CHEST;
            case GILDED_CHEST -> ScreenTextures.ICON_GILDED_CHEST;
            case LIVING_CHEST -> ScreenTextures.ICON_LIVING_CHEST;
            case ORNATE_CHEST -> ScreenTextures.ICON_ORNATE_CHEST;
            case COIN_PILE -> ScreenTextures.ICON_COIN_STACKS;
            default -> null;
        };
    }

    /**
     * Translates to the point before scaling, so the font draws at the origin and the scale does
     * not shift the position; the pose is pushed and popped around each call.
     */
    private static void drawSequence(PoseStack poseStack, Font font, MultiBufferSource buffer,
            FormattedCharSequence text, float x, float y, float scale) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 0);
        poseStack.m_85841_(scale, scale, 1F);
        font.m_92733_(text, 0F, 0F, -1, true, poseStack.m_85850_().m_85861_(), buffer,
                false, 0, 15728880);
        poseStack.m_85849_();
    }

    private static void drawText(PoseStack poseStack, Font font, MultiBufferSource buffer,
            Component text, float x, float y, float scale) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, 0);
        poseStack.m_85841_(scale, scale, 1F);
        font.m_92841_(text, 0F, 0F, -1, true, poseStack.m_85850_().m_85861_(), buffer,
                false, 0, 15728880);
        poseStack.m_85849_();
    }

    /**
     * Right-aligns the text by moving its start left by the scaled text width.
     */
    private static void drawTextRight(PoseStack poseStack, Font font, MultiBufferSource buffer,
            Component text, float right, float y, float scale) {
        drawText(poseStack, font, buffer, text, right - font.m_92852_(text) * scale, y, scale);
    }

    /**
     * Wraps plain text in a component carrying the given RGB colour.
     */
    private static MutableComponent coloured(String text, int rgb) {
        return new TextComponent(text).m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(rgb)));
    }
}
