/*
 * Draws a two-panel trader GUI on the client with three tab screens, shop, quests and challenges,
 * each a nested subclass of one abstract base. The base class's m_7856_ clears every element, adds
 * the two panel backgrounds, three side tabs and a title, and then calls the subclass's
 * buildContent. Elements added through addContentEl or addDetailEl are tracked in two lists, so a
 * subclass can tear down and rebuild the left or right panel alone. Each subclass's m_181908_
 * compares a hash of the data it shows and rebuilds when that hash changes, and player actions are
 * sent as network messages rather than applied here. Changing tab opens a new subclass screen on
 * the same container, and a flag stops the old screen from closing that container. The render
 * override also draws a reputation total above the GUI with a shimmering label and short-lived
 * falling particles.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.ContainerElement;
import selnenor.vault.client.gui.framework.element.ItemStackDisplayElement;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.bounty.element.HeaderElement;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.config.greed.GreedChallengeEntry;
import selnenor.vault.config.greed.GreedQuestEntry;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.greed.GreedChallengeSlot;
import selnenor.vault.greed.GreedQuestSlot;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.item.DeckSocketItem;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;
import selnenor.vault.item.crystal.properties.CrystalProperties;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.network.message.ServerboundGreedChallengeActionMessage;
import selnenor.vault.network.message.ServerboundGreedQuestActionMessage;
import selnenor.vault.network.message.ServerboundGreedQuestRerollMessage;
import selnenor.vault.network.message.ServerboundGreedTraderBuyMessage;
import selnenor.vault.network.message.ServerboundGreedTraderResetMessage;
import selnenor.vault.task.Task;
import selnenor.vault.task.util.IProgressTask;
import selnenor.vault.task.util.TaskProgress;
import selnenor.vault.util.TextUtil;
import selnenor.vault.world.data.PlayerGreedTraderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Subclasses supply only the tab identity, a title and buildContent. Everything else, including
 * the frame, tab switching, element bookkeeping, the reputation header and the two restock
 * buttons, is shared.
 */
public abstract class GreedTraderScreen extends AbstractElementContainerScreen<GreedTraderContainer> {
   /**
    * The methods in this class use matching literal numbers (147 by 189 for each panel, 305 by 199
    * for the GUI) instead of these names, so a layout change must also edit those literals.
    */
   protected static final int LEFT_W = 147;
   protected static final int RIGHT_W = 147;
   protected static final int PANEL_H = 189;
   protected static final int BG_SLICE = 5;
   protected static final int GUI_W = 305;
   protected static final int GUI_H = 199;
   protected static final int LEFT_X = 5;
   protected static final int LEFT_Y = 5;
   protected static final int RIGHT_X = 153;
   protected static final int RIGHT_Y = 5;
   protected static final int TITLE_H = 14;
   protected static final int PAD = 4;
   protected static final int SHOP_CARD_H = 38;
   protected static final int QUEST_ITEM_H = 19;
   protected static final int ITEM_GAP = 4;
   protected static final int BUTTON_H = 20;
   protected static final int SCROLL_TRIM = 10;
   /**
    * Kept so switchTab can hand the same inventory to the replacement screen.
    */
   protected final Inventory playerInventory;
   /**
    * Left-panel elements registered through addContentEl. clearContent removes exactly these, so
    * the panel backgrounds, tabs and title, which are added with addElement directly, survive a
    * content rebuild.
    */
   protected final List<IElement> contentElements = new ArrayList<>();
   /**
    * Right-panel elements registered through addDetailEl, removed as a group by clearDetail
    * whenever the selection or the data changes.
    */
   protected final List<IElement> detailElements = new ArrayList<>();
   // Set while switching tabs so the shared container is not closed with the old screen
   private boolean suppressContainerClose = false;
   // Each particle: {x, y, velocityX, velocityY, remainingLife, maxLife}
   private final List<float[]> reputationParticles = new ArrayList<>();
   /**
    * Scheduler tick at which the particles last moved. Render runs once per frame and may run
    * several times per tick, so particles spawn and step only when this value changes, which keeps
    * their speed independent of frame rate.
    */
   private long lastParticleTick = 0L;

   protected GreedTraderScreen(GreedTraderContainer container, Inventory inventory, Component title) {
      // The immediate renderer and the tooltip renderer factory are passed to the framework. The
      // fixed 305 by 199 size is also what renderGreedReputation uses to find the GUI's right
      // edge.
      super(container, inventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
      this.playerInventory = inventory;
      this.setGuiSize(Spatials.size(305, 199));
   }

   /**
    * Used both to draw the matching side tab as selected and to ignore clicks on the tab that is
    * already open.
    */
   protected abstract GreedTraderScreen.Tab getTab();

   protected abstract String getTabTitle();

   /**
    * Called once from m_7856_ after the frame is built, and called again by each subclass when it
    * rebuilds after clearing its content and detail elements.
    */
   protected abstract void buildContent();

   @Override
   protected void m_7856_() {
      // The parent runs first. Everything it or an earlier call added is then discarded, so the
      // element tree is always rebuilt from nothing.
      super.m_7856_();
      // Both tracking lists are emptied along with the screen's elements. Otherwise clearContent
      // or clearDetail would later try to remove elements that are already gone.
      this.removeAllElements();
      this.contentElements.clear();
      this.detailElements.clear();
      // Left panel background at the GUI origin, 147 wide and 189 tall.
      this.addElement(
         (NineSliceElement)new NineSliceElement(Spatials.positionXY(0, 0).size(147, 189), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout(this.translateWorldSpatial())
      );
      // Right panel background starts at x 148, leaving a one-pixel gap after the 147-wide left
      // panel.
      this.addElement(
         (NineSliceElement)new NineSliceElement(Spatials.positionXY(148, 0).size(147, 189), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout(this.translateWorldSpatial())
      );
      // The three tabs sit 30 pixels apart at y 5, 35 and 65 on the left edge. Each one compares
      // against getTab to decide whether it is drawn selected.
      GreedTraderScreen.Tab current = this.getTab();
      this.addElement(this.createTab(current == GreedTraderScreen.Tab.SHOP, ScreenTextures.ICON_GREED_COIN, 5, () -> this.switchTab(GreedTraderScreen.Tab.SHOP)));
      this.addElement(this.createTab(current == GreedTraderScreen.Tab.QUESTS, ScreenTextures.ICON_QUEST, 35, () -> this.switchTab(GreedTraderScreen.Tab.QUESTS)));
      this.addElement(
         this.createTab(current == GreedTraderScreen.Tab.CHALLENGES, ScreenTextures.TAB_ICON_PORTAL_VAULT, 65, () -> this.switchTab(GreedTraderScreen.Tab.CHALLENGES))
      );
      // Title drawn at (7,7) inside the left panel, in a fixed colour.
      this.addElement(
         (LabelElement)new LabelElement(Spatials.positionXY(7, 7), new TextComponent(this.getTabTitle()).m_130948_(Style.f_131099_.m_178520_(-11184811)), LabelTextStyle.defaultStyle())
            .layout(this.translateWorldSpatial())
      );
      // Subclass content is added last, after the frame, tabs and title.
      this.buildContent();
   }

   /**
    * Builds one side tab. A selected tab moves 4 pixels further left (-28 instead of -24) while
    * its icon moves 4 pixels right (8 instead of 4), so the icon stays at the same x. For example,
    * -28 + 8 and -24 + 4 both give -20.
    */
   private TabElement<?> createTab(boolean selected, TextureAtlasRegion icon, int y, Runnable onClick) {
      return (TabElement<?>)new TabElement(
            Spatials.positionXY(selected ? -28 : -24, y),
            new TextureAtlasElement(selected ? ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED : ScreenTextures.TAB_BACKGROUND_LEFT),
            new TextureAtlasElement(Spatials.positionXY(selected ? 8 : 4, 6), icon),
            onClick
         )
         .layout(this.translateWorldSpatial());
   }

   private void switchTab(GreedTraderScreen.Tab tab) {
      // Clicking the current tab does nothing, so the screen is not needlessly recreated.
      if (tab != this.getTab()) {
         // Set before the new screen is opened. The m_7861_ override below then skips its parent
         // call for this outgoing screen, and the container passed to the replacement stays open.
         // This screen is discarded, so the flag is never reset.
         this.suppressContainerClose = true;
         Minecraft mc = Minecraft.m_91087_();
         // The switch covers all three Tab constants, so it always yields a screen. Each new
         // screen receives this screen's container, inventory and title.
         GreedTraderScreen screen = (switch (tab) {
            case SHOP -> new GreedTraderScreen.Shop(this.f_97732_, this.playerInventory, this.f_96539_);
            case QUESTS -> new GreedTraderScreen.Quests(this.f_97732_, this.playerInventory, this.f_96539_);
            case CHALLENGES -> new GreedTraderScreen.Challenges(this.f_97732_, this.playerInventory, this.f_96539_);
         });
         mc.m_91152_(screen);
      }
   }

   @Override
   public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      // Framework elements are drawn first, so the reputation header and particles land on top of
      // them.
      super.m_6305_(poseStack, mouseX, mouseY, partialTick);
      this.renderGreedReputation(poseStack, partialTick);
   }

   /**
    * Draws the reputation total right-aligned just above the GUI. The number is in one colour and
    * the label in a colour that cycles over time, and particles fall from the number while
    * reputation is positive.
    */
   private void renderGreedReputation(PoseStack poseStack, float partialTick) {
      Minecraft minecraft = Minecraft.m_91087_();
      int reputation = ClientGreedTreeData.getGreedReputation();
      long currentTick = ClientScheduler.INSTANCE.getTick();
      float time = (float)currentTick + partialTick;
      // The phase advances 0.015 per tick and wraps at 1, so one full shimmer cycle takes about 67
      // ticks (1 / 0.015). Partial ticks keep the motion smooth between ticks.
      float shimmerPhase = time * 0.015F % 1.0F;
      // Maps the phase through a sine wave into the range 0 to 1.
      float shimmer = (float)(0.5 + 0.5 * Math.sin(shimmerPhase * Math.PI * 2.0));
      int r = 255;
      // Red is fixed at 255, green moves between 210 and 240, and blue between 50 and 90. At
      // shimmer 0.5 the colour is (255, 225, 70), packed below as a 24-bit RGB integer.
      int g = (int)(210.0F + 30.0F * shimmer);
      int b = (int)(50.0F + 40.0F * shimmer);
      int shimmerColor = r << 16 | g << 8 | b;
      String repNumber = String.valueOf(reputation);
      Component numberComponent = new TextComponent(repNumber).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(16777215)));
      Component labelComponent = new TextComponent(" Greed Reputation").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(shimmerColor)));
      // Both parts are measured so the pair can be right-aligned as one string.
      int numberWidth = minecraft.f_91062_.m_92852_(numberComponent);
      int labelWidth = minecraft.f_91062_.m_92852_(labelComponent);
      int totalWidth = numberWidth + labelWidth;
      int guiRight = this.f_97735_ + 305;
      // Right edge is the GUI's left position plus 305, with a 5-pixel margin. For example, a
      // number 12 wide and a label 90 wide put x at leftPos + 305 - 5 - 102 = leftPos + 198, and y
      // sits 12 pixels above the GUI top.
      int x = guiRight - 5 - totalWidth;
      int y = this.f_97736_ - 12;
      minecraft.f_91062_.m_92763_(poseStack, numberComponent, (float)x, (float)y, 16777215);
      minecraft.f_91062_.m_92763_(poseStack, labelComponent, (float)(x + numberWidth), (float)y, shimmerColor);
      // The particle simulation steps at most once per game tick, whatever the frame rate.
      if (currentTick != this.lastParticleTick) {
         this.lastParticleTick = currentTick;
         // New particles need positive reputation and a loaded level, because the level's random
         // source supplies every random value. A particle spawns on about 40 percent of ticks.
         if (reputation > 0 && minecraft.f_91073_ != null && minecraft.f_91073_.f_46441_.nextFloat() < 0.4F) {
            // Start x is random across the number's width, start y is 8 pixels below the text top,
            // horizontal speed is between -0.15 and 0.15, downward speed is between 0.3 and 0.7,
            // and lifetime is 15 to 24 ticks. Both life slots get the same value so alpha starts
            // at 1.
            float px = x + minecraft.f_91073_.f_46441_.nextFloat() * numberWidth;
            float py = y + 8;
            float vx = (minecraft.f_91073_.f_46441_.nextFloat() - 0.5F) * 0.3F;
            float vy = 0.3F + minecraft.f_91073_.f_46441_.nextFloat() * 0.4F;
            float life = 15 + minecraft.f_91073_.f_46441_.nextInt(10);
            this.reputationParticles.add(new float[]{px, py, vx, vy, life, life});
         }

         // Dead particles are dropped before the step. A particle whose life reaches 0 in this
         // step is therefore still drawn until the next tick removes it.
         this.reputationParticles.removeIf(p -> p[4] <= 0.0F);

         for (float[] p : this.reputationParticles) {
            p[0] += p[2];
            p[1] += p[3];
            // Adds a constant 0.02 per tick to downward speed, so particles accelerate as they
            // fall.
            p[3] += 0.02F;
            p[4]--;
         }
      }

      // Pushes a pose and translates to z 400 so particles draw above the GUI elements. The
      // matching pop after the loop restores the pose.
      poseStack.m_85836_();
      poseStack.m_85837_(0.0, 0.0, 400.0);

      for (float[] p : this.reputationParticles) {
         // Alpha is remaining life over starting life. Example: with 10 of 20 ticks left, alpha is
         // 0.5, giving red 242, green 170, blue 20 and an alpha byte of 127. The square is 1 pixel
         // because alpha is not above 0.5; fresher particles draw 2 pixels wide.
         float alpha = Math.max(0.0F, p[4] / p[5]);
         int pr = (int)(255.0F * (0.9F + 0.1F * alpha));
         int pg = (int)(180.0F * alpha + 80.0F);
         int pb = (int)(40.0F * alpha);
         int color = (int)(alpha * 255.0F) << 24 | pr << 16 | pg << 8 | pb;
         int size = alpha > 0.5F ? 2 : 1;
         m_93172_(poseStack, (int)p[0], (int)p[1], (int)p[0] + size, (int)p[1] + size, color);
      }

      poseStack.m_85849_();
   }

   @Override
   public void m_7861_() {
      if (!this.suppressContainerClose) {
         super.m_7861_();
      }
   }

   /**
    * Adds the element to the screen and records it for clearContent. It returns the same element
    * so callers can keep a typed reference, as the scroll lists do.
    */
   protected <E extends IElement> E addContentEl(E el) {
      this.contentElements.add(el);
      return this.addElement(el);
   }

   /**
    * Same as addContentEl, but the element is recorded for clearDetail.
    */
   protected <E extends IElement> E addDetailEl(E el) {
      this.detailElements.add(el);
      return this.addElement(el);
   }

   protected void clearContent() {
      // Only tracked elements are removed, and the list is then emptied so the next build starts
      // from an empty record.
      this.contentElements.forEach(this::removeElement);
      this.contentElements.clear();
   }

   protected void clearDetail() {
      this.detailElements.forEach(this::removeElement);
      this.detailElements.clear();
   }

   /**
    * Plays the same click sound at pitch 1.0 that ClickableElement plays.
    */
   protected void playClick() {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
   }

   /**
    * Places a restock icon button near the top right of the left panel, 7 pixels in from its
    * 147-pixel edge. For a 16-pixel icon, x is 147 - 16 - 7 = 124. Clicking only sends a reset
    * request; any new offers reach the screen through the Shop's hash check in m_181908_.
    */
   protected void addShopRestockButton() {
      int iconW = ScreenTextures.CYCLE.width();
      int btnX = 147 - iconW - 7;
      this.addContentEl(
         (ButtonElement)((ButtonElement)new ButtonElement(Spatials.positionXY(btnX, 5), ScreenTextures.CYCLE_BUTTONS, () -> {
               ModNetwork.sendToServer(new ServerboundGreedTraderResetMessage());
               this.playClick();
            })
               .tooltip(
                  Tooltips.single(
                     () -> new TextComponent("Restock (" + this.f_97732_.getResetCost() + " Reputation)")
                        .m_130948_(
                           this.f_97732_.getReputationBalance() >= this.f_97732_.getResetCost()
                              ? Style.f_131099_.m_178520_(-1)
                              : Style.f_131099_.m_178520_(-43691)
                        )
                  )
               ))
            .setDisabled(() -> this.f_97732_.getReputationBalance() < this.f_97732_.getResetCost())
            .layout(this.translateWorldSpatial())
      );
   }

   /**
    * Quest counterpart of addShopRestockButton, at the same position. It compares the player's
    * coin count with the reroll cost instead of reputation and sends a reroll request.
    */
   protected void addQuestRestockButton() {
      int iconW = ScreenTextures.CYCLE.width();
      int btnX = 147 - iconW - 7;
      this.addContentEl(
         (ButtonElement)((ButtonElement)new ButtonElement(
                  Spatials.positionXY(btnX, 5),
                  ScreenTextures.CYCLE_BUTTONS,
                  () -> {
                     ModNetwork.sendToServer(new ServerboundGreedQuestRerollMessage());
                     this.playClick();
                  }
               )
               .tooltip(
                  Tooltips.single(
                     () -> new TextComponent("Re-roll (" + this.f_97732_.getQuestRerollCost() + " Coins)")
                        .m_130948_(
                           this.f_97732_.getPlayerCoinCount() >= this.f_97732_.getQuestRerollCost()
                              ? Style.f_131099_.m_178520_(-1)
                              : Style.f_131099_.m_178520_(-43691)
                        )
                  )
               ))
            .setDisabled(() -> this.f_97732_.getPlayerCoinCount() < this.f_97732_.getQuestRerollCost())
            .layout(this.translateWorldSpatial())
      );
   }

   /**
    * Returns the progress of the first progress-reporting task found: the slot's task itself if it
    * reports progress, otherwise the first one from getSelfAndDescendants. It returns null when
    * the slot has no task or nothing in that set reports progress, so callers must handle null.
    */
   protected TaskProgress extractTaskProgress(GreedQuestSlot slot) {
      Task task = slot.getTask();
      if (task == null) {
         return null;
      } else if (task instanceof IProgressTask progressTask) {
         return progressTask.getProgress();
      } else {
         // The task itself was already tested above, so in practice the first match here comes
         // from its descendants, in the order the iterator gives them.
         Iterator iterator = task.getSelfAndDescendants(IProgressTask.class).iterator();
         if (iterator.hasNext()) {
            IProgressTask iteratedTask = (IProgressTask)iterator.next();
            return iteratedTask.getProgress();
         } else {
            return null;
         }
      }
   }

   @Override
   public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
      // Closes the screen and consumes the key when the code is 256 or the key matches the binding
      // f_92092_. Every other key is passed to the parent handler.
      if (keyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
         this.m_7379_();
         return true;
      } else {
         return super.m_7933_(keyCode, scanCode, modifiers);
      }
   }

   /**
    * The left panel shows the attempted challenge in a fixed strip, then a scroll list of the
    * other current challenges followed by past ones. The right panel shows the selected entry's
    * description, reward and a button or status that depends on the slot's state.
    */
   public static class Challenges extends GreedTraderScreen {
      private static final int ACTIVE_SLOT_H = 19;
      /**
       * Index into the list returned by getChallengeSlots, or -1 for none. The two selection
       * methods set at most one of this and selectedHistoryIndex to a real index.
       */
      private int selectedChallenge = -1;
      /**
       * Index into the list returned by getChallengeHistory, or -1. updateDetail checks it before
       * selectedChallenge.
       */
      private int selectedHistoryIndex = -1;
      /**
       * Starts at 0, so the first m_181908_ rebuilds unless the combined hash happens to be
       * exactly 0.
       */
      private int lastChallengeDataHash = 0;

      public Challenges(GreedTraderContainer container, Inventory inventory, Component title) {
         super(container, inventory, title);
      }

      @Override
      protected GreedTraderScreen.Tab getTab() {
         return GreedTraderScreen.Tab.CHALLENGES;
      }

      @Override
      protected String getTabTitle() {
         return "Challenges";
      }

      @Override
      protected void m_7856_() {
         super.m_7856_();
         // After the base class has built the screen from current data, a POPULATE action is sent
         // with index -1. Any resulting change to ClientGreedTreeData is picked up later by the
         // hash check in m_181908_.
         ModNetwork.sendToServer(new ServerboundGreedChallengeActionMessage(ServerboundGreedChallengeActionMessage.Action.POPULATE, -1));
      }

      @Override
      protected void buildContent() {
         // Inset behind the scroll list, at (7,40) and 133 by 142, matching the list's bounds
         // computed below. It is added with addElement, so clearContent does not remove it.
         this.addElement(
            (NineSliceElement)new NineSliceElement(Spatials.positionXY(7, 40).size(133, 142), ScreenTextures.INSET_GREY_BACKGROUND)
               .layout(this.translateWorldSpatial())
         );
         List<GreedChallengeSlot> challengeSlots = ClientGreedTreeData.getChallengeSlots();
         // The first attempted slot counts as the active one, or null when none is attempted.
         GreedChallengeSlot activeSlot = challengeSlots.stream().filter(GreedChallengeSlot::isAttempted).findFirst().orElse(null);
         int leftInnerX = 7;
         int leftInnerY = 17;
         int leftInnerW = 133;
         int activeY = leftInnerY;
         // Strip for the active challenge at y 17, 19 tall, spanning the 133-pixel inner width.
         this.addContentEl(
            (NineSliceElement)new NineSliceElement(Spatials.positionXY(leftInnerX, activeY).size(leftInnerW, 19), ScreenTextures.INSET_GREY_BACKGROUND)
               .layout(this.translateWorldSpatial())
         );
         // Without an attempted slot, or without the trader config, the strip shows the
         // placeholder label instead.
         if (activeSlot != null && ModConfigs.GREED_TRADER != null) {
            // Raised button inset by 1 pixel on every side (131 by 17). It selects by the slot's
            // position in the full slot list, the index that server actions also use.
            this.addContentEl(
               new NineSliceButtonElement(
                     Spatials.positionXY(leftInnerX + 1, activeY + 1).size(leftInnerW - 2, 17),
                     ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES,
                     () -> this.selectChallenge(challengeSlots.indexOf(activeSlot))
                  )
                  .layout(this.translateWorldSpatial())
            );
            GreedChallengeEntry activeEntry = ModConfigs.GREED_TRADER.getChallengeEntryById(activeSlot.getChallengeId());
            if (activeEntry != null) {
               // The same full-list index is captured once for the overlay's click action.
               int activeOrigIdx = challengeSlots.indexOf(activeSlot);
               this.addContentEl(
                  (LabelElement)new LabelElement(
                        Spatials.positionXY(leftInnerX + 4, activeY + 5),
                        Spatials.size(leftInnerW - 8, 9),
                        new TextComponent(activeEntry.getDisplayName()).m_130948_(Style.f_131099_.m_178520_(-11252677)),
                        LabelTextStyle.defaultStyle()
                     )
                     .layout(this.translateWorldSpatial())
               );
               // A clickable overlay covering the whole strip also selects the active challenge.
               // ClickableElement plays a click sound and always consumes the click.
               this.addContentEl(
                  (GreedTraderScreen.ClickableElement)new GreedTraderScreen.ClickableElement(
                        Spatials.positionXY(leftInnerX, activeY).size(leftInnerW, 19), () -> this.selectChallenge(activeOrigIdx)
                     )
                     .layout(this.translateWorldSpatial())
               );
            }
         } else {
            this.addContentEl(
               (LabelElement)new LabelElement(
                     Spatials.positionXY(leftInnerX + 4, activeY + 5),
                     Spatials.size(leftInnerW - 8, 9),
                     new TextComponent("No active challenge").m_130940_(ChatFormatting.DARK_GRAY),
                     LabelTextStyle.defaultStyle()
                  )
                  .layout(this.translateWorldSpatial())
            );
         }

         // listY is 17 + 19 + 4 = 40 and listH is 182 - 40 = 142, which matches the inset
         // background drawn at the start.
         int listY = activeY + 19 + 4;
         int listH = 182 - listY;
         GreedTraderScreen.ScrollList scrollList = this.addContentEl(
            new GreedTraderScreen.ScrollList(Spatials.positionXY(leftInnerX, listY).size(leftInnerW, listH))
               .layout(this.translateWorldSpatial())
         );
         // Rows are 124 wide, which leaves 9 of the 133 pixels free at the right of the list.
         int contentW = leftInnerW - 9;
         int yOffset = 0;

         // Only slots that are not attempted get rows, because the attempted one already has the
         // strip. yOffset moves down 19 only when a row is added, so skipped slots and unknown ids
         // leave no gaps.
         for (int i = 0; i < challengeSlots.size(); i++) {
            GreedChallengeSlot slot = challengeSlots.get(i);
            if (!slot.isAttempted() && ModConfigs.GREED_TRADER != null) {
               GreedChallengeEntry entry = ModConfigs.GREED_TRADER.getChallengeEntryById(slot.getChallengeId());
               if (entry != null) {
                  // A copy of i that the row's click action can capture; the loop variable itself
                  // changes.
                  int index = i;
                  GreedTraderScreen.ClickableElement<?> item = new GreedTraderScreen.ClickableElement<>(
                     Spatials.positionXY(1, yOffset).size(contentW, 19), () -> this.selectChallenge(index)
                  );
                  // The button texture has an empty action; selection is handled by the wrapping
                  // ClickableElement.
                  item.addElement(
                     new NineSliceButtonElement<>(
                        Spatials.positionXY(0, 0).size(contentW, 19), ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES, () -> {}
                     )
                  );
                  // Completed slots get a check icon. The label then loses 14 pixels, so it is 116
                  // wide without the icon and 102 with it.
                  TextureAtlasRegion suffix = null;
                  if (slot.isComplete()) {
                     suffix = TextureAtlasRegion.of(ModTextureAtlases.QUESTS, VaultMod.id("gui/quests/check"));
                  }

                  int labelW = contentW - 8 - (suffix == null ? 0 : 14);
                  item.addElement(
                     new LabelElement<>(
                        Spatials.positionXY(4, 5),
                        Spatials.size(labelW, 9),
                        new TextComponent(entry.getDisplayName()).m_130948_(Style.f_131099_.m_178520_(-11252677)),
                        LabelTextStyle.defaultStyle()
                     )
                  );
                  if (suffix != null) {
                     // Icon at x 124 - 4 - 15 = 105, 1 pixel below the row top.
                     item.addElement(new TextureAtlasElement<>(Spatials.positionXY(contentW - 4 - 15, 1), suffix));
                  }

                  scrollList.addElement(item);
                  yOffset += 19;
               }
            }
         }

         // Past challenges are added after the current ones in the same list, continuing from the
         // same yOffset. They use a flat dark grey background and select by history index, not
         // slot index.
         List<GreedChallengeSlot> history = ClientGreedTreeData.getChallengeHistory();
         if (!history.isEmpty() && ModConfigs.GREED_TRADER != null) {
            for (int i = 0; i < history.size(); i++) {
               GreedChallengeSlot histSlot = history.get(i);
               GreedChallengeEntry histEntry = ModConfigs.GREED_TRADER.getChallengeEntryById(histSlot.getChallengeId());
               if (histEntry != null) {
                  int histIdx = i;
                  GreedTraderScreen.ClickableElement<?> histItem = new GreedTraderScreen.ClickableElement<>(
                     Spatials.positionXY(1, yOffset).size(contentW, 19), () -> this.selectHistoryChallenge(histIdx)
                  );
                  histItem.addElement(new NineSliceElement<>(Spatials.positionXY(0, 0).size(contentW, 19), ScreenTextures.BUTTON_EMPTY_DARK_GRAY));
                  TextureAtlasRegion histSuffix = null;
                  if (histSlot.isComplete()) {
                     histSuffix = TextureAtlasRegion.of(ModTextureAtlases.QUESTS, VaultMod.id("gui/quests/check"));
                  }

                  int histLabelW = contentW - 8 - (histSuffix == null ? 0 : 14);
                  histItem.addElement(
                     new LabelElement<>(
                        Spatials.positionXY(4, 5),
                        Spatials.size(histLabelW, 9),
                        new TextComponent(histEntry.getDisplayName()).m_130948_(Style.f_131099_.m_178520_(-11252677)),
                        LabelTextStyle.defaultStyle()
                     )
                  );
                  if (histSuffix != null) {
                     histItem.addElement(new TextureAtlasElement<>(Spatials.positionXY(contentW - 4 - 15, 1), histSuffix));
                  }

                  scrollList.addElement(histItem);
                  yOffset += 19;
               }
            }
         }

         // Re-adds detail for whatever is still selected. After a rebuild from m_181908_ both
         // indices are -1, so nothing is added.
         this.updateDetail();
      }

      /**
       * Only the right panel is rebuilt. The left list is unchanged, and requestLayout positions
       * the new elements.
       */
      private void selectChallenge(int index) {
         this.selectedChallenge = index;
         this.selectedHistoryIndex = -1;
         this.clearDetail();
         this.updateDetail();
         this.requestLayout();
      }

      private void selectHistoryChallenge(int index) {
         this.selectedHistoryIndex = index;
         this.selectedChallenge = -1;
         this.clearDetail();
         this.updateDetail();
         this.requestLayout();
      }

      /**
       * Reward shown for challenges: half the reputation threshold of the player's current tier,
       * rounded up. For example, a threshold of 25 gives 13. It is 0 when the greed config is
       * missing.
       */
      private int getChallengeReputationReward() {
         if (ModConfigs.GREED == null) {
            return 0;
         } else {
            int greedTier = ClientGreedTreeData.getGreedTier();
            int threshold = ModConfigs.GREED.getReputationThreshold(greedTier);
            return (int)Math.ceil(threshold * 0.5);
         }
      }

      /**
       * Adds detail elements only and never removes any, so callers must clearDetail first. A
       * valid history selection takes priority; otherwise an in-range slot selection is used, and
       * with neither the method adds nothing.
       */
      private void updateDetail() {
         if (ModConfigs.GREED_TRADER != null) {
            List<GreedChallengeSlot> challengeSlots = ClientGreedTreeData.getChallengeSlots();
            List<GreedChallengeSlot> history = ClientGreedTreeData.getChallengeHistory();
            GreedChallengeSlot slot;
            if (this.selectedHistoryIndex >= 0 && this.selectedHistoryIndex < history.size()) {
               slot = history.get(this.selectedHistoryIndex);
            } else {
               if (this.selectedChallenge < 0 || this.selectedChallenge >= challengeSlots.size()) {
                  return;
               }

               slot = challengeSlots.get(this.selectedChallenge);
            }

            GreedChallengeEntry entry = ModConfigs.GREED_TRADER.getChallengeEntryById(slot.getChallengeId());
            if (entry != null) {
               // True while any slot is attempted; an available challenge then gets no Accept
               // button.
               boolean hasActive = challengeSlots.stream().anyMatch(GreedChallengeSlot::isAttempted);
               // Detail content starts at x 152, 4 pixels inside the right panel that begins at
               // 148, and is 139 wide.
               int rX = 152;
               int rW = 139;
               int btnH = 20;
               int detailY = 28;
               this.addDetailEl(
                  (IElement)new HeaderElement(
                        Spatials.positionXY(rX, 4).width(rW).height(20), new TextComponent(entry.getDisplayName()).m_130940_(ChatFormatting.WHITE)
                     )
                     .layout(this.translateWorldSpatial())
               );
               // Scroll height is 189 - 28 - 20 - 9 = 132, leaving room above the action button
               // for three 3-pixel gaps.
               int detailH = 189 - detailY - btnH - 3 - 3 - 3;
               GreedTraderScreen.ScrollList detailScroll = this.addDetailEl(
                  new GreedTraderScreen.ScrollList(
                        Spatials.positionXY(rX, detailY).size(rW - 1, detailH)
                     )
                     .layout(this.translateWorldSpatial())
               );
               int innerW = rW - 7;
               int yOff = 4;
               String desc = entry.getDescription();
               if (desc != null && !desc.isEmpty()) {
                  // The description label has a fixed height of 40, and the next item always
                  // starts 44 pixels lower however many lines the text wraps to.
                  detailScroll.addElement(
                     new LabelElement<>(
                        Spatials.positionXY(4, yOff), Spatials.size(innerW - 8, 40), new TextComponent(desc).m_130940_(ChatFormatting.DARK_GRAY), LabelTextStyle.defaultStyle().wrap()
                     )
                  );
                  yOff += 44;
               }

               detailScroll.addElement(
                  new LabelElement<>(
                     Spatials.positionXYZ(4, yOff, 1), new TextComponent("Rewards").m_130940_(ChatFormatting.WHITE), LabelTextStyle.defaultStyle().shadowFromTextColor()
                  )
               );
               yOff += 12;
               // The same tier-based figure is shown for every challenge entry, current or past.
               int rewardRep = this.getChallengeReputationReward();
               detailScroll.addElement(
                  new LabelElement<>(
                     Spatials.positionXYZ(4, yOff, 1),
                     new TextComponent(" +" + rewardRep + " Reputation").m_130948_(Style.f_131099_.m_178520_(-8960)),
                     LabelTextStyle.defaultStyle().shadowFromTextColor()
                  )
               );
               // The action row's y is 186 - 20 - 4 = 162. Buttons are drawn 2 pixels lower, at
               // 164.
               int btnY = 186 - btnH - 4;
               // Server messages carry the slot index captured when the detail is built. For a
               // history selection, selectedChallenge is -1.
               int idx = this.selectedChallenge;
               switch (slot.getState()) {
                  case ATTEMPTED:
                     int gap = 3;
                     // Two buttons share 137 pixels with a 3-pixel gap, so each is (139 - 2 - 3) /
                     // 2 = 67 wide. Rebuy sits at x 153 and Abandon at 153 + 67 + 3 = 223.
                     int btnW = (rW - 2 - gap) / 2;
                     int rebuyCost = ModConfigs.GREED_TRADER.getChallengeRebuyCoinCost();
                     int rebuyX = rX + 1;
                     int abandonX = rX + 1 + btnW + gap;
                     NineSliceButtonElement<?> rebuyBtn = this.addDetailEl(
                        (NineSliceButtonElement<?>)new NineSliceButtonElement(
                              Spatials.positionXY(rebuyX, btnY + 2).size(btnW, btnH), ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> {
                                 ModNetwork.sendToServer(
                                    new ServerboundGreedChallengeActionMessage(ServerboundGreedChallengeActionMessage.Action.REBUY, idx)
                                 );
                                 this.playClick();
                              }
                           )
                           .layout(this.translateWorldSpatial())
                     );
                     // Text and coin icon are centred as one unit. For example, text 40 wide makes
                     // the unit 51 wide, so it starts at 153 + (67 - 51) / 2 = 161.
                     String rebuyText = "Rebuy x" + rebuyCost;
                     int textWidth = Minecraft.m_91087_().f_91062_.m_92895_(rebuyText);
                     int iconSize = 9;
                     int iconGap = 2;
                     int totalWidth = textWidth + iconGap + iconSize;
                     int startX = rebuyX + (btnW - totalWidth) / 2;
                     this.addDetailEl(
                        (LabelElement)new LabelElement(
                              Spatials.positionXYZ(startX, btnY + 3 + (btnH - 9) / 2, 2),
                              new TextComponent(rebuyText).m_130948_(Style.f_131099_.m_178520_(-1)),
                              LabelTextStyle.shadowFromTextColor()
                           )
                           .layout(this.translateWorldSpatial())
                     );
                     // A 16-pixel item scaled by 9/16 draws as a 9-pixel icon just right of the
                     // text, at z 10 so it sits above the button.
                     ItemStackDisplayElement<?> coinIcon = new ItemStackDisplayElement<>(
                        Spatials.positionXYZ(startX + textWidth + iconGap, btnY + 2 + (btnH - iconSize) / 2, 10), new ItemStack(ModItems.GREED_COIN)
                     );
                     coinIcon.setScale((float)iconSize / 16.0F);
                     this.addDetailEl((IElement)coinIcon.layout(this.translateWorldSpatial()));
                     // Abandon only fires once the button has been held long enough
                     NineSliceButtonElement<?>[] abandonRef = new NineSliceButtonElement[]{null};
                     NineSliceButtonElement<?> abandonBtn = new NineSliceButtonElement(Spatials.positionXY(abandonX, btnY + 2).size(btnW, btnH), ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> {
                        // The abandon message is sent only when getTimeHeld is above 60.0; shorter
                        // presses do nothing.
                        if (abandonRef[0] != null && abandonRef[0].getTimeHeld() > 60.0) {
                           ModNetwork.sendToServer(new ServerboundGreedChallengeActionMessage(ServerboundGreedChallengeActionMessage.Action.ABANDON, idx));
                           this.playClick();
                        }
                     });
                     abandonRef[0] = abandonBtn;
                     // The held-state drawing is always enabled for this button.
                     abandonBtn.setRenderButtonHeld(() -> true);
                     abandonBtn.label(() -> new TextComponent("Abandon").m_130940_(ChatFormatting.RED), LabelTextStyle.shadowFromTextColor().center());
                     this.addDetailEl((NineSliceButtonElement)abandonBtn.layout(this.translateWorldSpatial()));
                     break;
                  case AVAILABLE:
                     // Accept appears only while no challenge is attempted. Its action also closes
                     // the screen after sending the message.
                     if (!hasActive) {
                        NineSliceButtonElement<?> acceptBtn = this.addDetailEl(
                           (NineSliceButtonElement<?>)new NineSliceButtonElement(
                                 Spatials.positionXY(rX + 1, btnY + 2).size(rW - 2, 20),
                                 ScreenTextures.BUTTON_EMPTY_TEXTURES,
                                 () -> {
                                    ModNetwork.sendToServer(
                                       new ServerboundGreedChallengeActionMessage(ServerboundGreedChallengeActionMessage.Action.ACCEPT, idx)
                                    );
                                    this.playClick();
                                    this.m_7379_();
                                 }
                              )
                              .layout(this.translateWorldSpatial())
                        );
                        acceptBtn.label(() -> new TextComponent("Accept"), LabelTextStyle.shadowFromTextColor().center());
                     }
                     break;
                  // Finished and skipped slots get a flat plate and a centred status label instead
                  // of a button. The label y is 162 + (20 - 9) / 2 + 3 = 170.
                  case COMPLETE:
                     this.addDetailEl(
                        (NineSliceElement)new NineSliceElement(Spatials.positionXY(rX + 1, btnY + 2).size(rW - 2, 20), ScreenTextures.BUTTON_EMPTY_DARK_GRAY)
                           .layout(this.translateWorldSpatial())
                     );
                     this.addDetailEl(
                        (LabelElement)new LabelElement(
                              Spatials.positionXY(rX, btnY + (btnH - 9) / 2 + 3),
                              Spatials.size(rW, 9),
                              new TextComponent("Completed").m_130948_(Style.f_131099_.m_178520_(10616679)),
                              LabelTextStyle.defaultStyle().center()
                           )
                           .layout(this.translateWorldSpatial())
                     );
                     break;
                  case SKIPPED:
                     this.addDetailEl(
                        (NineSliceElement)new NineSliceElement(Spatials.positionXY(rX + 1, btnY + 2).size(rW - 2, 20), ScreenTextures.BUTTON_EMPTY_DARK_GRAY)
                           .layout(this.translateWorldSpatial())
                     );
                     this.addDetailEl(
                        (LabelElement)new LabelElement(
                              Spatials.positionXY(rX, btnY + (btnH - 9) / 2 + 3),
                              Spatials.size(rW, 9),
                              new TextComponent("Abandoned").m_130940_(ChatFormatting.RED),
                              LabelTextStyle.defaultStyle().center()
                           )
                           .layout(this.translateWorldSpatial())
                     );
                     break;
                  default:
                     break;
               }
            }
         }
      }

      @Override
      protected void m_181908_() {
         // List hash codes combine the hashes of their elements, so this check sees only the
         // changes that the slot class's own hashCode reflects. Multiplying the history hash by 31
         // keeps a swap between the two lists from always cancelling out.
         super.m_181908_();
         int currentHash = ClientGreedTreeData.getChallengeSlots().hashCode() + 31 * ClientGreedTreeData.getChallengeHistory().hashCode();
         if (currentHash != this.lastChallengeDataHash) {
            this.lastChallengeDataHash = currentHash;
            // Any data change drops the current selection and rebuilds both panels from scratch.
            this.selectedChallenge = -1;
            this.selectedHistoryIndex = -1;
            this.clearContent();
            this.clearDetail();
            this.buildContent();
            this.requestLayout();
         }
      }
   }

   /**
    * Laid out like Challenges, but the scroll list shows non-empty, inactive quest slots in sort
    * order, and the detail text substitutes each slot's rolled target.
    */
   public static class Quests extends GreedTraderScreen {
      private static final int ACTIVE_SLOT_H = 19;
      /**
       * Index into the unsorted list returned by getQuestSlots, or -1 for none.
       */
      private int selectedQuest = -1;
      private int lastQuestDataHash = 0;

      public Quests(GreedTraderContainer container, Inventory inventory, Component title) {
         super(container, inventory, title);
      }

      @Override
      protected GreedTraderScreen.Tab getTab() {
         return GreedTraderScreen.Tab.QUESTS;
      }

      @Override
      protected String getTabTitle() {
         return "Quests";
      }

      @Override
      protected void m_7856_() {
         super.m_7856_();
         // After the base build, a POPULATE action is sent with index 0. Any resulting change
         // reaches the screen through the hash check in m_181908_.
         ModNetwork.sendToServer(new ServerboundGreedQuestActionMessage(ServerboundGreedQuestActionMessage.Action.POPULATE, 0));
      }

      @Override
      protected void buildContent() {
         this.addElement(
            (NineSliceElement)new NineSliceElement(Spatials.positionXY(7, 40).size(133, 142), ScreenTextures.INSET_GREY_BACKGROUND)
               .layout(this.translateWorldSpatial())
         );
         // The reroll button goes through addContentEl, so every content rebuild removes and
         // re-adds it.
         this.addQuestRestockButton();
         List<GreedQuestSlot> originalSlots = ClientGreedTreeData.getQuestSlots();
         // The first active slot fills the fixed strip; null means the placeholder text is shown.
         GreedQuestSlot activeSlot = originalSlots.stream().filter(GreedQuestSlot::isActive).findFirst().orElse(null);
         int leftInnerX = 7;
         int leftInnerY = 17;
         int leftInnerW = 133;
         int activeY = leftInnerY;
         this.addContentEl(
            (NineSliceElement)new NineSliceElement(Spatials.positionXY(leftInnerX, activeY).size(leftInnerW, 19), ScreenTextures.INSET_GREY_BACKGROUND)
               .layout(this.translateWorldSpatial())
         );
         if (activeSlot != null && ModConfigs.GREED_TRADER != null) {
            this.addContentEl(
               new NineSliceButtonElement(
                     Spatials.positionXY(leftInnerX + 1, activeY + 1).size(leftInnerW - 2, 17),
                     ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES,
                     () -> this.selectQuest(originalSlots.indexOf(activeSlot))
                  )
                  .layout(this.translateWorldSpatial())
            );
            GreedQuestEntry activeEntry = ModConfigs.GREED_TRADER.getQuestById(activeSlot.getQuestId());
            if (activeEntry != null) {
               int activeOrigIdx = originalSlots.indexOf(activeSlot);
               this.addContentEl(
                  (LabelElement)new LabelElement(
                        Spatials.positionXY(leftInnerX + 4, activeY + 5),
                        Spatials.size(leftInnerW - 8, 9),
                        new TextComponent(activeEntry.getDisplayName()).m_130948_(Style.f_131099_.m_178520_(-11252677)),
                        LabelTextStyle.defaultStyle()
                     )
                     .layout(this.translateWorldSpatial())
               );
               this.addContentEl(
                  (GreedTraderScreen.ClickableElement)new GreedTraderScreen.ClickableElement(
                        Spatials.positionXY(leftInnerX, activeY).size(leftInnerW, 19), () -> this.selectQuest(activeOrigIdx)
                     )
                     .layout(this.translateWorldSpatial())
               );
            }
         } else {
            this.addContentEl(
               (LabelElement)new LabelElement(
                     Spatials.positionXY(leftInnerX + 4, activeY + 5),
                     Spatials.size(leftInnerW - 8, 9),
                     new TextComponent("No active quest").m_130940_(ChatFormatting.DARK_GRAY),
                     LabelTextStyle.defaultStyle()
                  )
                  .layout(this.translateWorldSpatial())
            );
         }

         // Same geometry as Challenges: the list occupies y 40 to 182 under the active strip.
         int listY = activeY + 19 + 4;
         int listH = 182 - listY;
         GreedTraderScreen.ScrollList scrollList = this.addContentEl(
            new GreedTraderScreen.ScrollList(Spatials.positionXY(leftInnerX, listY).size(leftInnerW, listH))
               .layout(this.translateWorldSpatial())
         );
         int contentW = leftInnerW - 9;
         // Sorting works on a copy, so originalSlots keeps the server's order, which the selection
         // indices refer to.
         List<GreedQuestSlot> sorted = new ArrayList<>(originalSlots);
         sorted.sort(Comparator.comparingInt(GreedQuestSlot::getSortOrder));
         int yOffset = 0;

         for (GreedQuestSlot slot : sorted) {
            // Empty slots and the active slot get no row. Rows for unknown quest ids are skipped
            // without leaving a gap.
            if (!slot.isEmpty() && !slot.isActive() && ModConfigs.GREED_TRADER != null) {
               GreedQuestEntry questEntry = ModConfigs.GREED_TRADER.getQuestById(slot.getQuestId());
               if (questEntry != null) {
                  // Selection uses the index in the unsorted slot list
                  int originalIndex = originalSlots.indexOf(slot);
                  GreedTraderScreen.ClickableElement<?> item = new GreedTraderScreen.ClickableElement<>(
                     Spatials.positionXY(1, yOffset).size(contentW, 19), () -> this.selectQuest(originalIndex)
                  );
                  item.addElement(
                     new NineSliceButtonElement<>(Spatials.positionXY(0, 0).size(contentW, 19), ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES, () -> {})
                  );
                  TextureAtlasRegion suffix = null;
                  ChatFormatting suffixColor = ChatFormatting.WHITE;
                  if (slot.isCompleted()) {
                     suffix = TextureAtlasRegion.of(ModTextureAtlases.QUESTS, VaultMod.id("gui/quests/check"));
                  }

                  // Label width is 116 without the check icon and 102 with it.
                  int labelW = contentW - 8 - (suffix == null ? 0 : 14);
                  item.addElement(
                     new LabelElement<>(
                        Spatials.positionXY(4, 5),
                        Spatials.size(labelW, 9),
                        new TextComponent(questEntry.getDisplayName()).m_130948_(Style.f_131099_.m_178520_(-11252677)),
                        LabelTextStyle.defaultStyle()
                     )
                  );
                  if (suffix != null) {
                     item.addElement(new TextureAtlasElement<>(Spatials.positionXY(contentW - 4 - 15, 1), suffix));
                  }

                  scrollList.addElement(item);
                  yOffset += 19;
               }
            }
         }

         // Re-adds detail for the current selection. After a data-driven rebuild the selection is
         // -1, so nothing is added.
         this.updateDetail();
      }

      /**
       * Rebuilds only the right panel for the new selection.
       */
      private void selectQuest(int index) {
         this.selectedQuest = index;
         this.clearDetail();
         this.updateDetail();
         this.requestLayout();
      }

      /**
       * Adds elements only. It does nothing when the index is out of range, the config is missing
       * or the quest id is unknown.
       */
      private void updateDetail() {
         List<GreedQuestSlot> questSlots = ClientGreedTreeData.getQuestSlots();
         if (this.selectedQuest >= 0 && this.selectedQuest < questSlots.size() && ModConfigs.GREED_TRADER != null) {
            GreedQuestSlot slot = questSlots.get(this.selectedQuest);
            GreedQuestEntry questEntry = ModConfigs.GREED_TRADER.getQuestById(slot.getQuestId());
            if (questEntry != null) {
               int rX = 152;
               int rW = 139;
               int btnH = 20;
               int detailY = 28;
               this.addDetailEl(
                  (IElement)new HeaderElement(
                        Spatials.positionXY(rX, 4).width(rW).height(20), new TextComponent(questEntry.getDisplayName()).m_130940_(ChatFormatting.WHITE)
                     )
                     .layout(this.translateWorldSpatial())
               );
               // Scroll height is 189 - 28 - 20 - 9 = 132, the same as for challenges.
               int detailH = 189 - detailY - btnH - 3 - 3 - 3;
               GreedTraderScreen.ScrollList detailScroll = this.addDetailEl(
                  new GreedTraderScreen.ScrollList(
                        Spatials.positionXY(rX, detailY).size(rW - 1, detailH)
                     )
                     .layout(this.translateWorldSpatial())
               );
               int innerW = rW - 7;
               int yOff = 4;
               String desc = questEntry.getDescription();
               if (desc != null && !desc.isEmpty()) {
                  // Every "%target" in the description becomes the slot's rolled target, so 25
                  // turns "%target kills" into "25 kills".
                  desc = desc.replace("%target", String.valueOf(slot.getRolledTarget()));
                  TextComponent descComponent = new TextComponent(desc);
                  int descWidth = innerW - 8;
                  // The wrapped line count at width 124 (132 - 8) sets the label height. Three
                  // lines give 27 pixels, so yOff becomes 4 + 27 + 4 = 35.
                  int lineCount = Minecraft.m_91087_().f_91062_.m_92923_(descComponent, descWidth).size();
                  int descHeight = lineCount * 9;
                  detailScroll.addElement(
                     new LabelElement(
                        Spatials.positionXY(4, yOff), Spatials.size(descWidth, descHeight), descComponent.m_130940_(ChatFormatting.DARK_GRAY), LabelTextStyle.defaultStyle().wrap()
                     )
                  );
                  yOff += descHeight + 4;
               }

               // An extra 12-pixel gap comes before the header. In the example above, Rewards
               // lands at y 47, and with no description at y 16.
               yOff += 12;
               detailScroll.addElement(
                  new LabelElement<>(
                     Spatials.positionXYZ(4, yOff, 1), new TextComponent("Rewards").m_130940_(ChatFormatting.WHITE), LabelTextStyle.defaultStyle().shadowFromTextColor()
                  )
               );
               yOff += 12;
               // Shows the rolled reward when it is positive and otherwise falls back to the
               // entry's minimum, so a slot with no rolled reward (0) still shows a number.
               int displayedRepReward = slot.getRolledReputationReward() > 0 ? slot.getRolledReputationReward() : questEntry.getRepRewardMin();
               detailScroll.addElement(
                  new LabelElement<>(
                     Spatials.positionXYZ(4, yOff, 1),
                     new TextComponent(" +" + displayedRepReward + " Reputation").m_130948_(Style.f_131099_.m_178520_(-8960)),
                     LabelTextStyle.defaultStyle().shadowFromTextColor()
                  )
               );
               int btnY = 186 - btnH - 4;
               // Only the first matching state adds anything. A slot in none of the four states
               // gets no button or status.
               if (slot.isActive()) {
                  int questIdx = this.selectedQuest;
                  // Abandon only fires once the button has been held long enough
                  NineSliceButtonElement<?>[] btnRef = new NineSliceButtonElement[]{null};
                  NineSliceButtonElement<?> abandonBtn = new NineSliceButtonElement<>(
                     Spatials.positionXY(rX + 1, btnY + 2).size(rW - 2, 20), ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> {
                        if (btnRef[0] != null && btnRef[0].getTimeHeld() > 60.0) {
                           ModNetwork.sendToServer(
                              new ServerboundGreedQuestActionMessage(ServerboundGreedQuestActionMessage.Action.ABANDON, questIdx)
                           );
                           this.playClick();
                        }
                     }
                  );
                  btnRef[0] = abandonBtn;
                  abandonBtn.setRenderButtonHeld(() -> true);
                  abandonBtn.label(() -> new TextComponent("Abandon").m_130940_(ChatFormatting.WHITE), LabelTextStyle.shadowFromTextColor().center());
                  this.addDetailEl((NineSliceButtonElement)abandonBtn.layout(this.translateWorldSpatial()));
               } else if (slot.isAvailable()) {
                  int questIdx = this.selectedQuest;
                  NineSliceButtonElement<?> acceptBtn = this.addDetailEl(
                     (NineSliceButtonElement<?>)new NineSliceButtonElement(
                           Spatials.positionXY(rX + 1, btnY + 2).size(rW - 2, 20),
                           ScreenTextures.BUTTON_EMPTY_TEXTURES,
                           () -> {
                              ModNetwork.sendToServer(
                                 new ServerboundGreedQuestActionMessage(ServerboundGreedQuestActionMessage.Action.ACCEPT, questIdx)
                              );
                              this.playClick();
                           }
                        )
                        .layout(this.translateWorldSpatial())
                  );
                  // Evaluated once while the detail is built. If another quest is active the
                  // button stays disabled until a data change triggers a rebuild.
                  acceptBtn.setDisabled(questSlots.stream().anyMatch(GreedQuestSlot::isActive));
                  acceptBtn.label(() -> new TextComponent("Accept"), LabelTextStyle.shadowFromTextColor().center());
               } else if (slot.isCompleted()) {
                  this.addDetailEl(
                     (NineSliceElement)new NineSliceElement(Spatials.positionXY(rX + 1, btnY + 2).size(rW - 2, 20), ScreenTextures.BUTTON_EMPTY_DARK_GRAY)
                        .layout(this.translateWorldSpatial())
                  );
                  this.addDetailEl(
                     (LabelElement)new LabelElement(
                           Spatials.positionXY(rX, btnY + (btnH - 9) / 2 + 3),
                           Spatials.size(rW, 9),
                           new TextComponent("Completed").m_130948_(Style.f_131099_.m_178520_(10616679)),
                           LabelTextStyle.defaultStyle().center()
                        )
                        .layout(this.translateWorldSpatial())
                  );
               } else if (slot.isAbandoned()) {
                  this.addDetailEl(
                     (NineSliceElement)new NineSliceElement(Spatials.positionXY(rX + 1, btnY + 2).size(rW - 2, 20), ScreenTextures.BUTTON_EMPTY_DARK_GRAY)
                        .layout(this.translateWorldSpatial())
                  );
                  this.addDetailEl(
                     (LabelElement)new LabelElement(
                           Spatials.positionXY(rX, btnY + (btnH - 9) / 2 + 3),
                           Spatials.size(rW, 9),
                           new TextComponent("Abandoned").m_130940_(ChatFormatting.RED),
                           LabelTextStyle.defaultStyle().center()
                        )
                        .layout(this.translateWorldSpatial())
                  );
               }
            }
         }
      }

      @Override
      protected void m_181908_() {
         super.m_181908_();
         // Only the quest slot list is hashed; history is not involved for quests.
         int currentHash = ClientGreedTreeData.getQuestSlots().hashCode();
         if (currentHash != this.lastQuestDataHash) {
            this.lastQuestDataHash = currentHash;
            this.selectedQuest = -1;
            this.clearContent();
            this.clearDetail();
            this.buildContent();
            this.requestLayout();
         }
      }
   }

   /**
    * Shows offers as a two-column grid of cards. Selecting a card rebuilds the whole left side so
    * the highlight can be drawn, and the scroll position is carried across the rebuild. The right
    * side shows the item, details by item kind, and a buy button priced in coins.
    */
   public static class Shop extends GreedTraderScreen {
      /**
       * Index into getOffers, or -1. It is reset to -1 after a purchase and on every data or coin
       * change.
       */
      private int selectedOffer = -1;
      private int lastOfferHash = 0;
      /**
       * Starts at -1, so the first m_181908_ rebuilds whenever the coin count is not -1.
       */
      private int lastCoinCount = -1;
      /**
       * Scroll position copied out before a rebuild and applied to the new list, since each
       * rebuild creates a fresh ScrollList.
       */
      private float savedScrollValue = 0.0F;
      /**
       * The list from the most recent build, read by selectOffer to save its scroll position.
       */
      private GreedTraderScreen.ScrollList shopScrollList;

      public Shop(GreedTraderContainer container, Inventory inventory, Component title) {
         super(container, inventory, title);
      }

      @Override
      protected GreedTraderScreen.Tab getTab() {
         return GreedTraderScreen.Tab.SHOP;
      }

      @Override
      protected String getTabTitle() {
         return "Shop";
      }

      @Override
      protected void buildContent() {
         // Inset behind the offer grid, at (7,17) and 133 by 165 like the list itself. It is added
         // with addElement and not tracked.
         this.addElement(
            (NineSliceElement)new NineSliceElement(Spatials.positionXY(7, 17).size(133, 165), ScreenTextures.INSET_GREY_BACKGROUND)
               .layout(this.translateWorldSpatial())
         );
         List<PlayerGreedTraderData.TradeOffer> offers = this.f_97732_.getOffers();
         // Cards are 125 / 2 = 62 wide in integer division, so two cards plus the 1-pixel left
         // offset fill 125 pixels.
         int contentW = 125;
         this.shopScrollList = this.addContentEl(
            new GreedTraderScreen.ScrollList(Spatials.positionXY(7, 17).size(133, 165)).layout(this.translateWorldSpatial())
         );
         // Restores the scroll position saved by selectOffer. Outside selectOffer it remains
         // whatever was last saved.
         this.shopScrollList.setScrollValue(this.savedScrollValue);
         GreedTraderScreen.ScrollList scrollList = this.shopScrollList;
         int cardW = contentW / 2;
         // An empty offer list gets a centred notice instead of cards.
         if (offers.isEmpty()) {
            scrollList.addElement(
               new LabelElement<>(
                  Spatials.positionXY(4, 4),
                  Spatials.size(contentW - 8, 20),
                  new TextComponent("No trades available").m_130940_(ChatFormatting.GRAY),
                  LabelTextStyle.defaultStyle().center()
               )
            );
         } else {
            for (int i = 0; i < offers.size(); i++) {
               PlayerGreedTraderData.TradeOffer offer = offers.get(i);
               // Even indices go in the left column and odd in the right, two per row, with rows
               // 38 tall. Index 3 is column 1 and row 1, at x 63 and y 38.
               int col = i % 2;
               int row = i / 2;
               int x = col * cardW + 1;
               int y = row * 38;
               int index = i;
               ItemStack displayStack = offer.createItemStack();
               boolean soldOut = this.f_97732_.isSoldOut(i);
               // The click action checks sold-out again when it runs, so a card for an offer sold
               // since the build does not select.
               NineSliceButtonElement<?> card = new NineSliceButtonElement<>(
                  Spatials.positionXY(x, y).size(cardW, 38), ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON_TEXTURES, () -> {
                     if (!this.f_97732_.isSoldOut(index)) {
                        this.selectOffer(index);
                     }
                  }
               );
               // Sold-out cards are disabled, and they show no item icon. An empty stack also gets
               // no icon.
               card.setDisabled(soldOut);
               if (!soldOut && !displayStack.m_41619_()) {
                  // Icon centred in the card: x + (62 - 16) / 2 = x + 23, 11 pixels down, at z 10.
                  scrollList.addElement(new ItemStackDisplayElement<>(Spatials.positionXYZ(x + (cardW - 16) / 2, y + 11, 10), displayStack));
               }

               // A corner highlight inset by 2 pixels, at z 15, marks the selected offer, and only
               // while it is not sold out.
               if (this.selectedOffer == i && !soldOut) {
                  scrollList.addElement(new NineSliceElement<>(Spatials.positionXYZ(x + 2, y + 2, 15).size(cardW - 4, 34), ScreenTextures.ENCHANTING_TABLE_BUTTON_CORNERS));
               }

               scrollList.addElement(card);
            }
         }

         // Restock button and detail are added after the grid, both through tracked helpers, so
         // they are cleared with it.
         this.addShopRestockButton();
         this.updateDetail();
      }

      private void selectOffer(int index) {
         this.selectedOffer = index;
         if (this.shopScrollList != null) {
            // Saved before clearContent discards the current list, so the rebuilt grid opens at
            // the same scroll position.
            this.savedScrollValue = this.shopScrollList.getScrollValue();
         }

         // Both panels are rebuilt, because the highlight lives in the left grid.
         this.clearContent();
         this.clearDetail();
         this.buildContent();
         this.requestLayout();
      }

      private void updateDetail() {
         List<PlayerGreedTraderData.TradeOffer> offers = this.f_97732_.getOffers();
         // With no valid, unsold selection the right panel shows only a centred prompt.
         if (this.selectedOffer < 0 || this.selectedOffer >= offers.size() || this.f_97732_.isSoldOut(this.selectedOffer)) {
            this.addDetailEl(
               (LabelElement)new LabelElement(
                     Spatials.positionXY(148, 94), Spatials.size(147, 10), new TextComponent("Select an item").m_130940_(ChatFormatting.DARK_GRAY), LabelTextStyle.defaultStyle().center().wrap()
                  )
                  .layout(this.translateWorldSpatial())
            );
         } else {
            PlayerGreedTraderData.TradeOffer offer = offers.get(this.selectedOffer);
            ItemStack displayStack = offer.createItemStack();
            // Affordable when the coin count is at least the offer's cost. The button, text colour
            // and completePurchase all use this same test.
            boolean canAfford = this.f_97732_.getPlayerCoinCount() >= offer.coinCost();
            // Dark inset at (155,7), 133 by 152, behind the item preview and info.
            this.addDetailEl(
               (NineSliceElement)new NineSliceElement(Spatials.positionXY(155, 7).size(133, 152), ScreenTextures.INSET_DARK_GREY_BACKGROUND)
                  .layout(this.translateWorldSpatial())
            );
            // A 16-pixel item scaled by 1.5 fills the 24 by 24 box. The tooltip supplier builds
            // the stack's tooltip lines for the current player each time it is shown.
            ItemStackDisplayElement<?> itemDisplay = new ItemStackDisplayElement<>(Spatials.positionXY(209, 10).size(24, 24), displayStack);
            itemDisplay.setScale(1.5F);
            itemDisplay.tooltip(Tooltips.multi(() -> displayStack.m_41651_(Minecraft.m_91087_().f_91074_, TooltipFlag.Default.NORMAL)));
            this.addDetailEl((IElement)itemDisplay.layout(this.translateWorldSpatial()));
            // A copy of the stack's hover name is forced to the fixed colour, wrapped and centred
            // across 125 pixels at y 38.
            this.addDetailEl(
               (LabelElement)new LabelElement(
                     Spatials.positionXYZ(159, 38, 1),
                     Spatials.size(125, 10),
                     displayStack.m_41786_().m_6881_().m_130948_(Style.f_131099_.m_178520_(-1)),
                     LabelTextStyle.defaultStyle().center().wrap().shadowFromTextColor()
                  )
                  .layout(this.translateWorldSpatial())
            );
            // Info for known item kinds is added below the name, from y 60.
            this.buildItemInfo(displayStack);
            int idx = this.selectedOffer;
            int buyBtnX = 155;
            int buyBtnY = 162;
            int buyBtnW = 133;
            int buyBtnH = 20;
            // Buy button at (155,162), 133 by 20, disabled when the offer is unaffordable.
            // completePurchase repeats every check.
            NineSliceButtonElement<?> buyBtn = this.addDetailEl(
               (NineSliceButtonElement<?>)new NineSliceButtonElement<>(
                     Spatials.positionXY(buyBtnX, buyBtnY).size(buyBtnW, buyBtnH), ScreenTextures.BUTTON_EMPTY_TEXTURES, () -> this.completePurchase(idx)
                  )
                  .layout(this.translateWorldSpatial())
            );
            buyBtn.setDisabled(!canAfford);
            // Text and coin icon are centred together. Text 30 wide makes the unit 41 wide, so it
            // starts at 155 + (133 - 41) / 2 = 201. The text turns to a second colour when
            // unaffordable.
            String buyText = "Buy x" + offer.coinCost();
            int textWidth = Minecraft.m_91087_().f_91062_.m_92895_(buyText);
            int iconSize = 9;
            int iconGap = 2;
            int totalWidth = textWidth + iconGap + iconSize;
            int startX = buyBtnX + (buyBtnW - totalWidth) / 2;
            int textColor = canAfford ? -1 : -7829368;
            this.addDetailEl(
               (LabelElement)new LabelElement(
                     Spatials.positionXYZ(startX, buyBtnY + 1 + (buyBtnH - 9) / 2, 2),
                     new TextComponent(buyText).m_130948_(Style.f_131099_.m_178520_(textColor)),
                     LabelTextStyle.shadowFromTextColor()
                  )
                  .layout(this.translateWorldSpatial())
            );
            // Icon at y 162 + (20 - 9) / 2 = 167, with the text 1 pixel lower at 168.
            ItemStackDisplayElement<?> coinIcon = new ItemStackDisplayElement<>(
               Spatials.positionXYZ(startX + textWidth + iconGap, buyBtnY + (buyBtnH - iconSize) / 2, 10), new ItemStack(ModItems.GREED_COIN)
            );
            coinIcon.setScale((float)iconSize / 16.0F);
            this.addDetailEl((IElement)coinIcon.layout(this.translateWorldSpatial()));
         }
      }

      /**
       * Gathers info lines for the first matching item kind: catalyst, inscription, etching,
       * crystal or deck socket. Other items produce no lines, and then no info scroll area is
       * added.
       */
      private void buildItemInfo(ItemStack displayStack) {
         int infoX = 158;
         int infoY = 60;
         int infoW = 130;
         int infoH = 99;
         List<Component> lines = new ArrayList<>();
         if (displayStack.m_41720_() instanceof InfusedCatalystItem) {
            // Size is listed only for non-super catalysts and shows 0 when none is stored.
            // Modifier ids the registry cannot resolve are skipped.
            if (!InfusedCatalystItem.isSuper(displayStack)) {
               int size = InfusedCatalystItem.getSize(displayStack).orElse(0);
               lines.add(new TextComponent("Size: ").m_7220_(new TextComponent(String.valueOf(size)).m_130940_(ChatFormatting.GRAY)));
            }

            List<ResourceLocation> modifiers = InfusedCatalystItem.getModifiers(displayStack);

            for (ResourceLocation modifierId : modifiers) {
               VaultModifierRegistry.getOpt(modifierId)
                  .ifPresent(
                     mod -> lines.add(
                        new TextComponent("• " + mod.getDisplayName()).m_130948_(Style.f_131099_.m_131148_(mod.getDisplayTextColor()))
                     )
                  );
            }
         } else if (displayStack.m_41720_() == ModItems.INSCRIPTION) {
            InscriptionData data = InscriptionData.from(displayStack);
            // Time is formatted by UIHelper. Each room entry reads like "• 2 name Rooms", using
            // the singular word when the count is 1 or less.
            lines.add(
               new TextComponent("Time added: ")
                  .m_7220_(new TextComponent(UIHelper.formatTimeString(data.getTime().intValue())).m_130948_(Style.f_131099_.m_178520_(4700405)))
            );

            for (InscriptionData.Entry entry : data.getEntries()) {
               String roomStr = entry.count > 1 ? "Rooms" : "Room";
               lines.add(
                  new TextComponent("• ")
                     .m_130940_(ChatFormatting.GRAY)
                     .m_7220_(new TextComponent(String.valueOf(entry.count)).m_130940_(ChatFormatting.GRAY))
                     .m_130946_(" ")
                     .m_7220_(entry.toRoomEntry().getName())
                     .m_7220_(new TextComponent(" " + roomStr).m_130940_(ChatFormatting.GRAY))
               );
            }

            List<ResourceLocation> modifiers = data.getModifiers();
            // The modifier list may be null. A modifier with no text colour gets an empty style
            // instead of a colour.
            if (modifiers != null) {
               for (ResourceLocation modifierId : modifiers) {
                  VaultModifierRegistry.getOpt(modifierId).ifPresent(modifier -> {
                     TextColor textColor = modifier.getDisplayTextColor();
                     lines.add(
                        new TextComponent("• " + modifier.getDisplayName())
                           .m_130948_(textColor != null ? Style.f_131099_.m_131148_(textColor) : Style.f_131099_)
                     );
                  });
               }
            }
         } else if (displayStack.m_41720_() instanceof EtchingItem) {
            VaultGearData gearData = VaultGearData.read(displayStack);
            // Lines appear only for identified gear while configs are initialized, and only when
            // the gear has an etching attribute whose id has a config entry.
            if (gearData.getState() == VaultGearState.IDENTIFIED && ModConfigs.isInitialized()) {
               ResourceLocation etchingId = gearData.getAttributes(ModGearAttributes.ETCHING)
                  .findFirst()
                  .map(VaultGearAttributeInstance::getValue)
                  .orElse(null);
               if (etchingId != null) {
                  VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
                  if (entry != null) {
                     MutableComponent text = new TextComponent("Type: ")
                        .m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent(String.join(", ", entry.getTypeGroups())).m_130940_(ChatFormatting.WHITE));
                     List<String> groupTypes = new ArrayList<>();
                     // When Screen.m_96638_() is true, the gear types of each group are added in
                     // parentheses after the group names.
                     if (Screen.m_96638_()) {
                        for (String type : entry.getTypeGroups()) {
                           groupTypes.addAll(ModConfigs.ETCHINGS.getGroup(type).stream().map(VaultGearType::getDisplayName).toList());
                        }
                     }

                     if (!groupTypes.isEmpty()) {
                        text.m_7220_(new TextComponent(" (" + String.join(", ", groupTypes) + ")").m_130940_(ChatFormatting.GRAY));
                     }

                     lines.add(text);
                     // The etching's description is formatted for this stack's etching, and its
                     // colour tags are then applied.
                     lines.add(TextUtil.applyColorTags(EtchingHelper.formatDescription(entry.getDescription(), EtchingHelper.getEtching(displayStack))));
                  }
               }
            }
         } else if (displayStack.m_41720_() instanceof VaultCrystalItem) {
            CrystalData data = CrystalData.read(displayStack);
            CrystalModifiers modifiers = data.getModifiers();
            CrystalProperties properties = data.getProperties();

            // One line per modifier stack, sized by the stack, with a hover event carrying the
            // formatted description.
            for (VaultModifierStack stack : modifiers.getList()) {
               lines.add(
                  stack.getModifier()
                     .getChatDisplayNameComponent(stack.getSize())
                     .m_6881_()
                     .m_130938_(
                        s -> s.m_131144_(
                           new HoverEvent(
                              HoverEvent.Action.f_130831_, new TextComponent(stack.getModifier().getDisplayDescriptionFormatted(stack.getSize()))
                           )
                        )
                     )
               );
            }

            // Hazard lines are appended at the end of the list, using the crystal's level or 0
            // when none is set.
            data.getHazards().addText(lines, lines.size(), TooltipFlag.Default.NORMAL, ClientScheduler.INSTANCE.getTick(), properties.getLevel().orElse(0));
         } else if (displayStack.m_41720_() instanceof DeckSocketItem) {
            DeckSocketItem.getDeckModifier(displayStack)
               .ifPresent(socket -> socket.addText(lines, 0, TooltipFlag.Default.NORMAL, ClientScheduler.INSTANCE.getTick()));
         }

         if (!lines.isEmpty()) {
            // Info scroll at (158,60), 130 by 99. Labels are 130 - 7 - 4 = 119 wide.
            GreedTraderScreen.ScrollList infoScroll = this.addDetailEl(
               new GreedTraderScreen.ScrollList(
                     Spatials.positionXY(infoX, infoY).size(infoW, infoH)
                  )
                  .layout(this.translateWorldSpatial())
            );
            int innerW = infoW - 7;
            int labelW = innerW - 4;
            int yOff = 2;

            for (Component line : lines) {
               int lineCount = Minecraft.m_91087_().f_91062_.m_92923_(line, labelW).size();
               // Each line's height comes from its wrapped line count at width 119, at least one
               // line. Two lines take 18 pixels, and the next line starts 21 pixels lower.
               int lineHeight = Math.max(1, lineCount) * 9;
               infoScroll.addElement(
                  new LabelElement<>(Spatials.positionXY(2, yOff), Spatials.size(labelW, lineHeight), line, LabelTextStyle.defaultStyle().wrap())
               );
               yOff += lineHeight + 3;
            }
         }
      }

      private void completePurchase(int tradeIndex) {
         List<PlayerGreedTraderData.TradeOffer> offers = this.f_97732_.getOffers();
         // Every precondition is checked again at click time: index in range, not sold out, enough
         // coins. If any fails, nothing is sent or changed.
         if (tradeIndex >= 0 && tradeIndex < offers.size()) {
            if (!this.f_97732_.isSoldOut(tradeIndex)) {
               if (this.f_97732_.getPlayerCoinCount() >= offers.get(tradeIndex).coinCost()) {
                  ModNetwork.sendToServer(new ServerboundGreedTraderBuyMessage(tradeIndex));
                  // After the buy request is sent, a sound plays at pitch 1.2.
                  Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_144243_, 1.2F));
                  // The index is recorded through getSoldOutIndices before the rebuild, and then
                  // the selection is cleared.
                  this.f_97732_.getSoldOutIndices().add(tradeIndex);
                  this.selectedOffer = -1;
                  this.clearContent();
                  this.clearDetail();
                  this.buildContent();
                  this.requestLayout();
               }
            }
         }
      }

      @Override
      protected void m_181908_() {
         super.m_181908_();
         // Both panels are rebuilt when the offers hash or the coin count changes. Coin changes
         // matter because affordability is fixed into the buy button and text when the detail is
         // built; as a side effect, any change also clears the selection.
         int currentHash = this.f_97732_.getOffers().hashCode();
         int coins = this.f_97732_.getPlayerCoinCount();
         if (currentHash != this.lastOfferHash || coins != this.lastCoinCount) {
            this.lastOfferHash = currentHash;
            this.lastCoinCount = coins;
            this.selectedOffer = -1;
            this.clearContent();
            this.clearDetail();
            this.buildContent();
            this.requestLayout();
         }
      }
   }

   /**
    * Container row that plays a click sound, runs its action on every click it receives and always
    * reports the click as handled. Child elements only draw the row.
    */
   protected static class ClickableElement<E extends GreedTraderScreen.ClickableElement<E>> extends ContainerElement<E> {
      private final Runnable onClick;

      public ClickableElement(ISpatial spatial, Runnable onClick) {
         super(spatial);
         this.onClick = onClick;
      }

      @Override
      public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
         Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
         this.onClick.run();
         return true;
      }

      @Override
      public <T extends IElement> T addElement(T element) {
         // Plain pass-through to ContainerElement's addElement, keeping the element's own type as
         // the return type.
         return super.addElement(element);
      }
   }

   /**
    * Vertical scroll area with clipping, slim scrollbar handles and a grey inset, used for every
    * list and info area on these screens.
    */
   protected static class ScrollList extends VerticalScrollClipContainer<GreedTraderScreen.ScrollList> {
      public ScrollList(ISpatial spatial) {
         super(
            spatial,
            Padding.of(0, -1, 1, 1),
            null,
            ScreenTextures.SCROLLBAR_HANDLE_SLIM,
            ScreenTextures.SCROLLBAR_HANDLE_SLIM_DISABLED,
            ScreenTextures.INSET_GREY_BACKGROUND
         );
      }

      public float getScrollValue() {
         // Scroll position is read from and written to the scrollbar element. Shop uses this pair
         // to restore its position after rebuilding the grid.
         return this.verticalScrollBarElement.getValue();
      }

      public void setScrollValue(float value) {
         this.verticalScrollBarElement.setValue(value);
      }

      @Override
      public <T extends IElement> T addElement(T element) {
         return super.addElement(element);
      }
   }

   /**
    * Each constant maps to one screen subclass in switchTab and to one side tab in m_7856_.
    */
   protected static enum Tab {
      SHOP,
      QUESTS,
      CHALLENGES;
   }
}
