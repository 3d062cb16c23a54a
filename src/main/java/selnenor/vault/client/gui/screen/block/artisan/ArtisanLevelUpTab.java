/*
 * Draws the artisan station's level-up tab: a "Lvl from → Lvl to" caption above a green button
 * whose enabled state, label and tooltip all come from one UniqueLevelUp.Check taken from the Host
 * at the start of each drawTab call. The Host owns the state: it supplies the check, reports
 * whether an operation is already running, performs the level-up on click and limits where the
 * tooltip may reach. A click on the disabled button does not reach the Host; it shakes the button
 * and, when the check carries an error, pops that text above it.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.gear.modification.UniqueLevelUp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;

final class ArtisanLevelUpTab {

    /**
     * Widget id shared by the button, the hover query and the shake effect, so all three must use
     * the same string to refer to one button.
     */
    static final String BUTTON_ID = "artisan:level_up";

    private static final int DARK_RGB = 0x3F3F3F;
    private static final int NEW_LEVEL_RGB = 0x2F7F2F;
    private static final int RED_RGB = 0xFF5555;

    private static final String ARROW = " \u2192 ";

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final OptionsWidgets widgets;
    private final GreedScreenEffects effects;
    private final Host host;

    /**
     * Built once per tab instance and reused as the button's label icon on every frame.
     */
    private final ItemStack shardIcon = UniqueLevelUp.shardStack();

    ArtisanLevelUpTab(
        OptionsCanvas canvas,
        OptionsInput input,
        OptionsWidgets widgets,
        GreedScreenEffects effects,
        Host host
    ) {
        this.canvas = canvas;
        this.input = input;
        this.widgets = widgets;
        this.effects = effects;
        this.host = host;
    }

    boolean isButtonHovered() {
        return this.input.isHovered(BUTTON_ID);
    }

    /**
     * Reads the check once so the caption, button state, label and tooltip drawn in one frame all
     * agree.
     */
    void drawTab(long now) {
        UniqueLevelUp.Check check = this.host.check();

        // Allowed shows old and new level, gear present but not allowed shows only the current
        // level, and no gear draws no caption at all.
        if (check.allowed()) {
            this.centred(List.of(
                run("Lvl " + check.fromLevel(), DARK_RGB),
                run(ARROW, DARK_RGB),
                run("Lvl " + check.toLevel(), NEW_LEVEL_RGB)
            ), ArtisanStationLayout.INVENTORY_LABEL_Y - 84);
        } else if (check.hasGear()) {
            this.centred(List.of(run("Lvl " + check.fromLevel(), DARK_RGB)), ArtisanStationLayout.INVENTORY_LABEL_Y - 84);
        }

        // Enabled only when the check is usable and the Host is not busy; in every other case
        // clicks are routed to refuse instead of levelUp.
        boolean usable = check.usable() && !this.host.busy();
        String label = check.allowed() ? "Level up to " + check.toLevel() + "!" : "Level Up";
        // The shake offset moves only X, and the same shifted X feeds the click's start point, so
        // the level-up effect starts where the button was actually drawn.
        float shake = this.effects.shakeOffset(BUTTON_ID, now);
        float buttonX = ArtisanStationLayout.SEAL_BUTTON_X + shake;

        OptionsInput.Hit hit = this.widgets.button(
                BUTTON_ID,
                label,
                buttonX,
                ArtisanStationLayout.SEAL_BUTTON_Y,
                ArtisanStationLayout.SEAL_BUTTON_WIDTH,
                ArtisanStationLayout.BUTTON
            )
            .green()
            .disabled(!usable)
            .labelIcon(this.shardIcon)
            .onDisabledClick(() -> this.refuse(check, this.input.now()))
            .onClick(() -> this.host.levelUp(
                buttonX + ArtisanStationLayout.SEAL_BUTTON_WIDTH / 2.0F - 8.0F,
                (float) (ArtisanStationLayout.SEAL_BUTTON_Y + 2)
            ))
            .draw();

        // The tooltip is placed left of and above the cursor, kept within the Host's maximum
        // bottom Y, and its lines are built by a supplier that captures this frame's check.
        hit.tooltipLeftOfCursorAbove(this.host.tooltipMaxBottomScreenY()).tooltip(() -> this.buttonTooltip(check));
    }

    /**
     * Always shakes; the red pop appears only when the check has an error, centred on the content
     * area at X 8 + 80 = 88, four pixels above the button at Y 97.
     */
    private void refuse(UniqueLevelUp.Check check, long now) {
        this.effects.shake(BUTTON_ID,now);
        Component reason = check.error();
        if (reason != null) {
            this.effects.pop(
                reason.getString(),
                (float) (ArtisanStationLayout.CONTENT_X + ArtisanStationLayout.CONTENT_WIDTH / 2),
                 (float) (ArtisanStationLayout.SEAL_BUTTON_Y - 4),
                RED_RGB,
                1.0F,
                1.0F,
                12.0F,
                ArtisanStationMotion.REFUSE_POP_MS,
                now
            );
        }
    }

    /**
     * Three fixed lines are always shown; cost lines follow only when the level-up is allowed, and
     * any error is appended last.
     */
    private List<Component> buttonTooltip(UniqueLevelUp.Check check) {
        List<Component> lines = new ArrayList<Component>();
        lines.add(new TextComponent("Level Up")
            .m_130940_(ChatFormatting.WHITE));
        lines.add(new TextComponent("Raises a unique to your level")
            .m_130940_(ChatFormatting.GOLD));
        lines.add(new TextComponent("Every roll keeps its quality, a perfect roll stays perfect")
            .m_130940_(ChatFormatting.GRAY));

        if (check.allowed()) {
            lines.add(new TooltipSeparator());
            lines.add(StationCostLines.line(check.enoughShards(), check.shards(), "Unique Shards"));
            lines.add(StationCostLines.line(check.enoughScrap(), check.scrap(), "Vault Scrap"));
            lines.add(new TextComponent("4 Unique Shards per level up, 16 Vault Scrap per level")
                .m_130940_(ChatFormatting.DARK_GRAY));
        }

        if (check.error() != null) {
            lines.add(check.error());
        }

        return lines;
    }

    /**
     * Centres the runs on the content area's middle, X 88, with the final flag always false from
     * this tab.
     */
    private void centred(List<OptionsCanvas.TextRun> runs, float y) {
        this.canvas.textRunsCentered(runs,(float) (ArtisanStationLayout.CONTENT_X + ArtisanStationLayout.CONTENT_WIDTH / 2),y, false);
    }

    private static OptionsCanvas.TextRun run(String text, int rgb) {
        return new OptionsCanvas.TextRun(text, rgb);
    }

    /**
     * Callbacks the owning screen supplies; the tab keeps no level-up state of its own.
     */
    interface Host {

        UniqueLevelUp.Check check();

        boolean busy();

        void levelUp(float fromX, float fromY);

        float tooltipMaxBottomScreenY();
    }

}
