/*
 * Client-side dialog for the greed tree screen. With a node selected it shows the node's name,
 * status, description and an unlock button; with no node selected it shows the greed trial view,
 * which has tier details and a trial button. setSelectedNode stores the id and calls update, which
 * looks up the node in the node config, picks the button label and enabled state from
 * ClientGreedTreeData, and rebuilds the scrollable description. render then draws the heading, the
 * description and the footer inside a pose shifted 5 pixels into the dialog bounds. Unlocks and
 * trials are only requested from the server by message; this class reads client data but never
 * changes it.
 */
package selnenor.vault.client.gui.screen.player.legacy.tab.split.dialog;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientGreedData;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.component.ScrollableContainer;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.NineSlice;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.screen.player.GreedElementContainerScreen;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.spi.AbstractDialog;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.greed.GreedNode;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.network.message.ServerboundRebirthMessage;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Dialog state is the pair selectedNodeId/selectedNode plus showingConfirmation, and the trial
 * view is whatever state has selectedNode null.
 */
public class GreedDialog extends AbstractDialog<GreedElementContainerScreen> {
   private static final ResourceLocation NODE_TEXTURE = VaultMod.id("textures/gui/greed/greed_node.png");
   private static final int NODE_SIZE = 32;
   /**
    * Confirmation panel and button sizes. renderConfirmationOverlay and mouseClicked each
    * recompute the same layout from the literal numbers 220, 160, 90 and 20. Clicks only land on
    * the drawn buttons while both methods agree.
    */
   private static final int CONFIRM_PANEL_WIDTH = 220;
   private static final int CONFIRM_PANEL_HEIGHT = 160;
   private static final int CONFIRM_BUTTON_WIDTH = 90;
   private static final int CONFIRM_BUTTON_HEIGHT = 20;
   /**
    * Marquee timing for long names: a 30-tick pause at each end and 0.8 pixels per tick while
    * sliding. renderHeading uses these values as the literals 30.0F and 0.8F.
    */
   private static final int SCROLL_PAUSE_TICKS = 30;
   private static final float SCROLL_SPEED = 0.8F;
   /**
    * Id of the node being shown. It can be non-null while selectedNode is null when update finds
    * no node with that id, and then update returns early.
    */
   private String selectedNodeId = null;
   private GreedNode selectedNode = null;
   private MutableComponent descriptionContentComponent;
   /**
    * Set only by a trial-button click in mouseClicked that passes the requirement check. It is
    * cleared by Confirm, by Cancel, or by dismissConfirmation.
    */
   private boolean showingConfirmation = false;
   /**
    * Palette values; appendTierSection repeats these same numbers as literals.
    */
   private static final int COLOR_TITLE = 13150286;
   private static final int COLOR_HEADER = 10066329;
   private static final int COLOR_BODY = 14540253;
   private static final int COLOR_HIGHLIGHT = 16755200;
   private static final int COLOR_MUTED = 8947848;

   public GreedDialog(GreedElementContainerScreen parentScreen) {
      super(parentScreen);
   }

   /**
    * A null id switches the dialog to the trial view on the next update.
    */
   public void setSelectedNode(String nodeId) {
      this.selectedNodeId = nodeId;
      this.update();
   }

   @Override
   public void update() {
      // The node view needs both an id and a loaded node config. If GREED_NODES is null, the trial
      // view is built even though an id is stored.
      if (this.selectedNodeId != null && ModConfigs.GREED_NODES != null) {
         Map<String, GreedNode> nodes = ModConfigs.GREED_NODES.getNodes();
         this.selectedNode = nodes.get(this.selectedNodeId);
         if (this.selectedNode == null) {
            return;
         }

         boolean isUnlocked = ClientGreedTreeData.isNodeUnlocked(this.selectedNodeId);
         boolean isRoot = this.selectedNode.isRoot();
         boolean hasRemainingUnlocks = ClientGreedTreeData.getRemainingUnlocks() > 0;
         // Root nodes start as reachable. Any other node is reachable as soon as any single parent
         // is unlocked, not all of them.
         boolean parentUnlocked = isRoot;
         if (!isRoot) {
            for (String parentId : this.selectedNode.getParentIds()) {
               if (ClientGreedTreeData.isNodeUnlocked(parentId)) {
                  parentUnlocked = true;
                  break;
               }
            }
         }

         boolean buttonActive;
         String buttonText;
         // The checks run in a fixed order. A root node gets "Unlock" even with zero remaining
         // unlocks, because the root branch comes before the remaining-unlocks check. For example,
         // a non-root node with one unlocked parent and getRemainingUnlocks() equal to 0 ends up
         // as a disabled "Increase Greed Tier" button.
         if (isUnlocked) {
            buttonText = "Unlocked";
            buttonActive = false;
         } else if (isRoot) {
            buttonText = "Unlock";
            buttonActive = true;
         } else if (!parentUnlocked) {
            buttonText = "Locked";
            buttonActive = false;
         } else if (!hasRemainingUnlocks) {
            buttonText = "Increase Greed Tier";
            buttonActive = false;
         } else {
            buttonText = "Unlock";
            buttonActive = true;
         }

         // The button is rebuilt on every update so its label and enabled flag match current data.
         // A click calls unlockNode.
         this.learnButton = new Button(0, 0, 0, 0, new TextComponent(buttonText), button -> this.unlockNode(), Button.f_93716_);
         this.learnButton.f_93623_ = buttonActive;
         // A new container is created on each update, so the description scroll position resets
         // whenever the selection or the data is refreshed.
         this.descriptionComponent = new ScrollableContainer(this::renderDescriptions);
         this.descriptionContentComponent = ModConfigs.SKILL_DESCRIPTIONS.getDescriptionFor(this.selectedNodeId);
      } else {
         this.selectedNode = null;
         this.learnButton = null;
         this.descriptionContentComponent = this.buildTrialDescription();
         this.descriptionComponent = new ScrollableContainer(this::renderDescriptions);
      }
   }

   /**
    * At tier 0 only a "Tier 1" section is built. At tier N ≥ 1 the text is "Tier N", then a
    * divider, then "Next Tier (N+1)". For example, tier 2 gives sections for tiers 2 and 3.
    */
   private MutableComponent buildTrialDescription() {
      int greedTier = ClientGreedTreeData.getGreedTier();
      MutableComponent desc = new TextComponent("");
      if (greedTier == 0) {
         this.appendTierSection(desc, 1, true);
      } else {
         this.appendTierSection(desc, greedTier, true);
         desc.m_7220_(new TextComponent("\n---------------------\n\n").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(6710886))));
         this.appendTierSection(desc, greedTier + 1, false);
      }

      return desc;
   }

   /**
    * Builds one tier block in this order: title, difficulty lines, assassin line, then any
    * configured extra lines. Each piece carries its own color.
    */
   private void appendTierSection(MutableComponent desc, int tier, boolean isCurrent) {
      String sectionTitle = isCurrent ? "Tier " + tier : "Next Tier (" + tier + ")";
      desc.m_7220_(new TextComponent(sectionTitle + "\n\n").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(13150286))));
      desc.m_7220_(new TextComponent("Difficulty\n").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(10066329))));
      // The same percentage is shown for both mob health and mob damage. Without the trials config
      // it falls back to 50 per tier, so tier 3 shows +150%.
      int difficultyPercent = ModConfigs.GREED_TRIALS_SCREEN != null ? ModConfigs.GREED_TRIALS_SCREEN.getDifficultyPercent(tier) : 50 * tier;
      desc.m_7220_(new TextComponent("+" + difficultyPercent + "%").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(16755200))));
      desc.m_7220_(new TextComponent(" Mob Health\n").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(14540253))));
      desc.m_7220_(new TextComponent("+" + difficultyPercent + "%").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(16755200))));
      desc.m_7220_(new TextComponent(" Mob Damage\n").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(14540253))));
      // Only tier 1 says assassins appear; every higher tier says more of them spawn.
      if (tier == 1) {
         desc.m_7220_(new TextComponent("Greed Assassins").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(16755200))));
         desc.m_7220_(new TextComponent(" appear in vaults\n\n").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(14540253))));
      } else {
         desc.m_7220_(new TextComponent("More ").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(14540253))));
         desc.m_7220_(new TextComponent("Greed Assassins").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(16755200))));
         desc.m_7220_(new TextComponent(" spawn\n\n").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(14540253))));
      }

      if (ModConfigs.GREED_TRIALS_SCREEN != null) {
         List<MutableComponent> tierLines = ModConfigs.GREED_TRIALS_SCREEN.getTierDescription(tier);

         // Each configured line is followed by its own newline so the lines stay separate when
         // wrapped.
         for (MutableComponent line : tierLines) {
            desc.m_7220_(line).m_7220_(new TextComponent("\n"));
         }
      }
   }

   /**
    * Same reachability rule as update: not yet unlocked, and either a root or a node with at least
    * one unlocked parent.
    */
   private boolean isNodeAvailable(String nodeId, GreedNode node, Map<String, GreedNode> allNodes) {
      if (ClientGreedTreeData.isNodeUnlocked(nodeId)) {
         return false;
      } else if (node.isRoot()) {
         return true;
      } else {
         for (String parentId : node.getParentIds()) {
            if (ClientGreedTreeData.isNodeUnlocked(parentId)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Does nothing when no node id is set. The sound plays locally right away, before the server
    * answers. Nothing here changes ClientGreedTreeData, so the button state only changes once that
    * data is updated.
    */
   private void unlockNode() {
      if (this.selectedNodeId != null) {
         Minecraft minecraft = Minecraft.m_91087_();
         if (minecraft.f_91074_ != null) {
            minecraft.f_91074_
               .m_5496_(ModSounds.SKILL_TREE_LEARN_SFX, 1.0F, 1.0F);
         }

         ModNetwork.sendToServer(new GreedUnlockNodeMessage(this.selectedNodeId));
         // Asks the parent screen to refresh after sending the request.
         this.skillTreeScreen.update();
      }
   }

   /**
    * The trial view draws with the local renderWrappedTextWithShadow and the node view with
    * UIHelper.renderWrappedText. In both cases the inner height is lines × 10 + 20, so 7 wrapped
    * lines give 90. The height is reset every frame, so the scroll range follows the current wrap
    * width.
    */
   private void renderDescriptions(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
      Rectangle bounds = this.descriptionComponent.getRenderableBounds();
      int renderedLineCount;
      if (this.selectedNode == null) {
         renderedLineCount = this.renderWrappedTextWithShadow(matrixStack, this.descriptionContentComponent, bounds.width, 10);
         this.descriptionComponent.setInnerHeight(renderedLineCount * 10 + 20);
      } else {
         renderedLineCount = UIHelper.renderWrappedText(matrixStack, this.descriptionContentComponent, bounds.width, 10);
         this.descriptionComponent.setInnerHeight(renderedLineCount * 10 + 20);
      }

      RenderSystem.m_69482_();
   }

   /**
    * Wraps to maxWidth minus three paddings; with a width of 200 and padding 10 that is 170. Line
    * i is drawn at y = 10·i + padding, so the 10-pixel line step does not depend on padding. The
    * line count is returned so the caller can size the scroll area.
    */
   private int renderWrappedTextWithShadow(PoseStack matrixStack, Component text, int maxWidth, int padding) {
      Minecraft minecraft = Minecraft.m_91087_();
      List<FormattedCharSequence> lines = Language.m_128107_()
         .m_128112_(UIHelper.getLines(ComponentUtils.m_130750_(text.m_6881_(), text.m_7383_()), maxWidth - 3 * padding));

      for (int i = 0; i < lines.size(); i++) {
         minecraft.f_91062_.m_92744_(matrixStack, lines.get(i), padding, 10 * i + padding, -15130590);
      }

      return lines.size();
   }

   @Override
   public void render(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
      // Nothing is drawn until bounds have been assigned.
      if (this.bounds != null) {
         // Builds the trial description on demand when update has not yet created a container.
         if (this.descriptionComponent == null) {
            this.descriptionContentComponent = this.buildTrialDescription();
            this.descriptionComponent = new ScrollableContainer(this::renderDescriptions);
         }

         super.render(matrixStack, mouseX, mouseY, partialTicks);
         this.renderBackground(matrixStack, mouseX, mouseY, partialTicks);
         matrixStack.m_85836_();
         // Everything from here to the pop is in dialog-local space offset by bounds + 5. This is
         // why renderFooter and the tooltip convert the mouse by the same amount.
         matrixStack.m_85837_(this.bounds.x + 5, this.bounds.y + 5, 0.0);
         this.renderHeading(matrixStack, mouseX, mouseY, partialTicks);
         // Description bounds are reapplied every frame so they follow any change to the dialog
         // bounds.
         this.descriptionComponent.setBounds(this.getDescriptionsBounds());
         this.descriptionComponent.render(matrixStack, mouseX, mouseY, partialTicks);
         this.renderFooter(matrixStack, mouseX, mouseY, partialTicks);
         matrixStack.m_85849_();
      }
   }

   /**
    * Drawn in full-screen coordinates with the pose pushed to z 500 so it sits above the dialog. A
    * full-screen fill dims everything behind the centred panel.
    */
   public void renderConfirmationOverlay(PoseStack matrixStack, int mouseX, int mouseY) {
      Minecraft minecraft = Minecraft.m_91087_();
      int screenWidth = minecraft.m_91268_().m_85445_();
      int screenHeight = minecraft.m_91268_().m_85446_();
      matrixStack.m_85836_();
      matrixStack.m_85837_(0.0, 0.0, 500.0);
      RenderSystem.m_69478_();
      RenderSystem.m_69453_();
      m_93172_(matrixStack, 0, 0, screenWidth, screenHeight, -1442840576);
      // The panel is centred on the scaled window. On a 480×270 GUI this gives panelX 130 and
      // panelY 55.
      int panelX = (screenWidth - 220) / 2;
      int panelY = (screenHeight - 160) / 2;
      int borderColor = -2250240;
      int panelBg = -15066598;
      // The larger rectangle is drawn first, so the panel fill covering it leaves a 1-pixel
      // border.
      m_93172_(matrixStack, panelX - 1, panelY - 1, panelX + 220 + 1, panelY + 160 + 1, borderColor);
      m_93172_(matrixStack, panelX, panelY, panelX + 220, panelY + 160, panelBg);
      String title = "Begin Greed Trial";
      int titleWidth = minecraft.f_91062_.m_92895_(title);
      minecraft.f_91062_.m_92750_(matrixStack, title, panelX + (220 - titleWidth) / 2.0F, panelY + 10, 16768256);
      m_93172_(matrixStack, panelX + 10, panelY + 22, panelX + 220 - 10, panelY + 23, -11184811);
      List<String> warningLines = ModConfigs.GREED_TRIALS_SCREEN != null
         ? ModConfigs.GREED_TRIALS_SCREEN.getTrialWarningText()
         : List.of("Are you sure?");
      int textY = panelY + 30;

      // An empty warning line adds only a 5-pixel gap; a text line is centred and advances 10
      // pixels.
      for (String line : warningLines) {
         if (line.isEmpty()) {
            textY += 5;
         } else {
            int lineWidth = minecraft.f_91062_.m_92895_(line);
            minecraft.f_91062_.m_92750_(matrixStack, line, panelX + (220 - lineWidth) / 2.0F, textY, 13421772);
            textY += 10;
         }
      }

      // Buttons sit 12 pixels above the panel bottom, 90 wide with a 10-pixel gap centred on the
      // panel's midline (110). With panelX 130, Confirm spans 145–235 and Cancel spans 245–335.
      // The hover tests use the same half-open ranges as mouseClicked.
      int buttonsY = panelY + 160 - 20 - 12;
      int gap = 10;
      int confirmX = panelX + 110 - 90 - gap / 2;
      int cancelX = panelX + 110 + gap / 2;
      boolean confirmHovered = mouseX >= confirmX && mouseX < confirmX + 90 && mouseY >= buttonsY && mouseY < buttonsY + 20;
      boolean cancelHovered = mouseX >= cancelX && mouseX < cancelX + 90 && mouseY >= buttonsY && mouseY < buttonsY + 20;
      m_93172_(
         matrixStack, confirmX, buttonsY, confirmX + 90, buttonsY + 20, confirmHovered ? -2250240 : -11184811
      );
      m_93172_(
         matrixStack, confirmX + 1, buttonsY + 1, confirmX + 90 - 1, buttonsY + 20 - 1, confirmHovered ? -12767744 : -14013910
      );
      m_93172_(matrixStack, cancelX, buttonsY, cancelX + 90, buttonsY + 20, cancelHovered ? -7829368 : -12303292);
      m_93172_(
         matrixStack, cancelX + 1, buttonsY + 1, cancelX + 90 - 1, buttonsY + 20 - 1, cancelHovered ? -13421773 : -14540254
      );
      String confirmText = "Confirm";
      String cancelText = "Cancel";
      minecraft.f_91062_.m_92750_(
         matrixStack,
         confirmText,
         confirmX + (90 - minecraft.f_91062_.m_92895_(confirmText)) / 2.0F,
         buttonsY + 6,
         confirmHovered ? 16768256 : 14737632
      );
      minecraft.f_91062_.m_92750_(
         matrixStack,
         cancelText,
         cancelX + (90 - minecraft.f_91062_.m_92895_(cancelText)) / 2.0F,
         buttonsY + 6,
         cancelHovered ? 16777215 : 10066329
      );
      matrixStack.m_85849_();
   }

   /**
    * The trial view shows "Greed Trial" and the tier. The node view shows the node name, falling
    * back to its id when it has no name, plus an Unlocked, Available or Locked status.
    */
   private void renderHeading(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
      RenderSystem.m_157427_(GameRenderer::m_172817_);
      RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
      RenderSystem.m_157456_(0, ScreenTextures.UI_RESOURCE);
      String nodeName;
      String subText;
      int nameColor;
      int subColor;
      if (this.selectedNode == null) {
         nodeName = "Greed Trial";
         subText = "Tier: " + ClientGreedTreeData.getGreedTier();
         nameColor = 16775367;
         subColor = 12895428;
      } else {
         boolean isUnlocked = ClientGreedTreeData.isNodeUnlocked(this.selectedNodeId);
         nodeName = this.selectedNode.getName() != null ? this.selectedNode.getName() : this.selectedNodeId;
         nameColor = isUnlocked ? 16775367 : 16777215;
         if (isUnlocked) {
            subText = "Unlocked";
            subColor = 16775367;
         } else if (this.isNodeAvailable(this.selectedNodeId, this.selectedNode, ModConfigs.GREED_NODES.getNodes())) {
            subText = "Available";
            subColor = 12895428;
         } else {
            subText = "Locked";
            subColor = 12895428;
         }
      }

      int contentHeight = 44;
      int spacing = 2;
      UIHelper.renderContainerBorder(
         this, matrixStack, this.getHeadingBounds(), 14, contentHeight, spacing, spacing, spacing, spacing, -7631989
      );
      // With a gap of -10 the text starts 22 pixels past the icon origin. The text area is the
      // heading width minus 32.
      int gap = -10;
      matrixStack.m_85836_();
      matrixStack.m_85837_(10.0, 0.0, 0.0);
      if (this.selectedNode == null) {
         RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
         ScreenTextures.TAB_ICON_GREED.blit(matrixStack, 0, 11, 0, 16, 16);
      } else {
         SkillStyle style = ModConfigs.GREED_GUI != null ? ModConfigs.GREED_GUI.getStyles().get(this.selectedNodeId) : null;
         if (style != null && style.icon != null) {
            boolean isUnlocked = ClientGreedTreeData.isNodeUnlocked(this.selectedNodeId);
            RenderSystem.m_157456_(0, style.icon);
            // Locked node icons are drawn at 0.4 alpha. The shader colour is reset right after so
            // later draws are not tinted.
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, isUnlocked ? 1.0F : 0.4F);
            GuiComponent.m_93133_(matrixStack, 0, 11, 0.0F, 0.0F, 16, 16, 16, 16);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
         }
      }

      int textOffsetX = 32 + gap;
      int textAreaWidth = this.getHeadingBounds().width - textOffsetX - 10;
      Minecraft mc = Minecraft.m_91087_();
      MutableComponent nameComponent = new TextComponent(nodeName)
         .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(nameColor)));
      int nameWidth = mc.f_91062_.m_92852_(nameComponent);
      matrixStack.m_85836_();
      matrixStack.m_85837_(textOffsetX, 13.0, 0.0);
      // The name only scrolls when it is wider than the text area. This also guarantees overflow
      // is at least 1, so scrollDuration is never zero.
      if (nameWidth > textAreaWidth) {
         // Names too wide for the heading scroll back and forth inside a scissor clip, pausing at each end
         int screenTextX = this.bounds.x + 5 + 10 + textOffsetX;
         int screenTextY = this.bounds.y + 5 + 13;
         double scale = mc.m_91268_().m_85449_();
         int scissorX = (int)(screenTextX * scale);
         int scissorY = (int)((mc.m_91268_().m_85446_() - screenTextY - 10) * scale);
         int scissorW = (int)(textAreaWidth * scale);
         int scissorH = (int)(10.0 * scale);
         // Adding partialTicks to the scheduler tick makes the slide move smoothly between ticks.
         float tick = ClientScheduler.INSTANCE.getTick() + partialTicks;
         int overflow = nameWidth - textAreaWidth;
         float scrollDuration = overflow / 0.8F;
         // Example: a name 130 pixels wide in a 100-pixel area has overflow 30, a scroll of 37.5
         // ticks and a 135-tick cycle. At phase 50 the offset is -30 × (20 / 37.5) = -16. From
         // 67.5 to 97.5 it holds at -30, then it slides back to 0.
         float totalCycle = 30.0F + scrollDuration + 30.0F + scrollDuration;
         float phase = tick % totalCycle;
         float scrollOffset;
         if (phase < 30.0F) {
            scrollOffset = 0.0F;
         } else if (phase < 30.0F + scrollDuration) {
            scrollOffset = -overflow * ((phase - 30.0F) / scrollDuration);
         } else if (phase < 60.0F + scrollDuration) {
            scrollOffset = -overflow;
         } else {
            scrollOffset = -overflow * (1.0F - (phase - 60.0F - scrollDuration) / scrollDuration);
         }

         RenderSystem.m_69488_(scissorX, scissorY, scissorW, scissorH);
         mc.f_91062_.m_92763_(matrixStack, nameComponent, scrollOffset, 0.0F, -1052689);
         RenderSystem.m_69471_();
      } else {
         FontHelper.drawTextComponent(matrixStack, nameComponent, false);
      }

      // The status line sits 10 pixels below the name. The two pops undo this method's two pushes.
      matrixStack.m_85837_(0.0, 10.0, 0.0);
      FontHelper.drawTextComponent(matrixStack, new TextComponent(subText).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(subColor))), false);
      matrixStack.m_85849_();
      matrixStack.m_85849_();
   }

   private void renderFooter(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
      // Converts the mouse into the dialog-local space set up by render, matching the footer's
      // draw coordinates.
      int containerX = mouseX - this.bounds.x - 5;
      int containerY = mouseY - this.bounds.y - 5;
      if (this.selectedNode == null) {
         int buttonX = 5;
         // The trial button is drawn at local (5, height - 40). In screen space that is (bounds.x
         // + 10, bounds.y + height - 35), which is exactly the area isRebirthButtonArea tests.
         int buttonY = this.bounds.height - 40;
         int buttonWidth = this.bounds.width - 20;
         this.renderRebirthButton(matrixStack, buttonX, buttonY, buttonWidth, containerX, containerY, partialTicks);
      } else if (this.learnButton != null) {
         this.learnButton.m_6305_(matrixStack, containerX, containerY, partialTicks);
      }
   }

   /**
    * Returns false when the greed config is not loaded. Otherwise it compares current reputation
    * with the threshold for the current tier, and an equal value counts as enough.
    */
   private boolean hasEnoughReputation() {
      if (ModConfigs.GREED == null) {
         return false;
      }
      int greedTier = ClientGreedTreeData.getGreedTier();
      int reputation = ClientGreedTreeData.getGreedReputation();
      int requiredReputation = ModConfigs.GREED.getReputationThreshold(greedTier);
      return reputation >= requiredReputation;
   }

   private void renderRebirthButton(PoseStack matrixStack, int buttonX, int buttonY, int buttonWidth, int containerMouseX, int containerMouseY, float partialTicks) {
      boolean heraldDefeated = ClientGreedData.isCompletedHerald();
      int greedTier = ClientGreedTreeData.getGreedTier();
      boolean reputationMet = this.hasEnoughReputation();
      // The trial needs both the herald flag and enough reputation. mouseClicked evaluates the
      // same condition again at click time.
      boolean canRebirth = heraldDefeated && reputationMet;
      int buttonHeight = 20;
      boolean hovered = containerMouseX >= buttonX && containerMouseX < buttonX + buttonWidth && containerMouseY >= buttonY && containerMouseY < buttonY + buttonHeight;
      NineSlice.TextureRegion buttonTexture;
      // A disabled state takes priority over hover, so an unavailable button never shows the hover
      // texture.
      if (!canRebirth) {
         buttonTexture = ScreenTextures.BUTTON_EMPTY_PURPLE_DISABLED;
      } else if (hovered) {
         buttonTexture = ScreenTextures.BUTTON_EMPTY_PURPLE_HOVER;
      } else {
         buttonTexture = ScreenTextures.BUTTON_EMPTY_PURPLE;
      }

      buttonTexture.blit(matrixStack, buttonX, buttonY, 0, buttonWidth, buttonHeight);
      Minecraft minecraft = Minecraft.m_91087_();
      String buttonText = "Take Trials";
      int textWidth = minecraft.f_91062_.m_92895_(buttonText);
      int textColor = canRebirth ? 16777215 : 11184810;
      // Text is centred vertically assuming an 8-pixel glyph height: (20 - 8) / 2 = 6.
      minecraft.f_91062_.m_92750_(matrixStack, buttonText, buttonX + (buttonWidth - textWidth) / 2.0F, buttonY + (buttonHeight - 8) / 2.0F, textColor);
      // The requirement tooltip is shown only while the button is unavailable and hovered.
      if (!canRebirth && hovered) {
         this.renderRebirthTooltip(matrixStack, containerMouseX, containerMouseY, greedTier, heraldDefeated, reputationMet);
      }
   }

   /**
    * The herald line is added only below tier 1, and the reputation line only when the threshold
    * is above 0. The reset notice is always last. For example, at tier 1 with 40 reputation
    * against a threshold of 100, the output is "✘ Reputation 40/100" in the failure color,
    * followed by the notice.
    */
   private List<MutableComponent> buildRebirthRequirementLines(int greedTier, boolean heraldDefeated, boolean reputationMet) {
      List<MutableComponent> lines = new ArrayList<>();
      if (greedTier < 1) {
         MutableComponent heraldLine = new TextComponent(heraldDefeated ? "✔ " : "✘ ").m_7220_(new TextComponent("Defeat Herald"));
         heraldLine.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(heraldDefeated ? 5635925 : 16733525)));
         lines.add(heraldLine);
      }

      int requiredReputation = ModConfigs.GREED != null ? ModConfigs.GREED.getReputationThreshold(ClientGreedTreeData.getGreedTier()) : 0;
      int currentReputation = ClientGreedTreeData.getGreedReputation();
      if (requiredReputation > 0) {
         MutableComponent reputationLine = new TextComponent(reputationMet ? "✔ " : "✘ ")
            .m_7220_(new TextComponent("Reputation " + currentReputation + "/" + requiredReputation));
         reputationLine.m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(reputationMet ? 5635925 : 16733525)));
         lines.add(reputationLine);
      }

      lines.add(new TextComponent("By taking the trials, you will reset your Greed Reputation").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(11184810))));
      return lines;
   }

   /**
    * The pose is shifted back by bounds + 5 and the same amount is added to the mouse. Together
    * these undo render's translation, so the tooltip is placed in screen coordinates. Nothing is
    * drawn while minecraft.f_91080_ is null.
    */
   private void renderRebirthTooltip(PoseStack matrixStack, int mouseX, int mouseY, int greedTier, boolean heraldDefeated, boolean reputationMet) {
      List<MutableComponent> lines = this.buildRebirthRequirementLines(greedTier, heraldDefeated, reputationMet);
      Minecraft minecraft = Minecraft.m_91087_();
      if (minecraft.f_91080_ != null) {
         int screenMouseX = mouseX + this.bounds.x + 5;
         int screenMouseY = mouseY + this.bounds.y + 5;
         matrixStack.m_85836_();
         matrixStack.m_85837_(-(this.bounds.x + 5), -(this.bounds.y + 5), 0.0);
         minecraft.f_91080_.m_96597_(matrixStack, new ArrayList<>(lines), screenMouseX, screenMouseY);
         matrixStack.m_85849_();
      }
   }

   public boolean isShowingConfirmation() {
      return this.showingConfirmation;
   }

   public void dismissConfirmation() {
      this.showingConfirmation = false;
   }

   /**
    * Carries no data.
    */
   private void executeRebirth() {
      ModNetwork.sendToServer(new ServerboundRebirthMessage());
   }

   /**
    * Tests in screen coordinates, not dialog-local ones. It is always false in the node view or
    * before bounds are set.
    */
   public boolean isRebirthButtonArea(double mouseX, double mouseY) {
      if (this.bounds != null && this.selectedNode == null) {
         int buttonWidth = this.bounds.width - 20;
         int buttonX = this.bounds.x + 10;
         int buttonY = this.bounds.y + this.bounds.height - 35;
         return mouseX >= buttonX && mouseX < buttonX + buttonWidth && mouseY >= buttonY && mouseY < buttonY + 20;
      } else {
         return false;
      }
   }

   @Override
   public boolean mouseClicked(double screenX, double screenY, int button) {
      // While the overlay is open, every left click is consumed. Confirm closes it and sends the
      // trial request, Cancel only closes it, and a click anywhere else keeps it open without
      // passing through. Clicks with other buttons skip this branch and go to super.
      if (button == 0 && this.showingConfirmation) {
         Minecraft minecraft = Minecraft.m_91087_();
         int screenWidth = minecraft.m_91268_().m_85445_();
         int screenHeight = minecraft.m_91268_().m_85446_();
         int panelX = (screenWidth - 220) / 2;
         int panelY = (screenHeight - 160) / 2;
         int buttonsY = panelY + 160 - 20 - 12;
         int gap = 10;
         int confirmX = panelX + 110 - 90 - gap / 2;
         int cancelX = panelX + 110 + gap / 2;
         if (screenX >= confirmX && screenX < confirmX + 90 && screenY >= buttonsY && screenY < buttonsY + 20) {
            this.showingConfirmation = false;
            this.executeRebirth();
            return true;
         } else {
            if (screenX >= cancelX && screenX < cancelX + 90 && screenY >= buttonsY && screenY < buttonsY + 20) {
               this.showingConfirmation = false;
            }

            return true;
         }
      } else if (button == 0 && this.selectedNode == null && this.bounds != null) {
         // Requirements are checked again at click time, so clicking an unavailable trial button
         // falls through to super instead of opening the overlay.
         boolean canRebirth = ClientGreedData.isCompletedHerald() && this.hasEnoughReputation();
         if (canRebirth && this.isRebirthButtonArea(screenX, screenY)) {
            this.showingConfirmation = true;
            return true;
         } else {
            return super.mouseClicked(screenX, screenY, button);
         }
      } else {
         return super.mouseClicked(screenX, screenY, button);
      }
   }

   /**
    * Never consumes a release.
    */
   public boolean mouseReleased(double screenX, double screenY, int button) {
      return false;
   }

   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
      return super.mouseScrolled(mouseX, mouseY, delta);
   }
}
