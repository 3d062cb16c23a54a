/*
 * Draws a skill altar window with saved builds on the left, a skill tree view and a checklist
 * report on the right, tree tabs above, and four side buttons in a strip to the right. Each frame,
 * drawWindow first catches up with the server. It drains queued events from the container view,
 * drops a selection whose saved build has vanished, and notes report changes, and only then draws.
 * Player actions go to the server through ServerboundSkillAltarMessage.send, and the hit id of the
 * last action is remembered so a later refusal can shake and explain at the control that caused
 * it. The list, tree and checklist helpers read the shared selectedKey and timestamps back through
 * the package accessors. Pointer input that no canvas hit claims and that lands on the tree goes
 * to the tree view.
 */
package selnenor.vault.client.gui.screen.block.skillaltar;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.container.SkillAltarContainer;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ClientboundSkillAltarMessage;
import selnenor.vault.network.message.ServerboundSkillAltarMessage;
import selnenor.vault.skill.builds.SkillBuild;
import selnenor.vault.skill.builds.SkillBuildIcon;
import selnenor.vault.skill.builds.SkillBuildPlanner;
import selnenor.vault.skill.builds.SkillBuildReport;
import selnenor.vault.skill.builds.SkillBuildShareString;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class SkillAltarScreen extends CanvasContainerScreen<SkillAltarContainer> implements SkillAltarTreeView.Host {
   /**
    * Packed RGB colours for text and effects; the methods below pass the same numbers as literals.
    */
   static final int TITLE_RGB = 4144959;
   static final int WHITE_RGB = 16777215;
   static final int GRAY_RGB = 11184810;
   static final int DARK_GRAY_RGB = 5592405;
   static final int GOLD_RGB = 16755200;
   static final int YELLOW_RGB = 16777045;
   static final int RED_RGB = 16733525;
   static final int GREEN_RGB = 5635925;
   static final int PALE_GOLD_RGB = 16770442;
   static final int[] LOAD_BURST_RGB = new int[]{16777215, 16770442, 5635925};
   static final int[] ICON_BURST_RGB = new int[]{16777215, 16770442};
   /**
    * Field initializers run after the superclass constructor returns, so the inherited input
    * already exists here; the scope string keeps this screen's armed clicks apart.
    */
   private final CanvasClickTwice clickTwice = new CanvasClickTwice(this.input, "skillAltar");
   private static final int TITLE_Y = 6;
   private static final int TAB_ICON_X = 6;
   private static final int TAB_SELECTED_HEIGHT = 32;
   private static final int TAB_UNSELECTED_HEIGHT = 24;
   private static final int CHANGES_TOGGLE_WIDTH = 22;
   /**
    * Selection key meaning the player's live build; every other key is treated as a saved build
    * id.
    */
   private static final String CURRENT = "current";
   private final SkillAltarTreeView treeView;
   private final SkillAltarBuildList buildList;
   private final SkillAltarChecklist checklist;
   private final OptionsWidgets widgets;
   /**
    * Defaults match the size passed to the superclass; layout replaces both with values capped at
    * these maxima.
    */
   private int windowWidth = 440;
   private int windowHeight = 222;
   /**
    * Holds "current" or a saved build id; the list, tree and checklist all read it through
    * selectedKey().
    */
   private String selectedKey = "current";
   private long selectedAtMs;
   private long tabAtMs;
   /**
    * Empty until the first send, in which case a refusal falls back to the save button.
    */
   private String lastActionHitId = "";
   // far in the past, so sharing is ready right away
   private long sharedAtMs = -4611686018427387904L;
   /**
    * Replaced only when the view's report differs by equals, so reportShownAtMs marks real changes
    * rather than every frame.
    */
   private SkillBuildReport shownReport;
   private long reportShownAtMs;
   /**
    * Set when a press went to the tree, so drags and the release follow it there even after the
    * pointer leaves the tree.
    */
   private boolean treePressed;

   /**
    * The report starts as NONE so anything drawn before the first catch-up has a value, and both
    * animation clocks start at the moment the screen opened.
    */
   public SkillAltarScreen(SkillAltarContainer container, Inventory playerInventory, Component title) {
      super(container, playerInventory, title, 440, 222);
      this.shownReport = SkillBuildReport.NONE;
      this.widgets = new OptionsWidgets(this.canvas, this.input);
      this.treeView = new SkillAltarTreeView(this, this);
      this.buildList = new SkillAltarBuildList(this);
      this.checklist = new SkillAltarChecklist(this);
      this.selectedAtMs = this.openedAtMs;
      this.tabAtMs = this.openedAtMs;
   }

   /**
    * Width is the field value less 32, capped at 440; the 20 of that on the right keeps room for
    * the side buttons drawn from windowWidth + 2 to windowWidth + 20. A value of 400, for example,
    * gives a 368-wide window. The sizes are assigned before the super call so that call runs with
    * them. The left offset centres the window and the button strip together.
    */
   protected void m_7856_() {
      this.windowWidth = Math.min(this.f_96543_ - 12 - 20, 440);
      this.windowHeight = Math.min(this.f_96544_ - 34, 222);
      this.f_97726_ = this.windowWidth;
      this.f_97727_ = this.windowHeight;
      super.m_7856_();
      this.f_97735_ = (this.f_96543_ - this.windowWidth - 20) / 2;
      this.f_97736_ = (this.f_96544_ - this.windowHeight) / 2 + 12;
      Rectangle tree = this.treeRect();
      // treeRect is window-relative, so the offsets turn it into absolute coordinates, and the
      // 1-pixel inset on each side keeps the view inside the backdrop drawn around it.
      this.treeView.layout(new Rectangle(this.f_97735_ + tree.x + 1, this.f_97736_ + tree.y + 1, tree.width - 2, tree.height - 2));
   }

   /**
    * The eased progress is scaled by 1.6 and clamped, so the share reaches 1 once the eased value
    * passes 0.625; an eased 0.5 gives 0.8.
    */
   protected float openedShare(long now) {
      return Mth.m_14036_(this.openProgress(now, 240L, Easing.EASE_OUT_CUBIC) * 1.6F, 0.0F, 1.0F);
   }

   public void m_7861_() {
      super.m_7861_();
      // The tree view is closed after the inherited close runs.
      this.treeView.close();
   }

   /**
    * The list ends at x 143, leaving a 4-pixel gap before the right column at 147; the height
    * leaves a 7-pixel bottom margin below the top at 17.
    */
   Rectangle listRect() {
      return new Rectangle(7, 17, 136, this.windowHeight - 24);
   }

   private int rightX() {
      return 147;
   }

   private int rightWidth() {
      // The right column runs to 7 pixels short of the right edge, so a 440-wide window gives 286.
      return this.windowWidth - 7 - this.rightX();
   }

   Rectangle treeRect() {
      // Leaves room below for the 64-tall report and a 4-pixel gap. At height 222 the tree spans y
      // 17 to 147 and the report y 151 to 215, with 7 pixels to spare.
      int treeHeight = this.windowHeight - 24 - 64 - 4;
      return new Rectangle(this.rightX(), 17, this.rightWidth(), treeHeight);
   }

   Rectangle reportRect() {
      Rectangle tree = this.treeRect();
      return new Rectangle(this.rightX(), tree.y + tree.height + 4, this.rightWidth(), 64);
   }

   OptionsCanvas canvas() {
      return this.canvas;
   }

   OptionsInput input() {
      return this.input;
   }

   GreedScreenEffects effects() {
      return this.effects;
   }

   OptionsWidgets widgets() {
      return this.widgets;
   }

   List<SkillBuild> builds() {
      // Read from the container view on every call, so each lookup sees the latest state received.
      return this.f_97732_.getView().getBuilds();
   }

   SkillBuildPlanner.PlayerFacts facts() {
      return this.f_97732_.getView().getFacts();
   }

   String selectedKey() {
      return this.selectedKey;
   }

   long openedAt() {
      return this.openedAtMs;
   }

   long selectedAtMs() {
      return this.selectedAtMs;
   }

   long reportShownAtMs() {
      return this.reportShownAtMs;
   }

   /**
    * Only tests the key; a saved key whose build is gone still counts, which isShowingSavedBuild
    * checks separately.
    */
   static boolean isSaved(String key) {
      return !"current".equals(key);
   }

   /**
    * Linear scan by id returning the first match; "current" finds nothing unless a build carries
    * that id.
    */
   Optional<SkillBuild> savedBuild(String key) {
      return this.builds().stream().filter(build -> build.id().equals(key)).findFirst();
   }

   boolean isFull() {
      // The 50 limit is the same number the save and paste messages tell the player.
      return this.builds().size() >= 50;
   }

   /**
    * Choosing the already-selected key does nothing, so re-clicking neither restarts the selection
    * animation nor resends. Otherwise any armed double click is dropped, renaming stops, the tree
    * is refreshed, and the server is told.
    */
   void select(String key) {
      if (!key.equals(this.selectedKey)) {
         this.selectedKey = key;
         this.selectedAtMs = this.input.now();
         this.clickTwice.disarm();
         this.buildList.stopRenaming(false);
         this.treeView.refresh();
         ServerboundSkillAltarMessage.send(this.f_97732_.f_38840_, ServerboundSkillAltarMessage.Action.SELECT, key);
      }
   }

   CanvasClickTwice clickTwice() {
      return this.clickTwice;
   }

   boolean armOrConfirm(String id) {
      return this.clickTwice.armOrConfirm(id);
   }

   void disarm() {
      this.clickTwice.disarm();
   }

   void send(ServerboundSkillAltarMessage.Action action, String buildId, String text, String hitId) {
      // Remembered so a REFUSED event can be shown at the control that caused it.
      this.lastActionHitId = hitId;
      ServerboundSkillAltarMessage.send(this.f_97732_.f_38840_, action, buildId, text);
   }

   static MutableComponent colored(String text, int rgb) {
      return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
   }

   static void playSound(SoundEvent sound, float pitch) {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
   }

   public SkillBuild shownBuild() {
      // A stale saved key, with its build no longer in the list, falls back to the live build.
      return this.savedBuild(this.selectedKey).orElse(this.currentBuild());
   }

   public SkillBuild currentBuild() {
      return this.f_97732_.getView().getCurrent();
   }

   public boolean isShowingSavedBuild() {
      // True only when the key is a saved id and that build is still present.
      return isSaved(this.selectedKey) && this.savedBuild(this.selectedKey).isPresent();
   }

   public SkillBuildReport report() {
      return this.shownReport;
   }

   public int greedTier() {
      return this.facts().greedTier();
   }

   /**
    * The "row:" hit id matches neither refuse prefix, so a refusal of this action pops its message
    * under the list. The effects are placed in window coordinates by subtracting the offsets set
    * in layout, 10 pixels above the pointer for the text.
    */
   public void onIconPicked(SkillBuildIcon icon) {
      this.send(ServerboundSkillAltarMessage.Action.SET_ICON, this.selectedKey, SkillAltarContainer.iconText(icon), "row:" + this.selectedKey);
      long now = this.input.now();
      float x = (float)this.input.mouseX() - this.f_97735_;
      float y = (float)this.input.mouseY() - this.f_97736_;
      this.effects.pop("Icon set", x, y - 10.0F, 16777215, 1.0F, 1.0F, 14.0F, 1100L, now);
      this.effects.burst(x, y, 8, ICON_BURST_RGB, 50.0F, 520L, 60.0F, true);
      playSound(ModSounds.GREED_NODE_PLAN, 1.2F);
   }

   /**
    * Catching up first means everything drawn this frame uses the state after all pending events
    * have been applied.
    */
   protected void drawWindow(long now) {
      this.catchUpWithServer(now);
      this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0.0F, 0.0F, (float)this.windowWidth, (float)this.windowHeight);
      // Tabs are drawn at negative y, above the window's top edge.
      this.drawTreeTabs(now);
      this.canvas.text("Skill Altar", 8.0F, 6.0F, 4144959, false);
      this.drawPlayerStats();
      this.buildList.draw(this.listRect(), now);
      Rectangle tree = this.treeRect();
      InsetInk.drawBoardBackdrop(this.canvas, tree.x, tree.y, tree.width, tree.height);
      this.checklist.draw(this.reportRect(), now);
      this.drawSideButtons(now);
   }

   protected void renderSlotItems(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      // The tree view renders here, before the inherited slot rendering.
      this.treeView.render(this.elementRenderer, poseStack, mouseX, mouseY, partialTick);
      RenderSystem.m_69421_(256, Minecraft.f_91002_);
      super.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
   }

   /**
    * The tree overlay draws in absolute coordinates, so the pose is shifted back by the window
    * offsets for it and restored before the window-relative widgets below.
    */
   protected void drawOverSlots(long now) {
      PoseStack pose = this.canvas.pose();
      pose.m_85836_();
      pose.m_85837_((double)(-this.f_97735_), (double)(-this.f_97736_), 0.0);
      this.treeView.drawOverlay(this.canvas, now);
      pose.m_85849_();
      Rectangle tree = this.treeRect();
      this.widgets
         .button("tree-center", "Centre", tree.x + tree.width - 50, tree.y + tree.height - 18, 46.0F, 15.0F)
         .onClick(this.treeView::centerView)
         .draw();
      // The bottom-left corner of the tree shows the changes toggle for a saved build, or a plain
      // "Your build" label for the live one.
      if (this.isShowingSavedBuild()) {
         this.drawChangesToggle(tree);
      } else {
         int labelWidth = this.canvas.textWidth("Your build");
         this.canvas.fill((float)(tree.x + 3), (float)(tree.y + tree.height - 15), (float)(labelWidth + 8), 12.0F, 0, 0.6F);
         this.canvas.text("Your build", (float)(tree.x + 7), (float)(tree.y + tree.height - 13), 11184810, true);
      }
   }

   /**
    * Right-aligns the stats line at 8 pixels from the right edge, and the hit box reuses the same
    * measured width so hovering covers exactly the text. The tooltip is a supplier, built only
    * when shown. Unspent points are owned minus spent, so 20 owned and 15 spent shows 5 unspent.
    */
   private void drawPlayerStats() {
      SkillBuildPlanner.PlayerFacts facts = this.facts();
      String label = "Level " + facts.level() + "   " + facts.ownedSkillPoints() + " skill points   Greed tier " + facts.greedTier();
      int right = this.windowWidth - 8;
      int width = this.canvas.textWidth(label);
      this.canvas.textRight(label, (float)right, 6.0F, 4144959, false);
      this.input
         .hit(this.canvas, "stats", right - width, 5.0F, (float)width, 10.0F)
         .tooltip(
            () -> List.of(
                  colored("You", 16777215),
                  colored("Level " + facts.level(), 11184810),
                  colored(
                        facts.ownedSkillPoints() + " skill points: ",
                        11184810
                     )
                     .m_7220_(colored(facts.spentSkillPoints() + " spent, " + (facts.ownedSkillPoints() - facts.spentSkillPoints()) + " unspent", 16777215)),
                  colored("Greed tier " + facts.greedTier() + ": ", 11184810)
                     .m_7220_(colored(facts.greedBudget() + " Greed Points", 16777215)),
                  colored(facts.vaultGold() + " Vault Gold", 16755200)
                     .m_7220_(colored(", ", 11184810))
                     .m_7220_(colored(facts.greedCoins() + " Greed Coins", 16755200)),
                  colored("Counted from your inventory and coin pouches", 5592405)
               )
         );
   }

   /**
    * The x position comes from the tab's ordinal in steps of 31, not from the draw order, so
    * reordering changes only which tab overlaps which. The picked tab is 32 tall and raised to y
    * -28; the others are 24 tall at -24.
    */
   private void drawTreeTabs(long now) {
      SkillAltarTreeView.Tab picked = this.treeView.getTab();
      // the picked tab is drawn last so it lies on top of the others
      List<SkillAltarTreeView.Tab> order = new ArrayList<>(List.of(SkillAltarTreeView.Tab.values()));
      order.remove(picked);
      order.add(picked);

      for (SkillAltarTreeView.Tab tab : order) {
         boolean selected = tab == picked;
         String id = "tab:" + tab.name();
         float x = this.rightX() + 1 + tab.ordinal() * 31 + this.effects.shakeOffset(id, now);
         float y = selected ? -28.0F : -24.0F;
         boolean hovered = this.input.isHovered(id);
         this.canvas.sprite(selected ? ScreenTextures.TAB_BACKGROUND_TOP_SELECTED : ScreenTextures.TAB_BACKGROUND_TOP, x, y);
         // Icons sit 9 pixels down on the picked tab and 5 on the others; a hovered unpicked tab
         // lifts its icon by one pixel.
         this.canvas.sprite(tab.getIcon(), x + 6.0F, y + (selected ? 9 : 5) - (hovered && !selected ? 1 : 0));
         // Counted before the tooltip lambda is built so the lambda captures a fixed value; it is
         // zero when the live build is shown.
         int changes = this.isShowingSavedBuild() ? this.treeView.changeCount(tab) : 0;
         this.input.hit(this.canvas, id, x, y, 28.0F, selected ? 32.0F : 24.0F).onClick(() -> this.switchTab(tab)).tooltip(() -> {
            if (changes <= 0) {
               return List.of(colored(tab.getTitle(), 16777215));
            } else {
               // Singular for exactly one change: 1 gives "1 change", 3 gives "3 changes".
               String plural = changes == 1 ? "" : "s";
               return List.of(
                  colored(tab.getTitle(), 16777215),
                  colored(changes + " change" + plural + " from your build", 11184810)
               );
            }
         });
      }
   }

   private void switchTab(SkillAltarTreeView.Tab tab) {
      // Clicking the current tab does nothing, so neither the click sound nor the tab animation
      // clock fires.
      if (this.treeView.getTab() != tab) {
         OptionsWidgets.playClick();
         this.treeView.setTab(tab);
         this.tabAtMs = this.input.now();
      }
   }

   long tabAtMs() {
      return this.tabAtMs;
   }

   private void drawChangesToggle(Rectangle tree) {
      float x = tree.x + 6;
      float y = tree.y + tree.height - 14;
      boolean on = this.treeView.isShowingChanges();
      boolean hovered = this.input.isHovered("changes");
      // The backing strip covers the 22-wide toggle, the label and 6 pixels of padding, starting 3
      // pixels left of the toggle.
      this.canvas.fill(x - 3.0F, y - 2.0F, (float)(22 + this.canvas.textWidth("Changes") + 6), 13.0F, 0, 0.6F);
      this.canvas.sprite(on ? (hovered ? ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON_HOVER : ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON) : (hovered ? ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF_HOVER : ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF), x, y);
      this.canvas.text("Changes", x + 22.0F, y + 1.0F, on ? 16777215 : 11184810, true);
      this.input
         .hit(this.canvas, "changes", x, y, (float)(22 + this.canvas.textWidth("Changes")), 10.0F)
         .onClick(() -> {
            OptionsWidgets.playClick();
            this.treeView.toggleChanges();
         })
         .tooltip(
            () -> List.of(
                  colored("Changes", 16777215),
                  colored("+N", 5635925).m_7220_(colored(" this build has more", 11184810)),
                  colored("-N", 16733525).m_7220_(colored(" you lose", 11184810)),
                  colored("Red outline: blocks the load", 11184810)
               )
         );
   }

   /**
    * The strip sits 2 pixels right of the window. Share is ready once more than 10 seconds have
    * passed since the last share; the initial sharedAtMs lies far in the past, so the first share
    * is never delayed.
    */
   private void drawSideButtons(long now) {
      float x = this.windowWidth + 2;
      Optional<SkillBuild> saved = this.savedBuild(this.selectedKey);
      long sinceShare = now - this.sharedAtMs;
      boolean shareReady = sinceShare > 10000L;
      // True only for a saved build whose skills and greed both match the live build; with nothing
      // saved it is false.
      boolean sameAsYours = saved.map(build -> build.sameSkillsAs(this.currentBuild()) && build.sameGreedAs(this.currentBuild())).orElse(false);
      // An armed replace is dropped as soon as the pointer leaves the save button, so the
      // confirming click must follow while still over it.
      if (this.clickTwice.isArmedWithPrefix("save:") && !this.input.isHovered("side:save")) {
         this.clickTwice.disarm();
      }

      List<SkillAltarScreen.SideButton> buttons = List.of(
         new SkillAltarScreen.SideButton(
            "side:save",
            ScreenTextures.BUTTON_SKILL_ALTAR_SAVE_TEXTURES,
            saved.isEmpty() ? !this.isFull() : !sameAsYours,
            this::clickSave,
            this.saveTooltip(saved, sameAsYours)
         ),
         new SkillAltarScreen.SideButton(
            "side:share",
            ScreenTextures.BUTTON_SKILL_ALTAR_SHARE_TEXTURES,
            shareReady && !this.shownBuild().isEmpty(),
            this::clickShare,
            shareReady
               ? List.of(
                  colored("Share in chat", 16777215),
                  colored("Everyone can click it to copy the build", 11184810)
               )
               : List.of(
                  colored("Share in chat", 16777215),
                  colored("You can share again in " + (int)Math.ceil((10000L - sinceShare) / 1000.0) + "s", 16733525)
               )
         ),
         new SkillAltarScreen.SideButton(
            "side:copy",
            ScreenTextures.BUTTON_SKILL_ALTAR_COPY_TEXTURES,
            !this.shownBuild().isEmpty(),
            this::clickCopy,
            List.of(
               colored("Copy build", 16777215),
               colored("Paste it at any Skill Altar or on the website", 11184810)
            )
         ),
         new SkillAltarScreen.SideButton(
            "side:paste",
            ScreenTextures.BUTTON_SKILL_ALTAR_IMPORT_TEXTURES,
            true,
            this::clickPaste,
            List.of(
               colored("Paste a build", 16777215),
               colored("Adds the build on your clipboard to your list", 11184810),
               colored("Copied from an altar, a chat share or the website", 5592405)
            )
         )
      );

      // Buttons stack 22 pixels apart from y 7, in the order the list above defines.
      for (int index = 0; index < buttons.size(); index++) {
         SkillAltarScreen.SideButton button = buttons.get(index);
         float y = 7 + index * 22;
         boolean hovered = this.input.isHovered(button.id());
         boolean pressed = this.input.isPressed(button.id());
         // The save button also draws its hovered art while a replace is armed, as a cue that the
         // next click confirms.
         boolean armed = button.id().equals("side:save") && this.clickTwice.isArmedWithPrefix("save:");
         TextureAtlasRegion art = button.art().selectTexture(!button.enabled(), hovered || armed, pressed);
         float pop = this.input.pulseProgress("sidePop:" + button.id(), 300L);
         // A click pulse bumps the scale by up to 25 percent over 300 ms; a negative progress is
         // taken as no pulse, giving scale 1.
         float scale = pop >= 0.0F ? 1.0F + 0.25F * Easing.BUMP.calc(pop) : 1.0F;
         float shownX = x + this.effects.shakeOffset(button.id(), now);
         PoseStack pose = this.canvas.pose();
         pose.m_85836_();
         // Translating to the button's centre before scaling makes the bump grow around the middle
         // rather than the top-left corner.
         pose.m_85837_((double)(shownX + 9.0F), (double)(y + 9.0F), 0.0);
         pose.m_85841_(scale, scale, 1.0F);
         this.canvas.sprite(art, -9.0F, -9.0F);
         pose.m_85849_();
         List<Component> tooltip = button.tooltip();
         this.input
            .hit(this.canvas, button.id(), x, y, 18.0F, 18.0F)
            .onClick(() -> {
               // A disabled button still takes the click but only shakes, with no sound and no
               // action.
               if (!button.enabled()) {
                  this.effects.shake(button.id(), this.input.now());
               } else {
                  OptionsWidgets.playClick();
                  this.input.pulse("sidePop:" + button.id());
                  button.onClick().run();
               }
            })
            .tooltip(() -> tooltip);
      }
   }

   private List<Component> saveTooltip(Optional<SkillBuild> saved, boolean sameAsYours) {
      if (saved.isEmpty()) {
         return this.isFull()
            ? List.of(colored("Save your build", 16777215), colored("50 builds is the most. Delete one first.", 16733525))
            : List.of(
               colored("Save your build", 16777215),
               colored("Adds it as a new build", 11184810),
               colored("Saving is free", 5592405)
            );
      } else if (sameAsYours) {
         return List.of(colored("Save", 16777215), colored("Same as your build", 16777045));
      } else {
         // Shows the confirm wording only while this build's replace is armed.
         boolean armed = this.clickTwice.isArmed("save:" + saved.get().id());
         return List.of(
            colored("Replace " + saved.get().name() + " with your build", 16777215),
            colored(armed ? "Click again to replace it" : "Click twice", armed ? 16770442 : 11184810)
         );
      }
   }

   /**
    * Saving with the live build selected adds a new build at once; replacing a saved build needs
    * two clicks on the same "save:" key through armOrConfirm.
    */
   void clickSave() {
      Optional<SkillBuild> saved = this.savedBuild(this.selectedKey);
      if (saved.isEmpty()) {
         this.saveNew("side:save");
      } else if (this.armOrConfirm("save:" + saved.get().id())) {
         this.send(ServerboundSkillAltarMessage.Action.REPLACE, saved.get().id(), "", "side:save");
      }
   }

   void saveNew(String hitId) {
      // A full list shakes the given control and sends nothing.
      if (this.isFull()) {
         this.effects.shake(hitId, this.input.now());
      } else {
         this.send(ServerboundSkillAltarMessage.Action.SAVE_NEW, "current", "", hitId);
      }
   }

   private void clickShare() {
      // The cooldown starts at the click, before any reply; a refusal of the share resets it in
      // play.
      this.sharedAtMs = this.input.now();
      this.send(ServerboundSkillAltarMessage.Action.SHARE, this.selectedKey, "", "side:share");
   }

   private void clickCopy() {
      SkillBuild shown = this.shownBuild();
      // The live build is given the name "My build" and its display icon before encoding; saved
      // builds are copied as they are.
      SkillBuild named = isSaved(this.selectedKey) ? shown : shown.withName("My build").withIcon(SkillAltarClientTrees.displayIcon(shown));
      Minecraft.m_91087_().f_91068_.m_90911_(SkillBuildShareString.encode(named));
      this.popBesideSideButton("side:copy", "Copied", 16777215);
   }

   /**
    * The clipboard is decoded here first, so an invalid string or a full list is refused locally
    * without a server round trip. The two known decoder errors are shortened for the small pop,
    * and the server receives the stripped text.
    */
   private void clickPaste() {
      String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
      SkillBuildShareString.Decoded decoded = SkillBuildShareString.decode(clipboard);
      if (!decoded.isValid()) {
         String s = switch (decoded.error()) {
            case "Your clipboard is empty" -> "Your clipboard is empty";
            case "Share strings from before 4.0.0 no longer work. Save the build again in game." -> "Old share string (before 4.0.0)";
            default -> "No build on your clipboard";
         };
         this.refuse("side:paste", s);
      } else if (this.isFull()) {
         this.refuse("side:paste", "50 builds, delete one first");
      } else {
         this.send(ServerboundSkillAltarMessage.Action.PASTE, "current", clipboard.strip(), "side:paste");
      }
   }

   private void popBesideSideButton(String hitId, String text, int rgb) {
      // The index mirrors the side button order, and any other id lands on the last row, the paste
      // button. Copy gives y = 7 + 2 * 22 + 5 = 56, and the text is centred 2 pixels left of the
      // window's right edge.
      int index = switch (hitId) {
         case "side:save" -> 0;
         case "side:share" -> 1;
         case "side:copy" -> 2;
         default -> 3;
      };
      float y = 7 + index * 22 + 5;
      this.effects.pop(text, this.windowWidth - this.canvas.textWidth(text) / 2.0F - 2.0F, y, rgb, 1.0F, 1.0F, 12.0F, 1100L, this.input.now());
   }

   /**
    * Shakes the control and routes the message by hit id prefix: side buttons pop beside the
    * strip, "load:" ids go to the checklist, and anything else pops near the bottom of the list.
    */
   void refuse(String hitId, String reason) {
      long now = this.input.now();
      this.effects.shake(hitId, now);
      if (hitId.startsWith("side:")) {
         this.popBesideSideButton(hitId, reason, 16733525);
      } else if (hitId.startsWith("load:")) {
         this.checklist.showRefusal(hitId, reason, now);
      } else {
         Rectangle list = this.listRect();
         this.effects.pop(reason, list.x + list.width / 2.0F, list.y + list.height - 12, 16733525, 1.0F, 1.0F, 12.0F, 1100L, now);
      }
   }

   private void catchUpWithServer(long now) {
      SkillAltarContainer.View view = this.f_97732_.getView();

      // Drains every queued event in arrival order before anything is drawn.
      for (Optional<ClientboundSkillAltarMessage.Event> event = view.pollEvent(); event.isPresent(); event = view.pollEvent()) {
         this.play(event.get(), now);
      }

      // Falls back to the live build only after the view has received state, so a saved selection
      // is not dropped before the build list first arrives.
      if (isSaved(this.selectedKey) && this.savedBuild(this.selectedKey).isEmpty() && view.hasReceivedState()) {
         this.selectedKey = "current";
         this.selectedAtMs = now;
      }

      SkillBuildReport report = view.getReport();
      if (!report.equals(this.shownReport)) {
         this.shownReport = report;
         this.reportShownAtMs = now;
      }

      this.treeView.refresh();
   }

   /**
    * Turns each server event into selection, list, checklist, sound and pop effects.
    */
   private void play(ClientboundSkillAltarMessage.Event event, long now) {
      switch (event.kind()) {
         case SAVED:
         case PASTED:
            // A saved or pasted build becomes the selection at once.
            this.selectedKey = event.buildId();
            this.selectedAtMs = now;
            this.buildList.onBuildAdded(event.buildId(), now);
            playSound(ModSounds.SKILL_TREE_UPGRADE_SFX, 1.2F);
            boolean pasted = event.kind() == ClientboundSkillAltarMessage.EventKind.PASTED;
            // A paste reply carrying text pops that text in yellow in place of the plain "Pasted".
            if (pasted && !event.text().isEmpty()) {
               this.popBesideSideButton("side:paste", event.text(), 16777045);
            } else {
               this.popBesideSideButton(pasted ? "side:paste" : "side:save", pasted ? "Pasted" : "Saved", 16777215);
            }
            break;
         case REPLACED:
         case RENAMED:
         case ICON_SET:
            this.buildList.onBuildChanged(event.buildId());
            break;
         case DELETED:
            this.buildList.onBuildDeleted(event.buildId());
            break;
         case LOADED_SKILLS:
            this.checklist.onLoaded(true, event.amount(), now);
            this.buildList.onBuildChanged("current");
            playSound(ModSounds.SKILL_TREE_LEARN_SFX, 1.0F);
            break;
         case LOADED_GREED:
            this.checklist.onLoaded(false, event.amount(), now);
            this.buildList.onBuildChanged("current");
            playSound(ModSounds.GREED_NODE_LEARN, 1.0F);
            break;
         case SHARED:
            this.popBesideSideButton("side:share", "Shared", 16777215);
            break;
         case REFUSED:
            // The refusal is shown at the control of the most recent send; lastActionHitId is not
            // cleared here, so it stays until the next send.
            this.refuse(this.lastActionHitId.isEmpty() ? "side:save" : this.lastActionHitId, event.text());
            if (this.lastActionHitId.startsWith("load:")) {
               playSound(ModSounds.GREED_NODE_DENIED, 1.0F);
            }

            if (this.lastActionHitId.equals("side:share")) {
               // A refused share makes sharing available again immediately.
               this.sharedAtMs = -4611686018427387904L;
            }
      }
   }

   public boolean m_6375_(double mouseX, double mouseY, int button) {
      // Renaming is finished unless the pointer is over the hit passed in, before the press is
      // routed anywhere.
      this.buildList.finishRenamingUnlessOver(this.input.hovered());
      // The tree gets the press only when no canvas hit is hovered, so controls drawn over the
      // tree, such as Centre and Changes, take precedence.
      if (this.input.hovered() == null && this.treeView.contains(mouseX, mouseY)) {
         this.treePressed = true;
         this.treeView.mouseClicked(mouseX, mouseY, button);
         return true;
      } else {
         return super.m_6375_(mouseX, mouseY, button);
      }
   }

   public boolean m_6348_(double mouseX, double mouseY, int button) {
      // A release after a tree press goes to the tree and clears the flag, wherever the pointer
      // now is.
      if (this.treePressed) {
         this.treePressed = false;
         this.treeView.mouseReleased(mouseX, mouseY, button);
         return true;
      } else {
         return super.m_6348_(mouseX, mouseY, button);
      }
   }

   public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
      // Drags follow the press that started them, even outside the tree.
      if (this.treePressed) {
         this.treeView.mouseDragged(mouseX, mouseY, button, dragX, dragY);
         return true;
      } else {
         return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
      }
   }

   public void m_94757_(double mouseX, double mouseY) {
      super.m_94757_(mouseX, mouseY);
      // Both the inherited handler and the tree view see every move, with no routing.
      this.treeView.mouseMoved(mouseX, mouseY);
   }

   public boolean m_6050_(double mouseX, double mouseY, double delta) {
      // Scrolling over the tree goes to it under the same rule as presses.
      if (this.input.hovered() == null && this.treeView.contains(mouseX, mouseY)) {
         this.treeView.mouseScrolled(mouseX, mouseY, delta);
         return true;
      } else {
         return super.m_6050_(mouseX, mouseY, delta);
      }
   }

   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      // The build list gets keys first, then the tree, then the superclass; the first handler that
      // reports true ends the chain.
      return this.buildList.keyPressed(keyCode) || this.treeView.keyPressed(keyCode, scanCode, modifiers) || super.m_7933_(keyCode, scanCode, modifiers);
   }

   public boolean m_5534_(char character, int modifiers) {
      return this.buildList.charTyped(character) || super.m_5534_(character, modifiers);
   }

   protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
      // Tree tooltips are hidden while a tree press is held, and shown only when no canvas hit is
      // hovered.
      if (this.input.hovered() == null && this.treeView.contains(mouseX, mouseY) && !this.treePressed) {
         this.treeView.renderTooltips(this.tooltipRenderer, poseStack, mouseX, mouseY);
      } else {
         super.renderTooltips(poseStack, mouseX, mouseY);
      }
   }

   /**
    * The tooltip is a list built once per frame, not a supplier.
    */
   private record SideButton(String id, ButtonElement.ButtonTextures art, boolean enabled, Runnable onClick, List<Component> tooltip) {
   }
}
