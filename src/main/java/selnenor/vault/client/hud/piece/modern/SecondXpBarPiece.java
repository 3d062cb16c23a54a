/*
 * Draws the second 81-by-8 bar, which shows vanilla XP or, when the reputation toggle is on,
 * reputation. The piece removes itself whenever XpBarPiece is in one-bar mode, because that single
 * bar already cycles through all three values. It uses XpBarPiece's visibility test, so both bars
 * appear and vanish together. Rendering passes the player, XpBarPiece.BAR_TOP, the frame timing
 * and both option values straight to ModernXpRow.drawSecondBar.
 */
package selnenor.vault.client.hud.piece.modern;

import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.modern.ModernXpRow;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

/**
 * The second XP bar, showing vanilla XP or reputation. Only offered when the XP bars are not
 * merged into one.
 */
final class SecondXpBarPiece implements HudPiece {
    private static final Component TITLE = new TextComponent("Vanilla XP / Reputation");
    /**
     * The y offset works out as 39 - 61 = -22, the same y offset as XpBarPiece's home spots, so by
     * default the two bars sit on one line.
     */
    private static final HudSpot HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_LEFT, 9, 39 - 61);

    @Override
    public String id() {
        return "xp_second_bar";
    }

    @Override
    public Component title() {
        return TITLE;
    }

    @Override
    public HudGroup group() {
        return HudGroup.PLAYER;
    }

    @Override
    public String description() {
        return "Vanilla XP, or reputation after greed.";
    }

    @Override
    public HudSpot homeSpot() {
        return HOME;
    }

    @Override
    public int width() {
        // This equals ModernPieces.VANILLA_ROW_WIDTH, the width XpBarPiece uses in two-bar mode.
        return 81;
    }

    @Override
    public int height() {
        // Matches XpBarPiece.PIECE_HEIGHT, so both bars take the same vertical space.
        return 8;
    }

    @Override
    public boolean excluded() {
        // The option is read on every call, so switching to one bar drops this piece without any
        // other step.
        return XpBarPiece.oneBar();
    }

    @Override
    public boolean appliesNow() {
        // This is the same test as XpBarPiece.appliesNow, so the second bar never shows while the
        // first is hidden.
        return XpBarPiece.showsExperience();
    }

    @Override
    public List<OptionEntry> lookOptions() {
        // HUD_LEVEL_NUMBERS is also offered by XpBarPiece, so changing Numbers here changes both
        // bars.
        return List.of(
                OptionBindings.toggle(ModOptions.HUD_XP_SECOND_BAR_REPUTATION, ModernPieces.TAB,
                        ModernPieces.SECTION, "Reputation after greed",
                        ""),
                OptionBindings.cycle(ModOptions.HUD_LEVEL_NUMBERS, ModernPieces.TAB, ModernPieces.SECTION,
                        "Numbers", "", ModernPieces.LEVEL_NUMBER_SIZES)
        );
    }

    @Override
    public void render(HudPieceContext context) {
        Player player = VaultHudPlayer.get();

        // With no player, nothing is drawn and no error is raised.
        if (player != null) {
            // x is 0 and y is BAR_TOP, so the bar lands one pixel below the top of the piece, just
            // as in XpBarPiece.
            ModernXpRow.drawSecondBar(context.poseStack(), player,
                    0, XpBarPiece.BAR_TOP, context.nowMs(), context.deltaSeconds(),
                    ModOptions.HUD_LEVEL_NUMBERS.getValue(),
                    ModOptions.HUD_XP_SECOND_BAR_REPUTATION.getValue());
        }
    }
}
