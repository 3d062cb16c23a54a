/*
 * Draws the artisan station window and turns clicks on its tools into modification requests sent
 * to the server. Each frame drawWindow updates the Seal tab, lets followGear sync the shown gear
 * with the live gear slot, refreshes the action states, and then paints the dock, tabs, window
 * face, active tab, gear panel and big gear slot inside one shaken pose. Using a tool stores
 * gearBeforeLaunch, sends the request and flies the material into the slot. followGear keeps
 * showing the old gear until the flight has landed and the slot has changed, then showResult
 * animates the stat differences and any special reveal. The focus buttons, craft list, Seal tab
 * and Level Up tab call back into the screen through anonymous Host objects, which read and write
 * the shared fields shownGear, gearBeforeLaunch, changes and aimingWith.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasBigSlot;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasIconStrip;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.CanvasMigrationPop;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.screen.stats.StatListChanges;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatPick;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.client.util.ColorizationHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.container.ArtisanTab;
import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.modification.ArtisanActions;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.GearSealing;
import selnenor.vault.gear.modification.UniqueLevelUp;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultArtisanRequestModificationMessage;
import selnenor.vault.util.TextUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for the artisan station menu: a 176 by 240 window with station tabs on its left edge, a
 * worn-gear strip and materials dock below it, and a gear panel beside it.
 */
public class ArtisanStationScreen extends CanvasContainerScreen<VaultArtisanStationContainer> {

    private static final int TITLE_RGB = 0x3F3F3F;
    private static final int RED_RGB = 0xFF5555;
    private static final int WHITE_RGB = 0xFFFFFF;

    // Gold burst for legendary-style results and level ups, and a pale one
    // for an Unbreakable roll.
    private static final int[] LEGENDARY_BURST = {15853364, 16775080, 13215770, 16777215};
    private static final int[] UNBREAKABLE_BURST = {11450822, 16777215, 14213868, 9345704};
    // Strength of the white highlight on the aimed line.
    private static final float AIMED_SPOTLIGHT_ALPHA = 0.18f;
    /**
     * Pitch and volume for the two durability-gamble sounds in revealDurabilityGamble: the
     * Unbreakable sound uses only the pitch, and the used-repair sound uses both.
     */
    private static final float UNBREAKABLE_SOUND_PITCH = 1.4f;
    private static final float REPAIR_USED_SOUND_PITCH = 1.3f;
    private static final float REPAIR_USED_SOUND_VOLUME = 0.5f;
    /**
     * Hint texts popped beside a line-aimed tool by readyToFire: the cyan one on the first click,
     * and the red one when it is clicked again with no line picked.
     */
    private static final String PICK_LINE_FIRST = "Pick a line first";
    private static final String PICK_A_LINE = "Pick a line";
    private static final int AIM_HINT_RGB = 0x55FFFF;
    // Burst shades for a focus: its material colour mixed toward white for
    // the light flecks and toward black for the dark ones.
    private static final float BURST_WHITE_MIX = 0.3f;
    private static final float BURST_SHADE_MIX = 0.3f;

    // Hit id of the big gear slot.
    private static final String GEAR_SLOT_ID = "artisan:gear";
    /**
     * Built once and shared by every draw of the empty gear slot.
     */
    private static final CanvasBigSlot.EmptyIcon EMPTY_GEAR_ICONS = new CanvasIconStrip(
            VaultMod.id("textures/gui/station/gear_empty_icons.png"), 2000L);

    /**
     * One widget set, handed to the focus buttons, Seal tab and Level Up tab, so they all draw
     * against the same canvas and input.
     */
    private final OptionsWidgets widgets = new OptionsWidgets(canvas, input);
    /**
     * Two-click confirmation for risky uses, keyed by hit id. drawWindow calls disarmWhenLeft
     * every frame, and a tab switch disarms it.
     */
    private final CanvasClickTwice clickTwice = new CanvasClickTwice(input, "artisan");

    /**
     * The tab components are built in the constructor. The Seal and Level Up tabs get Host objects
     * that read this screen's fields live, so the fields they use are never copied into them.
     */
    private final ArtisanFocusButtons focusButtons;
    private final ArtisanCraftList craftList;
    private final ArtisanGearPanel gearPanel;
    private final ArtisanActionStates actionStates;
    private final ArtisanSealTab seal;
    private final ArtisanLevelUpTab levelUp;

    // Fixed tab icons. The Modify tab instead cycles through its tools' own
    // icons.
    private final ItemStack craftTabIcon = new ItemStack(ModItems.FACETED_FOCUS);
    private final ItemStack sealTabIcon = GearSealing.markStack();
    private final ItemStack levelUpTabIcon = UniqueLevelUp.shardStack();

    // Cached per action id so the cycling icon is not rebuilt every frame.
    private final Map<String, ItemStack> focusIcons = new HashMap<>();

    /**
     * Starts at the container's start tab and changes only through selectTab, which refuses while
     * something is carried or a seal is running.
     */
    private ArtisanTab tab;

    // What the panel and the slot show. During a flight this is still the
    // gear as it was before the modification was sent.
    private ItemStack shownGear = ItemStack.f_41583_;
    /**
     * Rows built from shownGear by ArtisanGearRows.groups. followGear and showChanges always set
     * them together with shownGear, so they never describe a different item.
     */
    private List<StatListGroup> shownGroups = List.of();
    /**
     * Non-null only after an animated showChanges; a plain gear change in followGear sets it back
     * to null, so swapped gear appears without any animation.
     */
    @Nullable
    private StatListChanges changes;

    // Copy of the gear taken when a modification is sent; cleared once the
    // result is shown or after two seconds without an answer.
    @Nullable
    private ItemStack gearBeforeLaunch;
    /**
     * Launch time used by followGear's two-second timeout.
     */
    private long launchedAtMs;
    /**
     * Set to false at launch and to true only by the flight's onLand callback, so a result that
     * arrives early still waits for the flight to finish.
     */
    private boolean landed;

    // When the migration pop started; MIN_VALUE when there is none.
    private long migratedAtMs = Long.MIN_VALUE;

    // What the next line you click is aimed with. Null is nothing chosen.
    @Nullable
    private GearModification aimingWith;
    /**
     * Hit id and position of the tool button that started aiming. rerollLine reuses them, so a
     * line click sends the flight from the button and not from the panel line.
     */
    private String aimingFromHitId = "";
    private float aimingFromX;
    private float aimingFromY;

    // The modification whose flight is in progress, for its result reveal.
    @Nullable
    private GearModification launchedWith;

    // How many focus counts the migration pop has pulsed so far.
    private int migrateCountsPulsed;

    // Cached Level Up preview while its button is hovered.
    @Nullable
    private LevelUpHover levelUpHover;

    /**
     * Level Up preview cache: the preview stack it was built for, its rows, and their changes
     * against shownGroups. panelView rebuilds it only when the preview stops matching.
     */
    private record LevelUpHover(
            ItemStack preview,
            List<StatListGroup> groups,
            StatListChanges changes) {}

    // What the gear panel draws this frame.
    public record PanelView(
            ItemStack gear,
            List<StatListGroup> groups,
            @Nullable StatListChanges changes) {}

    /**
     * Components are built before the tab is read. The two Host factories only capture this
     * screen, so creating them this early reads none of its state.
     */
    public ArtisanStationScreen(VaultArtisanStationContainer container, Inventory inventory, Component title) {
        // Window size 176 by 240, the same size drawWindow uses for the nine-slice face and for
        // the tabs.
        super(container, inventory, title, 176, 240);
        this.focusButtons = new ArtisanFocusButtons(canvas, input, widgets, effects, clickTwice);
        this.craftList = new ArtisanCraftList(canvas, input);
        this.gearPanel = new ArtisanGearPanel(canvas, input, effects);
        this.actionStates = new ArtisanActionStates(container);
        this.seal = new ArtisanSealTab(canvas, input, widgets, effects, sealHost());
        this.levelUp = new ArtisanLevelUpTab(canvas, input, widgets, effects, levelUpHost());
        this.tab = container.getStartTab();
        // The gear was migrated before the screen opened, so start the pop now.
        if (container.wasMigrated()) {
            // openedAtMs comes from the super constructor, so the migration pop runs on the same
            // clock as the opening animation.
            this.migratedAtMs = openedAtMs;
        }
    }

    @Override
    protected int fitWidth() {
        // Passes the 176-wide window together with 164 to CanvasStationFrame, which sizes the
        // space the screen must fit.
        return CanvasStationFrame.fitWidth(176, 164);
    }

    @Override
    protected int fitHeight() {
        return CanvasStationFrame.fitHeight(240);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Anchor by the window's body, not the outer margins, since the
        // station tabs hang off the left edge.
        this.f_97735_ = CanvasStationFrame.windowLeft(this.f_96543_, fitWidth());
        this.f_97736_ = CanvasStationFrame.windowTop(this.f_96544_, 240);
    }

    /**
     * Eased progress over 190 ms, scaled by 1.4 and clamped to 0..1. The window counts as fully
     * open once the eased value reaches about 0.71; for example, an eased 0.5 gives 0.7. The clamp
     * also keeps any EASE_OUT_BACK overshoot at 1.
     */
    @Override
    protected float openedShare(long now) {
        return Mth.m_14036_(openProgress(
                now, 190L, Easing.EASE_OUT_BACK) * 1.4f, 0f, 1f);
    }

    @Override
    protected void drawWindow(long now) {
        // Drops a pending second-click confirmation once the cursor leaves the armed control.
        clickTwice.disarmWhenLeft();
        seal.update(now);
        // followGear runs before the refresh, so the action states are computed for this frame's
        // shownGear. During a flight that is still the pre-launch gear, so costs and previews stay
        // on the old item until the result is revealed.
        followGear(now);
        actionStates.refresh(shownGear, now);

        // The seal shake offsets everything drawn until the matching pop at the end of this
        // method, so the dock, tabs, window, panel and slot all move together.
        float[] shake = seal.screenShake(now);
        canvas.pose().m_85836_();
        canvas.pose().m_85837_(shake[0], shake[1], 0.0);

        // Worked out once and shared by the dock's cost line and the panel preview, so both
        // describe the same tool.
        ArtisanActionState hovered = hoveredAction();

        // Backdrop first, so the window paints over it.
        drawDock(hovered);
        CanvasStationFrame.drawSlotStrip(canvas, f_97732_.getWornGearSlots());
        // Rebuilt every frame, so the Modify tab's cycling icon and the tab callbacks always
        // reflect current state.
        List<CanvasStationFrame.Tab> tabs = tabs();
        CanvasStationFrame.drawTabsBehindWindow(
                canvas, input, effects, tabs, tab.ordinal(), 240f, now);

        // The window face.
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND,
                0f, 0f, 176f, 240f);
        // Drawn after the window face, so the selected tab overlaps the window edge while the
        // others stay behind it.
        CanvasStationFrame.drawSelectedTab(canvas, input, effects, tabs, tab.ordinal(), 240f, now);

        canvas.text("Artisan Station", 8f, 7f, TITLE_RGB, false);
        // Label the tab you are on.
        canvas.textRight(tab.title(), 168f, 7f, TITLE_RGB, false);
        canvas.text("Inventory", 8f, 147f, TITLE_RGB, false);

        // Inset backgrounds for the active slots, painted under them.
        for (Slot slot : f_97732_.f_38839_) {
            // Skips inactive slots, so hidden slots get no inset background.
            if (slot.m_6659_()) {
                // The sprite is 18 wide around a 16 wide slot, so its
                // top-left corner sits one away.
                canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND,
                        slot.f_40220_ - 1, slot.f_40221_ - 1);
            }
        }

        // Only the active tab's controls are drawn, and therefore only they get hit areas this
        // frame.
        switch (tab) {
            case MODIFY -> focusButtons.draw(focusHost(), now);
            case CRAFT -> craftList.draw(craftHost());
            case SEAL -> seal.drawTab(now);
            case LEVEL_UP -> levelUp.drawTab(now);
        }

        // The Seal tab lights its own lines; elsewhere only the aimed line is lit.
        Map<String, StatList.Spotlight> spotlights =
                tab == ArtisanTab.SEAL ? seal.spotlights(now) : aimedLineSpotlight();

        // Swaps in the cached Level Up preview while its button is hovered; otherwise the panel
        // shows shownGear and its pending changes.
        PanelView view = panelView(now);
        // isSlotInPanel tells the panel when the gear slot has moved into it (Craft tab), and
        // linePick is null unless a line can be clicked.
        gearPanel.draw(
                view.gear(), view.groups(), view.changes(),
                isSlotInPanel(),
                preview(hovered), spotlights,
                linePick(), now);

        // The gear slot draws over the panel.
        drawGearSlot(now);
        // Drawn last inside the shaken pose, so on the Seal tab it lies over the panel and the
        // slot.
        if (tab == ArtisanTab.SEAL) {
            seal.drawSkipCatcher(340f);
        }

        // Pops the shake pose, so the migration pop drawn later in drawOverSlots is not shaken.
        canvas.pose().m_85849_();
    }

    // The migration pop is drawn over the slots, above everything the window
    // paints.
    @Override
    protected void drawOverSlots(long now) {
        drawMigration(now);
    }

    // Clicks on the worn-gear strip do not count as clicks outside the window.
    @Override
    protected boolean m_7467_(double mx, double my, int gx, int gy, int button) {
        // The strip is tested in window coordinates, found by subtracting the window origin from
        // the mouse position.
        if (CanvasStationFrame.slotStripContains(
                f_97732_.getWornGearSlots(), mx - gx, my - gy)) {
            return false;
        }
        return super.m_7467_(mx, my, gx, gy, button);
    }

    /**
     * Returns what the gear panel shows this frame: the Level Up preview with its own rows and
     * changes while that button is hovered, otherwise shownGear, shownGroups and changes as they
     * are.
     */
    private PanelView panelView(long now) {
        ItemStack preview = levelUpPreviewShown();
        // Dropping the cache when there is no preview means the next hover builds fresh changes
        // against whatever shownGroups are then.
        if (preview.m_41619_()) {
            levelUpHover = null;
            return new PanelView(shownGear, shownGroups, changes);
        }
        // Rebuilt only when the preview no longer matches the cached one. The changes are measured
        // from shownGroups with pairRerolls false, so the diff animation starts when the hover
        // starts rather than restarting every frame.
        if (levelUpHover == null
                || !ItemStack.m_41728_(levelUpHover.preview(), preview)) {
            List<StatListGroup> groups = ArtisanGearRows.groups(preview);
            levelUpHover = new LevelUpHover(
                    preview.m_41777_(),
                    groups,
                    StatListChanges.between(
                            shownGroups, groups, now,
                            ArtisanGearRows.roller(), false));
        }
        return new PanelView(
                levelUpHover.preview(), levelUpHover.groups(), levelUpHover.changes());
    }

    /**
     * Empty unless the Level Up tab's button is hovered, no flight is pending, nothing is carried
     * and there is gear to preview. An empty return tells panelView to fall back to the shown
     * gear.
     */
    private ItemStack levelUpPreviewShown() {
        boolean hovering = tab == ArtisanTab.LEVEL_UP
                && levelUp.isButtonHovered()
                && gearBeforeLaunch == null
                && f_97732_.m_142621_().m_41619_()
                && !shownGear.m_41619_();
        return hovering ? actionStates.levelUpPreview() : ItemStack.f_41583_;
    }

    // The Craft tab moves the gear slot into its panel.
    private boolean isSlotInPanel() {
        return tab == ArtisanTab.CRAFT;
    }

    /**
     * Gear slot position in window units: (188, 8) inside the panel on the Craft tab, (70, 21) in
     * the window otherwise. Effects and flights aim at these same values.
     */
    private float gearSlotX() {
        return isSlotInPanel() ? 188f : 70f;
    }

    private float gearSlotY() {
        return isSlotInPanel() ? 8f : 21f;
    }

    // What is sitting in the gear slot, straight off the menu.
    private ItemStack liveGear() {
        return f_97732_.getGearInputSlot().m_7993_();
    }

    // True for the stack shown in the gear slot or the one actually in it.
    public boolean holdsGear(ItemStack stack) {
        return !stack.m_41619_() && (stack == shownGear || stack == liveGear());
    }

    /**
     * Brings shownGear up to date with the slot. Priority goes to the Seal tab's animation, then a
     * pending flight, then a plain mismatch. Only the flight path reveals a result with animation.
     */
    private void followGear(long now) {
        ItemStack live = liveGear();

        // While the Seal tab holds the displayed gear it receives the live stack itself, and the
        // rest of this method is skipped so it cannot overwrite the seal's display.
        if (seal.holdsShownGear()) {
            seal.offerLiveGear(live, now);
            return;
        }

        if (gearBeforeLaunch != null) {
            boolean changed = !ItemStack.m_41728_(live, gearBeforeLaunch);
            // The flight has landed and the server's result is in: reveal it.
            if (landed && changed) {
                showResult(gearBeforeLaunch, live, now);
                return;
            }
            // Keep showing the old gear, but give up if the server never
            // answers, rather than freezing the slot forever.
            if (now - launchedAtMs < 2000L) {
                return;
            }
            gearBeforeLaunch = null;
        }

        // Any mismatch, including the same item changed without a flight, replaces the shown gear
        // outright, clears changes and drops any aim.
        if (!ItemStack.m_41728_(live, shownGear)) {
            stopAiming();
            // A different item in the slot, not the same one mutated. Pop it.
            boolean arrived = !live.m_41619_()
                    && (shownGear.m_41619_()
                            || live.m_41720_() != shownGear.m_41720_());
            shownGear = live.m_41777_();
            shownGroups = ArtisanGearRows.groups(shownGear);
            changes = null;
            if (arrived) {
                CanvasBigSlot.pop(input, GEAR_SLOT_ID);
            }
        }
    }

    /**
     * Reveals a finished flight: an animated diff with reroll pairing, then the extra effect for
     * the modification that was launched. launchedWith is cleared, so a reveal happens only once
     * per launch.
     */
    private void showResult(ItemStack before, ItemStack after, long now) {
        showChanges(before, after, true, true, now);
        if (launchedWith == ModGearModifications.REFORGE_BASE_ATTRIBUTES) {
            revealDurabilityGamble(before, after, now);
        }
        if (launchedWith == ModGearModifications.LEVEL_UP) {
            revealLevelUp(after, now);
        }
        launchedWith = null;
    }

    private void revealDurabilityGamble(ItemStack before, ItemStack after, long now) {
        // itemX/itemY give the item's top-left corner, and 8 is added to reach the middle of the
        // 16-wide item, where the burst and text start.
        float centreX = CanvasBigSlot.itemX(gearSlotX()) + 8f;
        float centreY = CanvasBigSlot.itemY(gearSlotY()) + 8f;
        // A reforge that turns the gear Unbreakable gets a burst, a popup and a sound, then
        // returns, so the used-repair message never shows with it.
        if (!isUnbreakable(before) && isUnbreakable(after)) {
            effects.burst(centreX, centreY, 26, UNBREAKABLE_BURST,
                    70f, 950L, 90f, true);
            effects.pop("Unbreakable!", centreX, centreY - 12f, WHITE_RGB,
                    1.9f, 1.2f, 18f, 1900L, now);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                    SoundEvents.f_12275_, UNBREAKABLE_SOUND_PITCH));
            return;
        }
        // Otherwise the reforge is reported only when the used repair count went up. No change in
        // either gives no effect.
        if (usedRepairs(after) > usedRepairs(before)) {
            effects.pop("Used a repair", centreX, centreY - 12f, RED_RGB,
                    1.0f, 1.0f, 12f, 1100L, now);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12018_, REPAIR_USED_SOUND_PITCH, REPAIR_USED_SOUND_VOLUME));
        }
    }

    private void revealLevelUp(ItemStack after, long now) {
        // Gear without vault data has no level to show, so nothing is revealed.
        if (!VaultGearData.hasData(after)) return;
        float centreX = CanvasBigSlot.itemX(gearSlotX()) + 8f;
        float centreY = CanvasBigSlot.itemY(gearSlotY()) + 8f;
        int level = GearDataCache.readVaultGear(after).getItemLevel();
        effects.burst(centreX, centreY, 22, LEGENDARY_BURST,
                70f, 950L, 90f, true);
        effects.pop("Lvl " + level + "!", centreX, centreY - 12f,
                LEGENDARY_BURST[0], 1.8f, 1.2f, 16f, 1700L, now);
    }

    /**
     * Needs vault gear with data before it asks isImmortal, so plain items or gear without data
     * count as breakable.
     */
    private static boolean isUnbreakable(ItemStack gear) {
        return gear.m_41720_() instanceof VaultGearItem gearItem
                && VaultGearData.hasData(gear)
                && gearItem.isImmortal(gear);
    }

    /**
     * Reads as 0 for stacks without gear data, so a stack that has never been rolled compares as
     * having no repairs used.
     */
    private static int usedRepairs(ItemStack gear) {
        return VaultGearData.hasData(gear)
                ? GearDataCache.readVaultGear(gear).getUsedRepairSlots() : 0;
    }

    // Shared by the modification result and the seal reveal.
    private void showChanges(ItemStack before, ItemStack after, boolean animated,
                             boolean pairRerolls, long now) {
        List<StatListGroup> beforeGroups = ArtisanGearRows.groups(before);
        shownGear = after.m_41777_();
        shownGroups = ArtisanGearRows.groups(shownGear);
        changes = animated ? StatListChanges.between(
                beforeGroups, shownGroups, now, ArtisanGearRows.roller(), pairRerolls) : null;
        gearPanel.litParts(before, after, now);
        gearBeforeLaunch = null;
    }

    // The tool under the cursor, if the gear panel should show what it would do.
    // Hidden while something is carried, in flight, or animating.
    @Nullable
    private ArtisanActionState hoveredAction() {
        // While a stack is carried, a flight is pending or the panel is still animating, no tool
        // preview is shown, so a hover cannot cover up a change being revealed.
        if (!f_97732_.m_142621_().m_41619_() || gearBeforeLaunch != null
                || gearPanel.isPlayingChanges()) {
            return null;
        }
        // The Seal and Level Up tabs have their own previews.
        if (tab == ArtisanTab.SEAL || tab == ArtisanTab.LEVEL_UP) {
            return null;
        }
        String hoverId = input.hoverId();
        if (tab == ArtisanTab.MODIFY) {
            // Only focus-button hit ids count on Modify. Hovering anything else there, including
            // the panel lines, gives no hovered tool.
            if (hoverId == null || !hoverId.startsWith("artisan:focus:")) {
                return null;
            }
            // Finds the modification by comparing each button's hit id with the hovered id, then
            // returns that tool's current state.
            for (GearModification modification : ArtisanFocusButtons.order()) {
                if (ArtisanFocusButtons.hitId(modification).equals(hoverId)) {
                    return actionStates.focus(modification);
                }
            }
            return null;
        }
        // Only the Craft tab reaches this point; the hovered craft row's state, if any, is the
        // hovered action.
        ArtisanCraftList.CraftRow row = craftList.hovered();
        return row == null ? null : row.state();
    }

    /**
     * Builds the gear panel's highlight. Level Up gets none, because its preview replaces the gear
     * instead. Seal highlights its targets while its button is hovered. The other tabs show the
     * hovered tool or, failing that, the aimed one.
     */
    private ArtisanGearPanel.Preview preview(@Nullable ArtisanActionState hovered) {
        if (tab == ArtisanTab.LEVEL_UP) {
            return ArtisanGearPanel.Preview.NONE;
        }
        if (tab == ArtisanTab.SEAL) {
            boolean showing = seal.isButtonHovered()
                    && !shownGear.m_41619_()
                    && f_97732_.m_142621_().m_41619_()
                    && actionStates.sealCheck().hasGear();
            return showing
                    ? new ArtisanGearPanel.Preview(actionStates.sealTargets(), 0, false, true)
                    : ArtisanGearPanel.Preview.NONE;
        }
        // A hovered tool takes priority over the one being aimed, so moving across the buttons
        // previews each of them without cancelling the aim.
        ArtisanActionState shown = hovered != null ? hovered : aimingState();
        if (shown == null || shownGear.m_41619_()) {
            return ArtisanGearPanel.Preview.NONE;
        }
        ArtisanTargets targets = actionStates.targets(shown);
        return new ArtisanGearPanel.Preview(
                targets, shown.potentialUse(), shown.refillsPotential(),
                !shown.hasGearPreview());
    }

    // State of the tool being aimed on the Modify tab, or null when not aiming.
    @Nullable
    private ArtisanActionState aimingState() {
        // Aiming only counts on Modify, with nothing carried and no reveal playing, so the aim
        // highlight and line picks pause during those times.
        if (aimingWith == null || tab != ArtisanTab.MODIFY
                || !f_97732_.m_142621_().m_41619_()
                || gearPanel.isPlayingChanges()) {
            return null;
        }
        return actionStates.focus(aimingWith);
    }

    /**
     * Clears both this screen's aim and the aimed line in actionStates, so the next aim starts
     * with no line.
     */
    private void stopAiming() {
        aimingWith = null;
        actionStates.aimAt(null);
    }

    // Aims at the clicked line and uses the aimed tool on it.
    private void rerollLine(String lineKey) {
        // The line is set and the states refreshed at once, so state.target() already reflects
        // this click instead of the next frame.
        actionStates.aimAt(lineKey);
        actionStates.refresh(shownGear, input.now());
        ArtisanActionState state = aimingState();
        if (state == null || state.target() == null) {
            return;
        }
        // A tool that cannot be used is refused at its own button, with the message placed where
        // the aiming hint appeared.
        if (!state.usable()) {
            refuse(state, aimingFromHitId,
                    aimingFromX + 10f - 2f,
                    aimingFromY - 6f);
            return;
        }
        // use goes through readyToFire again. Since aimingWith already matches and a target is now
        // set, it passes and the tool fires.
        use(state, aimingFromHitId, aimingFromX, aimingFromY,
                risksLegendary(state));
    }

    // Highlights the aimed line while aiming.
    private Map<String, StatList.Spotlight> aimedLineSpotlight() {
        // An empty map when no tool is aimed or no line is picked yet, so nothing is lit.
        String aimed = aimingWith == null ? null : actionStates.aimedLine();
        if (aimed == null) {
            return Map.of();
        }
        return Map.of(aimed, new StatList.Spotlight(0xFFFFFF, AIMED_SPOTLIGHT_ALPHA, true));
    }

    // Makes the panel's lines clickable while a tool is aimed on the Modify tab.
    @Nullable
    private StatPick linePick() {
        // Null turns line clicking off. This happens when no tool is aimed, off the Modify tab, or
        // while a flight is pending, so a second line cannot be sent before the first result is
        // shown.
        if (aimingWith == null || tab != ArtisanTab.MODIFY
                || gearBeforeLaunch != null) {
            return null;
        }
        return new StatPick() {
            @Override
            public boolean isCurrent(String key) {
                return key.equals(actionStates.aimedLine());
            }

            @Override
            public boolean canPick(String key) {
                return actionStates.canAimAt(key);
            }

            @Override
            public void pick(String key) {
                rerollLine(key);
            }

            // The row's own tooltip, plus what the click will do.
            @Override
            public List<Component> tooltip(StatListRow row) {
                // Copies the row's tooltip into a new list so the reroll hint can be added, and
                // starts empty when the row has none.
                List<Component> lines = new ArrayList<>(
                        row.getTooltip() == null ? List.of() : row.getTooltip().get());
                lines.add(new TextComponent("Click to reroll this line")
                        .m_130940_(ChatFormatting.AQUA));
                return lines;
            }
        };
    }

    // Materials dock under the window, with the costs of what is hovered.
    private void drawDock(@Nullable ArtisanActionState hovered) {
        if (tab == ArtisanTab.LEVEL_UP) {
            CanvasMaterialsDock.draw(canvas, input, 0f, dockWindowY(),
                    actionStates.levelUpDockEntries(), levelUpNeeds());
            return;
        }
        if (tab == ArtisanTab.SEAL) {
            CanvasMaterialsDock.draw(canvas, input, 0f, dockWindowY(),
                    actionStates.sealDockEntries(), sealNeeds());
            return;
        }
        CanvasMaterialsDock.Needs needs = CanvasMaterialsDock.Needs.NONE;
        // Show plating and bronze costs for the hovered tool when it uses them.
        if (hovered != null && hovered.hasGearPreview()
                && hovered.modification().costsCraftingResources(shownGear)) {
            needs = new CanvasMaterialsDock.Needs(
                    ArtisanActionTexts.title(hovered, shownGear), Map.of(
                            "plating", hovered.platingCost(),
                            "bronze", hovered.bronzeCost()));
        }
        CanvasMaterialsDock.draw(canvas, input, 0f, dockWindowY(),
                actionStates.dockEntries(), needs);
    }

    /**
     * Needs appear only when the check allows the level-up, its button is hovered and nothing is
     * carried.
     */
    private CanvasMaterialsDock.Needs levelUpNeeds() {
        UniqueLevelUp.Check check = actionStates.levelUpCheck();
        if (!check.allowed() || !levelUp.isButtonHovered()
                || !f_97732_.m_142621_().m_41619_()) {
            return CanvasMaterialsDock.Needs.NONE;
        }
        return new CanvasMaterialsDock.Needs("Level Up",
                Map.of("unique_shards", check.shards(), "vault_scrap", check.scrap()));
    }

    /**
     * Needs appear when the check has gear, the Seal button is hovered and nothing is carried. The
     * check's cost parts fill the marks, gold and painite entries.
     */
    private CanvasMaterialsDock.Needs sealNeeds() {
        GearSealing.Check check = actionStates.sealCheck();
        if (!check.hasGear() || !seal.isButtonHovered()
                || !f_97732_.m_142621_().m_41619_()) {
            return CanvasMaterialsDock.Needs.NONE;
        }
        return new CanvasMaterialsDock.Needs("Seal", Map.of(
                "marks", check.cost().vorpalFocus(),
                "gold", check.cost().vaultGold(),
                "painite", check.cost().painite()));
    }

    // The dock sits below the worn-gear strip; tooltips stay above it.
    private float dockWindowY() {
        return CanvasStationFrame.dockWindowYBelow(f_97732_.getWornGearSlots());
    }

    /**
     * Converts the dock's top edge from window to screen units; tooltips are capped there so they
     * never cover the dock.
     */
    private float tooltipMaxBottomScreenY() {
        return canvas.toScreen(0f, dockWindowY() + 4f - 4f, 0f, 0f).y();
    }

    /**
     * One tab for each ArtisanTab value, in declaration order. drawWindow picks the selected one
     * by tab.ordinal(), so the list order must follow the enum.
     */
    private List<CanvasStationFrame.Tab> tabs() {
        List<CanvasStationFrame.Tab> tabs = new ArrayList<>();
        for (ArtisanTab shown : ArtisanTab.values()) {
            String hitId = "artisan:tab:" + shown.name();
            ItemStack icon = switch (shown) {
                case MODIFY -> cyclingFocusIcon();
                case CRAFT -> craftTabIcon;
                case SEAL -> sealTabIcon;
                case LEVEL_UP -> levelUpTabIcon;
            };
            tabs.add(new CanvasStationFrame.Tab(hitId, icon, () -> selectTab(shown, hitId),
                    () -> tabTooltip(shown)));
        }
        return tabs;
    }

    private ItemStack cyclingFocusIcon() {
        // Two seconds a tool.
        List<ArtisanActions.Action> actions = ArtisanActions.buttons();
        // Changes every 2000 ms. For example, with three actions at now = 7,000 ms: 7000 / 2000 =
        // 3, and 3 % 3 = 0, so the first action's icon is shown. This assumes
        // ArtisanActions.buttons() is not empty.
        int index = (int) ((input.now() / 2000L) % actions.size());
        return focusIcons.computeIfAbsent(actions.get(index).id(),
                id -> actions.get(index).material());
    }

    /**
     * Craft, Seal and Level Up get a gray description under the title; Modify shows only its
     * title.
     */
    private List<Component> tabTooltip(ArtisanTab shown) {
        if (shown == ArtisanTab.CRAFT) {
            return List.of(
                    new TextComponent(shown.title()),
                    new TextComponent("Add a chosen affix with a Faceted Focus")
                            .m_130940_(ChatFormatting.GRAY));
        }
        if (shown == ArtisanTab.SEAL) {
            return List.of(
                    new TextComponent(shown.title()),
                    new TextComponent("Seal a gear piece with Ascendant Marks. Final.")
                            .m_130940_(ChatFormatting.GRAY));
        }
        if (shown == ArtisanTab.LEVEL_UP) {
            return List.of(
                    new TextComponent(shown.title()),
                    new TextComponent("Raise a unique to your level, every roll keeps its quality")
                            .m_130940_(ChatFormatting.GRAY));
        }
        return List.of(new TextComponent(shown.title()));
    }

    private void selectTab(ArtisanTab selected, String hitId) {
        // Clicking the current tab does nothing, not even the click sound.
        if (selected == tab) {
            return;
        }
        // The tab shakes and stays as it is while something is carried or a seal is running, so
        // neither can carry over into another tab.
        if (!f_97732_.m_142621_().m_41619_() || seal.isBusy()) {
            // Refused while something is carried or a seal is running.
            effects.shake(hitId, input.now());
            return;
        }
        OptionsWidgets.playClick();
        // A switch drops the aim and any armed confirmation, so neither carries over to the new
        // tab.
        stopAiming();
        tab = selected;
        clickTwice.disarm();
    }

    /**
     * Draws the big slot and wires its click and tooltip. On the Seal tab, the seal decides the
     * item, its motion and the glows inside and outside the slot.
     */
    private void drawGearSlot(long now) {
        float x = gearSlotX();
        float y = gearSlotY();
        boolean sealing = tab == ArtisanTab.SEAL;
        // The Seal tab decides what the slot shows during its animation.
        ItemStack shown = sealing ? seal.slotItem(shownGear) : shownGear;
        float shake = effects.shakeOffset(GEAR_SLOT_ID, now);
        // Null on other tabs, so the slot draws nothing under the item.
        CanvasBigSlot.UnderItem underItem = sealing
                ? ((slotX, slotY) -> seal.drawSlotGlowInside(x, y, now))
                : null;
        CanvasBigSlot.ItemMotion motion = sealing ? seal.itemMotion(now) : CanvasBigSlot.ItemMotion.NONE;
        OptionsInput.Hit hit = CanvasBigSlot.draw(canvas, input, GEAR_SLOT_ID, x, y, shake, shown,
                true, EMPTY_GEAR_ICONS, underItem, motion);
        // The outer glow draws after the slot.
        if (sealing) {
            seal.drawSlotGlowOutside(x, y, now);
        }
        // The flash started on landing fades out over 420 ms. It fills a 32 by 32 square set 2
        // units inside the slot, with opacity up to 0.45.
        float flash = effects.flashAmount(GEAR_SLOT_ID, now, 420L);
        if (flash > 0f) {
            canvas.fill(x + 2f, y + 2f, 32f, 32f, WHITE_RGB, flash * 0.45f);
        }
        // Tooltips for the slot stop above the dock, like every other tooltip on this screen.
        hit.onClick(this::clickGearSlot)
                .tooltipLeftOfCursorAbove(tooltipMaxBottomScreenY());
        // No tooltip while something is carried.
        if (f_97732_.m_142621_().m_41619_()) {
            if (shown.m_41619_()) {
                hit.tooltip(() -> List.of(
                        new TextComponent("Gear slot"),
                        new TextComponent("Drop a gear piece here, or Shift-click one in your inventory")
                                .m_130940_(ChatFormatting.GRAY)));
            } else {
                hoverTooltips.showItem(hit.id(), shown);
            }
        }
    }

    /**
     * Sends a click on the gear slot through the menu's normal slot handling, after blocking
     * clicks while sealing and for items the slot rejects.
     */
    private void clickGearSlot() {
        if (seal.isBusy()) {
            // The slot is locked while a seal runs.
            effects.shake(GEAR_SLOT_ID, input.now());
            return;
        }
        ItemStack carried = f_97732_.m_142621_();
        Slot gearSlot = f_97732_.getGearInputSlot();
        // A wrong item shakes the slot instead of doing nothing.
        if (!carried.m_41619_() && !gearSlot.m_5857_(carried)) {
            effects.shake(GEAR_SLOT_ID, input.now());
            return;
        }
        // Button 0 on the gear slot's own index, as QUICK_MOVE when m_96638_() is true and PICKUP
        // otherwise.
        m_6597_(gearSlot, gearSlot.f_40219_, 0,
                m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
    }

    // The screen's contract with the Seal tab.
    private ArtisanSealTab.Host sealHost() {
        return new ArtisanSealTab.Host() {
            @Override
            public ItemStack shownGear() {
                return shownGear;
            }

            @Override
            public GearSealing.Check check() {
                return actionStates.sealCheck();
            }

            @Override
            public void send() {
                ModNetwork.sendToServer(new VaultArtisanRequestModificationMessage(
                        ModGearModifications.SEAL_GEAR.getRegistryName(), ""));
            }

            @Override
            public void reveal(ItemStack before, ItemStack after, boolean animated, long now) {
                showChanges(before, after, animated, false, now);
            }

            @Override
            public boolean revealPlaying() {
                return changes != null && !changes.isDone(input.now());
            }

            @Override
            public float slotX() {
                return gearSlotX();
            }

            @Override
            public float slotY() {
                return gearSlotY();
            }

            @Override
            public float tooltipMaxBottomScreenY() {
                return ArtisanStationScreen.this.tooltipMaxBottomScreenY();
            }
        };
    }

    /**
     * The Level Up tab counts as busy while any flight is pending, since gearBeforeLaunch is
     * shared with the Modify and Craft tools.
     */
    private ArtisanLevelUpTab.Host levelUpHost() {
        return new ArtisanLevelUpTab.Host() {
            @Override
            public UniqueLevelUp.Check check() {
                return actionStates.levelUpCheck();
            }

            @Override
            public boolean busy() {
                return gearBeforeLaunch != null;
            }

            @Override
            public void levelUp(float fromX, float fromY) {
                launchLevelUp(fromX, fromY);
            }

            @Override
            public float tooltipMaxBottomScreenY() {
                return ArtisanStationScreen.this.tooltipMaxBottomScreenY();
            }
        };
    }

    /**
     * Same launch bookkeeping as use, but with no aim or confirmation step and the Level Up shard
     * icon as the flown item. It returns early if a flight is already pending.
     */
    private void launchLevelUp(float fromX, float fromY) {
        if (gearBeforeLaunch != null) {
            return;
        }
        long now = input.now();
        // Clearing the hover cache switches the panel back to the pre-launch gear, so the result
        // reveal diffs from the real item and not from the preview.
        levelUpHover = null;
        gearBeforeLaunch = liveGear().m_41777_();
        launchedAtMs = now;
        landed = false;
        launchedWith = ModGearModifications.LEVEL_UP;
        ModNetwork.sendToServer(new VaultArtisanRequestModificationMessage(
                ModGearModifications.LEVEL_UP.getRegistryName(), ""));

        float toX = CanvasBigSlot.itemX(gearSlotX());
        float toY = CanvasBigSlot.itemY(gearSlotY());
        // The 340 ms flight only marks landed, pops the slot and flashes. The gold burst and level
        // text come later from revealLevelUp, once the result arrives.
        effects.fly(levelUpTabIcon.m_41777_(), fromX, fromY, toX, toY, now,
                GreedScreenEffects.Flight.lasting(340L).arc(-16f)
                        .onLand(() -> {
                            landed = true;
                            CanvasBigSlot.pop(input, GEAR_SLOT_ID);
                            effects.flash(GEAR_SLOT_ID, input.now());
                        }));
    }

    /**
     * Hands the focus buttons the per-tool state, the risk check and this screen's use and refuse.
     * isAiming compares modification instances, so at most one button shows as aimed.
     */
    private ArtisanFocusButtons.Host focusHost() {
        return new ArtisanFocusButtons.Host() {
            @Override
            public ArtisanActionState stateOf(GearModification modification) {
                return actionStates.focus(modification);
            }

            @Override
            public boolean risksLegendary(ArtisanActionState state) {
                return ArtisanStationScreen.this.risksLegendary(state);
            }

            @Override
            public boolean isAiming(ArtisanActionState state) {
                return state.modification() == aimingWith;
            }

            @Override
            public void use(ArtisanActionState state, String hitId, float fromX, float fromY, boolean risky) {
                ArtisanStationScreen.this.use(state, hitId, fromX, fromY, risky);
            }

            @Override
            public void refuse(ArtisanActionState state, String hitId, float x, float y) {
                ArtisanStationScreen.this.refuse(state, hitId, x, y);
            }

            @Override
            public OptionsInput.Hit tooltipLeft(OptionsInput.Hit hit, ArtisanActionState state,
                                                boolean risky) {
                return hit.tooltipLeftOfCursorAbove(ArtisanStationScreen.this.tooltipMaxBottomScreenY())
                        .tooltip(() -> ArtisanStationScreen.this.focusTooltip(state, risky));
            }
        };
    }

    /**
     * The craft list gets its rows and free-slot counts from actionStates, and uses the same use
     * and refuse as the focus buttons, so both go through one launch path.
     */
    private ArtisanCraftList.Host craftHost() {
        return new ArtisanCraftList.Host() {
            @Override
            public List<ArtisanCraftList.CraftRow> craftRows() {
                return actionStates.craftRows();
            }

            @Override
            public int freeSlots(VaultGearModifier.AffixType type) {
                return actionStates.freeSlots(type);
            }

            @Override
            public boolean hasGear() {
                return !shownGear.m_41619_();
            }

            @Override
            public void use(ArtisanActionState state, String hitId, float fromX, float fromY, boolean risky) {
                ArtisanStationScreen.this.use(state, hitId, fromX, fromY, risky);
            }

            @Override
            public void refuse(ArtisanActionState state, String hitId, float x, float y) {
                ArtisanStationScreen.this.refuse(state, hitId, x, y);
            }

            @Override
            public List<Component> craftTooltip(ArtisanCraftList.CraftRow row) {
                return ArtisanStationScreen.this.craftTooltip(row);
            }

            @Override
            public float tooltipMaxBottomScreenY() {
                return ArtisanStationScreen.this.tooltipMaxBottomScreenY();
            }
        };
    }

    /**
     * Risky only with gear present, for a modification that can wipe a Legendary at all, and when
     * its current targets actually would.
     */
    private boolean risksLegendary(ArtisanActionState state) {
        return !shownGear.m_41619_()
                && ArtisanTargets.canWipeLegendary(state.modification())
                && actionStates.targets(state).wipesLegendary();
    }

    /**
     * Always shakes the control. A red popup appears only when the state gives a reason.
     */
    private void refuse(ArtisanActionState state, String hitId, float x, float y) {
        long now = input.now();
        effects.shake(hitId, now);
        Component reason = state.reason();
        if (reason != null) {
            effects.pop(reason.getString(), x, y, RED_RGB, 1.0f, 1.0f, 12f, 1100L, now);
        }
    }

    /**
     * Launches a tool. The checks run in order: a flight already pending, the line pick for
     * line-aimed tools, then the second click for risky ones. Only after all three does it record
     * the pre-launch gear, send the request and start the flight.
     */
    private void use(ArtisanActionState state, String hitId, float fromX, float fromY, boolean risky) {
        // One flight at a time.
        if (gearBeforeLaunch != null) {
            return;
        }
        // A line-aimed tool picks its line before it fires.
        if (state.modification().aimsAtLine() && !readyToFire(state, hitId, fromX, fromY)) {
            return;
        }
        // Risky uses need a second click to confirm.
        if (risky && !clickTwice.armOrConfirm(hitId)) {
            return;
        }
        // The aim is dropped before launch, so the panel stops offering line picks during the
        // flight.
        stopAiming();

        long now = input.now();
        gearBeforeLaunch = liveGear().m_41777_();
        launchedAtMs = now;
        landed = false;
        launchedWith = state.modification();
        // An empty string is sent as the target when the tool has none.
        ModNetwork.sendToServer(new VaultArtisanRequestModificationMessage(
                state.modification().getRegistryName(),
                state.target() == null ? "" : state.target()));

        float toX = CanvasBigSlot.itemX(gearSlotX());
        float toY = CanvasBigSlot.itemY(gearSlotY());

        // The flown stack is a single item.
        ItemStack flying = state.material().m_41777_();
        // Sets the flown copy to one item, so a large material stack still flies as a single item.
        flying.m_41764_(1);

        // Worked out before the flight starts, so the landing callback uses colours from the
        // launch-time state.
        int[] colors = burstColors(state);

        effects.fly(flying, fromX, fromY, toX, toY, now,
                GreedScreenEffects.Flight.lasting(340L).arc(-16f)
                        .onLand(() -> {
                            long landedAt = input.now();
                            landed = true;
                            CanvasBigSlot.pop(input, GEAR_SLOT_ID);
                            effects.flash(GEAR_SLOT_ID, landedAt);
                            effects.burst(toX + 8f, toY + 8f, 8,
                                    colors, 45f, 450L, 90f, false);
                            // Pulse this tool's count.
                            input.pulse(ArtisanFocusButtons.countPulseKey(state.key()));
                        }));
    }

    // For a line-aimed tool: the first click starts aiming, and it fires only
    // once a line has been picked.
    private boolean readyToFire(ArtisanActionState state, String hitId, float fromX, float fromY) {
        if (aimingWith != state.modification()) {
            OptionsWidgets.playClick();
            aimingWith = state.modification();
            aimingFromHitId = hitId;
            aimingFromX = fromX;
            aimingFromY = fromY;
            // Every aim starts with no line picked.
            actionStates.aimAt(null);
            effects.pop(PICK_A_LINE, fromX + 10f - 2f,
                    fromY - 6f, AIM_HINT_RGB, 1.0f, 1.0f, 12f, 1100L, input.now());
            return false;
        }
        if (state.target() != null) {
            return true;
        }
        long now = input.now();
        effects.shake(hitId, now);
        effects.pop(PICK_LINE_FIRST, fromX + 10f - 2f,
                fromY - 6f, RED_RGB, 1.0f, 1.0f, 12f, 1100L, now);
        return false;
    }

    /**
     * Legendary Affix and Midas Touch always burst in gold. Other tools use the material's colour,
     * with white as the fallback, masked to its 24 RGB bits, then shade it light, as is, dark, and
     * adds plain white.
     */
    private static int[] burstColors(ArtisanActionState state) {
        if (state.modification() == ModGearModifications.LEGENDARY_AFFIX
                || state.modification() == ModGearModifications.MIDAS_TOUCH) {
            return LEGENDARY_BURST;
        }
        // Light and dark shades of the material's own colour.
        int base = ColorizationHelper.getColor(state.material())
                .map(Color::getRGB).orElse(WHITE_RGB) & 0xFFFFFF;
        return new int[] {
                ColorUtil.mixRgb(base, WHITE_RGB, BURST_WHITE_MIX),
                base,
                ColorUtil.mixRgb(base, 0x000000, BURST_SHADE_MIX),
                WHITE_RGB
        };
    }

    /**
     * Tooltip order: title, material, gold description, stock and cost, then what the tool
     * changes, then the risk warning with its click hint, and finally the reason it cannot be
     * used.
     */
    private List<Component> focusTooltip(ArtisanActionState state, boolean risky) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(ArtisanActionTexts.title(state, shownGear))
                .m_130940_(ChatFormatting.WHITE));
        lines.add(state.material().m_41786_().m_6881_().m_130940_(ChatFormatting.GRAY));
        for (Component line : state.description()) {
            lines.add(line.m_6881_().m_130940_(ChatFormatting.GOLD));
        }
        addStockAndCost(lines, state);
        // What the tool changes: line-aimed tools explain the aiming, others
        // point at the lit lines in the panel.
        if (!shownGear.m_41619_() && state.hasGearPreview() && state.modification().aimsAtLine()) {
            lines.add(new TextComponent(aimingTip(state))
                    .m_130940_(ChatFormatting.AQUA));
        } else if (!shownGear.m_41619_() && state.hasGearPreview()) {
            ArtisanTargets targets = actionStates.targets(state);
            // Shares ending in a digit are random picks.
            long randomPicks = targets.shares().values().stream()
                    .filter(text -> !text.isEmpty()
                            && Character.isDigit(text.charAt(text.length() - 1)))
                    .count();
            if (randomPicks > 1) {
                lines.add(new TextComponent("Picks 1 of " + randomPicks + " at random (lit on the right)")
                        .m_130940_(ChatFormatting.AQUA));
            } else if (!targets.shares().isEmpty()) {
                lines.add(new TextComponent("Lit on the right: what it changes")
                        .m_130940_(ChatFormatting.AQUA));
            }
        }
        if (risky) {
            // The hint reads armed only while clickTwice is armed on this modification's button
            // id, and then switches from red to the armed label colour.
            boolean armed = clickTwice.isArmed(ArtisanFocusButtons.hitId(state.modification()));
            lines.add(new TextComponent("Can wipe your Legendary affix")
                    .m_130940_(ChatFormatting.RED));
            lines.add(new TextComponent(CanvasClickTwice.hint(armed, "use it"))
                    .m_130938_(style -> style.m_178520_(
                            armed ? VaultButtons.armedLabelRgb() : RED_RGB)));
        }
        if (!state.usable() && state.reason() != null) {
            lines.add(state.reason().m_6881_().m_130940_(ChatFormatting.RED));
        }
        return lines;
    }

    // Hint for a line-aimed tool, before and during aiming.
    private String aimingTip(ArtisanActionState state) {
        // Before this tool is aimed the tip asks for a click first; once aimed it only asks for a
        // line.
        if (aimingWith != state.modification()) {
            return "Click, then pick a line on the right";
        }
        return "Pick a line on the right";
    }

    /**
     * Craft tooltip: what is added, the material, the affixes this craft can land (if any), which
     * free slot type it fills, then stock and cost and any reason it cannot be used.
     */
    private List<Component> craftTooltip(ArtisanCraftList.CraftRow row) {
        ArtisanActionState state = row.state();
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Add ").m_130940_(ChatFormatting.WHITE)
                .m_7220_(row.name()));
        lines.add(state.material().m_41786_().m_6881_().m_130940_(ChatFormatting.GRAY));
        // The affixes this craft can land.
        List<Component> landLines = actionStates.landLines(row.tag());
        if (!landLines.isEmpty()) {
            lines.add(new TextComponent("Can land:").m_130940_(ChatFormatting.GRAY));
            for (Component line : landLines) {
                lines.add(new TextComponent("  ").m_7220_(line));
            }
        }
        // Which slot type it fills.
        lines.add(new TextComponent("Goes into a free " + row.type().getSingular().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.DARK_GRAY));

        addStockAndCost(lines, state);
        if (!state.usable() && state.reason() != null) {
            lines.add(state.reason().m_6881_().m_130940_(ChatFormatting.RED));
        }
        return lines;
    }

    /**
     * Adds a separator, then the stock: the total in red when zero, and the split between stash
     * and carried.
     */
    private void addStockAndCost(List<Component> lines, ArtisanActionState state) {
        lines.add(new TooltipSeparator());
        lines.add(new TextComponent("You have ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(TextUtil.fullNumber(state.count()))
                        .m_130940_(state.count() > 0L ? ChatFormatting.WHITE : ChatFormatting.RED)));
        // Carried is the total minus the stash, never below zero. For example, 10 total with 7 in
        // the stash gives 3 carried; 5 total with 8 in the stash gives 0.
        long carried = Math.max(0L, state.count() - state.stashCount());
        lines.add(new TextComponent("Stash " + TextUtil.fullNumber(state.stashCount()) + " · Carried "
                + TextUtil.fullNumber(carried))
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Cost lines are added only for gear that is present, a tool with a gear preview, and a
        // modification that costs crafting resources on this gear.
        if (shownGear.m_41619_() || !state.hasGearPreview() || !state.modification().costsCraftingResources(shownGear)) {
            return;
        }
        if (state.refillsPotential()) {
            lines.add(StationCostLines.line(true, "Refills", "Crafting Potential"));
            float maxPotentialLoss = ModConfigs.VAULT_GEAR_MODIFICATION_CONFIG.getMaxPotentialLossShare(state.modification());
            // The configured loss share is shown as a rounded percentage. For example, 0.125
            // becomes 12.5, which Math.round turns into 13.
            if (maxPotentialLoss > 0f) {
                lines.add(new TextComponent("Max Crafting Potential -" + Math.round(maxPotentialLoss * 100f) + "%")
                        .m_130940_(ChatFormatting.RED));
            }
        } else {
            lines.add(StationCostLines.line(state.enoughPotential(), state.potentialUse(), "Crafting Potential"));
        }
        lines.add(StationCostLines.line(state.enoughPlating(), state.platingCost(), "Vault Plating"));
        lines.add(StationCostLines.line(state.enoughBronze(), state.bronzeCost(), "Vault Bronze"));
    }

    private void drawMigration(long now) {
        // Returns before any subtraction when nothing is playing, so the MIN_VALUE start time is
        // never subtracted from now.
        if (!CanvasMigrationPop.isPlaying(migratedAtMs, now)) {
            return;
        }
        // The counts pulse one after another, not as one block.
        pulseMigratedCounts(now - migratedAtMs);
        CanvasMigrationPop.draw(canvas, migratedAtMs, now, 260f, 206f);
    }

    // Pulses each focus count in turn: the first after 260 ms, then one every
    // 45 ms.
    private void pulseMigratedCounts(long elapsed) {
        // Catches up several pulses in one frame if needed. Item i pulses once elapsed reaches 260
        // + 45·i, so at 350 ms items 0, 1 and 2 (thresholds 260, 305 and 350) have all pulsed. The
        // counter is never reset, so each count pulses once per screen.
        List<GearModification> order = ArtisanFocusButtons.order();
        while (migrateCountsPulsed < order.size()
                && elapsed >= 260L + migrateCountsPulsed * 45L) {
            ArtisanActionState state = actionStates.focus(order.get(migrateCountsPulsed));
            input.pulse(ArtisanFocusButtons.countPulseKey(state.key()));
            migrateCountsPulsed++;
        }
    }

}
