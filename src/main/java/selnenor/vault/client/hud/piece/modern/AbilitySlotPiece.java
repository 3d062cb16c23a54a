/*
 * Places the ability slot in the HUD layout and draws it through ModernAbilitySlot. The side is
 * worked out again on every homeSpot and render call from the current player, so the home spot and
 * the drawn slot always agree. The look option offered here is read back at draw time and passed
 * to the drawer along with the side.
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
import selnenor.vault.client.render.hud.modern.ModernAbilitySlot;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

/**
 * The ability slot beside the hotbar, on either side. Can slide the neighbouring abilities out
 * while the selected ability changes.
 */
final class AbilitySlotPiece implements HudPiece
{
    private static final Component TITLE = new TextComponent("Ability Slot");

    /** Vertical offset from the hotbar. */
    private static final int SLOT_TOP = -23;
    /** The slot to the right of the centred hotbar. */
    private static final HudSpot RIGHT_OF_HOTBAR = HudSpot.aboveHotbar(HudAnchor.TOP_LEFT, 91f, SLOT_TOP);
    /** Mirrored, to the left of the centred hotbar. */
    private static final HudSpot LEFT_OF_HOTBAR = HudSpot.aboveHotbar(HudAnchor.TOP_RIGHT, -91f, SLOT_TOP);
    /**
     * The classic spot is fixed 4 pixels in from the bottom-left corner and 3 up, and unlike the
     * home spot it does not follow the slot side.
     */
    private static final HudSpot CLASSIC = HudSpot.at(HudAnchor.BOTTOM_LEFT, 4f, -3f);

    @Override public String id()
    {
        return "ability_slot";
    }

    @Override public Component title()
    {
        return TITLE;
    }

    @Override public HudGroup group()
    {
        return HudGroup.ABILITIES;
    }

    /** Whether the slot sits on the right of the hotbar; right when there is no player. */
    private static boolean rightHanded()
    {
        Player player = VaultHudPlayer.get();
        // A missing player falls back to the right, so homeSpot and render still have a side to
        // use when no player is present.
        return player == null || ModernAbilitySlot.slotOnRight(player);
    }

    @Override public HudSpot homeSpot()
    {
        return rightHanded() ? RIGHT_OF_HOTBAR : LEFT_OF_HOTBAR;
    }

    @Override public HudSpot classicSpot()
    {
        return CLASSIC;
    }

    @Override public int width()
    {
        // The box is a fixed 29 by 23 pixels on either side, so switching sides moves the piece
        // without changing its footprint.
        return 29;
    }

    @Override public int height()
    {
        return 23;
    }

    @Override public boolean appliesNow()
    {
        // Nothing applies in play until an ability is selected, and conditionLabel gives the
        // editor matching wording.
        return ModernAbilitySlot.hasSelectedAbility();
    }

    @Override public String conditionLabel()
    {
        return "once you have an ability";
    }

    @Override public List<OptionEntry> lookOptions()
    {
        return List.of(OptionBindings.cycle(ModOptions.HUD_ABILITY_PEEK, ModernPieces.TAB, "", "Changing ability", "",
            List.of(
                CycleEntry.Choice.of(true, "Neighbours slide out"),
                CycleEntry.Choice.of(false, "Slot only"))));
    }

    @Override public void render(HudPieceContext context)
    {
        // Draws at the piece origin (0, 0) and recomputes the side on every frame, so a side
        // change shows at once without rebuilding the piece.
        ModernAbilitySlot.draw(context.poseStack(), rightHanded(), 0, 0,
            ModOptions.HUD_ABILITY_PEEK.getValue(), context.editing(), context.nowMs());
    }
}
