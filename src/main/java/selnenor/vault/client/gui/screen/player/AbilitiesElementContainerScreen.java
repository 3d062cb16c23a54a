/*
 * Shows an ability tree split across the tab's content area: a pan region on the left that takes
 * TREE_SHARE of the width, and an AbilityDialog panel on the right, both sized on each layout pass
 * from the same view rectangle. The tree comes from the container at construction. Each call of
 * m_181908_ swaps in the tree held by ClientAbilityData when that tree is a different, non-empty
 * object, and pushes it into both sides. While the confirmation modal is open, tree and panel are
 * not drawn and the modal is the only listener handed out. Work returned by the pan region while
 * elements render is stored and replayed when tooltips render.
 */
package selnenor.vault.client.gui.screen.player;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.QuickfireKeys;
import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.client.gui.component.ScrollableContainer;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ConfirmModalElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog.SkillDialog;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.pan.AbilityPanRegion;
import selnenor.vault.config.AbilitiesGUIConfig;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.AbilitySelectSpecializationMessage;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.tree.AbilityTree;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/**
 * The abilities tab: the ability tree on the left, pannable and zoomable, and on the right a panel
 * for the picked specialization, from which it is specialized into, learned, upgraded or
 * regretted. The tree follows the server: whenever a new ability tree arrives, both sides are
 * rebuilt from it. Quickfire key changes that would take a key from another ability are confirmed
 * in a modal first.
 */
public class AbilitiesElementContainerScreen extends AbstractSkillTabElementContainerScreen<NBTElementContainer<AbilityTree>> {
    public static final int TAB_INDEX = 1;
    private static final int WINDOW_PADDING = 7;
    private static final int WINDOW_TITLE_HEIGHT = 18;
    private static final int DIALOG_GAP = 4;
    /**
     * Fraction of the view width given to the tree: with a 300 px view, Math.round(300 * 0.6)
     * gives a 180 px tree, and the panel starts DIALOG_GAP further right.
     */
    private static final float TREE_SHARE = 0.6F;
    /**
     * Used both at construction and in the modal's layout, so the modal keeps a z of 300, above
     * the window background, which is laid out at z 0.
     */
    private static final int MODAL_Z = 300;

    private final AbilityDialog dialog;
    private final AbilityPanRegion panRegion;
    private final ConfirmModalElement<?> modal;
    /**
     * Replaced when a different, non-empty tree arrives; the pan region reads it through a
     * supplier, so each read sees the field's current value.
     */
    private AbilityTree tree;
    /**
     * Work returned by the pan region during element rendering, run later during tooltip
     * rendering; it is reset to empty while the modal is open, so nothing from an earlier frame
     * runs.
     */
    private List<Runnable> postRender = List.of();

    public AbilitiesElementContainerScreen(NBTElementContainer<AbilityTree> container, Inventory inventory, Component title) {
        super(container, inventory, title, ScreenRenderers.getImmediate());
        // The tree must be set before the dialog is built, because the dialog receives it as a
        // constructor argument.
        this.tree = container.getData();
        this.dialog = new AbilityDialog(this.tree, this);
        // A supplier is passed instead of the tree, so later replacements of the field reach the
        // pan region without handing it a new tree; the third argument is null.
        this.panRegion = new AbilityPanRegion(this, () -> this.tree, null, this.dialog);
        this.modal = new ConfirmModalElement<>(Spatials.positionXYZ(0, 0, MODAL_Z));

        // The layout lambda reads getTabContentSpatial each time it runs, so the window background
        // follows the tab area's position and size.
        this.addElement(new NineSliceElement<>(Spatials.zero(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout((screen, gui, parent, world) -> world.positionXYZ(this.getTabContentSpatial().x(), this.getTabContentSpatial().y(), 0)
                        .size(this.getTabContentSpatial().width(), this.getTabContentSpatial().height())));
        // The modal is laid out at the full screen size and at MODAL_Z.
        this.addElement(this.modal.layout((screen, gui, parent, world) ->
                world.positionXYZ(0, 0, MODAL_Z).size(screen.width(), screen.height())));
    }

    @Override
    public int getTabIndex() {
        return TAB_INDEX;
    }

    @Override
    public MutableComponent getTabTitle() {
        return new TextComponent("Abilities");
    }

    public AbilityTree getSkillTree() {
        return this.tree;
    }

    /** The area inside the window below its title, split into tree (left) and panel (right). */
    private ISpatial getViewSpatial() {
        ISpatial content = this.getTabContentSpatial();
        // Insets the content by WINDOW_PADDING on the left, right and bottom, and by
        // WINDOW_TITLE_HEIGHT at the top: content of 400×250 at (10,20) gives a 386×225 view at
        // (17,38).
        return Spatials.positionXY(content.x() + WINDOW_PADDING, content.y() + WINDOW_TITLE_HEIGHT)
                .size(content.width() - WINDOW_PADDING * 2, content.height() - WINDOW_TITLE_HEIGHT - WINDOW_PADDING);
    }

    private Rectangle treeBounds() {
        ISpatial view = this.getViewSpatial();
        // Only the width is scaled; the tree keeps the full view height.
        return new Rectangle(view.x(), view.y(), Math.round(view.width() * TREE_SHARE), view.height());
    }

    private Rectangle dialogBounds() {
        ISpatial view = this.getViewSpatial();
        Rectangle tree = this.treeBounds();
        // The panel starts DIALOG_GAP to the right of the tree and runs to the view's right edge:
        // with view x 17 and width 386, the tree width is Math.round(231.6) = 232, so x = 253 and
        // width = 17 + 386 - 253 = 150.
        int x = tree.x + tree.width + DIALOG_GAP;
        return new Rectangle(x, view.y(), view.x() + view.width() - x, view.height());
    }

    @Override
    protected void layout(ISpatial parent) {
        super.layout(parent);
        // Both rectangles are recomputed on every layout pass, so the tree and the panel follow a
        // resized tab area.
        this.panRegion.setFixedBounds(this.treeBounds());
        this.dialog.setBounds(this.dialogBounds());
    }

    /**
     * Asks whether the candidate key may be taken from the abilities that use it now; only a
     * confirmed choice binds it.
     */
    public void confirmBinding(KeyMapping target, QuickfireKeys.Binding candidate, List<KeyMapping> conflicts) {
        // The modal body is a heading, then one grey line with each conflicting mapping's
        // translated name, then a warning.
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("This key is already used by:"));
        for (KeyMapping conflict : conflicts) {
            lines.add(new TextComponent("- ").m_7220_(new TranslatableComponent(conflict.m_90860_())).m_130940_(ChatFormatting.GRAY));
        }
        lines.add(new TextComponent("Binding it here leaves those unbound."));
        // Take Over calls QuickfireKeys.bindTakingKeyOver with the target and the candidate.
        // Cancel runs an empty action, so the binding stays as it was.
        this.modal.open(new ConfirmModalElement.Content(
                new TextComponent("Take over the key?"),
                lines,
                List.of(
                        ConfirmModalElement.Choice.of(new TextComponent("Take Over"), () -> QuickfireKeys.bindTakingKeyOver(target, candidate)),
                        ConfirmModalElement.Choice.of(new TextComponent("Cancel"), () -> {})),
                Optional::empty,
                null));
    }

    // === [Tree updates] ===

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // A tree from the server replaces the one shown; both sides rebuild from it.
        AbilityTree latest = ClientAbilityData.getTree();
        // The comparison is by identity, so the object already shown is not rebuilt again, and a
        // tree with no skills is ignored while the current one stays shown.
        if (latest != this.tree && !latest.skills.isEmpty()) {
            this.tree = latest;
            // The field is assigned before the pan region updates, because the pan region reads
            // the tree through the supplier given in the constructor.
            this.panRegion.update();
            this.dialog.setSkillTree(latest);
        }
    }

    // === [Rendering] ===

    @Override
    protected void renderElements(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.renderElements(poseStack, mouseX, mouseY, partialTick);
        // With the modal open, tree and panel are not drawn and postRender is cleared, so
        // renderTooltips runs nothing left over from an earlier frame.
        if (this.modal.isOpen()) {
            this.postRender = List.of();
            return;
        }
        // Between m_85836_ and m_85849_, the pose stack is shifted 10 along z, so tree and panel
        // are drawn with that offset over the elements rendered by the base class.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, 10.0);
        // renderTab returns the deferred work that renderTooltips runs later.
        this.postRender = this.panRegion.renderTab(this.treeBounds(), poseStack, mouseX, mouseY, partialTick);
        this.dialog.render(poseStack, mouseX, mouseY, partialTick);
        poseStack.m_85849_();
        RenderSystem.m_69482_();
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        super.renderTooltips(poseStack, mouseX, mouseY);
        // This runs after the base tooltips, so whatever the pan region deferred is drawn last.
        this.postRender.forEach(Runnable::run);
    }

    // === [Input] ===

    @Override
    @Nonnull
    public List<? extends GuiEventListener> m_6702_() {
        // While the modal is open it is the only listener in this list, so input routed through
        // the list reaches nothing else.
        return this.modal.isOpen() ? List.of(this.modal) : super.m_6702_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Outside the modal, the panel gets the click first, and the pan region gets it only if
        // the panel declines. If either one handles it, the base class never sees it. With the
        // modal open, both are skipped and the base class handles the click.
        if (!this.modal.isOpen() && (this.dialog.mouseClicked(mouseX, mouseY, button) || this.panRegion.m_6375_(mouseX, mouseY, button))) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Both the pan region and the panel always receive the release, whatever the other one
        // returns and even with the modal open. The base class is then called as well, and the
        // event counts as handled if any of the three handled it.
        boolean handled = this.panRegion.m_6348_(mouseX, mouseY, button);
        handled |= this.dialog.mouseReleased(mouseX, mouseY, button);
        return super.m_6348_(mouseX, mouseY, button) || handled;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // Movement goes to the pan region, the panel and the base class in that order, with no
        // early stop and no check for the modal.
        this.panRegion.m_94757_(mouseX, mouseY);
        this.dialog.mouseMoved(mouseX, mouseY);
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The order is the same as for clicks: panel, then pan region, then the base class only if
        // neither handled the scroll or if the modal is open.
        if (!this.modal.isOpen() && (this.dialog.mouseScrolled(mouseX, mouseY, delta) || this.panRegion.m_6050_(mouseX, mouseY, delta))) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // With the modal open, key code 256 or the screen's close key shuts only the modal and is
        // consumed, so the screen stays open; other keys fall through to the base class.
        if (this.modal.isOpen() && (keyCode == 256 || this.isCloseKey(keyCode, scanCode))) {
            this.modal.close();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        // The base class cleanup runs first, then the pan region and the panel are each closed.
        super.m_7861_();
        this.panRegion.m_7861_();
        this.dialog.close();
    }

    /**
     * The panel for one specialization. An ability whose chosen specialization is another one can
     * be switched to this one while nothing of it is learned; the chosen specialization is learned,
     * upgraded or regretted through its ability.
     */
    private static final class AbilityDialog extends SkillDialog<AbilityTree, Screen> {
        private AbilityDialog(AbilityTree tree, Screen screen) {
            super(tree, screen);
        }

        private SpecializedSkill family() {
            // This is the selected group's parent if that parent is a SpecializedSkill; it is null
            // when nothing is selected or the parent has another type. Sending, regret and the
            // button state all check it.
            return this.skillGroup != null && this.skillGroup.getParent() instanceof SpecializedSkill family ? family : null;
        }

        private boolean isChosen() {
            SpecializedSkill family = this.family();
            // Identity check: true only when the family's chosen specialization is this very group
            // object.
            return family != null && family.getSpecialization() == this.skillGroup;
        }

        @Override
        protected int getUnspentSkillPoints() {
            return VaultBarOverlay.unspentSkillPoints;
        }

        @Override
        protected HashMap<String, SkillStyle> getStyles() {
            // A LinkedHashMap keeps the order in which the config styles were added; when two
            // abilities give the same key, putAll keeps the later one.
            HashMap<String, SkillStyle> styles = new LinkedHashMap<>();
            for (AbilitiesGUIConfig.AbilityStyle ability : ModConfigs.ABILITIES_GUI.getStyles().values()) {
                styles.putAll(ability.getSpecializationStyles());
            }
            return styles;
        }

        @Override
        protected SkillContext getSkillContext() {
            return SkillContext.ofClient();
        }

        @Override
        protected void sendUpgradeMessage() {
            SpecializedSkill family = this.family();
            if (family == null) {
                return;
            }
            // For the chosen specialization, the upgrade sends a level message with true; for any
            // other specialization, it asks the server to select this group as the family's
            // specialization.
            if (this.isChosen()) {
                ModNetwork.sendToServer(new AbilityLevelMessage(family.getId(), true));
            } else {
                ModNetwork.sendToServer(new AbilitySelectSpecializationMessage(family.getId(), this.skillGroup.getId()));
            }
        }

        @Override
        protected void updateRegretButton() {
            SpecializedSkill family = this.family();
            // Regret exists only for the chosen specialization with at least one learned tier;
            // otherwise the field is set to null.
            if (family != null && this.isChosen() && this.skillGroup.getUnmodifiedTier() > 0) {
                this.regretButton = new Button(0, 0, 0, 0, new TextComponent("Regret"),
                        button -> ModNetwork.sendToServer(new AbilityLevelMessage(family.getId(), false)), Button.f_93716_);
            } else {
                this.regretButton = null;
            }
        }

        @Override
        public void update() {
            // With no selection, all three widgets are cleared and the method stops, so the steps
            // below can rely on skillGroup being set.
            if (this.skillGroup == null) {
                this.learnButton = null;
                this.regretButton = null;
                this.descriptionComponent = null;
                return;
            }
            SpecializedSkill family = this.family();
            boolean chosen = this.isChosen();
            // Maxed compares the unmodified tier with the most that can be learned; tier 3 of 3
            // counts as maxed.
            boolean maxed = this.skillGroup.getUnmodifiedTier() >= this.skillGroup.getMaxLearnableTier();
            String label;
            boolean active;
            if (!chosen) {
                // Another specialization is chosen; it can only be switched while nothing is learned.
                label = family != null && family.isUnlocked() ? "Other Specialization Learned" : "Specialize";
                // Switching is allowed only while the family has nothing unlocked; a null family
                // leaves the button inactive.
                active = family != null && !family.isUnlocked();
            } else if (maxed) {
                label = "Learned";
                active = false;
            } else {
                label = this.skillGroup.isUnlocked() ? "Upgrade" : "Learn";
                // On this branch isChosen was true, and that requires a non-null family, so
                // canLearn is never called on null.
                active = !this.isSkillLocked() && family.canLearn(this.getSkillContext());
            }
            // A new button and a new description container are built on every update, replacing
            // the previous ones; the button's flag is then set from active.
            this.learnButton = new Button(0, 0, 0, 0, new TextComponent(label), button -> this.upgradeSkill(), Button.f_93716_);
            this.learnButton.f_93623_ = active;
            this.descriptionComponent = new ScrollableContainer(this::renderDescriptions);
            // Regret is decided last, by updateRegretButton, which makes the same chosen and tier
            // checks.
            this.updateRegretButton();
        }

        @Override
        public void renderDescriptions(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
            Rectangle renderableBounds = this.descriptionComponent.getRenderableBounds();
            TextComponent text = new TextComponent("");
            text.m_7220_(ModConfigs.SKILL_DESCRIPTIONS.getDescriptionFor(this.skillGroup.getId()));
            // The configured description is followed by the tier line and, while below the
            // maximum, by the next cost, the unspent points and any unlock level above 0. Tier 2
            // of 5, costing 1 with 3 unspent, gives "Tier 2/5" and then "Next tier: 1 skill
            // point(s), 3 unspent".
            text.m_130946_("\n\nTier " + this.skillGroup.getUnmodifiedTier() + "/" + this.skillGroup.getMaxLearnableTier());
            if (this.skillGroup.getUnmodifiedTier() < this.skillGroup.getMaxLearnableTier()) {
                text.m_130946_("\nNext tier: " + this.skillGroup.getLearnPointCost() + " skill point(s), "
                        + this.getUnspentSkillPoints() + " unspent");
                int level = this.skillGroup.getUnlockLevel();
                if (level > 0) {
                    text.m_130946_("\nRequires level " + level);
                }
            }
            int lines = UIHelper.renderWrappedText(matrixStack, text, renderableBounds.width, 10);
            // The inner height is 10 per wrapped line, matching the 10 passed to
            // renderWrappedText, plus 20: 6 lines give 6 * 10 + 20 = 80.
            this.descriptionComponent.setInnerHeight(lines * 10 + 20);
            RenderSystem.m_69482_();
        }
    }
}
