/*
 * Builds one pair of buttons for each TieredSkill in the container's expertise tree. The wide
 * button is labelled with the name and tier and sends an ExpertiseLevelMessage with true; the
 * narrow "-" button sends the same message with false. Labels and disabled states are suppliers
 * keyed by expertise id, so each time they are read they look in ClientExpertiseData first and
 * fall back to the container's tree. Rows are stacked by a fixed offset per row, inside a view
 * inset from the tab content.
 */
package selnenor.vault.client.gui.screen.player;

import selnenor.vault.client.data.ClientExpertiseData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ExpertiseLevelMessage;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.ExpertiseTree;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

/**
 * The expertises tab: one row per expertise with its tier, which spends an expertise point on the next tier when
 * clicked, and beside it a button that takes the last tier back. Rows read the latest expertise tree the server sent.
 */
public class ExpertisesElementContainerScreen extends AbstractSkillTabElementContainerScreen<NBTElementContainer<ExpertiseTree>> {
    public static final int TAB_INDEX = 3;
    private static final int WINDOW_PADDING = 7;
    private static final int WINDOW_TITLE_HEIGHT = 18;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 2;
    private static final int REGRET_WIDTH = 20;

    public ExpertisesElementContainerScreen(NBTElementContainer<ExpertiseTree> container, Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getImmediate());
        this.addElement(new NineSliceElement<>(Spatials.zero(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout((screen, gui, parent, world) -> world.positionXYZ(this.getTabContentSpatial().x(), this.getTabContentSpatial().y(), 0)
                        .size(this.getTabContentSpatial().width(), this.getTabContentSpatial().height())));
        // Only TieredSkill entries get rows, and other skills in the tree are left out; the set of
        // rows is fixed here, from the tree the tab opened with.
        List<TieredSkill> expertises = container.getData().skills.stream()
                .filter(TieredSkill.class::isInstance).map(TieredSkill.class::cast).toList();
        for (int i = 0; i < expertises.size(); i++) {
            // The lambdas capture the id, not the skill object, so they look the expertise up
            // again on each read and see later server updates.
            String id = expertises.get(i).getId();
            // Rows step by ROW_HEIGHT + ROW_GAP, so the third row (i = 2) sits 44 px below the top
            // of the view.
            int rowY = i * (ROW_HEIGHT + ROW_GAP);
            NineSliceButtonElement<?> learn = new NineSliceButtonElement<>(Spatials.zero(), ScreenTextures.BUTTON_EMPTY_TEXTURES,
                    () -> ModNetwork.sendToServer(new ExpertiseLevelMessage(id, true)));
            learn.label(() -> this.rowLabel(id));
            // Disabled once the unmodified tier reaches the most that can be learned.
            learn.setDisabled(() -> this.expertise(id).getUnmodifiedTier() >= this.expertise(id).getMaxLearnableTier());
            this.addElement(learn.layout((screen, gui, parent, world) -> {
                ISpatial view = this.getViewSpatial();
                // The learn button fills the view width minus the regret button and one gap; a 160
                // px view leaves 160 - 20 - 2 = 138 px.
                world.positionXYZ(view.x(), view.y() + rowY, 1).size(view.width() - REGRET_WIDTH - ROW_GAP, ROW_HEIGHT);
            }));
            NineSliceButtonElement<?> regret = new NineSliceButtonElement<>(Spatials.zero(), ScreenTextures.BUTTON_EMPTY_TEXTURES,
                    () -> ModNetwork.sendToServer(new ExpertiseLevelMessage(id, false)));
            regret.label(() -> new TextComponent("-"));
            // Disabled at tier 0 or below, when there is no tier to take back.
            regret.setDisabled(() -> this.expertise(id).getUnmodifiedTier() <= 0);
            this.addElement(regret.layout((screen, gui, parent, world) -> {
                ISpatial view = this.getViewSpatial();
                // Right-aligned: the button starts REGRET_WIDTH before the view's right edge, on
                // the same row as its learn button.
                world.positionXYZ(view.x() + view.width() - REGRET_WIDTH, view.y() + rowY, 1).size(REGRET_WIDTH, ROW_HEIGHT);
            }));
        }
    }

    @Override
    public int getTabIndex() {
        return TAB_INDEX;
    }

    @Override
    public MutableComponent getTabTitle() {
        // The count is read from VaultBarOverlay each time the title is built.
        return new TextComponent("Expertise (" + VaultBarOverlay.unspentExpertisePoints + " unspent)");
    }

    /** The area inside the window below its title. */
    private ISpatial getViewSpatial() {
        ISpatial content = this.getTabContentSpatial();
        return Spatials.positionXY(content.x() + WINDOW_PADDING, content.y() + WINDOW_TITLE_HEIGHT)
                .size(content.width() - WINDOW_PADDING * 2, content.height() - WINDOW_TITLE_HEIGHT - WINDOW_PADDING);
    }

    /** The expertise as the server last sent it; the tree the tab opened with until then. */
    private TieredSkill expertise(String id) {
        // orElseThrow throws when neither the server's tree nor the container's tree has the id.
        return ClientExpertiseData.getExpertises().getForId(id)
                .or(() -> this.m_6262_().getData().getForId(id))
                .map(TieredSkill.class::cast).orElseThrow();
    }

    private Component rowLabel(String id) {
        TieredSkill expertise = this.expertise(id);
        // Two spaces separate the name from the tier, so an expertise at tier 1 of 4 reads "name
        // 1/4".
        return new TextComponent(expertise.getName() + "  " + expertise.getUnmodifiedTier() + "/" + expertise.getMaxLearnableTier());
    }
}
