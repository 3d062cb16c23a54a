/*
 * Draws the player's health either as ModernVitals' bar or as vanilla hearts borrowed from Forge's
 * health element, with an absorption row above the hearts when absorption is present. The hearts
 * path pins Forge's left_height, translates the pose so the hearts land under the absorption row,
 * and restores the counter afterwards. width and height repeat the same row maths so the editor
 * box matches what is drawn. heartsHeight and vanillaRowsTaken are package-visible.
 */
package selnenor.vault.client.hud.piece.modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.modern.ModernHud;
import selnenor.vault.client.render.hud.modern.ModernVitals;
import selnenor.vault.init.ModOptions;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.ForgeIngameGui;

/** The health row, as hearts or as the bar. */
final class HealthPiece implements HudPiece
{
    private static final Component TITLE = new TextComponent("Health");

    private static final HudSpot HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_LEFT, -91f, -30f);

    private static final int HEART_SIZE = 9;
    private static final int HEARTS_PER_ROW = 10;
    private static final int FULL_ROW_HEIGHT = 10;
    private static final int SMALLEST_ROW_HEIGHT = 3;
    private static final int HEART_SPACING = 8;
    private static final int ABSORPTION_ROW_HEIGHT = 10;
    private static final int ABSORPTION_TEXT_GAP = 2;
    private static final int ABSORPTION_TEXT_RGB = 0xFFFFE36C;
    private static final int ABSORPTION_BORDER_RGB = 0xFF000000;

    @Override public String id()
    {
        return "health";
    }

    @Override public Component title()
    {
        return TITLE;
    }

    @Override public HudGroup group()
    {
        return HudGroup.PLAYER;
    }

    @Override public HudSpot homeSpot()
    {
        return HOME;
    }

    private static boolean showsBar()
    {
        return ModOptions.PLAYER_HEALTH_BAR.getValue();
    }

    @Override public int width()
    {
        // The bar is a fixed 83 × 10, the same box as the mana bar.
        if (showsBar())
            return 83;
        // A row of hearts, plus the absorption count beside it when there is one.
        Player player = VaultHudPlayer.get();
        String absorption = player == null ? "" : absorptionText(player.m_6103_());
        // A full heart row is 10 × 8 + 1 = 81 pixels. With 25 absorption the text is "12.5", so
        // the width grows to 81 + 3 + that text's font width.
        return HEARTS_PER_ROW * HEART_SPACING + 1 + (absorption.isEmpty() ? 0
            : 3 + Minecraft.m_91087_().f_91062_.m_92895_(absorption));
    }

    /** The hearts, plus the absorption row beneath when there is absorption. */
    @Override public int height()
    {
        if (showsBar())
            return 10;
        Player player = VaultHudPlayer.get();
        // With no player only one heart's height is reserved. For example, 40 max health with some
        // absorption gives 19 + 10 = 29.
        return player == null ? HEART_SIZE : heartsHeight(player) + absorptionRowHeight(player);
    }

    private static int absorptionRowHeight(Player player)
    {
        return player.m_6103_() > 0 ? ABSORPTION_ROW_HEIGHT : 0;
    }

    /** Rows the hearts are spread across. */
    private static int heartRows(Player player)
    {
        // Uses the larger of max and current health, turns it into hearts per ten-heart row,
        // rounds up and keeps at least one row. So 20 health gives 1 row, 40 gives 2 and 41 gives
        // 3.
        return Math.max(1, Mth.m_14167_(Math.max((float) player.m_21133_(Attributes.f_22276_), player.m_21223_()) / 2f / HEARTS_PER_ROW));
    }

    /** Rows tighten as they multiply, down to the smallest height. */
    private static int rowHeight(int rows)
    {
        // One row gives 11 (10 - (-1)), two rows give 10, five rows give 7, and ten or more rows
        // bottom out at 3, since 10 - 8 = 2 is lifted to 3.
        return Math.max(FULL_ROW_HEIGHT - (rows - 2), SMALLEST_ROW_HEIGHT);
    }

    /** The hearts block: every row but one takes its row height, then one heart. */
    static int heartsHeight(Player player)
    {
        int rows = heartRows(player);
        // Two rows at 10 pixels give 1 × 10 + 9 = 19. A single row is just 9, because its row
        // height is multiplied by zero.
        return (rows - 1) * rowHeight(rows) + HEART_SIZE;
    }

    /** The height the hearts and the absorption row take up. */
    static int vanillaRowsTaken(Player player)
    {
        int rows = heartRows(player);
        int rowHeight = rowHeight(rows);
        // The extra term tops a squeezed stack back up to a full row: 3 rows at 9 give 27 + 1 =
        // 28, and 1 row at 11 gives 11 - 1 = 10. Absorption then adds 10 more when present.
        return rows * rowHeight + (rowHeight != FULL_ROW_HEIGHT ? FULL_ROW_HEIGHT - rowHeight : 0) + absorptionRowHeight(player);
    }

    @Override public boolean appliesNow()
    {
        return ModernPieces.drawsSurvivalElements();
    }

    @Override public List<OptionEntry> lookOptions()
    {
        return List.of(
            OptionBindings.cycle(ModOptions.PLAYER_HEALTH_BAR, ModernPieces.TAB, "", "Look", "",
                List.of(
                    CycleEntry.Choice.of(false, "Hearts"),
                    CycleEntry.Choice.of(true, "Health Bar"))),
            OptionBindings.cycle(ModOptions.HUD_VITALS_NUMBERS, ModernPieces.TAB, "", "Numbers", "", ModernPieces.NUMBER_SIZES)
                .shownWhen(HealthPiece::showsBar));
    }

    @Override public void render(HudPieceContext context)
    {
        Player player = VaultHudPlayer.get();
        // Both looks need live health values, so nothing is drawn without a player, even while
        // editing.
        if (player == null)
            return;
        if (showsBar())
        {
            ModernVitals.drawHealthBar(context.poseStack(), player, 0, 0,
                context.nowMs(), ModOptions.HUD_VITALS_NUMBERS.getValue());
            return;
        }
        ForgeIngameGui gui = ModernPieces.gui();
        PoseStack poseStack = context.poseStack();
        int absorptionRow = absorptionRowHeight(player);
        int baseline = gui.left_height;
        // Pin left_height for this draw so the hearts land at the piece's spot, then restore it.
        gui.left_height = 29 + FULL_ROW_HEIGHT;
        poseStack.m_85836_();
        // Maps the row start (centre - 91) to x 0. It also moves the bottom row down so that, with
        // extra rows stacking upward, the top row begins at y = absorptionRow. For example, 2 rows
        // with absorption put the bottom row at 10 + 19 - 9 = 20 and the upper row at 10.
        poseStack.m_85837_(-(context.screenWidth() / 2 - 91), -(context.screenHeight() - 39) + absorptionRow + heartsHeight(player) - HEART_SIZE, 0);
        ForgeIngameGui.PLAYER_HEALTH_ELEMENT.render(gui, poseStack, context.partialTicks(), context.screenWidth(), context.screenHeight());
        poseStack.m_85849_();
        gui.left_height = baseline;
        // Drawn after the pop, at the piece origin, so the absorption row takes y 0 to 10 above
        // the hearts.
        if (absorptionRow > 0)
            drawAbsorptionRow(poseStack, player.m_6103_());
    }

    /** Up to one row of absorption hearts over their containers, with the count beside them past that. */
    private static void drawAbsorptionRow(PoseStack poseStack, float absorption)
    {
        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        ModernHud.whiteShaderColour();
        RenderSystem.m_157456_(0, GuiComponent.f_93098_);
        // absorption / 2 is the amount in hearts: 7 points give 3.5, drawn as 3 full icons and one
        // half.
        float halves = absorption / 2f;
        int full = Mth.m_14143_(Math.min(halves, HEARTS_PER_ROW));
        // A half icon is added only while the row still has room. So 30 points give 10 full
        // hearts, no half, and the rest is shown by the count.
        boolean half = halves > full && full < HEARTS_PER_ROW;
        for (int i = 0; i < full + (half ? 1 : 0); i++)
        {
            boolean lastIsHalf = half && i == full;
            int heartX = i * HEART_SPACING;
            // Each slot draws the empty container first and the absorbing heart over it, and the
            // last slot uses the half sprite when lastIsHalf is set.
            GuiComponent.m_93133_(poseStack, heartX, 0, Gui.HeartType.CONTAINER.m_168734_(false, false), 0, HEART_SIZE, HEART_SIZE, 256, 256);
            GuiComponent.m_93133_(poseStack, heartX, 0, Gui.HeartType.ABSORBING.m_168734_(lastIsHalf, false), 0, HEART_SIZE, HEART_SIZE, 256, 256);
        }
        String text = absorptionText(absorption);
        if (!text.isEmpty())
        {
            // The text starts 2 pixels past the 81-pixel row, at x 83, and one pixel down.
            int textX = HEARTS_PER_ROW * HEART_SPACING + 1 + ABSORPTION_TEXT_GAP;
            FontHelper.drawStringWithBorder(poseStack, text, textX, 1, ABSORPTION_TEXT_RGB, ABSORPTION_BORDER_RGB);
        }
    }

    /** Empty below a full row of absorption hearts, then the count in whole hearts or tenths. */
    private static String absorptionText(float absorption)
    {
        float halves = absorption / 2f;
        // Below ten hearts the icons show everything, so no count is drawn. For example, 19 points
        // is 9.5 hearts and gives an empty string.
        if (halves < HEARTS_PER_ROW)
            return "";
        int heartCount = Mth.m_14143_(halves);
        // Whole values print bare, "10" for 20 points. Otherwise the value has one decimal in the
        // root locale, so the separator is always a dot, "12.5" for 25.
        return Mth.m_14033_(halves, heartCount) ? Integer.toString(heartCount) : String.format(Locale.ROOT, "%.1f", halves);
    }
}
