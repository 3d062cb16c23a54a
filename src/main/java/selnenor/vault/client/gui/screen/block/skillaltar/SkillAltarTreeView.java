/*
 * Shows a skill build as read-only previews of its ability, talent and greed trees in one dialog,
 * switching between them by tab. layout builds the three views over the given bounds and then
 * calls refresh, which copies the host's shown build into fresh preview trees; the pan views read
 * those trees through suppliers. Until layout has run, the views are null and most methods return
 * early. render draws the active tab. drawOverlay adds problem outlines and change labels, which
 * marksOf works out by comparing the shown build with the host's current build. Input is routed by
 * tab to the matching view, and on a saved build a clicked node can become the build's icon.
 */
package selnenor.vault.client.gui.screen.block.skillaltar;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.QuickfireKeys;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.client.gui.screen.player.greed.GreedTreeElement;
import selnenor.vault.client.gui.screen.player.greed.GreedTreeSource;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.pan.AbilityPanRegion;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.pan.TalentPanRegion;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.spi.AbstractDialog;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.spi.AbstractPanRegion;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModOptions;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.builds.SkillBuild;
import selnenor.vault.skill.builds.SkillBuildIcon;
import selnenor.vault.skill.builds.SkillBuildReport;
import selnenor.vault.skill.source.SkillSource;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec2;

import org.lwjgl.glfw.GLFW;

/**
 * Preview of a skill build's ability, talent and greed trees inside the
 * skill altar. Switches between the three views by tab and overlays
 * problem outlines and change labels on the nodes.
 */
public final class SkillAltarTreeView extends AbstractDialog<Screen>
        implements SkillTreePreview, AutoCloseable {
    /**
     * Z position given to the greed element when layout creates it.
     */
    private static final int GREED_VIEW_Z = 10;
    // Classic node metrics used for mark placement.
    private static final int PRIMARY_NODE_HALF_WIDTH = 17;
    /**
     * Half extents are in content units, and panBox multiplies them by the viewport scale. At
     * scale 2, a primary node's box is 68 by 52 screen pixels and a specialization's box is 44 by
     * 44.
     */
    private static final int PRIMARY_NODE_HALF_HEIGHT = 13;
    private static final int SPECIALIZATION_NODE_HALF_SIZE = 11;
    private static final int TALENT_NODE_HALF_SIZE = 15;
    /**
     * Used as both the level and the points of every preview SkillContext. Each is 1073741823, so
     * the sum of the two still fits in an int.
     */
    private static final int PREVIEW_LEVEL = Integer.MAX_VALUE / 2;
    private static final int PREVIEW_POINTS = Integer.MAX_VALUE / 2;

    /**
     * Plain 0xRRGGBB values; drawOutline passes its alpha separately.
     */
    private static final int GREEN_RGB = 0x55FF55;
    private static final int RED_RGB = 0xFF5555;
    private static final int GRAY_RGB = 0xAAAAAA;
    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int DARK_GRAY_RGB = 0x555555;

    /**
     * Each tab carries the icon kind that onNodeClicked uses to turn a clicked node into a build
     * icon.
     */
    public enum Tab {
        ABILITIES("Abilities", ScreenTextures.TAB_ICON_ABILITIES, SkillBuildIcon.Kind.ABILITY),
        TALENTS("Talents", ScreenTextures.TAB_ICON_TALENTS, SkillBuildIcon.Kind.TALENT),
        GREED("Greed Tree", ScreenTextures.TAB_ICON_GREED, SkillBuildIcon.Kind.GREED);

        private final String title;
        private final TextureAtlasRegion icon;
        private final SkillBuildIcon.Kind iconKind;

        Tab(String title, TextureAtlasRegion icon, SkillBuildIcon.Kind iconKind) {
            this.title = title;
            this.icon = icon;
            this.iconKind = iconKind;
        }

        public String getTitle() {
            return this.title;
        }

        public TextureAtlasRegion getIcon() {
            return this.icon;
        }
    }

    /**
     * shownBuild is the build being previewed and currentBuild is the player's own, which marks
     * and tooltips are compared against. isShowingSavedBuild turns on the comparison lines, the
     * change labels, saved key bindings and icon picking.
     */
    public interface Host {
        SkillBuild shownBuild();

        SkillBuild currentBuild();

        boolean isShowingSavedBuild();

        SkillBuildReport report();

        int greedTier();

        void onIconPicked(SkillBuildIcon icon);
    }

    private final Host host;
    private final PreviewGreedSource greedSource = new PreviewGreedSource();
    /**
     * Inverse of specializationsByAbilityGroup: it maps each specialization id to the key of its
     * group.
     */
    private final Map<String, String> abilityGroupBySpecialization = new HashMap<>();
    /**
     * A LinkedHashMap, so groups keep their config order, and ability marks are produced in that
     * order.
     */
    private final Map<String, List<String>> specializationsByAbilityGroup = new LinkedHashMap<>();
    /**
     * Holds the first specialization id of each non-empty group; classic mode sizes these nodes
     * with the wider primary metrics.
     */
    private final Set<String> primarySpecializations = new HashSet<>();

    /**
     * The views are created together in layout, so a null abilityView also means the other two
     * views are missing.
     */
    private AbilityPanRegion abilityView;
    private TalentPanRegion talentView;
    private GreedTreeElement greedView;
    private SkillBuild shownBuild;
    /**
     * refresh compares this by reference against the option's current value to decide whether the
     * bindings must be reloaded.
     */
    private SkillBuildKeybinds.Saved shownKeybinds;
    private Map<String, QuickfireKeys.Binding> shownBindings = Map.of();
    /**
     * Replaced wholesale by refresh; the pan views read them through suppliers, so they always see
     * the latest tree.
     */
    private AbilityTree shownAbilities = new AbilityTree();
    private TalentTree shownTalents = new TalentTree();
    /**
     * Tooltip callbacks returned by the pan views' renderTab. renderTooltips runs them in classic
     * mode only.
     */
    private List<Runnable> pendingTooltips = List.of();
    private Tab tab = Tab.ABILITIES;
    private boolean showChanges = true;

    public SkillAltarTreeView(Screen skillTreeScreen, Host host) {
        super(skillTreeScreen);
        this.host = host;

        // For a group whose styles list specializations a, b and c, all three map back to the
        // group and a becomes primary. A group with no specializations still gets an empty list
        // but no primary.
        for (var ability : ModConfigs.ABILITIES_GUI.getStyles().entrySet()) {
            var specializations = new ArrayList<>(
                    ability.getValue().getSpecializationStyles().keySet());

            this.specializationsByAbilityGroup.put(ability.getKey(), specializations);
            specializations.forEach(id ->
                    this.abilityGroupBySpecialization.put(id, ability.getKey()));
            if (!specializations.isEmpty()) {
                this.primarySpecializations.add(specializations.get(0));
            }
        }
    }

    public void layout(Rectangle screenBounds) {
        // Lets layout run again: any views from an earlier layout are closed before new ones
        // replace them.
        this.close();
        // Copies the given bounds, so later changes to the caller's rectangle do not move the
        // views.
        this.bounds = new Rectangle(screenBounds);
        this.abilityView = new AbilityPanRegion(this.skillTreeScreen,
                () -> this.shownAbilities, this);
        this.abilityView.setFixedBounds(this.bounds);
        this.abilityView.setPersistenceKey("skill_altar_abilities");
        this.talentView = new TalentPanRegion(this.skillTreeScreen,
                () -> this.shownTalents, this);
        this.talentView.setFixedBounds(this.bounds);
        this.talentView.setPersistenceKey("skill_altar_talents");
        // The modern option is read again at each layout, so a change takes effect on the next
        // layout.
        this.modern = ModOptions.MODERN_SKILL_MENUS.getValue();
        if (this.modern) {
            // setTab repeats this call with the same choice, so the modern style follows the
            // active tab.
            useModern(this.tab == Tab.TALENTS
                    ? 14265443 : 13027014, false, false);
            this.abilityView.useModern(this);
            this.talentView.useModern(this);
        }
        this.greedView = new GreedTreeElement(
                Spatials.positionXYZ(this.bounds.x, this.bounds.y, GREED_VIEW_Z)
                        .size(this.bounds.width, this.bounds.height),
                this.greedSource, this);
        // refresh compares builds with equals, and shown.equals(null) is false, so the trees are
        // rebuilt for the new views.
        this.shownBuild = null; // forces the next refresh to rebuild the trees
        this.refresh();
    }

    public Rectangle getBounds() {
        return new Rectangle(this.bounds);
    }

    public Tab getTab() {
        return this.tab;
    }

    /**
     * Switches the visible tab, cancelling any interaction in progress on
     * the pan views.
     */
    public void setTab(Tab tab) {
        // setTab can arrive before layout; talentView is created together with abilityView, so one
        // null check covers both.
        if (this.abilityView != null) {
            this.abilityView.cancelInteraction();
            this.talentView.cancelInteraction();
        }
        // Calls super.close rather than this.close, because this.close would also tear down the
        // three views.
        super.close();
        this.tab = tab;
        if (this.modern) {
            useModern(tab == Tab.TALENTS
                    ? 14265443 : 13027014, false, false);
        }
    }

    public boolean isShowingChanges() {
        return this.showChanges;
    }

    public void toggleChanges() {
        this.showChanges = !this.showChanges;
    }

    /**
     * Pushes the host's shown build into the views; a no-op when nothing
     * preview-relevant changed.
     */
    public void refresh() {
        if (this.abilityView == null) {
            return; // layout() not yet called
        }
        var shown = this.host.shownBuild();
        // Runs before the early return, because the greed tier comes from the host rather than the
        // build. show bumps the revision only when something actually changed.
        this.greedSource.show(shown.greedNodeIds(), this.host.greedTier());
        var keybinds = SkillBuildKeybinds.option().getValue();
        // A keybind option change alone must also reload the bindings, so this check comes before
        // the build-equality return.
        if (!shown.equals(this.shownBuild) || keybinds != this.shownKeybinds) {
            this.shownBindings = SkillBuildKeybinds.bindingsFor(shown.id());
            this.shownKeybinds = keybinds;
        }
        if (shown.equals(this.shownBuild)) {
            return;
        }
        // Switching to another build cancels any interaction on the ability view
        if (this.shownBuild != null
                && !shown.id().equals(this.shownBuild.id())) {
            this.abilityView.cancelInteraction();
        }
        this.shownBuild = shown;
        // The old trees are not modified; new copies are built, and update makes the views re-read
        // them through their suppliers.
        this.shownAbilities = abilityPreview(shown);
        this.shownTalents = talentPreview(shown);
        this.abilityView.update();
        this.talentView.update();
    }

    /** Recentres the currently shown tab's view. */
    public void centerView() {
        switch (this.tab) {
            case ABILITIES -> this.abilityView.centerView();
            case TALENTS -> this.talentView.centerView();
            // The greed view has no centerView and is fitted instead.
            case GREED -> this.greedView.fitView();
        }
    }

    /**
     * Each preview gets its own context with an empty skill source.
     */
    private static SkillContext previewContext() {
        return new SkillContext(PREVIEW_LEVEL, PREVIEW_POINTS, SkillSource.empty());
    }

    /**
     * Builds a fresh ability tree with every tier forgotten, then replays
     * the build's picks: each pick specializes its parent group and learns
     * up to the picked tier.
     */
    private static AbilityTree abilityPreview(SkillBuild build) {
        // Works on a copy, so the shared base tree is never changed. The cast relies on copy
        // returning an AbilityTree.
        AbilityTree preview = (AbilityTree) SkillAltarClientTrees.abilityBase().copy();
        var context = previewContext();

        // First pass: every tier of every specialization is forgotten, so only the build's picks
        // remain afterwards.
        for (var skill : preview.skills) {
            if (!(skill instanceof SpecializedSkill group)) {
                continue;
            }
            for (var specialization : group.getSpecializations()) {
                forgetAllTiers(specialization, context);
            }
            // Each group is then specialized with index 0 before any pick is replayed.
            group.specialize(0, context);
        }

        // A pick whose id is missing from the tree, or that is not a tiered child of a specialized
        // group, is skipped silently. If two picks fall in one group, the later one is specialized
        // last.
        for (var ability : build.abilities()) {
            preview.getForId(ability.specializationId()).ifPresent(node -> {
                if (node instanceof TieredSkill specialization
                        && specialization.getParent() instanceof SpecializedSkill group) {
                    group.specialize(ability.specializationId(), context);
                    learnTiers(specialization, ability.tier(), context);
                }
            });
        }

        return preview;
    }

    /**
     * Same reset-then-replay approach as abilityPreview, without specialization; talent ids
     * missing from the tree are skipped.
     */
    private static TalentTree talentPreview(SkillBuild build) {
        TalentTree preview = (TalentTree) SkillAltarClientTrees.talentBase().copy();
        var context = previewContext();

        preview.iterate(TieredSkill.class, talent -> forgetAllTiers(talent, context));
        for (var talent : build.talents()) {
            preview.getForId(talent.talentId()).ifPresent(node -> {
                if (node instanceof TieredSkill tiered) {
                    learnTiers(tiered, talent.tier(), context);
                }
            });
        }

        return preview;
    }

    /**
     * Skills that are not tiered are left as they are. Tiered ones are regretted one tier at a
     * time until their unmodified tier reaches 0.
     */
    private static void forgetAllTiers(LearnableSkill skill, SkillContext context) {
        if (!(skill instanceof TieredSkill tiered)) {
            return;
        }
        while (tiered.getUnmodifiedTier() > 0) {
            tiered.regret(context);
        }
    }

    private static void learnTiers(TieredSkill skill, int tier, SkillContext context) {
        // Clamps the request to what the skill allows: tier 5 on a skill whose max is 3 learns 3
        // tiers. A tier of 0 or less learns nothing, and tiers already above the target are kept.
        int target = Math.min(tier, skill.getMaxLearnableTier());
        while (skill.getUnmodifiedTier() < target) {
            skill.learn(context);
        }
    }

    public void render(IElementRenderer renderer, PoseStack poseStack,
                       int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn before layout.
        if (this.abilityView == null) {
            return;
        }

        // The greed tab paints outside the modern frame
        if (this.modern && this.tab != Tab.GREED) {
            beginFrame(poseStack, mouseX, mouseY);
        }
        switch (this.tab) {
            case ABILITIES -> this.pendingTooltips =
                    this.abilityView.renderTab(this.bounds, poseStack, mouseX, mouseY, partialTick);
            case TALENTS -> this.pendingTooltips =
                    this.talentView.renderTab(this.bounds, poseStack, mouseX, mouseY, partialTick);
            case GREED -> {
                // Clears the callbacks from a previous tab, so switching to greed cannot run stale
                // tooltips.
                this.pendingTooltips = List.of();
                renderer.beginFrame();
                this.greedView.render(renderer, poseStack, mouseX, mouseY, partialTick);
                renderer.endFrame();
            }
        }
        // Uses the same condition as beginFrame, so every opened frame is ended.
        if (this.modern && this.tab != Tab.GREED) {
            endFrame();
        }
    }

    /**
     * Paints the marks, clipped to the tree area: a pulsing red outline
     * around every node with a reported problem, and +N/-N labels on
     * changed nodes while a saved build is shown and changes are enabled.
     */
    public void drawOverlay(OptionsCanvas canvas, long now) {
        // Does nothing before layout.
        if (this.abilityView == null) {
            return;
        }

        // Insets the clip by one pixel on every side; bounds 200 wide clip to 198.
        canvas.pushClip(this.bounds.x + 1, this.bounds.y + 1,
                this.bounds.width - 2, this.bounds.height - 2);
        var report = this.host.report();
        // A report made for another build id is ignored, so outlines never land on the wrong
        // build's nodes.
        boolean reportFits = report.buildId().equals(this.host.shownBuild().id());
        // The sine maps to an alpha between 0.55 and 1.0 with a period of 900 units of now. When
        // the sine is 0 the alpha is 0.775.
        float breathe = 0.55F + 0.45F * (0.5F
                + 0.5F * (float) Math.sin(2 * Math.PI * now / 900.0));

        for (var mark : marks()) {
            var box = nodeBox(mark.nodeId());
            // Nodes the active view cannot place are skipped.
            if (box.isEmpty()) {
                continue;
            }
            if (reportFits && !report.problemsOf(mark.nodeId()).isEmpty()) {
                drawOutline(canvas, box.get(), breathe);
            }
            if (this.showChanges && this.host.isShowingSavedBuild() && !mark.label().isEmpty()) {
                // Places the label near the box's top-right corner. A box centred at (100, 50)
                // with half size 15 gets its text at (113, 30).
                canvas.text(mark.label(),
                        Math.round(box.get().centerX() + box.get().halfWidth() - 2),
                        Math.round(box.get().centerY() - box.get().halfHeight() - 5),
                        mark.positive() ? GREEN_RGB : RED_RGB, true);
            }
        }
        canvas.popClip();
    }

    /** Draws the red outline around a node box with the given alpha. */
    private static void drawOutline(OptionsCanvas canvas, NodeBox b, float alpha) {
        // Edges snapped to whole pixels
        float left = Math.round(b.centerX() - b.halfWidth()) - 2;
        float top = Math.round(b.centerY() - b.halfHeight()) - 2;
        canvas.outline(left, top,
                Math.round(b.halfWidth() * 2) + 4, Math.round(b.halfHeight() * 2) + 4,
                RED_RGB, alpha);
    }

    /**
     * Screen coordinates of a node's center plus its half extents, also in screen pixels.
     */
    private record NodeBox(float centerX, float centerY, float halfWidth, float halfHeight) {}

    /**
     * An empty label still lets drawOverlay outline the node for problems. positive picks green
     * over red for the text.
     */
    private record NodeMark(String nodeId, String label, boolean positive) {}

    /**
     * Modern mode asks the pan view for each node's half size, while classic mode uses the fixed
     * metrics. Greed sizes come from the element already in screen units, so they are only halved
     * and not scaled.
     */
    private Optional<NodeBox> nodeBox(String nodeId) {
        return switch (this.tab) {
            case ABILITIES -> this.abilityView.getNodeCenter(nodeId).map(center -> {
                boolean primary = this.primarySpecializations.contains(nodeId);
                return panBox(this.abilityView, center,
                        this.modern ? this.abilityView.getNodeHalfSize(nodeId)
                                : primary ? PRIMARY_NODE_HALF_WIDTH : SPECIALIZATION_NODE_HALF_SIZE,
                        this.modern ? this.abilityView.getNodeHalfSize(nodeId)
                                : primary ? PRIMARY_NODE_HALF_HEIGHT : SPECIALIZATION_NODE_HALF_SIZE);
            });
            case TALENTS -> this.talentView.getNodeCenter(nodeId)
                    .map(center -> panBox(this.talentView, center,
                            this.modern ? this.talentView.getNodeHalfSize(nodeId)
                                    : TALENT_NODE_HALF_SIZE,
                            this.modern ? this.talentView.getNodeHalfSize(nodeId)
                                    : TALENT_NODE_HALF_SIZE));
            case GREED -> this.greedView.getNodeScreenCenter(nodeId).map(center -> {
                float half = this.greedView.getNodeScreenSize(nodeId) / 2.0F;
                return new NodeBox(center.f_82470_, center.f_82471_, half, half);
            });
        };
    }

    /**
     * Moves the center from content space to screen space, and scales the half extents by the
     * viewport scale so the box tracks zoom.
     */
    private static NodeBox panBox(AbstractPanRegion<?> view, Vec2 contentCenter,
                                  float halfWidth, float halfHeight) {
        var screen = view.contentToScreen(contentCenter.f_82470_, contentCenter.f_82471_);
        float scale = view.getViewportScale();
        return new NodeBox(screen.f_82470_, screen.f_82471_,
                halfWidth * scale, halfHeight * scale);
    }

    private List<NodeMark> marks() {
        return marksOf(this.tab, this.host.shownBuild(), this.host.currentBuild());
    }

    /**
     * Compares shown with yours on one tab. Labels read as shown minus yours, and positive means
     * the shown build has more.
     */
    private List<NodeMark> marksOf(Tab markedTab, SkillBuild shown, SkillBuild yours) {
        var marks = new ArrayList<NodeMark>();

        switch (markedTab) {
            case ABILITIES -> {
                var markedNodes = new HashSet<String>();
                // A switched specialization shows "+" on the shown pick and
                // "-" on yours; otherwise the tier difference is marked
                for (var group : this.specializationsByAbilityGroup.values()) {
                    // Only the first pick in each group counts, in both builds.
                    var shownPick = pickInGroup(shown, group);
                    var yourPick = pickInGroup(yours, group);

                    // Shown B at tier 3 against yours A at tier 2 gives "+3" on B and "-2" on A.
                    if (shownPick != null && yourPick != null
                            && !shownPick.specializationId().equals(yourPick.specializationId())) {
                        marks.add(new NodeMark(shownPick.specializationId(),
                                "+" + shownPick.tier(), true));
                        marks.add(new NodeMark(yourPick.specializationId(),
                                "-" + yourPick.tier(), false));
                    } else {
                        // Same specialization or a missing pick: shown A at 4 against yours A at 1
                        // gives "+3" on A. No shown pick against yours A at 2 gives a red "-2" on
                        // A.
                        int delta = (shownPick == null ? 0 : shownPick.tier())
                                - (yourPick == null ? 0 : yourPick.tier());
                        var pick = shownPick != null ? shownPick : yourPick;
                        if (delta != 0 && pick != null) {
                            marks.add(new NodeMark(
                                    pick.specializationId(), signed(delta), delta > 0));
                        }
                    }
                }
                // Seeds markedNodes with every labelled node. The stream below filters with
                // Set.add, so each unmarked shown pick gets exactly one unlabelled mark.
                marks.forEach(markedNode -> markedNodes.add(markedNode.nodeId()));
                // Unchanged picks of the shown build get an unlabelled mark
                shown.abilities().stream()
                        .map(SkillBuild.AbilityPick::specializationId)
                        .filter(markedNodes::add)
                        .forEach(abilityId -> marks.add(new NodeMark(abilityId, "", true)));
            }
            case TALENTS -> {
                // The union of both builds' talents, shown ones first, with insertion order kept.
                // Every talent gets a mark; shown tier 2 against yours 5 gives "-3".
                var ids = new LinkedHashSet<String>();
                shown.talents().forEach(pick -> ids.add(pick.talentId()));
                yours.talents().forEach(pick -> ids.add(pick.talentId()));

                for (var id : ids) {
                    int delta = shown.talentTier(id) - yours.talentTier(id);
                    marks.add(new NodeMark(id, delta == 0 ? "" : signed(delta), delta > 0));
                }
            }
            case GREED -> {
                // A node learned only in the shown build gets "+", one learned only in yours gets
                // "-", and a node learned in both gets no label.
                var ids = new LinkedHashSet<>(shown.greedNodeIds());
                ids.addAll(yours.greedNodeIds());

                for (var id : ids) {
                    boolean shownLearned = shown.hasGreedNode(id);
                    boolean yoursLearned = yours.hasGreedNode(id);
                    marks.add(new NodeMark(id,
                            shownLearned == yoursLearned ? "" : (shownLearned ? "+" : "-"),
                            shownLearned));
                }
            }
        }

        return marks;
    }

    /**
     * Returns the build's first pick whose specialization is in the list, or null if there is
     * none.
     */
    @Nullable
    private static SkillBuild.AbilityPick pickInGroup(
            SkillBuild build, List<String> specializations) {
        for (var pick : build.abilities()) {
            if (specializations.contains(pick.specializationId())) {
                return pick;
            }
        }
        return null;
    }

    /**
     * Callers pass only non-zero deltas: 2 becomes "+2" and -3 becomes "-3".
     */
    private static String signed(int delta) {
        return (delta > 0 ? "+" : "-") + Math.abs(delta);
    }

    /** Number of labelled changes on the given tab. */
    public int changeCount(Tab markedTab) {
        // Recomputes the marks on every call. A switched specialization counts twice, once for "+"
        // and once for "-".
        return (int) marksOf(markedTab, this.host.shownBuild(), this.host.currentBuild())
                .stream().filter(mark -> !mark.label().isEmpty()).count();
    }

    public void renderTooltips(ITooltipRenderer tooltipRenderer, PoseStack poseStack,
                               int mouseX, int mouseY) {
        // Tooltips show only while the mouse is inside the tree area.
        if (!this.bounds.contains(mouseX, mouseY)) {
            return;
        }
        if (this.tab == Tab.GREED) {
            this.greedView.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY,
                    TooltipFlag.Default.NORMAL);
        } else if (this.modern) {
            renderModernTooltips(poseStack, mouseX, mouseY);
        } else {
            // Runs the callbacks collected by the last classic render of a pan tab.
            this.pendingTooltips.forEach(Runnable::run);
        }
    }

    @Override
    public List<Line> tooltipLines(String nodeId) {
        var shown = this.host.shownBuild();
        var yours = this.host.currentBuild();
        boolean comparing = this.host.isShowingSavedBuild();
        String shownLabel = comparing ? "This build" : "Yours";
        var lines = new ArrayList<Line>();

        switch (this.tab) {
            case ABILITIES -> {
                // An id outside every group gets a null group key, which the LinkedHashMap's
                // getOrDefault resolves to a list holding just the node itself.
                var group = this.specializationsByAbilityGroup
                        .getOrDefault(this.abilityGroupBySpecialization.get(nodeId), List.of(nodeId));
                lines.add(abilityLine(shownLabel, pickInGroup(shown, group)));
                if (comparing) {
                    lines.add(abilityLine("Yours", pickInGroup(yours, group)));
                }
            }
            case TALENTS -> {
                lines.add(rankLine(shownLabel, shown.talentTier(nodeId)));
                if (comparing) {
                    lines.add(rankLine("Yours", yours.talentTier(nodeId)));
                }
            }
            case GREED -> {
                lines.add(new Line(shownLabel + ": "
                        + (shown.hasGreedNode(nodeId) ? "learned" : "not learned"),
                        shown.hasGreedNode(nodeId) ? WHITE_RGB : GRAY_RGB));
                if (comparing) {
                    lines.add(new Line("Yours: "
                            + (yours.hasGreedNode(nodeId) ? "learned" : "not learned"),
                            yours.hasGreedNode(nodeId) ? WHITE_RGB : GRAY_RGB));
                }
            }
        }

        var report = this.host.report();
        // Problem lines appear only when the report was made for the shown build.
        if (report.buildId().equals(shown.id())) {
            report.problemsOf(nodeId).forEach(reason ->
                    lines.add(new Line(reason, RED_RGB)));
        }
        if (comparing) {
            // The hint appears only when comparing, the same condition onNodeClicked uses to
            // accept a pick.
            lines.add(new Line("Click: use as this build's icon", DARK_GRAY_RGB));
        }

        return lines;
    }

    private Line abilityLine(String label, @Nullable SkillBuild.AbilityPick pick) {
        if (pick == null) {
            return new Line(label + ": not learned", GRAY_RGB);
        }
        // Names come from the shown preview tree, which holds every node, and fall back to the raw
        // id when the node is not found.
        var name = this.shownAbilities.getForId(pick.specializationId())
                .map(Skill::getName).orElse(pick.specializationId());
        return new Line(label + ": " + name + " level " + pick.tier(), WHITE_RGB);
    }

    private static Line rankLine(String label, int tier) {
        // Tier 0 or less reads as not learned.
        return tier > 0
                ? new Line(label + ": rank " + tier, WHITE_RGB)
                : new Line(label + ": not learned", GRAY_RGB);
    }

    @Override
    public void onNodeClicked(String nodeId) {
        // Only a saved build can take a clicked node as its icon
        if (this.host.isShowingSavedBuild()) {
            // The icon kind follows the active tab, so the same node id is kept apart across
            // trees.
            this.host.onIconPicked(new SkillBuildIcon(this.tab.iconKind, nodeId));
        }
    }

    public boolean contains(double mouseX, double mouseY) {
        return this.bounds.contains(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return switch (this.tab) {
            // Each event goes only to the view of the active tab.
            case ABILITIES -> this.abilityView.m_6375_(mouseX, mouseY, button);
            case TALENTS -> this.talentView.m_6375_(mouseX, mouseY, button);
            case GREED -> this.greedView.onMouseClicked(mouseX, mouseY, button);
        };
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return switch (this.tab) {
            case ABILITIES -> this.abilityView.m_6348_(mouseX, mouseY, button);
            case TALENTS -> this.talentView.m_6348_(mouseX, mouseY, button);
            case GREED -> this.greedView.onMouseReleased(mouseX, mouseY, button);
        };
    }

    /**
     * Only the greed view receives drags here.
     */
    public void mouseDragged(double mouseX, double mouseY, int button,
                             double dragX, double dragY) {
        if (this.tab == Tab.GREED) {
            this.greedView.onMouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Both pan views track hover themselves, so each gets the move
        super.mouseMoved(mouseX, mouseY);
        // The call to super happens before this check, so the dialog still sees moves before
        // layout.
        if (this.abilityView == null) {
            return; // not laid out yet
        }
        this.abilityView.m_94757_(mouseX, mouseY);
        this.talentView.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return switch (this.tab) {
            case ABILITIES -> this.abilityView.m_6050_(mouseX, mouseY, delta);
            case TALENTS -> this.talentView.m_6050_(mouseX, mouseY, delta);
            case GREED -> this.greedView.onMouseScrolled(mouseX, mouseY, delta);
        };
    }

    /** Closes the three views, then the dialog itself. */
    @Override
    public void close() {
        // Before layout there are no views to close, and only the dialog itself is closed.
        if (this.abilityView != null) {
            this.abilityView.m_7861_();
            this.talentView.m_7861_();
            this.greedView.close();
        }
        super.close();
    }

    /**
     * Read-only greed source showing the learned nodes of the shown build.
     * The revision rises whenever the shown nodes or tier change.
     */
    private static final class PreviewGreedSource implements GreedTreeSource {
        /**
         * Holds an unmodifiable copy made by List.copyOf, so later changes to the caller's list
         * are not seen.
         */
        private List<String> nodeIds = List.of();
        private int greedTier;
        private int revision;

        void show(List<String> nodeIds, int greedTier) {
            // List equality depends on order, so the same nodes in a new order also count as a
            // change and bump the revision.
            if (!nodeIds.equals(this.nodeIds) || greedTier != this.greedTier) {
                this.nodeIds = List.copyOf(nodeIds);
                this.greedTier = greedTier;
                this.revision++;
            }
        }

        @Override
        public Collection<String> learnedNodeIds() {
            return this.nodeIds;
        }

        @Override
        public int greedTier() {
            return this.greedTier;
        }

        @Override
        public int revision() {
            return this.revision;
        }

        @Override
        public int answerRevision() {
            return 0;
        }

        /**
         * Learn requests are ignored.
         */
        @Override
        public void sendLearn(List<String> pathNodeIds) {
            // The preview is read-only
        }
    }

    @Override
    public void update() {
        // Runs the full refresh: the greed and keybind checks always run, but the trees are
        // rebuilt only when the build changed.
        this.refresh();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only the abilities tab with open choices consumes Escape; every other key, and Escape in
        // any other state, goes to the dialog.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE
                && this.tab == Tab.ABILITIES
                && this.abilityView != null
                && this.abilityView.hasExpandedChoices()) {
            // Escape folds the open choices first instead of closing the panel
            this.abilityView.cancelInteraction();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public QuickfireKeys.Binding abilityBinding(String abilityGroup) {
        // Saved builds show their own recorded keys; the editable build
        // shows the bindings currently active on this client
        return this.host.isShowingSavedBuild()
                ? this.shownBindings.getOrDefault(abilityGroup, QuickfireKeys.Binding.UNBOUND)
                : QuickfireKeys.currentBinding(abilityGroup)
                        .orElse(QuickfireKeys.Binding.UNBOUND);
    }
}
