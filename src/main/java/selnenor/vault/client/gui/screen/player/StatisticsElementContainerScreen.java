/*
 * Builds the statistics tab of a player container screen: a framed window with item slots, the
 * player model, a side tab column, history, quest and vault-mode buttons, an optional curios
 * panel, and an immediate-mode canvas that draws the headline card and the stat lists. The
 * constructor registers retained elements whose layout callbacks place them against the gui
 * rectangle and the bottom of the tab content spatial. Each render pass begins the canvas input
 * frame, draws the stat list chosen by sideTab, and ends the input frame after the slot items.
 * drawStats records the hovered row's gear sources in litSources, and renderSlotItems reads that
 * set to light gear. Mouse events go to the canvas input first and reach the superclass only when
 * the input does not consume them.
 */
package selnenor.vault.client.gui.screen.player;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientVaultModePick;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.EntityModelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.screen.VaultModePickScreen;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.player.board.BoardHudButton;
import selnenor.vault.client.gui.screen.player.element.CuriosElement;
import selnenor.vault.client.gui.screen.player.element.StatTabContainerElement;
import selnenor.vault.client.gui.screen.player.element.TeamPanelElement;
import selnenor.vault.client.gui.screen.player.looks.LooksScreen;
import selnenor.vault.client.gui.screen.player.stats.GearSourceLights;
import selnenor.vault.client.gui.screen.player.stats.PlayerHeadline;
import selnenor.vault.client.gui.screen.player.stats.PlayerStatEntry;
import selnenor.vault.client.gui.screen.player.stats.PlayerStatLists;
import selnenor.vault.client.gui.screen.player.stats.StatSourceParts;
import selnenor.vault.client.gui.screen.quest.QuestOverviewElementScreen;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.container.StatisticsTabContainer;
import selnenor.vault.container.VaultCuriosPanel;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundOpenHistoricMessage;
import selnenor.vault.network.message.ServerboundTeamActionMessage;
import selnenor.vault.network.message.quest.QuestRequestSyncMessage;
import selnenor.vault.quest.client.ClientQuestState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Statistics tab of the skill tab screen family, reported to the tab bar as index 0 with the
 * statistics title.
 */
public class StatisticsElementContainerScreen extends AbstractSkillTabElementContainerScreen<StatisticsTabContainer> {

    public static final int TAB_INDEX = 0;
    private static final boolean DEBUG = false;

    private static final String VAULT_MODE_BUTTON_LABEL = "Vault Mode";

    /**
     * getTabContentSpatial forces its height to this value, so its bottom() is the y origin for
     * almost every layout below.
     */
    public static final int TAB_BAR_HEIGHT = 19;

    // pixels the window content is nudged up to tuck under the tab bar
    public static final int WINDOW_TOP_OVERLAP = 4;

    // side column offsets, relative to the window's right edge
    public static final int SIDE_COLUMN_X = -3;
    /**
     * Shared start position for the side tab column and both icon buttons before their layouts
     * translate them to the gui's right edge.
     */
    public static final int SIDE_COLUMN_Y = 3;
    /**
     * Horizontal gap between the gui's right edge and the 21-pixel history and quest buttons.
     */
    public static final int SIDE_BUTTON_X = 4;
    /**
     * Vertical offsets are measured from the tab bar bottom: history at 123, quest at 147 (3
     * pixels below the 21-tall history button), vault mode at 174 (6 pixels below the quest
     * button's 168 bottom).
     */
    public static final int HISTORY_BUTTON_OFFSET_Y = 123;
    public static final int QUEST_BUTTON_OFFSET_Y = 147;   // below the history button
    private static final int VAULT_MODE_BUTTON_OFFSET_Y = 174;

    /**
     * Subtracted in layout() so slot positions start 3 pixels above the tab bar bottom, relative
     * to the gui top.
     */
    private static final int SLOT_ORIGIN_ABOVE_TAB_BAR_BOTTOM = 3;

    private static final int MODEL_ELEMENT_FEET_ABOVE_BOTTOM = 16;
    private static final int PLAYER_MODEL_FEET_OFFSET_Y = 12;
    /**
     * statPanelX picks this or COMPACT_STAT_PANEL_X once, at construction, from the container's
     * layout style.
     */
    private static final int STAT_PANEL_X = 98;
    private static final int COMPACT_PLAYER_MODEL_X = 25;
    private static final int COMPACT_PLAYER_MODEL_Y = 4;
    private static final int COMPACT_PLAYER_MODEL_WIDTH = 54;
    private static final int COMPACT_PLAYER_MODEL_HEIGHT = 90;
    private static final int COMPACT_STAT_PANEL_X = 79;

    // the stat pane: portrait and headline card on the left, list panel on the right
    private static final int STAT_PANEL_INSET = 4; // gap between the stat region's edge and the card
    /**
     * Used both to place the divider rule and to compute listX in drawStats, so the two stay
     * aligned.
     */
    private static final int STAT_PANEL_WIDTH = 82; // card column
    private static final int SEPARATOR_GAP = 8;  // gap between the headline card and the divider rule
    private static final int SEPARATOR_WIDTH = 3;  // width of the divider rule
    private static final int LIST_GAP = 4;  // breathing room between the divider rule and the list panel's left edge
    /**
     * Both pads are shared by the team panel layout and the stat list size, so both occupy the
     * same area.
     */
    private static final int LIST_RIGHT_PAD = 7;
    private static final int LIST_BOTTOM_PAD = 16;
    private static final int DOLL_TOP_BELOW_TAB_BAR = 4;

    // god favour row drawn at the top of the player stat list
    private static final int GOD_STEP = 22; // icon pitch; icon size plus gap
    private static final int GOD_ICON_SIZE = 16; // icon size
    private static final int GOD_ROW_HEIGHT = 22; // height of the god row
    private static final int GOD_VALUE_Y = 9; // value drawn over the icon's lower half

    /**
     * Threshold for treating a per-source amount as zero and for treating it as equal to the
     * stat's total.
     */
    private static final double NOTHING = 1E-9;

    /**
     * Canvas and input are shared by both stat lists, the headline and the gear lights; hit
     * regions registered while drawing are what the mouse handlers at the end of the class query.
     */
    private final OptionsCanvas canvas = new OptionsCanvas();
    private final OptionsInput input = new OptionsInput();
    /**
     * Immediate renderer used only for canvas drawing, separate from the buffered renderer handed
     * to the superclass.
     */
    private final IElementRenderer canvasRenderer;
    private final GreedHoverTooltips hoverTooltips = new GreedHoverTooltips();

    /**
     * One list per side tab: playerList draws on tab 0 and vaultList on tab 1.
     */
    private final StatList playerList = new StatList(canvas, input, "player");
    private final StatList vaultList = new StatList(canvas, input, "vault");

    private final Player player;
    private final StatisticsElementContainerScreenData screenData;
    private final PlayerStatLists statLists;
    private final PlayerHeadline headline;
    private final GearSourceLights gearLights;

    private final boolean compact;
    private final int statPanelX;
    /**
     * Written by the side tab column callback and read each frame by drawStats; 0 shows the player
     * list at start.
     */
    private int sideTab = 0;
    // gear sources of the hovered stat row; null when none apply
    @Nullable
    private Set<String> litSources;

    /**
     * Builds the stat data from the inventory's player and the container data, then adds every
     * element once; layout lambdas recompute positions on each layout pass.
     */
    public StatisticsElementContainerScreen(StatisticsTabContainer screenContainer, Inventory inventory, Component title) {
        super(screenContainer, inventory, title, ScreenRenderers.getBuffered());
        // Fixed gui size of 350 by 186; the list width and height in drawStats derive from the gui
        // width and height.
        this.setGuiSize(Spatials.size(350, 186));
        this.canvasRenderer = ScreenRenderers.getImmediate();
        this.player = inventory.f_35978_;
        this.screenData = new StatisticsElementContainerScreenData(inventory.f_35978_);
        this.statLists = new PlayerStatLists(inventory.f_35978_, this.screenData.getStatListPlayer(),
                this.screenData.getStatListVault(screenContainer.getData()));
        this.headline = new PlayerHeadline(this.canvas, this.input, inventory.f_35978_);
        this.gearLights = new GearSourceLights(this.canvas, this.input, inventory.f_35978_);

        // compact is fixed here; it sets the stat panel x and the player model size.
        this.compact = screenContainer.getLayoutStyle().isCompact();
        this.statPanelX = this.compact ? COMPACT_STAT_PANEL_X : STAT_PANEL_X;

        // Background strip covering the tab bar itself: placed at the tab content position with
        // height 19, and its width is copied from the tab spatial on each layout.
        NineSliceElement<?> skillBackgroundElement = this.addElement(new NineSliceElement<>(Spatials.positionXY(this.getTabContentSpatial()).height(this.getTabContentSpatial()), ScreenTextures.DEFAULT_WINDOW_BACKGROUND));
        skillBackgroundElement.layout((screen, gui, parent, world) -> world.width(this.getTabContentSpatial()));

        // window background below the tab bar
        this.addElement(new NineSliceElement<>(Spatials.positionY(-WINDOW_TOP_OVERLAP).positionZ(-10), ScreenTextures.DEFAULT_WINDOW_BACKGROUND))
                .layout((screen, gui, parent, world) -> world.translateX(gui).translateY(this.getTabContentSpatial().bottom()).size(gui));

        // The element sits at the gui position; the slots' own positions are shifted separately by
        // layout().
        this.addElement(new SlotsElement(Spatials.zero(), this.m_6262_().f_38839_, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND))
                .layout((screen, gui, parent, world) -> world.positionXY(gui));

        // Both variants sit 25, 4 below the tab bar; the compact model is 54 by 90, the other is
        // 54 by 72 with a feet offset of 12.
        EntityModelElement<?> playerModelElement;
        if (this.compact)
            playerModelElement = this.addElement(new EntityModelElement<>(Spatials.positionXY(COMPACT_PLAYER_MODEL_X, COMPACT_PLAYER_MODEL_Y), Spatials.size(COMPACT_PLAYER_MODEL_WIDTH, COMPACT_PLAYER_MODEL_HEIGHT), () -> inventory.f_35978_))
                    .layout(this::layoutBelowTabBar);
        else
            playerModelElement = this.addElement(new EntityModelElement<>(Spatials.positionXY(COMPACT_PLAYER_MODEL_X, COMPACT_PLAYER_MODEL_Y), Spatials.size(54, 72), () -> inventory.f_35978_, Spatials.positionXY(0, PLAYER_MODEL_FEET_OFFSET_Y), 1.0F))
                    .layout(this::layoutBelowTabBar);

        // a single thin rule between the headline card and the side panel
        NineSliceElement<?> verticalSeparatorElement = this.addElement(new NineSliceElement<>(Spatials.positionXYZ(SEPARATOR_GAP, -2, -5).width(SEPARATOR_WIDTH).height(-4), ScreenTextures.INSET_VERTICAL_SEPARATOR))
                .layout((screen, gui, parent, world) -> world
                        .translateX(gui.x() + this.statPanelX + STAT_PANEL_INSET + STAT_PANEL_WIDTH)
                        .translateY(this.getTabContentSpatial().bottom())
                        .height(world.height() + gui.height()));

        // team panel, shown only on the team side tab
        TeamPanelElement teamPanelElement = this.addElement(new TeamPanelElement(Spatials.positionX(LIST_GAP).width(-LIST_RIGHT_PAD).height(-LIST_BOTTOM_PAD)))
                .layout((screen, gui, parent, world) -> world
                        .translateX(verticalSeparatorElement.right())
                        .translateY(playerModelElement.top())
                        .width(world.width() + gui.right() - world.x())
                        .height(world.height() + gui.height()));

        // Side tab callback: tab 2 enables and shows the team panel and asks the server for team
        // data, tab 3 replaces this screen with LooksScreen, and tabs 0 and 1 only change which
        // list drawStats draws; every value is stored in sideTab.
        this.addElement(new StatTabContainerElement(Spatials.positionXY(SIDE_COLUMN_X, SIDE_COLUMN_Y), sideTab -> {
            this.sideTab = sideTab;
            teamPanelElement.setEnabled(sideTab == 2);
            teamPanelElement.setVisible(sideTab == 2);
            if (sideTab == 2)
                ServerboundTeamActionMessage.requestSync();
            if (sideTab == 3) {
                Minecraft.m_91087_().m_91152_(new LooksScreen());
            }
        }))
                .layout((screen, gui, parent, world) -> world.translateX(gui.right()).translateY(this.getTabContentSpatial().bottom()));

        // History icon button, 21 by 21, just right of the gui; clicking calls openVaultHistory.
        this.addElement(new ButtonElement(Spatials.positionXY(SIDE_COLUMN_X, SIDE_COLUMN_Y), ScreenTextures.BUTTON_HISTORY_TEXTURES, StatisticsElementContainerScreen::openVaultHistory))
                .layout((screen, gui, parent, world) -> world.width(21).height(21).translateX(gui.right() + SIDE_BUTTON_X).translateY(this.getTabContentSpatial().bottom() + HISTORY_BUTTON_OFFSET_Y))
                .tooltip((tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
                    tooltipRenderer.renderTooltip(poseStack,
                            List.of(new TranslatableComponent("screen.the_vault.open_vault_history")),
                            mouseX, mouseY, ItemStack.f_41583_, TooltipDirection.RIGHT);
                    return false;
                });

        // Quest icon button, same size and column, 24 pixels below the history button; clicking
        // calls openQuests.
        this.addElement(new ButtonElement(Spatials.positionXY(SIDE_COLUMN_X, SIDE_COLUMN_Y), ScreenTextures.BUTTON_QUEST_TEXTURES, StatisticsElementContainerScreen::openQuests))
                .layout((screen, gui, parent, world) -> world.width(21).height(21).translateX(gui.right() + SIDE_BUTTON_X).translateY(this.getTabContentSpatial().bottom() + QUEST_BUTTON_OFFSET_Y))
                .tooltip((tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
                    tooltipRenderer.renderTooltip(poseStack,
                            List.of(new TranslatableComponent("screen.the_vault.quests")),
                            mouseX, mouseY, ItemStack.f_41583_, TooltipDirection.RIGHT);
                    return false;
                });

        // One label instance feeds both the button text supplier and widthFor, so the button's
        // width always matches its text.
        TextComponent vaultModeLabel = new TextComponent(VAULT_MODE_BUTTON_LABEL);
        // Opens VaultModePickScreen(true) on click, always shows the new badge, uses the info
        // tint, and sits 1 pixel right of the gui at offset 174.
        this.addElement(new BoardHudButton(ScreenTextures.BUTTON_EMPTY_TEXTURES,
                () -> Minecraft.m_91087_().m_91152_(new VaultModePickScreen(true)),
                () -> vaultModeLabel, ClientVaultModePick::isPending)
                .newBadge(() -> true)
                .tint(VaultButtonTint.INFO)
                .layout((screen, gui, parent, world) -> world
                        .width(BoardHudButton.widthFor(vaultModeLabel)).height(20)
                        .translateX(gui.right() + 1)
                        .translateY(this.getTabContentSpatial().bottom() + VAULT_MODE_BUTTON_OFFSET_Y)));

        // The curios element is added only when the container has a non-null, non-empty panel; it
        // receives a method reference so it reads the tab spatial when it needs it rather than a
        // snapshot.
        VaultCuriosPanel curiosPanel = screenContainer.getVaultCuriosPanel();
        if (curiosPanel != null && !curiosPanel.isEmpty()) {
            this.addElement(new CuriosElement(this::getTabContentSpatial, curiosPanel.canScroll(), curiosPanel.getVisibleRowCount(), curiosPanel.getColumnCount(), curiosPanel::scrollTo));
        }
    }

    /**
     * Sends the history request to the server and plays the click sound locally; this method opens
     * no screen itself.
     */
    public static void openVaultHistory() {
        ModNetwork.sendToServer(ServerboundOpenHistoricMessage.INSTANCE);
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
    }

    /**
     * Without client quest state, this sends a sync request and returns with no sound and no
     * screen; only a call made once the state is present plays the sound and opens the quest
     * overview.
     */
    public static void openQuests() {
        if (ClientQuestState.INSTANCE.getState() == null) {
            ModNetwork.sendToServer(new QuestRequestSyncMessage());
            return;
        }
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
        Minecraft.m_91087_().m_91152_(new QuestOverviewElementScreen());
    }

    @Override
    public int getTabIndex() {
        return TAB_INDEX;
    }

    @Override
    public MutableComponent getTabTitle() {
        return new TranslatableComponent("screen.the_vault.statistics");
    }

    @Override
    public ISpatial getTabContentSpatial() {
        // Height is overridden to TAB_BAR_HEIGHT, which makes bottom() the tab bar bottom that the
        // element layouts, slot offsets and drawStats all build on.
        return Spatials.copy(super.getTabContentSpatial()).height(TAB_BAR_HEIGHT);
    }

    /**
     * Shared layout for the player model: x follows the gui left edge, y starts at the tab bar
     * bottom.
     */
    private void layoutBelowTabBar(ISize screen, ISpatial gui, ISpatial parent, IMutableSpatial world) {
        world.translateX(gui).translateY(this.getTabContentSpatial().bottom());
    }

    @Override
    protected void layout(ISpatial parent) {
        // The superclass layout runs first so the tab spatial read below reflects the current gui
        // position.
        super.layout(parent);
        ISpatial tabContentSpatial = this.getTabContentSpatial();
        // Offset equals (tab bar bottom - 3) - gui top; with the tab bar bottom 19 below the gui
        // top it would be 16.
        this.f_97732_.setSlotPositionOffset(0, (tabContentSpatial.bottom() - SLOT_ORIGIN_ABOVE_TAB_BAR_BOTTOM) - this.getGuiTop());
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // The input frame starts with this frame's cursor before any drawing, so hit tests during
        // drawStats see current hover; renderSlotItems closes the frame.
        this.input.beginFrame(mouseX, mouseY);
        this.hoverTooltips.beginFrame();
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderElements(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.renderElements(poseStack, mouseX, mouseY, partialTick);
        // Canvas drawing runs after the retained elements within this pass.
        drawOnCanvas(poseStack, this::drawStats);
    }

    @Override
    protected void renderSlotItems(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
        // gear lights only show while the cursor carries no item
        Set<String> lit = this.f_97732_.m_142621_().m_41619_() ? this.litSources : null;
        drawOnCanvas(poseStack, () -> this.gearLights.draw(this.f_97732_.f_38839_,
                this.f_97735_, this.f_97736_, lit));
        this.input.endFrame();
    }

    @Override
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        // canvas tooltips take over while nothing is carried and a canvas element is hovered
        if (this.f_97732_.m_142621_().m_41619_() && this.input.hovered() != null) {
            // The hover tooltip for the canvas element under the cursor replaces the superclass
            // tooltips for this frame.
            this.hoverTooltips.render(this, this.input, poseStack, mouseX, mouseY);
            return;
        }
        super.renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * Opens the renderer frame, then the canvas frame, and closes them in reverse order; every
     * canvas draw in this class goes through here.
     */
    private void drawOnCanvas(PoseStack poseStack, Runnable drawing) {
        this.canvasRenderer.beginFrame();
        this.canvas.beginFrame(this.canvasRenderer, poseStack);
        drawing.run();
        this.canvas.endFrame();
        this.canvasRenderer.endFrame();
    }

    /**
     * Non-compact example: panelX = left + 98 + 4 = left + 102, listX = left + 102 + 82 + 8 + 3 +
     * 4 = left + 199, matching the divider's right edge (192 + 3) plus LIST_GAP; with a 350-wide
     * gui the list is 350 - 7 - 199 = 144 wide.
     */
    private void drawStats() {
        float dollTop = this.getTabContentSpatial().bottom() + DOLL_TOP_BELOW_TAB_BAR;
        float panelX = this.f_97735_ + this.statPanelX + STAT_PANEL_INSET;

        // The headline card starts 6 pixels below the model's top, at the stat panel x.
        this.headline.draw(panelX, dollTop + 6.0F);

        // level badges over the player model
        int dollX = this.compact ? COMPACT_PLAYER_MODEL_X : COMPACT_PLAYER_MODEL_X;
        // Badges are centred over the model's own x and width so they line up with the model
        // element in each layout.
        int dollWidth = this.compact ? COMPACT_PLAYER_MODEL_WIDTH : 54;
        this.headline.drawLevelBadges(this.f_97735_ + dollX, dollTop, dollWidth);

        // listX sums the card column, the divider gap, the rule and the list gap, mirroring the
        // separator and team panel layouts.
        float listX = panelX + STAT_PANEL_WIDTH + SEPARATOR_GAP + SEPARATOR_WIDTH + LIST_GAP;
        float listWidth = (this.f_97735_ + this.f_97726_ - LIST_RIGHT_PAD) - listX;
        float listHeight = this.f_97727_ - LIST_BOTTOM_PAD;

        // only the player tab lights gear sources
        this.litSources = null;
        // The player list shows pinned stats, per-gear shares, the god row on top and a zero
        // toggle; litSources is read after draw because the hovered key comes from this draw.
        if (this.sideTab == 0) {
            StatList.Content content = StatList.Content.of(this.statLists.playerGroups())
                    .stars(PlayerStatLists.PINS)
                    .shares(sharesOfHoveredGear())
                    .lightsOnHover(Screen.m_96638_())
                    .zeroToggle(true)
                    .top(godRow());
            this.playerList.draw(listX, dollTop, listWidth, listHeight, content);
            this.litSources = sourcesOfHoveredRow();
        } else if (this.sideTab == 1) {
            // The vault list shows only its groups plus the zero toggle, with no top row and no
            // shares, so litSources stays null on this tab.
            this.vaultList.draw(listX, dollTop, listWidth, listHeight, StatList.Content.of(this.statLists.vaultGroups()).zeroToggle(true));
        }
    }

    @Nullable
    private Map<String, String> sharesOfHoveredGear() {
        if (Screen.m_96638_() && this.f_97734_ != null && this.f_97734_.m_6657_()) {
            String source = GearSourceLights.sourceOf(this.f_97734_, this.player);
            if (source == null) {
                return null;
            }
            // Each entry gets a share only if the source gives more than NOTHING; an amount equal
            // to the total maps to an empty string, else to the formatted amount. For example, a
            // total of 10 gives "4" for a source part of 4 and "" for a part of 10.
            StatSourceParts parts = new StatSourceParts(this.player);
            Map<String, String> shares = new HashMap<>();
            for (PlayerStatEntry entry : this.statLists.playerEntries()) {
                double amount = parts.amountOf(entry, source);
                if (amount <= NOTHING) {
                    continue;
                }
                double total = entry.value().getAsDouble();
                shares.put(entry.key(), Math.abs(amount - total) <= NOTHING ? "" : entry.format().apply(amount));
            }
            // May be an empty map when no entry gets anything from the hovered source, unlike
            // null, which means no hover applies.
            return shares;
        }
        return null;
    }

    @Nullable
    private Set<String> sourcesOfHoveredRow() {
        if (!Screen.m_96638_()) {
            return null;
        }
        PlayerStatEntry entry = this.statLists.playerEntry(this.playerList.hoveredKey());
        if (entry == null) {
            return null;
        }
        // Only gear parts count; parts sharing a source collapse to one set entry.
        Set<String> sources = new HashSet<>();
        new StatSourceParts(this.player).partsOf(entry).stream().filter(StatSourceParts.Part::isGear).forEach(part -> sources.add(part.source()));
        return sources;
    }

    /**
     * The god list is read once per call and captured by the anonymous row, which reserves
     * GOD_ROW_HEIGHT above the list.
     */
    private StatList.Top godRow() {
        List<StatisticsElementContainerScreenData.GodFavour> gods = this.screenData.getGodFavours();
        return new StatList.Top() {
            @Override
            public float height() {
                return GOD_ROW_HEIGHT;
            }

            @Override
            public void draw(float x, float y, float width) {
                // centre the icon row
                float startX = x + Mth.m_14143_((width - ((GOD_STEP * (gods.size() - 1)) + GOD_ICON_SIZE)) / 2f);
                for (int index = 0; index < gods.size(); index++) {
                    StatisticsElementContainerScreenData.GodFavour god = gods.get(index);
                    float iconX = startX + (index * GOD_STEP);
                    float iconY = y + 1;
                    canvas.sprite(god.icon(), iconX, iconY, GOD_ICON_SIZE, GOD_ICON_SIZE);
                    // reputation right-aligned over the icon's lower corner
                    String value = String.valueOf(god.reputation());
                    canvas.textOutlined(value, iconX + GOD_ICON_SIZE - canvas.textWidth(value), iconY + GOD_VALUE_Y, god.color());
                    // Each icon registers a hit region keyed by "god:" plus the god name; the
                    // tooltip list is built only when the hover tooltip asks for it.
                    input.hit(canvas, "god:" + god.god().getName(), iconX, iconY, GOD_ICON_SIZE, GOD_ICON_SIZE).tooltip(() -> godTooltip(god));
                }
            }
        };
    }

    /**
     * Gives the title plus the default hold-shift line unless Screen.m_96638_() is true, in which
     * case it gives the title plus the grey description.
     */
    private static List<Component> godTooltip(StatisticsElementContainerScreenData.GodFavour god) {
        if (!Screen.m_96638_()) {
            return List.of(god.title(), Tooltips.DEFAULT_HOLD_SHIFT_COMPONENT);
        }
        return List.of(god.title(), god.description().m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A press consumed by a canvas hit region stops here; otherwise the superclass handles it,
        // and the release handler below follows the same rule.
        return this.input.mousePressed(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return this.input.mouseReleased(mouseX, mouseY, button) || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // keep the canvas's cursor in sync even while a button is held
        this.input.mouseMoved(mouseX, mouseY);
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // The canvas input tracks the cursor before the superclass handles the move.
        this.input.mouseMoved(mouseX, mouseY);
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll amount is reduced to one step per event: any positive delta is 1 and any other,
        // zero included, is -1.
        return this.input.mouseScrolled(mouseX, mouseY, delta > 0 ? 1 : -1) || super.m_6050_(mouseX, mouseY, delta);
    }

}
