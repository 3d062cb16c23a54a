/*
 * Exposes the mana bar from ModernVitals as a HUD piece with a fixed 83 × 10 box, the same size as
 * the health bar. It has its own classic spot and passes the frame's delta seconds as well as the
 * clock to the drawer.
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
import selnenor.vault.client.render.hud.modern.ModernVitals;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

/** The player's mana bar. */
final class ManaPiece implements HudPiece
{
    private static final Component TITLE = new TextComponent("Mana Bar");

    /** Above the hotbar, right of its centre. */
    private static final HudSpot HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_RIGHT, 91f, -30f);
    /**
     * The classic layout puts the bar 4 pixels in from the bottom-left corner and 28 up,
     * independent of the hotbar.
     */
    private static final HudSpot CLASSIC = HudSpot.at(HudAnchor.BOTTOM_LEFT, 4f, -28f);

    @Override public String id()
    {
        return "mana";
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

    @Override public HudSpot classicSpot()
    {
        return CLASSIC;
    }

    @Override public int width()
    {
        return 83;
    }

    @Override public int height()
    {
        return 10;
    }

    @Override public boolean appliesNow()
    {
        // Shown whenever the survival elements are, with no mana-specific condition, and the piece
        // overrides no conditionLabel.
        return ModernPieces.drawsSurvivalElements();
    }

    @Override public List<OptionEntry> lookOptions()
    {
        // Offers the same NUMBER_SIZES choices as the health bar's Numbers option but stores them
        // in its own HUD_MANA_NUMBERS setting.
        return List.of(OptionBindings.cycle(ModOptions.HUD_MANA_NUMBERS, ModernPieces.TAB, "", "Numbers", "",
            ModernPieces.NUMBER_SIZES));
    }

    @Override public void render(HudPieceContext context)
    {
        Player player = VaultHudPlayer.get();
        // Without a player nothing is drawn, even while editing, because the drawer takes the
        // player.
        if (player != null)
            ModernVitals.drawManaBar(context.poseStack(), player, 0, 0, context.nowMs(), context.deltaSeconds(),
                ModOptions.HUD_MANA_NUMBERS.getValue());
    }
}
