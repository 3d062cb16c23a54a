/*
 * Holds the values and helpers that the modern HUD pieces in this package share, and registers
 * eight of those pieces with VaultHud. The pieces read TAB, SECTION and the two number-size choice
 * lists when they build their option entries, and XpBarPiece takes VANILLA_ROW_WIDTH as its
 * two-bar width. gui() casts the in-game GUI without checking it. drawsSurvivalElements() checks
 * the type first and also needs f_91072_ to be set.
 */
package selnenor.vault.client.hud.piece.modern;

import selnenor.vault.client.gui.screen.options.OptionsMenuTab;
import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.hud.VaultHud;
import selnenor.vault.client.render.hud.modern.HudNumberSize;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.ForgeIngameGui;

/**
 * Shared values and helpers for the modern HUD pieces, and the place they are registered from.
 */
public final class ModernPieces {
    /**
     * The options tab that the HUD piece options live under.
     */
    static final OptionsMenuTab TAB = OptionsMenuTab.HUD;
    static final String SECTION = "";

    /**
     * Offered in the order Normal, Small, Hidden, so a cycle entry steps through them in that
     * order.
     */
    static final List<CycleEntry.Choice<HudNumberSize>> NUMBER_SIZES = List.of(
            CycleEntry.Choice.of(HudNumberSize.NORMAL, "Normal"),
            CycleEntry.Choice.of(HudNumberSize.SMALL, "Small"),
            CycleEntry.Choice.of(HudNumberSize.HIDDEN, "Hidden")
    );
    /**
     * The level numbers have no Hidden choice, and Small comes first.
     */
    static final List<CycleEntry.Choice<HudNumberSize>> LEVEL_NUMBER_SIZES = List.of(
            CycleEntry.Choice.of(HudNumberSize.SMALL, "Small"),
            CycleEntry.Choice.of(HudNumberSize.NORMAL, "Normal")
    );

    static final int VANILLA_ROW_START = 39;
    /**
     * XpBarPiece uses this as its width in two-bar mode.
     */
    static final int VANILLA_ROW_WIDTH = 81;
    static final int HOTBAR_HALF_WIDTH = 91;

    private ModernPieces() {
    }

    /** Registers every piece. */
    public static void registerAll() {
        // Each piece is registered exactly once here, so calling registerAll twice would register
        // every piece twice.
        VaultHud.register(new HealthPiece());
        VaultHud.register(new ManaPiece());
        VaultHud.register(new ArmourPiece());
        VaultHud.register(new HungerPiece());
        VaultHud.register(new XpBarPiece());
        VaultHud.register(new SecondXpBarPiece());
        VaultHud.register(new AbilitySlotPiece());
        VaultHud.register(new AirBubblesPiece());
    }

    /**
     * How many heart rows the vanilla hearts take for this player.
     */
    public static int vanillaHeartRowsTaken(Player player) {
        // Delegates to HealthPiece so callers outside this package can ask without seeing that
        // class.
        return HealthPiece.vanillaRowsTaken(player);
    }

    static ForgeIngameGui gui() {
        // The cast throws ClassCastException if the current in-game GUI is not a ForgeIngameGui.
        return (ForgeIngameGui) Minecraft.m_91087_().f_91065_;
    }

    static boolean drawsSurvivalElements() {
        Minecraft mc = Minecraft.m_91087_();
        // The pattern match makes this return false rather than throw when the GUI is another
        // type. It also returns false when f_91072_ is null, before shouldDrawSurvivalElements is
        // ever asked.
        return mc.f_91065_ instanceof ForgeIngameGui gui
                && mc.f_91072_ != null && gui.shouldDrawSurvivalElements();
    }
}
