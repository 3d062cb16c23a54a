/*
 * Draws the vault-level bar. Its title, description, home and classic spots, width and drawing
 * call all switch on the HUD_XP_BARS option. In ONE_BAR mode the piece is 182 wide and uses
 * ModernXpRow.drawOneBar. In TWO_BARS mode it is VANILLA_ROW_WIDTH wide and uses drawVaultBar, and
 * SecondXpBarPiece supplies the other bar. The option is re-read on every query and nothing is
 * cached, so a change shows up the next time any method is called. oneBar, showsExperience and
 * BAR_TOP are package-visible so SecondXpBarPiece can use the same mode, visibility and placement.
 */
package selnenor.vault.client.hud.piece.modern;

import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.modern.HudXpBars;
import selnenor.vault.client.render.hud.modern.ModernXpRow;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

/**
 * The experience bar. It shows the vault level, or a single bar swapping between vault level,
 * XP and reputation.
 */
final class XpBarPiece implements HudPiece {
    /** Top of the bar within the piece. */
    static final int BAR_TOP = 1;
    /**
     * With BAR_TOP at 1, the bar starts one pixel into this 8-pixel-tall piece.
     */
    static final int PIECE_HEIGHT = 8;

    private static final Component ONE_BAR_TITLE = new TextComponent("XP Bar");
    private static final Component VAULT_BAR_TITLE = new TextComponent("Vault Level");

    /**
     * Twice ModernPieces.HOTBAR_HALF_WIDTH: 2 × 91 = 182.
     */
    private static final int ONE_BAR_WIDTH = 182;

    /**
     * The x offset of -91 is minus half of ONE_BAR_WIDTH (182 / 2 = 91).
     */
    private static final HudSpot ONE_BAR_HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_LEFT, -91.0F, -22.0F);
    private static final HudSpot VAULT_BAR_HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_LEFT, -90.0F, -22.0F);
    /**
     * Unlike the home spots, this is built directly from two anchors instead of through
     * aboveHotbar.
     */
    private static final HudSpot VAULT_BAR_CLASSIC = new HudSpot(HudAnchor.BOTTOM, HudAnchor.TOP_LEFT,
            9.0F,
            -55.0F);

    @Override
    public String id() {
        return "xp_bar";
    }

    /**
     * The option is read fresh each time, so every mode-dependent method follows the current
     * setting.
     */
    static boolean oneBar() {
        return ModOptions.HUD_XP_BARS.getValue() == HudXpBars.ONE_BAR;
    }

    @Override
    public Component title() {
        return oneBar() ? ONE_BAR_TITLE : VAULT_BAR_TITLE;
    }

    @Override
    public HudGroup group() {
        return HudGroup.PLAYER;
    }

    @Override
    public String description() {
        // In two-bar mode this returns null instead of text.
        return oneBar() ? "Vault level, vanilla XP and reputation share one bar." : null;
    }

    @Override
    public HudSpot homeSpot() {
        return oneBar() ? ONE_BAR_HOME : VAULT_BAR_HOME;
    }

    @Override
    public HudSpot classicSpot() {
        // The one-bar layout has no classic default.
        return oneBar() ? null : VAULT_BAR_CLASSIC;
    }

    @Override
    public int width() {
        // For example, one-bar mode gives 182 and two-bar mode gives
        // ModernPieces.VANILLA_ROW_WIDTH, which is 81.
        return oneBar() ? ONE_BAR_WIDTH : ModernPieces.VANILLA_ROW_WIDTH;
    }

    @Override
    public int height() {
        return PIECE_HEIGHT;
    }

    static boolean showsExperience() {
        Minecraft mc = Minecraft.m_91087_();
        // This is false when f_91074_ is null, so the check below only needs f_91072_ to be
        // present.
        boolean ridingJumpable = mc.f_91074_ != null && mc.f_91074_.m_108633_();

        // False when f_91072_ is null, when m_105288_ says no, or while ridingJumpable is true.
        // SecondXpBarPiece hides under the same conditions.
        return mc.f_91072_ != null && mc.f_91072_.m_105288_() && !ridingJumpable;
    }

    @Override
    public boolean appliesNow() {
        return showsExperience();
    }

    @Override
    public List<OptionEntry> lookOptions() {
        // The HUD_XP_BARS choice made here is what SecondXpBarPiece.excluded reads through
        // oneBar().
        return List.of(
                OptionBindings.cycle(ModOptions.HUD_XP_BARS, ModernPieces.TAB, ModernPieces.SECTION, "Bars",
                        "One bar shows vault level, vanilla XP and reputation in turn.",
                        List.of(
                                CycleEntry.Choice.of(HudXpBars.ONE_BAR, "One bar that swaps"),
                                CycleEntry.Choice.of(HudXpBars.TWO_BARS, "Two bars")
                        )),
                OptionBindings.cycle(ModOptions.HUD_LEVEL_NUMBERS, ModernPieces.TAB, ModernPieces.SECTION, "Numbers",
                        "", ModernPieces.LEVEL_NUMBER_SIZES),
                OptionBindings.toggle(ModOptions.HUD_XP_ADDON_DECORATIONS, ModernPieces.TAB, ModernPieces.SECTION,
                        "Addon decorations", "Things addons draw on the vault level bar.")
        );
    }

    @Override
    public void render(HudPieceContext context) {
        Player player = VaultHudPlayer.get();

        // Without a player, neither layout is drawn.
        if (player == null) {
            return;
        }

        // Read once and passed to whichever draw call runs, so both layouts follow the same
        // decorations toggle.
        boolean decorations = ModOptions.HUD_XP_ADDON_DECORATIONS.getValue();
        if (oneBar()) {
            // Only the one-bar call is given an explicit width, and it is given ONE_BAR_WIDTH so
            // the drawn bar fills the 182-wide piece.
            ModernXpRow.drawOneBar(context.poseStack(), player, 0, BAR_TOP,
                    ONE_BAR_WIDTH, context.nowMs(), context.deltaSeconds(),
                    ModOptions.HUD_LEVEL_NUMBERS.getValue(), decorations);
        } else {
            ModernXpRow.drawVaultBar(context.poseStack(), player, 0, BAR_TOP,
                    context.nowMs(), context.deltaSeconds(),
                    ModOptions.HUD_LEVEL_NUMBERS.getValue(), decorations);
        }
    }
}
