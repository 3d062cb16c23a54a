/*
 * Wraps the armour chip from ModernVitals as a HUD piece whose width follows the live armour value
 * and the show-number option, so the editor box resizes with the chip. Width, appliesNow and
 * render all read armour through the same helper, which treats a missing player as 0.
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

/** The armour chip, optionally with the armour number. */
final class ArmourPiece implements HudPiece
{
    private static final Component TITLE = new TextComponent("Armour");

    /** Above the hotbar, left of its centre. */
    private static final HudSpot HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_RIGHT, -94f, -30f);

    private static final int CHIP_HEIGHT = 9;

    @Override public String id()
    {
        return "armour";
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

    private static int armour()
    {
        Player player = VaultHudPlayer.get();
        // Returning 0 without a player keeps width and appliesNow working when no player is
        // present.
        return player == null ? 0 : player.m_21230_();
    }

    @Override public int width()
    {
        // Recomputed on every call, so the box tracks armour changes and the number toggle with no
        // caching, and render passes this same width to the chip drawer.
        return ModernVitals.armourChipWidth(armour(), ModOptions.HUD_ARMOUR_NUMBER.getValue());
    }

    @Override public int height()
    {
        return CHIP_HEIGHT;
    }

    @Override public boolean appliesNow()
    {
        // Hidden in play at 0 armour, even though render still draws the zero chip while editing.
        return ModernPieces.drawsSurvivalElements() && armour() > 0;
    }

    @Override public String conditionLabel()
    {
        return "when wearing armour";
    }

    @Override public List<OptionEntry> lookOptions()
    {
        return List.of(OptionBindings.toggle(ModOptions.HUD_ARMOUR_NUMBER, ModernPieces.TAB, "",
            "Show the number", ""));
    }

    @Override public void render(HudPieceContext context)
    {
        int armour = armour();
        // Still drawn while editing so the spot isn't empty space to work with.
        if (armour <= 0 && !context.editing())
            return;
        ModernVitals.drawArmourChip(context.poseStack(), armour, width(), 0,
            context.nowMs(), ModOptions.HUD_ARMOUR_NUMBER.getValue());
    }
}
