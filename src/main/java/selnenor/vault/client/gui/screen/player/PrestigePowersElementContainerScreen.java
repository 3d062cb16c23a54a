/*
 * Builds the prestige powers tab from a window background, a ladder element and two plan buttons
 * (confirm and cancel) that show only while the ladder holds planned entries. The background fills
 * the tab content area, and the ladder sits inside it below a title strip. The buttons line up
 * from the bottom-right corner of the ladder view. Each tick, the buttons' visibility and label
 * text are turned into a string, and a layout pass is requested whenever that string changes.
 * Closing the screen also closes the ladder.
 */
package selnenor.vault.client.gui.screen.player;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.screen.player.board.BoardHudButton;
import selnenor.vault.client.gui.screen.player.prestige.PrestigeLadderElement;
import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.skill.prestige.PrestigeLadder;
import selnenor.vault.skill.tree.PrestigeTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

public class PrestigePowersElementContainerScreen extends AbstractSkillTabElementContainerScreen<NBTElementContainer<PrestigeTree>> {
    public static final int TAB_INDEX = 5;

    private static final int WINDOW_PADDING = 7;
    private static final int WINDOW_TITLE_HEIGHT = 18;
    private static final int BUTTON_GAP = 6;
    private static final int CORNER_BUTTON_INSET = 6;

    private static final int LADDER_Z = 1;
    private static final int BUTTON_Z = 50;

    private final PrestigeLadderElement ladder;
    private final List<BoardHudButton> planButtons = new ArrayList<>();
    /**
     * Label string from the last layout request; it starts empty, so the first tick always
     * requests a layout because the built string is never empty.
     */
    private String laidOutButtonLabels = "";

    public PrestigePowersElementContainerScreen(NBTElementContainer<PrestigeTree> skillTreeContainer, Inventory inventory, Component title) {
        super(skillTreeContainer, inventory, title, ScreenRenderers.getImmediate());

        // Starts with zero bounds; its real position and size are set by the layout callback added
        // near the end of the constructor.
        this.ladder = new PrestigeLadderElement(Spatials.zero(), () -> false);

        this.planButtons.add(this.addElement(new BoardHudButton(
                ScreenTextures.BUTTON_EMPTY_GREEN_TEXTURES,
                ladder::confirmPlan,
                () -> new TextComponent("Confirm " + ladder.getPlannedCount() + " for " + PrestigeLadder.formatKnowledge(ladder.getPlannedTotal())),
                () -> ladder.getPlannedCount() > 0)));
        this.planButtons.add(this.addElement(new BoardHudButton(
                ScreenTextures.BUTTON_EMPTY_TEXTURES,
                ladder::cancelPlan,
                () -> new TextComponent("Cancel"),
                () -> ladder.getPlannedCount() > 0)));
        // Each callback captures its own button, so layoutPlanButton can find that button's slot
        // among the visible ones.
        for (BoardHudButton hudButton : this.planButtons) {
            hudButton.layout((screen, gui, parent, world) -> layoutPlanButton(hudButton, world));
        }

        // Z values keep the order: background at 0, ladder at LADDER_Z, buttons at BUTTON_Z above
        // both.
        this.addElement(new NineSliceElement<>(Spatials.zero(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout((screen, gui, parent, world) -> world.positionXYZ(this.getTabContentSpatial().x(), this.getTabContentSpatial().y(), 0)
                        .size(this.getTabContentSpatial().width(), this.getTabContentSpatial().height())));
        this.addElement(this.ladder.layout((screen, gui, parent, world) -> {
            ISpatial view = this.getLadderViewSpatial();
            world.positionXYZ(view.x(), view.y(), LADDER_Z)
                    .size(view.width(), view.height());
        }));
    }

    /** The prestige tree the server opened this tab with. */
    public PrestigeTree getSkillTree() {
        return this.m_6262_().getData();
    }

    @Override
    public int getTabIndex() {
        return TAB_INDEX;
    }

    @Override
    public MutableComponent getTabTitle() {
        return new TextComponent("Prestige Powers");
    }

    /**
     * Insets the tab content by the padding on left, right and bottom, and by the title height on
     * top. Example: content at (10,20), 200 by 150, gives a view at (17,38), 186 by 125.
     */
    private ISpatial getLadderViewSpatial() {
        ISpatial content = this.getTabContentSpatial();
        return Spatials.positionXY(content.x() + WINDOW_PADDING, content.y() + WINDOW_TITLE_HEIGHT)
                .size(content.width() - WINDOW_PADDING * 2, content.height() - WINDOW_TITLE_HEIGHT - WINDOW_PADDING);
    }

    private void layoutPlanButton(BoardHudButton hudButton, IMutableSpatial world) {
        ISpatial view = this.getLadderViewSpatial();
        List<BoardHudButton> visible = this.planButtons.stream()
                .filter(NineSliceButtonElement::isVisible)
                .toList();
        // Gaps are counted only between visible buttons, so a single button gets no gap.
        int totalWidth = visible.stream().mapToInt(BoardHudButton::preferredWidth).sum()
                + BUTTON_GAP * Math.max(0, visible.size() - 1);
        // Example: visible widths 60 and 40 give a total of 60 + 40 + 6 = 106. Confirm starts at
        // the right edge minus 6 minus 106, and Cancel starts 66 further right.
        int left = view.x() + view.width() - CORNER_BUTTON_INSET - totalWidth;
        for (BoardHudButton button : visible) {
            if (button == hudButton) {
                break;
            }
            left += button.preferredWidth() + BUTTON_GAP;
        }
        // Buttons are 20 high, and their bottom edge sits CORNER_BUTTON_INSET above the bottom of
        // the view.
        world.positionXYZ(left, view.y() + view.height() - 20 - CORNER_BUTTON_INSET, BUTTON_Z)
                .size(hudButton.preferredWidth(), 20);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // A hidden button adds "-" so that a change in visibility alone also triggers a layout.
        // The '|' after each entry keeps the entries apart.
        StringBuilder labels = new StringBuilder();
        for (BoardHudButton button : this.planButtons) {
            labels.append(button.isVisible() ? button.currentLabel().getString() : "-").append('|');
        }
        // Layout is requested only when labels change, because widths depend on text such as the
        // planned count and total.
        if (!labels.toString().equals(this.laidOutButtonLabels)) {
            this.laidOutButtonLabels = labels.toString();
            ScreenLayout.requestLayout();
        }
    }

    @Override
    public void m_7861_() {
        // The base close runs first, then the ladder's own close.
        super.m_7861_();
        this.ladder.close();
    }
}
