/*
 * Shows the talents tab: a pannable tree region and a talent dialog, both built from the
 * container's talent tree. The pan region reads the tree through a supplier over the tree field,
 * so swapping that field is enough for it to see a new tree. Each layout splits the view between
 * the two. On each m_181908_ call the screen checks the client talent data for a newer tree and
 * rebuilds both sides. Rendering draws both in front of the base elements and keeps the pan
 * region's callbacks for the tooltip pass. Input goes to the dialog first, then the pan region,
 * then the base screen.
 */
package selnenor.vault.client.gui.screen.player;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.client.gui.component.ScrollableContainer;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog.SkillDialog;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.pan.TalentPanRegion;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.TalentLevelMessage;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.tree.TalentTree;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/**
 * The talents tab: the talent tree on the left, pannable and zoomable, and on the right a panel for the picked
 * talent, from which its next tier is learned or its last one regretted. Whenever a new talent tree arrives from the
 * server, both sides are rebuilt from it.
 */
public class TalentsElementContainerScreen extends AbstractSkillTabElementContainerScreen<NBTElementContainer<TalentTree>> {
    public static final int TAB_INDEX = 2;
    private static final int WINDOW_PADDING = 7;
    private static final int WINDOW_TITLE_HEIGHT = 18;
    private static final int DIALOG_GAP = 4;
    /**
     * The share of the view width given to the tree; a 186 pixel view gives round(111.6) = 112
     * pixels.
     */
    private static final float TREE_SHARE = 0.6F;

    private final TalentDialog dialog;
    private final TalentPanRegion panRegion;
    private TalentTree tree;
    /**
     * Starts empty so a tooltip pass before the first render runs nothing; each render replaces it
     * with the pan region's new callbacks.
     */
    private List<Runnable> postRender = List.of();

    public TalentsElementContainerScreen(NBTElementContainer<TalentTree> container, Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getImmediate());
        this.tree = container.getData();
        this.dialog = new TalentDialog(this.tree, this);
        // The supplier reads the field on every call, so after m_181908_ replaces the tree the pan
        // region uses the new one.
        this.panRegion = new TalentPanRegion(this, () -> this.tree, null, this.dialog);
        this.addElement(new NineSliceElement<>(Spatials.zero(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout((screen, gui, parent, world) -> world.positionXYZ(this.getTabContentSpatial().x(), this.getTabContentSpatial().y(), 0)
                        .size(this.getTabContentSpatial().width(), this.getTabContentSpatial().height())));
    }

    @Override
    public int getTabIndex() {
        return TAB_INDEX;
    }

    @Override
    public MutableComponent getTabTitle() {
        return new TextComponent("Talents");
    }

    /** The area inside the window below its title, split into tree (left) and panel (right). */
    private ISpatial getViewSpatial() {
        ISpatial content = this.getTabContentSpatial();
        return Spatials.positionXY(content.x() + WINDOW_PADDING, content.y() + WINDOW_TITLE_HEIGHT)
                .size(content.width() - WINDOW_PADDING * 2, content.height() - WINDOW_TITLE_HEIGHT - WINDOW_PADDING);
    }

    private Rectangle treeBounds() {
        ISpatial view = this.getViewSpatial();
        return new Rectangle(view.x(), view.y(), Math.round(view.width() * TREE_SHARE), view.height());
    }

    private Rectangle dialogBounds() {
        ISpatial view = this.getViewSpatial();
        Rectangle tree = this.treeBounds();
        int x = tree.x + tree.width + DIALOG_GAP;
        // Example: a view at x 17 and 186 wide gives a tree 112 wide, so the dialog starts at 17 +
        // 112 + 4 = 133 and is 17 + 186 - 133 = 70 wide, reaching the view's right edge.
        return new Rectangle(x, view.y(), view.x() + view.width() - x, view.height());
    }

    @Override
    protected void layout(ISpatial parent) {
        super.layout(parent);
        // Both bounds are recomputed on every layout pass, so the split follows any change in the
        // tab content's size.
        this.panRegion.setFixedBounds(this.treeBounds());
        this.dialog.setBounds(this.dialogBounds());
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // A tree from the server replaces the one shown; both sides rebuild from it.
        TalentTree latest = ClientTalentData.getTree();
        // The reference check only reacts to a different tree object. A null tree, or one with no
        // skills, never replaces the shown one.
        if (latest != null && latest != this.tree && !latest.skills.isEmpty()) {
            this.tree = latest;
            this.panRegion.update();
            this.dialog.setSkillTree(latest);
        }
    }

    @Override
    protected void renderElements(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.renderElements(poseStack, mouseX, mouseY, partialTick);
        poseStack.m_85836_();
        // Shifting depth by 10 puts the tree and dialog in front of the base elements; the pop
        // below undoes the shift for whatever renders next.
        poseStack.m_85837_(0.0, 0.0, 10.0);
        // The returned callbacks are held until renderTooltips, so they draw after the base
        // tooltips and on top of them.
        this.postRender = this.panRegion.renderTab(this.treeBounds(), poseStack, mouseX, mouseY, partialTick);
        this.dialog.render(poseStack, mouseX, mouseY, partialTick);
        poseStack.m_85849_();
        RenderSystem.m_69482_();
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        super.renderTooltips(poseStack, mouseX, mouseY);
        this.postRender.forEach(Runnable::run);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The || stops at the first handler, so the pan region never sees an event the dialog has
        // taken.
        if (this.dialog.mouseClicked(mouseX, mouseY, button) || this.panRegion.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean handled = this.panRegion.m_6348_(mouseX, mouseY, button);
        // The |= is not short-circuiting, so the pan region, the dialog and the base screen all
        // get every release even when one of them handles it.
        handled |= this.dialog.mouseReleased(mouseX, mouseY, button);
        return super.m_6348_(mouseX, mouseY, button) || handled;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        this.panRegion.m_94757_(mouseX, mouseY);
        // Both sides get every move unconditionally, so neither misses the pointer leaving its
        // area.
        this.dialog.mouseMoved(mouseX, mouseY);
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.dialog.mouseScrolled(mouseX, mouseY, delta) || this.panRegion.m_6050_(mouseX, mouseY, delta)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // The pan region and the dialog are shut down along with the base screen.
        this.panRegion.m_7861_();
        this.dialog.close();
    }

    /** The panel for one talent: learn or upgrade it, or regret its last tier. */
    private static final class TalentDialog extends SkillDialog<TalentTree, Screen> {
        private TalentDialog(TalentTree tree, Screen screen) {
            super(tree, screen);
        }

        @Override
        protected int getUnspentSkillPoints() {
            return VaultBarOverlay.unspentSkillPoints;
        }

        @Override
        protected HashMap<String, SkillStyle> getStyles() {
            return ModConfigs.TALENTS_GUI.getStyles();
        }

        @Override
        protected SkillContext getSkillContext() {
            return SkillContext.ofClient();
        }

        @Override
        protected void sendUpgradeMessage() {
            // true asks the server to learn the next tier of the picked talent; the regret button
            // sends the same message with false.
            ModNetwork.sendToServer(new TalentLevelMessage(this.skillGroup.getId(), true));
        }

        @Override
        protected void updateRegretButton() {
            String id = this.skillGroup.getId();
            // Only a talent with at least one tier learned gets a regret button; otherwise it is
            // null.
            this.regretButton = this.skillGroup.getUnmodifiedTier() > 0
                    ? new Button(0, 0, 0, 0, new TextComponent("Regret"),
                            button -> ModNetwork.sendToServer(new TalentLevelMessage(id, false)), Button.f_93716_)
                    : null;
        }

        @Override
        public void update() {
            // With no talent picked, all three parts are cleared and nothing more is built.
            if (this.skillGroup == null) {
                this.learnButton = null;
                this.regretButton = null;
                this.descriptionComponent = null;
                return;
            }
            boolean maxed = this.skillGroup.getUnmodifiedTier() >= this.skillGroup.getMaxLearnableTier();
            // Example: tier 2 of 3 on an unlocked talent gives "Upgrade"; tier 3 of 3 gives
            // "Learned".
            String label = maxed ? "Learned" : this.skillGroup.isUnlocked() ? "Upgrade" : "Learn";
            this.learnButton = new Button(0, 0, 0, 0, new TextComponent(label), button -> this.upgradeSkill(), Button.f_93716_);
            // The button is only enabled when the talent is below its max, not locked, and
            // learnable in the client's skill context.
            this.learnButton.f_93623_ = !maxed && !this.isSkillLocked() && this.skillGroup.canLearn(this.getSkillContext());
            // A new scroll container is made on every update and draws through renderDescriptions.
            this.descriptionComponent = new ScrollableContainer(this::renderDescriptions);
            this.updateRegretButton();
        }

        @Override
        public void renderDescriptions(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
            Rectangle renderableBounds = this.descriptionComponent.getRenderableBounds();
            TextComponent text = new TextComponent("");
            text.m_7220_(ModConfigs.SKILL_DESCRIPTIONS.getDescriptionFor(this.skillGroup.getId()));
            text.m_130946_("\n\nTier " + this.skillGroup.getUnmodifiedTier() + "/" + this.skillGroup.getMaxLearnableTier());
            // The cost line appears only below the max tier, next to the unspent points from the
            // overlay.
            if (this.skillGroup.getUnmodifiedTier() < this.skillGroup.getMaxLearnableTier()) {
                text.m_130946_("\nNext tier: " + this.skillGroup.getLearnPointCost() + " skill point(s), "
                        + this.getUnspentSkillPoints() + " unspent");
            }
            int lines = UIHelper.renderWrappedText(matrixStack, text, renderableBounds.width, 10);
            // The scroll height is 10 pixels per wrapped line plus 20, so 6 lines give 80 pixels.
            this.descriptionComponent.setInnerHeight(lines * 10 + 20);
            RenderSystem.m_69482_();
        }
    }
}
