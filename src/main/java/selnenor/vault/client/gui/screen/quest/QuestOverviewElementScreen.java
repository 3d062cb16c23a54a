/*
 * Draws a quest book with chapter tabs, a chapter progress bar, a quest list, a detail panel and
 * footer buttons, plus a typed welcome introduction that plays once per player. Quest state and
 * config come from ClientQuestState, and each rendered frame compares them with the last snapshot
 * so that refreshScreen can rebuild the chapters and the selection. Each frame opens the canvas,
 * element-renderer and input frames, draws either the introduction or the book, closes the frames
 * and then shows a delayed tooltip. Mouse and key events go to OptionsInput, except during the
 * introduction, where a click or one of three keys ends it. A sync request goes to the server the
 * first time the screen is set up.
 */
package selnenor.vault.client.gui.screen.quest;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientSeenData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.GuiScaleFit;
import selnenor.vault.client.gui.helper.RevealText;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing.Glow;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.gui.style.GuiStyle;
import selnenor.vault.client.gui.style.GuiStylePalette;
import selnenor.vault.client.gui.style.GuiStyleTextures;
import selnenor.vault.config.quest.QuestConfig;
import selnenor.vault.config.quest.QuestConfig.Chapter;
import selnenor.vault.config.quest.QuestConfig.Subject;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.network.message.quest.QuestRequestSyncMessage;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.quest.client.ClientQuestState;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class QuestOverviewElementScreen extends AbstractElementScreen {
   /**
    * Smallest logical GUI size the scale fit aims for.
    */
   private static final int MINIMUM_GUI_WIDTH = 320;
   private static final int MINIMUM_GUI_HEIGHT = 240;
   /**
    * Added to the widest tab row to get the GUI width, and also the offset from the window top to
    * the chapter-title row in drawBook.
    */
   private static final int WINDOW_EDGES_AROUND_TABS = 26;
   /**
    * Horizontal padding added to each tab's text width.
    */
   private static final int TAB_PADDING = 5
      + 5;
   private static final int TAB_GAP = 3;
   private static final int TAB_BADGE_SIZE = 12;
   private static final int TAB_BADGE_INSET = 3;
   /**
    * Tab rows step down by TAB_HEIGHT plus the 3-pixel gap, so 23 pixels per row.
    */
   private static final int TAB_HEIGHT = 16
      + 4;
   private static final ResourceLocation TAB_BADGE = VaultMod.id("gui/quests/exclamation_point");
   /**
    * Seen-data key for the introduction; the same string appears as a literal where the
    * introduction is checked and marked.
    */
   private static final String INTRODUCTION_KEY = "quest:welcome";
   private static final ResourceLocation LOGO = VaultMod.id("textures/gui/title/remastered.png");
   private final OptionsCanvas canvas = new OptionsCanvas();
   private final OptionsInput input = new OptionsInput();
   /**
    * Widgets share this canvas and input, so buttons draw through the canvas and register their
    * hits with the input.
    */
   private final OptionsWidgets widgets = new OptionsWidgets(this.canvas, this.input);
   private final QuestListElement questList = new QuestListElement(this);
   private final QuestDisplayContainer questDisplay = new QuestDisplayContainer(this);
   /**
    * Owned by this screen and closed in m_7861_.
    */
   private final BoardTextures glowTextures = new BoardTextures("quest_welcome", List.of("textures/gui/end-screen/glows"));
   private final BoardDrawing glows = new BoardDrawing(this.glowTextures);
   /**
    * Stays empty until refreshScreen succeeds, and drawing is skipped while it is empty.
    */
   private List<Chapter> chapters = List.of();
   private Chapter chapter;
   private Quest selectedQuest;
   /**
    * Snapshot of the config and vault level used for the last rebuild; each frame compares the
    * live values with these to decide whether to refresh.
    */
   private QuestConfig displayedConfig;
   private int displayedVaultLevel;
   /**
    * Starts from the saved option and is written back whenever it is toggled.
    */
   private boolean hideCompleted = ModOptions.QUEST_BOOK_HIDE_COMPLETED.getValue();
   /**
    * Keeps the sync request to one per screen instance, even if m_7856_ runs again.
    */
   private boolean requestedSync;
   /**
    * Ensures the seen-data check for the introduction runs only once, after seen data has arrived.
    */
   private boolean introductionChecked;
   private boolean showingIntroduction;
   private long introductionStarted;
   /**
    * Start time for the book's fade-in, reset when the introduction finishes.
    */
   private long bookOpened;

   public QuestOverviewElementScreen() {
      super(new TextComponent("Quest Book"), ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
   }

   /**
    * Fits the GUI scale to a width of at least 320, or to one full tab row plus edges if that is
    * wider. For example, a widest row of 400 gives a target of 426 by 240. The scaled window size
    * is then read into f_96543_ and f_96544_ before super runs.
    */
   protected void m_7856_() {
      GuiScaleFit.fit(this, Math.max(320, this.oneTabRowGuiWidth()), 240);
      this.f_96543_ = this.f_96541_.m_91268_().m_85445_();
      this.f_96544_ = this.f_96541_.m_91268_().m_85446_();
      super.m_7856_();
      this.refreshScreen();
      if (!this.requestedSync) {
         this.bookOpened = Util.m_137550_();
         this.requestedSync = true;
         ModNetwork.sendToServer(new QuestRequestSyncMessage());
      }
   }

   private int oneTabRowGuiWidth() {
      // Both chapter sets are measured, so the scale does not depend on which world type the
      // player is in.
      int widestTabRow = Math.max(this.tabRowWidth(ModConfigs.QUESTS.getChapters()), this.tabRowWidth(ModConfigs.SKY_QUESTS.getChapters()));
      return widestTabRow + 26;
   }

   /**
    * Sums the natural tab widths plus a 3-pixel gap between neighbours; an empty list gives 0.
    * Text widths of 30, 40 and 50 give 40 + 50 + 60 + 6 = 156.
    */
   private int tabRowWidth(List<Chapter> tabs) {
      return tabs.stream().mapToInt(this::naturalTabWidth).sum() + Math.max(0, tabs.size() - 1) * 3;
   }

   private int naturalTabWidth(Chapter tab) {
      return this.canvas.textWidth(tab.tab()) + TAB_PADDING;
   }

   /**
    * True when any quest in the chapter is ready to complete but not yet completed; drives the tab
    * badge.
    */
   private boolean hasRewardToClaim(Chapter tab) {
      return this.quests(tab).stream().anyMatch(q -> this.state().getReadyToComplete().contains(q.getId()) && !this.state().getCompleted().contains(q.getId()));
   }

   /**
    * Does nothing while no quest state exists. The chapter and quest ids are captured before the
    * rebuild so the selection can survive it.
    */
   public void refreshScreen() {
      QuestState state = this.state();
      if (state != null) {
         String selectedId = this.selectedQuest == null ? "" : this.selectedQuest.getId();
         String chapterId = this.chapter == null ? "" : this.chapter.id();
         this.displayedConfig = this.config();
         this.displayedVaultLevel = SidedHelper.getVaultLevel(this.f_96541_.f_91074_);
         this.chapters = this.displayedConfig.getChapters(state);
         // Keeps the previous chapter only if one with the same id is still unlocked at the
         // snapshot level; otherwise falls back to the first chapter.
         this.chapter = this.chapters.stream().filter(value -> value.id().equals(chapterId) && this.isUnlocked(value)).findFirst().orElse(this.chapters.get(0));
         this.selectedQuest = this.config().getQuestById(selectedId).orElse(null);
         // If the old quest id no longer resolves, the recommended quest is chosen, which may also
         // switch the chapter.
         if (this.selectedQuest == null) {
            this.selectQuest(this.recommendedQuest());
         }

         this.questList.refresh();
      }
   }

   public QuestState state() {
      return ClientQuestState.INSTANCE.getState();
   }

   public QuestConfig config() {
      return ClientQuestState.INSTANCE.getConfig();
   }

   public OptionsCanvas canvas() {
      return this.canvas;
   }

   public OptionsInput input() {
      return this.input;
   }

   public OptionsWidgets widgets() {
      return this.widgets;
   }

   public Chapter chapter() {
      return this.chapter;
   }

   public boolean hideCompleted() {
      return this.hideCompleted;
   }

   public Quest getSelectedQuest() {
      return this.selectedQuest;
   }

   /**
    * Takes the configured colour for the role and passes it through the palette's readableOnPanel.
    * darkSurface forces the DARK palette, and a null palette returns the raw colour.
    */
   public int textColor(String role, boolean darkSurface) {
      int color = ModConfigs.COLORS.getColor(role).m_131265_();
      GuiStylePalette palette = darkSurface ? GuiStyle.DARK.getPalette() : GuiStyleTextures.activeStyle().getPalette();
      return palette == null ? color : palette.readableOnPanel(color);
   }

   public boolean panelShadow() {
      return GuiStyleTextures.activeStyle().isDark();
   }

   /**
    * Keeps subject order and then id order; ids missing from the config are skipped, and an id
    * listed under two subjects appears twice.
    */
   public List<Quest> quests(Chapter selectedChapter) {
      List<Quest> quests = new ArrayList<>();

      for (Subject subject : selectedChapter.subjects()) {
         for (String id : subject.quests()) {
            this.config().getQuestById(id).ifPresent(quests::add);
         }
      }

      return quests;
   }

   /**
    * Uses the snapshot level from the last refresh, not the live level.
    */
   public boolean isLevelLocked(Quest quest) {
      return !this.config().isUnlockedAt(quest, this.displayedVaultLevel);
   }

   private boolean isUnlocked(Chapter tab) {
      return tab.isUnlockedAt(this.displayedVaultLevel);
   }

   /**
    * Precedence is completed, then ready to claim, then level lock, then progress; a quest with
    * zero progress gets an empty string.
    */
   public String status(Quest quest) {
      if (this.state().getCompleted().contains(quest.getId())) {
         return "Completed";
      } else if (this.state().getReadyToComplete().contains(quest.getId())) {
         return "Claim reward";
      } else if (this.isLevelLocked(quest)) {
         return "Requires level " + this.config().getRequiredLevel(quest);
      } else {
         return this.state().getProgress(quest.getId()) > 0.0F ? this.progressLabel(quest) : "";
      }
   }

   /**
    * Quests that are finished or ready show target over target whatever progress is stored, so a
    * target of 10 gives "10 / 10".
    */
   public String progressLabel(Quest quest) {
      boolean finished = this.state().getCompleted().contains(quest.getId()) || this.state().getReadyToComplete().contains(quest.getId());
      float current = finished ? quest.getTargetProgress() : this.state().getProgress(quest.getId());
      return format(current) + " / " + format(quest.getTargetProgress());
   }

   /**
    * Whole values print without decimals and others with one decimal place; the ROOT locale keeps
    * a dot as separator, so 3.0 gives "3" and 2.5 gives "2.5".
    */
   private static String format(float value) {
      return value == (int)value ? Integer.toString((int)value) : String.format(Locale.ROOT, "%.1f", value);
   }

   /**
    * Title of the first subject in the current chapter that lists the quest, or an empty string if
    * none does.
    */
   public String subjectTitle(Quest quest) {
      return this.chapter
         .subjects()
         .stream()
         .filter(subject -> subject.quests().contains(quest.getId()))
         .map(Subject::title)
         .findFirst()
         .orElse("");
   }

   private String tabStatus(Chapter tab) {
      return this.isUnlocked(tab) ? this.progressLabel(tab) : "Unlocks at level " + tab.requiredLevel();
   }

   /**
    * Gives, for example, "3 / 8 completed, 2 to claim"; the claim part is left out when nothing is
    * ready.
    */
   private String progressLabel(Chapter selectedChapter) {
      List<Quest> quests = this.quests(selectedChapter);
      long completed = quests.stream().filter(q -> this.state().getCompleted().contains(q.getId())).count();
      long ready = quests.stream().filter(q -> this.state().getReadyToComplete().contains(q.getId())).count();
      return completed + " / " + quests.size() + " completed" + (ready > 0L ? ", " + ready + " to claim" : "");
   }

   private Quest recommendedQuest() {
      // Searches only unlocked chapters, in chapter order.
      return this.recommendedQuest(this.chapters.stream().filter(this::isUnlocked).flatMap(value -> this.quests(value).stream()).toList());
   }

   /**
    * The first ready quest wins at once. Otherwise the first uncompleted quest is kept, and is
    * replaced only when it is level-locked and a later one is not. For [A completed, B locked, C
    * open], B is picked and then replaced by C. If every quest is completed, the first quest is
    * returned; an empty list gives null.
    */
   private Quest recommendedQuest(List<Quest> quests) {
      Quest next = null;

      for (Quest quest : quests) {
         if (this.state().getReadyToComplete().contains(quest.getId())) {
            return quest;
         }

         if (!this.state().getCompleted().contains(quest.getId()) && (next == null || this.isLevelLocked(next) && !this.isLevelLocked(quest))) {
            next = quest;
         }
      }

      return next != null ? next : (quests.isEmpty() ? null : quests.get(0));
   }

   /**
    * Null is ignored. The chapter switches to the first one containing the quest, or stays put if
    * none does, and the list is reset only when the chapter actually changes.
    */
   public void selectQuest(Quest quest) {
      if (quest != null) {
         this.selectedQuest = quest;
         Chapter nextChapter = this.chapters.stream().filter(value -> this.quests(value).contains(quest)).findFirst().orElse(this.chapter);
         if (nextChapter != this.chapter) {
            this.chapter = nextChapter;
            this.questList.reset();
         }

         this.questDisplay.reset();
         this.questList.refresh();
         // Called after the refresh so the list can bring the newly selected quest into view.
         this.questList.reveal(quest);
      }
   }

   private void toggleHideCompleted() {
      this.hideCompleted = !this.hideCompleted;
      // Persists the choice so later books open with the same filter.
      ModOptions.QUEST_BOOK_HIDE_COMPLETED.setValue(this.hideCompleted);
      this.questList.refresh();
   }

   /**
    * Unlike selectQuest, this sets the selection directly and does not call reveal; an empty
    * chapter leaves the selection null.
    */
   private void selectChapter(Chapter selectedChapter) {
      this.chapter = selectedChapter;
      this.questList.reset();
      List<Quest> quests = this.quests(selectedChapter);
      this.selectedQuest = this.recommendedQuest(quests);
      this.questDisplay.reset();
      this.questList.refresh();
   }

   public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      this.m_7333_(poseStack);
      // Frames open in this order and close in the matching order after drawing; the tooltip is
      // drawn last so it sits over everything.
      this.elementRenderer.beginFrame();
      this.canvas.beginFrame(this.elementRenderer, poseStack);
      this.input.beginFrame(mouseX, mouseY);
      // Compares the config by reference, so a replaced config object triggers a rebuild even if
      // its contents match.
      if (this.state() != null && (this.config() != this.displayedConfig || this.displayedVaultLevel != SidedHelper.getVaultLevel(this.f_96541_.f_91074_))) {
         this.refreshScreen();
      }

      // When the player is eligible for the introduction, nothing is drawn until seen data has
      // arrived, so the introduction is never skipped by deciding too early.
      if (this.state() != null && !this.chapters.isEmpty() && (!this.state().isIntroductionEligible() || ClientSeenData.hasReceived())) {
         if (!this.introductionChecked && ClientSeenData.hasReceived()) {
            this.introductionChecked = true;
            if (this.state().isIntroductionEligible() && ClientSeenData.isNew("quest:welcome")) {
               this.startIntroduction();
            }
         }

         if (this.showingIntroduction) {
            this.drawIntroduction();
         } else {
            // The book fades in over 220 ms from bookOpened.
            this.canvas.pushOpacity(GuiMotion.progress(this.input.now() - this.bookOpened, 220L));
            this.drawBook();
            this.canvas.popOpacity();
         }
      }

      this.canvas.endFrame();
      this.elementRenderer.endFrame();
      this.input.endFrame();
      OptionsInput.Hit hovered = this.input.hovered();
      // A tooltip appears only after the pointer has stayed on one hit for 320 ms with no button
      // held.
      if (hovered != null && hovered.tooltip() != null && this.input.hoveredForMs() >= 320L && !this.input.isMouseDown()) {
         List<Component> tooltip = hovered.tooltip().get();
         if (!tooltip.isEmpty()) {
            this.m_96597_(poseStack, tooltip, mouseX, mouseY);
         }
      }
   }

   private void drawBook() {
      // The window is at most 760 by 500, keeps a 6-pixel margin on each side, and is centred;
      // content is the inner width after 7 pixels on each side.
      int w = Math.min(760, this.f_96543_ - 12);
      int h = Math.min(500, this.f_96544_ - 12);
      int x = (this.f_96543_ - w) / 2;
      int y = (this.f_96544_ - h) / 2;
      int content = w - 14;
      this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, (float)x, (float)y, (float)w, (float)h);
      this.canvas.text("Quest Book", x + 8, y + 7, this.textColor("text", false), this.panelShadow());
      this.canvas.textRight(this.state().isSkyVaultWorld() ? "Sky Vaults" : "Vault Hunters", x + w - 8, y + 7, this.textColor("questMuted", false), this.panelShadow());
      this.input.hit(this.canvas, "replay", x + 7, y + 4, 90.0F, 15.0F).onClick(this::startIntroduction).tooltip(() -> List.of(new TextComponent("Replay intro")));
      // Uses two rows whenever one row does not fit, never more. Seven chapters over two rows
      // gives four per row by ceiling division: indexes 0 to 3, then 4 to 6.
      int tabRows = this.tabRowWidth(this.chapters) <= content ? 1 : 2;
      int tabsPerRow = (this.chapters.size() + tabRows - 1) / tabRows;

      for (int row = 0; row < tabRows; row++) {
         int first = row * tabsPerRow;
         int last = Math.min(this.chapters.size(), first + tabsPerRow);
         int naturalWidth = this.tabRowWidth(this.chapters.subList(first, last));
         // Leftover width is split evenly across the row's tabs by integer division; it is
         // negative when the row is too wide, which shrinks each tab.
         int extraWidth = content - naturalWidth;
         int tabX = x + 7;
         int tabY = y + 22 + row * (TAB_HEIGHT + 3);

         for (int index = first; index < last; index++) {
            Chapter tab = this.chapters.get(index);
            int tabWidth = this.naturalTabWidth(tab) + extraWidth / (last - first);
            // The last tab stretches to the right inner edge, absorbing rounding remainders, so
            // every row ends flush.
            if (index == last - 1) {
               tabWidth = x + w - 7 - tabX;
            }

            boolean selected = tab == this.chapter;
            this.widgets
               .button("chapter:" + tab.id(), tab.tab(), tabX, tabY, tabWidth, TAB_HEIGHT)
               .selected(selected)
               .disabled(!this.isUnlocked(tab))
               .onClick(() -> this.selectChapter(tab))
               .tooltip(() -> List.of(new TextComponent(tab.title()), new TextComponent(this.tabStatus(tab))))
               .draw();
            if (this.hasRewardToClaim(tab)) {
               // Badge marks a chapter with rewards to claim.
               this.canvas.sprite(TextureAtlasRegion.of(ModTextureAtlases.QUESTS, TAB_BADGE), tabX + 3, tabY + 4, 12.0F, 12.0F);
            }

            if (selected) {
               // A 1-pixel underline along the bottom of the selected tab.
               this.canvas.fill((float)(tabX + 3), (float)(tabY + TAB_HEIGHT - 1), (float)(tabWidth - 6), 1.0F, this.textColor("questHighlight", true));
            }

            tabX += tabWidth + 3;
         }
      }

      // Sits below however many tab rows were drawn.
      int progressY = y + WINDOW_EDGES_AROUND_TABS + tabRows * (TAB_HEIGHT + 3);
      List<Quest> quests = this.quests(this.chapter);
      long completed = quests.stream().filter(q -> this.state().getCompleted().contains(q.getId())).count();
      String progress = completed + " / " + quests.size();
      this.canvas
         .text(this.canvas.fitText(this.chapter.title(), content - this.canvas.textWidth(progress) - 8), x + 8, progressY, this.textColor("text", false), this.panelShadow());
      this.canvas.textRight(progress, x + w - 8, progressY, this.textColor("questMuted", false), this.panelShadow());
      this.input.hit(this.canvas, "chapter-progress", x + 7, progressY, (float)content, 16.0F).tooltip(() -> List.of(new TextComponent(this.chapter.title()), new TextComponent(this.progressLabel(this.chapter))));
      // A track across the full width first, then a fill scaled by the completed share. For 3 of
      // 12 with content 300, the fill is 298 * 3 / 12 = 74.5. An empty chapter divides by 1 and
      // draws no fill.
      this.canvas.fill((float)(x + 8), (float)(progressY + 13), (float)(content - 2), 2.0F, 10199956);
      this.canvas
         .fill(
            (float)(x + 8),
            (float)(progressY + 13),
            (float)((content - 2) * completed) / Math.max(1, quests.size()),
            2.0F,
            5405513
         );
      int contentY = progressY + 20;
      int footerY = y + h - 27;
      int contentHeight = footerY - contentY - 6;
      // List takes 40 percent of the content width, clamped to 112 to 238; content 500 gives 200,
      // content 700 gives 238.
      int listWidth = Math.max(112, Math.min(238, Math.round(content * 0.4F)));
      this.questList.draw(x + 7, contentY, listWidth, contentHeight);
      if (this.selectedQuest != null) {
         this.questDisplay.draw(x + 7 + listWidth + 8, contentY, content - listWidth - 8, contentHeight);
      }

      // Recomputed every frame so the button label and target follow the current state.
      Quest next = this.recommendedQuest();
      this.widgets
         .button("next", next != null && this.state().getReadyToComplete().contains(next.getId()) ? "Next reward" : "Next quest", x + 7, footerY, 82.0F, 20.0F)
         .disabled(next == null)
         .onClick(() -> this.selectQuest(next))
         .draw();
      this.widgets.button("hide", this.hideCompleted ? "Show completed" : "Hide completed", x + 93, footerY, 100.0F, 20.0F).onClick(this::toggleHideCompleted).draw();
      // The Done button calls m_7379_.
      this.widgets.button("done", "Done", x + w - 57, footerY, 50.0F, 20.0F).green().onClick(this::m_7379_).draw();
   }

   /**
    * Records the start time for the timeline and clears any press in progress in the input.
    */
   private void startIntroduction() {
      this.introductionStarted = this.input.now();
      this.showingIntroduction = true;
      this.input.cancelPress();
   }

   /**
    * Marking the key as seen stops isNew from starting the introduction again; bookOpened is reset
    * so the book fades in afresh, and welcome_quest is selected if the config has it.
    */
   private void finishIntroduction() {
      this.showingIntroduction = false;
      this.bookOpened = this.input.now();
      ClientSeenData.markSeen("quest:welcome");
      this.config().getQuestById("welcome_quest").ifPresent(this::selectQuest);
      this.input.cancelPress();
   }

   /**
    * Timeline in scaled milliseconds: logo and glow reveal over 1100 ms, the text lines start
    * typing at 900, 2400 and 5600, and the button turns to Begin at 8250. The logo keeps a 310 by
    * 116 aspect with height clamped to 44 to 116; a height of 300 gives a logo height of 116 and a
    * top of (300 - 116 - 144) / 2 = 20.
    */
   private void drawIntroduction() {
      long elapsed = this.input.now() - this.introductionStarted;
      float centerX = this.f_96543_ / 2.0F;
      this.canvas.fill(0.0F, 0.0F, (float)this.f_96543_, (float)this.f_96544_, 790804, 0.86F);
      int textWidth = Math.min(460, this.f_96543_ - 32);
      float logoHeight = (float)Math.min(116, Math.max(44, this.f_96544_ - 164));
      float logoWidth = Math.min((float)(this.f_96543_ - 32), logoHeight * 310.0F / 116.0F);
      float top = (this.f_96544_ - logoHeight - 144.0F) / 2.0F;
      float titleY = top + logoHeight + 14.0F;
      float secondBeatY = titleY + 26.0F;
      float thirdBeatY = secondBeatY + 40.0F;
      float reveal = GuiMotion.progress(elapsed, 1100L);
      this.glows
         .drawGlows(
            this.canvas.pose(),
            List.of(new Glow(centerX, top + logoHeight / 2.0F, Math.min(145.0F, logoWidth * 0.45F), 14067550, 0.16F * reveal, "levels_gained"))
         );
      this.canvas.pushOpacity(reveal);
      this.canvas.texture(LOGO, centerX - logoWidth / 2.0F, top, logoWidth, logoHeight);
      this.canvas.popOpacity();
      RevealText.drawTypedCentered(this.canvas, "Welcome, Hunter...", centerX, titleY, textWidth, 16773589, elapsed - GuiMotion.scaledMs(900L), 21);
      RevealText.drawTypedCentered(
         this.canvas, "Beyond the portal, untold treasures await.\nSo do the dangers that guard them.", centerX, secondBeatY, textWidth, 14932938, elapsed - GuiMotion.scaledMs(2400L), 34
      );
      RevealText.drawTypedCentered(
         this.canvas, "Gather your courage. Find your strength.\nYour story begins here.", centerX, thirdBeatY, textWidth, 14932938, elapsed - GuiMotion.scaledMs(5600L), 32
      );
      // With motion off, the introduction counts as finished at once and shows Begin.
      boolean finished = GuiMotion.isOff() || elapsed >= GuiMotion.scaledMs(8250L);
      if (finished) {
         this.canvas.pushOpacity(GuiMotion.progress(elapsed - GuiMotion.scaledMs(8250L), 360L));
      }

      // Skip and Begin both end the introduction the same way.
      this.widgets.button("intro", finished ? "Begin" : "Skip", centerX - 54.0F, thirdBeatY + 40.0F, 108.0F, 24.0F).onClick(this::finishIntroduction).draw();
      if (finished) {
         this.canvas.popOpacity();
      }
   }

   /**
    * During the introduction any click ends it and is consumed.
    */
   public boolean m_6375_(double mouseX, double mouseY, int button) {
      if (this.showingIntroduction) {
         this.finishIntroduction();
         return true;
      } else {
         return this.input.mousePressed(mouseX, mouseY, button);
      }
   }

   public boolean m_6348_(double mouseX, double mouseY, int button) {
      return this.input.mouseReleased(mouseX, mouseY, button);
   }

   public void m_94757_(double mouseX, double mouseY) {
      this.input.mouseMoved(mouseX, mouseY);
   }

   /**
    * A drag only updates the pointer position and is always reported as handled.
    */
   public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
      this.input.mouseMoved(mouseX, mouseY);
      return true;
   }

   public boolean m_6050_(double mouseX, double mouseY, double delta) {
      // Scroll amount is reduced to its sign, so the input sees only -1, 0 or 1.
      return this.input.mouseScrolled(mouseX, mouseY, delta > 0.0 ? 1 : (delta < 0.0 ? -1 : 0));
   }

   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      // During the introduction these three key codes end it; every other key goes to super.
      if (this.showingIntroduction && (keyCode == 256 || keyCode == 257 || keyCode == 32)) {
         this.finishIntroduction();
         return true;
      } else {
         return super.m_7933_(keyCode, scanCode, modifiers);
      }
   }

   /**
    * Returns the introduction text while it plays, otherwise the selected quest's name,
    * description, goal and status, or m_96636_ when nothing is selected.
    */
   public Component m_142562_() {
      if (this.showingIntroduction) {
         return new TextComponent(
            "Welcome, Hunter... Beyond the portal, untold treasures await. So do the dangers that guard them. Gather your courage. Find your strength. Your story begins here."
         );
      } else {
         return this.selectedQuest == null
            ? this.m_96636_()
            : new TextComponent(
               this.selectedQuest.getName()
                  + ". "
                  + this.selectedQuest.getDescription().getString()
                  + ". "
                  + this.selectedQuest.getPresentation().goal()
                  + ". "
                  + this.status(this.selectedQuest)
            );
      }
   }

   public boolean m_7043_() {
      return false;
   }

   /**
    * Releases the glow textures and undoes the scale fit made in m_7856_.
    */
   public void m_7861_() {
      super.m_7861_();
      this.glowTextures.close();
      GuiScaleFit.restore(this);
   }
}
