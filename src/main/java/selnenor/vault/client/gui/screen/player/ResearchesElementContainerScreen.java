/*
 * Builds the researches tab from the config's research list: a window background fills the tab
 * content, and one button row per research is stacked below the window title. Each row sends a
 * research message naming its research to the server. Its label and disabled state come from
 * suppliers that call isResearched. isResearched checks both the container's tree and the stage
 * manager's tree. The tab title reads the unspent knowledge count from the overlay.
 */
package selnenor.vault.client.gui.screen.player;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ResearchMessage;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.research.StageManager;
import selnenor.vault.research.type.Research;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

/**
 * The researches tab: one row per research with its knowledge cost, which researches it when clicked; a research
 * done (in the tree the tab opened with or the one the server sent since) stays greyed out.
 */
public class ResearchesElementContainerScreen extends AbstractSkillTabElementContainerScreen<NBTElementContainer<ResearchTree>> {
    public static final int TAB_INDEX = 4;
    private static final int WINDOW_PADDING = 7;
    private static final int WINDOW_TITLE_HEIGHT = 18;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 2;

    public ResearchesElementContainerScreen(NBTElementContainer<ResearchTree> container, Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getImmediate());
        this.addElement(new NineSliceElement<>(Spatials.zero(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout((screen, gui, parent, world) -> world.positionXYZ(this.getTabContentSpatial().x(), this.getTabContentSpatial().y(), 0)
                        .size(this.getTabContentSpatial().width(), this.getTabContentSpatial().height())));
        List<Research> researches = ModConfigs.RESEARCHES.getAll();
        for (int i = 0; i < researches.size(); i++) {
            Research research = researches.get(i);
            // Each row takes its height plus the gap, 22 pixels, so the third research (i = 2)
            // sits 44 pixels below the top of the view.
            int rowY = i * (ROW_HEIGHT + ROW_GAP);
            NineSliceButtonElement<?> row = new NineSliceButtonElement<>(Spatials.zero(), ScreenTextures.BUTTON_EMPTY_TEXTURES,
                    () -> ModNetwork.sendToServer(new ResearchMessage(research.getName())));
            // The label is a supplier, so it switches from the cost to "Researched" once either
            // tree reports the research done.
            row.label(() -> new TextComponent(research.getName() + "  "
                    + (this.isResearched(research) ? "Researched" : research.getCost() + " knowledge")));
            row.setDisabled(() -> this.isResearched(research));
            this.addElement(row.layout((screen, gui, parent, world) -> {
                ISpatial view = this.getViewSpatial();
                // Depth 1 keeps the rows in front of the window background, which is laid out at
                // depth 0.
                world.positionXYZ(view.x(), view.y() + rowY, 1).size(view.width(), ROW_HEIGHT);
            }));
        }
    }

    @Override
    public int getTabIndex() {
        return TAB_INDEX;
    }

    @Override
    public MutableComponent getTabTitle() {
        return new TextComponent("Researches (" + VaultBarOverlay.unspentKnowledgePoints + " knowledge)");
    }

    /** The area inside the window below its title. */
    private ISpatial getViewSpatial() {
        ISpatial content = this.getTabContentSpatial();
        // Example: content at (10, 20) sized 200 by 150 gives a view at (17, 38) sized 186 by 125.
        return Spatials.positionXY(content.x() + WINDOW_PADDING, content.y() + WINDOW_TITLE_HEIGHT)
                .size(content.width() - WINDOW_PADDING * 2, content.height() - WINDOW_TITLE_HEIGHT - WINDOW_PADDING);
    }

    private boolean isResearched(Research research) {
        // Either tree is enough: a research counts as done if it is in the tree the screen opened
        // with or in the stage manager's tree.
        return this.m_6262_().getData().isResearched(research) || StageManager.RESEARCH_TREE.isResearched(research);
    }
}
