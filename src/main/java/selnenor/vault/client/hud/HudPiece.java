/*
 * Describes one HUD element to the placement code. The required methods give its identity,
 * grouping, resting spot and unscaled size, render draws it, and the defaults cover everything
 * else. PieceEntry wraps an implementation, multiplies width and height by the scale, works out
 * the screen position and pose-stack transform, then calls render with a context refilled for that
 * frame. A piece is added through VaultHud.register, which checks its id.
 */
package selnenor.vault.client.hud;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A HUD widget that draws itself; the editor reads the remaining methods for
 * its name, icon, group and "show" choices.
 *
 * <p>Add new HUD elements by implementing this interface.
 */
public interface HudPiece {
    /** Stable id - saved with the player's layout, so never reuse or rename it. */
    String id();

    Component title();

    HudGroup group();

    /** Where the element sits unless the player (or the current style) moves it. */
    HudSpot homeSpot();

    /**
     * Unscaled size; PieceEntry multiplies it by the current scale and rounds, never going below
     * one pixel.
     */
    int width();

    int height();

    /**
     * Draws the element. Drawing starts at local (0,0) and the pose stack already
     * carries the element's offset and scale, so a piece must never do its own
     * placement maths. {@link HudPieceContext#show()} tells it what "show" value
     * is in effect, and {@link HudPieceContext#editing()} whether the editor is open.
     */
    void render(HudPieceContext context);

    // - Optional details -

    /** Placement used by the classic layout preset. */
    default @Nullable HudSpot classicSpot() {
        // Null makes PieceEntry fall back to homeSpot even when the classic preset is active.
        return null;
    }

    /** Name of the mod that added this element, or null for a built-in piece. */
    default @Nullable String addedBy() {
        // A non-null value also makes PieceEntry report the piece as coming from an add-on.
        return null;
    }

    default @Nullable String description() {
        return null;
    }

    default ItemStack icon() {
        return ItemStack.f_41583_;
    }

    /** What "show" this element supports. Defaults to always-visible/off. */
    default List<HudShowChoice> showChoices() {
        return HudShowChoice.ALWAYS_OR_OFF;
    }

    default HudShow defaultShow() {
        // Takes the first choice, so showChoices must never be empty; with the default list this
        // gives ALWAYS.
        return showChoices().get(0).show();
    }

    default boolean scalable() {
        return false;
    }

    default float defaultScale() {
        return 1;
    }

    default boolean onlyInVault() {
        return false;
    }

    /** Whether "show" currently applies. */
    default boolean appliesNow() {
        return true;
    }

    default @Nullable String conditionLabel() {
        return null;
    }

    default boolean excluded() {
        return false;
    }

    /**
     * When the element's state last changed, for {@link HudShow#WHEN_CHANGED}.
     * Defaults to "never".
     */
    default double lastChangedMs() {
        return Double.NEGATIVE_INFINITY;
    }

    /** "Look" option rows for this element. */
    default List<OptionEntry> lookOptions() {
        // PieceEntry copies this list once on first use and keeps the copy, so later changes to
        // what a piece returns are not picked up.
        return List.of();
    }

    /** Extra options tab for this element, or null. */
    default @Nullable OptionsMenuTab moreOptionsTab() {
        return null;
    }
}
