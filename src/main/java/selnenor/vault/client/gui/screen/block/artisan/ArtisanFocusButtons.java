/*
 * Lays out and draws the artisan station's focus buttons from a fixed table of gear modifications,
 * split into groups on the left and right, with one or two 20-px buttons per row. draw walks that
 * table and asks the Host for each modification's action state. rowY and the layout column arrays
 * place each button, and drawButton renders it with a shake offset, a disabled look, the
 * legendary-risk mark, armed corners and a material count. Clicks go back to the screen through
 * Host.use or Host.refuse. hitId gives the widgets, the shake effects and the click-twice state
 * the same key for a button.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.canvas.CanvasButtonCount;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModGearModifications;

import java.util.List;

final class ArtisanFocusButtons
{
    /**
     * hitId appends the registry name to this prefix, so each modification gets its own hit id.
     */
    static final String HIT_PREFIX = "artisan:focus:";

    // Alert color/motion for a focus button whose use risks the gear's legendary state.
    private static final int RISK_RGB = 0xFF5555;
    /**
     * drawRiskMark sets the mark's opacity to RISK_GLOW_BASE plus RISK_GLOW_SWING times the wave
     * value.
     */
    private static final float RISK_GLOW_BASE = 0.55f;
    private static final float RISK_GLOW_SWING = 0.45f;

    // A set of button rows on one side (left or right); each row holds one or two focus buttons.
    // Groups on the same side are separated by a wider gap.
    private record Group(boolean left, List<List<GearModification>> rows) {}

    // Left side: reforges and lock; right side: the remaining modifications.
    private static final List<Group> GROUPS = List.of(
            new Group(true, List.of(
                    List.of(ModGearModifications.REFORGE_ALL_MODIFIERS, ModGearModifications.REFORGE_RANDOM_TIER),
                    List.of(ModGearModifications.REFORGE_PREFIXES, ModGearModifications.REFORGE_SUFFIXES),
                    List.of(ModGearModifications.REFORGE_ALL_IMPLICITS, ModGearModifications.REFORGE_BASE_ATTRIBUTES))),
            new Group(true, List.of(List.of(ModGearModifications.LOCK_MODIFIER))),
            new Group(false, List.of(List.of(ModGearModifications.ADD_MODIFIER, ModGearModifications.REMOVE_MODIFIER),
                    List.of(ModGearModifications.IMPROVE_MODIFIER, ModGearModifications.IMPROVE_RARITY),
                    List.of(ModGearModifications.LEGENDARY_AFFIX, ModGearModifications.RESET_POTENTIAL))),
            new Group(false, List.of(List.of(ModGearModifications.MIDAS_TOUCH)))
    );

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final OptionsWidgets widgets;
    private final GreedScreenEffects effects;
    private final CanvasClickTwice clickTwice;

    ArtisanFocusButtons(OptionsCanvas canvas, OptionsInput input, OptionsWidgets widgets, GreedScreenEffects effects, CanvasClickTwice clickTwice)
    {
        this.canvas = canvas;
        this.input = input;
        this.widgets = widgets;
        this.effects = effects;
        this.clickTwice = clickTwice;
    }

    // All focus modifications in grid order (group, then row, then column).
    static List<GearModification> order()
    {
        // Flattens the table in the same group, row, column order that draw visits.
        return GROUPS.stream()
                .flatMap(group -> group.rows().stream())
                .flatMap(List::stream)
                .toList();
    }

    static String hitId(GearModification modification)
    {
        return HIT_PREFIX + modification.getRegistryName();
    }

    // Callbacks into the owning screen.
    interface Host
    {
        ArtisanActionState stateOf(GearModification mod);
        boolean risksLegendary(ArtisanActionState state);
        boolean isAiming(ArtisanActionState state);
        void use(ArtisanActionState state, String id, float stampX, float stampY, boolean risk);
        void refuse(ArtisanActionState state, String id, float stampX, float stampY);
        OptionsInput.Hit tooltipLeft(OptionsInput.Hit hit, ArtisanActionState state, boolean risk);
    }

    /**
     * Each frame, every button's state is fetched fresh from the host, so usability, counts and
     * risk follow the screen's current gear.
     */
    void draw(Host host, long now)
    {
        for (int group = 0; group < GROUPS.size(); group++)
        {
            Group g = GROUPS.get(group);
            int[] columns = g.left() ? ArtisanStationLayout.LEFT_COLUMNS : ArtisanStationLayout.RIGHT_COLUMNS;
            for (int row = 0; row < g.rows().size(); row++)
            {
                float y = rowY(group, row);
                List<GearModification> mods = g.rows().get(row);
                // Left rows start at the first column; right rows are aligned to the last column.
                int firstCol = g.left() ? 0 : columns.length - mods.size();
                for (int c = 0; c < mods.size(); c++)
                {
                    drawButton(host, host.stateOf(mods.get(c)), columns[firstCol + c], y, now);
                }
            }
        }
    }

    private static float rowY(int group, int row)
    {
        // 30-px row pitch plus a 4-px gap after each earlier group on the same side.
        Group g = GROUPS.get(group);
        int priorRows = 0, priorGroups = 0;
        for (int i = 0; i < group; i++)
        {
            if (GROUPS.get(i).left() == g.left())
            {
                priorRows += GROUPS.get(i).rows().size();
                priorGroups++;
            }
        }
        // Only earlier groups on the same side count. For MIDAS_TOUCH (group 3, row 0), group 2
        // adds 3 rows and 1 group, giving 19 + 3*30 + 4 = 113. LOCK_MODIFIER on the left also
        // lands at 113.
        return 19 + (priorRows + row) * 30 + priorGroups * 4;
    }

    private void drawButton(Host host, ArtisanActionState state, float baseX, float y, long now)
    {
        String id = hitId(state.modification());
        // Risk is only computed for usable buttons, so a disabled button never shows the mark or
        // passes risk to use.
        boolean risk = state.usable() && host.risksLegendary(state);
        float shake = effects.shakeOffset(id, now);
        // Only the drawn position shakes; the click stamps, the count and the risk check use
        // baseX, so they stay still during a shake.
        float x = baseX + shake;
        OptionsInput.Hit hit = widgets.button(id, "", x, y, 20f, 20f)
                .disabled(!state.usable())
                .icon(state.material(), IconLook.availableIf(state.usable()))
                .onClick(() -> host.use(state, id, baseX + 2, y + 2, risk))
                .onDisabledClick(() -> host.refuse(state, id, baseX + 10, y - 4))
                .draw();
        // The hit returned by tooltipLeft is not used here.
        host.tooltipLeft(hit, state, risk);
        // Pulsing legendary-risk mark in the top-right corner of the button.
        if (risk)
        {
            // At x + 16 the 3-px-wide triangle covers x+16..x+18, one pixel inside the button's
            // right edge.
            drawRiskMark(x + 20 - 4, y + 1, now);
        }
        // Corner marks while the button is armed for a second click or being aimed at.
        if (clickTwice.isArmed(id) || host.isAiming(state))
        {
            clickTwice.drawCorners(canvas, id,
                    x, y, 20f, 20f);
        }
        drawCount(state, baseX + 10, y + 20 + 1);
    }

    // Small red corner triangle with an opacity wave.
    private void drawRiskMark(float x, float y, long now)
    {
        // The wave phase advances by a full 2π every 900 ms of now.
        float alpha = RISK_GLOW_BASE + RISK_GLOW_SWING * GuiMotion.wave((now / 900d) * Math.PI * 2);
        // Rows 3, 2 and 1 px wide, each shifted one pixel right, form a triangle hugging the
        // top-right corner.
        canvas.fill(x, y, 3, 1, RISK_RGB, alpha);
        canvas.fill(x + 1, y + 1, 2, 1, RISK_RGB, alpha);
        canvas.fill(x + 2, y + 2, 1, 1, RISK_RGB, alpha);
    }

    // Material count centered under the button.
    private void drawCount(ArtisanActionState state, float centerX, float y)
    {
        CanvasButtonCount.draw(canvas, input, countPulseKey(state.key()), state.count(), centerX, y);
    }

    // Keyed by the action state's key, not the button id.
    static String countPulseKey(String actionKey)
    {
        // Because the key comes from the action state, the count's pulse follows that state rather
        // than the button's hit id.
        return "artisan:count:" + actionKey;
    }
}
