/*
 * Client-side screen for the forge container that draws a 176 by 250 window with side tabs, a
 * title, an ember counter and a player inventory grid. It then hands the body drawing, slot
 * overlays, clicks and tooltips to one of three tab objects, chosen by the tab field. Each tab
 * object is built with this screen and reaches the shared canvas, input, effects, tooltips and
 * click-twice helper through the package-level accessors. A tab switch updates the local field and
 * the container, then sends a message to the server. While the container's m_142621_ stack is not
 * empty, the switch is refused with a shake. The ember counter pops whenever its value changes,
 * and forgeFlash starts a brief tinted overlay that drawOverSlots fades out.
 */
package selnenor.vault.client.gui.screen.block.ascensionforge;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasSideTabs;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundAscensionForgeActionMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class AscensionForgeScreen extends CanvasContainerScreen<AscensionForgeContainer> {
   static final int WINDOW_WIDTH = 176;
   static final int WINDOW_HEIGHT = 250;
   static final int TITLE_RGB = 4144959;
   static final int ON_WINDOW_DIM_RGB = 5592405;
   static final int ON_WINDOW_MID_RGB = 9211020;
   static final int WHITE_RGB = 16777215;
   static final int GRAY_RGB = 11184810;
   static final int DARK_GRAY_RGB = 5592405;
   static final int RED_RGB = 16733525;
   static final int GREEN_RGB = 5635925;
   static final int ARTIFACT_RGB = 16767744;
   static final int SOUL_LIGHT_RGB = 12713983;
   static final int SOUL_RGB = 7535612;
   static final int SOUL_DEEP_RGB = 1699570;
   static final int EMBER_LIGHT_RGB = 16770976;
   static final int EMBER_RGB = 16757575;
   static final int EMBER_DEEP_RGB = 16742943;
   static final int EMBER_DARK_RGB = 14238746;
   /**
    * These repeat the SOUL_LIGHT, SOUL and SOUL_DEEP values in that order, and EMBER_COLORS
    * repeats the EMBER_LIGHT, EMBER and EMBER_DEEP values. They are separate literals, so changing
    * a named constant leaves the arrays as they were.
    */
   static final int[] SOUL_COLORS = new int[]{12713983, 7535612, 1699570};
   static final int[] EMBER_COLORS = new int[]{16770976, 16757575, 16742943};
   private static final int MIN_WINDOW_TOP = 4;
   private static final int TITLE_X = 8;
   private static final int TITLE_Y = 6;
   private static final int EMBER_ICON_X = 152;
   private static final int EMBER_ICON_Y = 3;
   private static final float EMBER_COUNT_POP = 0.3F;
   private static final int INVENTORY_LABEL_Y = 158;
   private static final float FORGE_FLASH_ALPHA = 0.25F;
   private static final int FORGE_FLASH_HEIGHT = 140;
   private static final ItemStack EMBER_ICON = new ItemStack(ModItems.EMBER);
   private static final ItemStack VAULT_GOLD_ICON = new ItemStack(ModBlocks.VAULT_GOLD);
   private final OptionsWidgets widgets;
   private final CanvasClickTwice clickTwice;
   private final AscensionForgeChallengeTab challengeTab;
   private final AscensionForgeArtifactsTab artifactsTab;
   private final AscensionForgeTransmogsTab transmogsTab;
   /**
    * Starts on CHALLENGE and changes only in clickTab. The container and server are told about
    * each change at the same time.
    */
   private AscensionForgeContainer.Tab tab = AscensionForgeContainer.Tab.CHALLENGE;
   /**
    * The value -1 marks that no count has been drawn yet, so the first real count is stored
    * without a pulse.
    */
   private int shownEmbers = -1;

   public AscensionForgeScreen(AscensionForgeContainer container, Inventory inventory, Component title) {
      super(container, inventory, title, 176, 250);
      this.widgets = new OptionsWidgets(this.canvas, this.input);
      this.clickTwice = new CanvasClickTwice(this.input, "forge");
      this.challengeTab = new AscensionForgeChallengeTab(this);
      this.artifactsTab = new AscensionForgeArtifactsTab(this);
      this.transmogsTab = new AscensionForgeTransmogsTab(this);
   }

   protected int fitWidth() {
      return 232;
   }

   protected int fitHeight() {
      return 254;
   }

   /**
    * The window position is computed from the literals 176 and 250, not from WINDOW_WIDTH and
    * WINDOW_HEIGHT. The horizontal offset is centered, and the vertical one is centered but never
    * below 4. For example, with f_96543_ 400 and f_96544_ 240, f_97735_ becomes (400-176)/2 = 112
    * and f_97736_ becomes max(4, -5) = 4.
    */
   protected void m_7856_() {
      super.m_7856_();
      this.f_97735_ = (this.f_96543_ - 176) / 2;
      this.f_97736_ = Math.max(4, (this.f_96544_ - 250) / 2);
   }

   OptionsCanvas canvas() {
      return this.canvas;
   }

   OptionsInput input() {
      return this.input;
   }

   OptionsWidgets widgets() {
      return this.widgets;
   }

   GreedScreenEffects effects() {
      return this.effects;
   }

   GreedHoverTooltips hoverTooltips() {
      return this.hoverTooltips;
   }

   CanvasClickTwice clickTwice() {
      return this.clickTwice;
   }

   AscensionForgeContainer forge() {
      return this.f_97732_;
   }

   ItemStack emberIcon() {
      return EMBER_ICON;
   }

   ItemStack vaultGoldIcon() {
      return VAULT_GOLD_ICON;
   }

   protected void drawWindow(long now) {
      // Called at the start of every window draw, before any tab draws its own click targets.
      this.clickTwice.disarmWhenLeft();
      this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0.0F, 0.0F, 176.0F, 250.0F);
      this.drawTabs(now);
      this.canvas.text("Ascension Forge", 8.0F, 6.0F, 4144959, false);
      this.drawEmberCounter();
      this.drawInventory();
      // Only the active tab's body is drawn. The frame, tabs, title, counter and inventory grid
      // are drawn for every tab.
      switch (this.tab) {
         case CHALLENGE:
            this.challengeTab.draw(now);
            break;
         case ARTIFACTS:
            this.artifactsTab.draw(now);
            break;
         case TRANSMOGS:
            this.transmogsTab.draw(now);
      }
   }

   protected void drawOverSlots(long now) {
      if (this.tab == AscensionForgeContainer.Tab.CHALLENGE) {
         this.challengeTab.drawOverSlots(now);
      }

      // The flash started by forgeFlash is read back under the same "forgeflash" id with a 380 ms
      // duration, and nothing is drawn once it reaches zero. The fill alpha is scaled by
      // FORGE_FLASH_ALPHA (0.25), so a full flash draws at a quarter opacity in the soul light
      // color.
      float forgeFlash = this.effects.flashAmount("forgeflash", now, 380L);
      if (forgeFlash > 0.0F) {
         this.canvas.fill(3.0F, 3.0F, 170.0F, 140.0F, 12713983, forgeFlash * 0.25F);
      }
   }

   void forgeFlash() {
      this.effects.flash("forgeflash", this.input.now());
   }

   private void drawTabs(long now) {
      List<CanvasSideTabs.Tab> tabs = new ArrayList();
      AscensionForgeContainer.Tab[] allTabs = AscensionForgeContainer.Tab.values();
      int tabCount = allTabs.length;

      for(int i = 0; i < tabCount; ++i) {
         AscensionForgeContainer.Tab each = allTabs[i];
         // Icon and description are chosen by ordinal, so they must follow the enum order
         // CHALLENGE, ARTIFACTS, TRANSMOGS. The transmogs tab shows the ember item as its icon.
         ItemStack icon = switch(each.ordinal()) {
         case 0 -> this.challengeTab.tabIcon();
         case 1 -> this.artifactsTab.tabIcon();
         case 2 -> EMBER_ICON;
         default -> throw new IncompatibleClassChangeError();
         };
         String name = tabName(each);
         String description = switch(each.ordinal()) {
         case 0 -> "Turn a clean crystal into a challenge";
         case 1 -> "Forge the artifacts you are missing with embers";
         case 2 -> "Forge transmogs and your Ascension rank";
         default -> throw new IncompatibleClassChangeError();
         };
         // The lambdas capture this pass's icon, name and description, so each tab keeps its own
         // values.
         tabs.add(new CanvasSideTabs.Tab(each.name(), true, (canvas, x, y) -> {
            canvas.item(icon, x, y, 16.0F);
         }, () -> {
            return List.of(new TextComponent(name), colored(description, 11184810));
         }));
      }

      CanvasSideTabs.draw(this.canvas, this.input, this.effects, tabs, this.tab.ordinal(), (index) -> {
         // The clicked index is mapped back through values(), which relies on the list having been
         // built in enum order.
         this.clickTab(AscensionForgeContainer.Tab.values()[index]);
      }, now);
   }

   private static String tabName(AscensionForgeContainer.Tab tab) {
      return switch(tab.ordinal()) {
      case 0 -> "Challenge";
      case 1 -> "Artifacts";
      case 2 -> "Transmogs";
      default -> throw new IncompatibleClassChangeError();
      };
   }

   private void clickTab(AscensionForgeContainer.Tab clicked) {
      if (clicked != this.tab) {
         // A switch is refused while the container's m_142621_ stack is not empty. The only
         // feedback is a shake on that tab's hit id.
         if (!this.f_97732_.m_142621_().m_41619_()) {
            this.effects.shake(CanvasSideTabs.hitId(clicked.name()), this.input.now());
         } else {
            this.tab = clicked;
            this.clickTwice.disarm();
            // onShown is called with the current time on every switch, whichever tab is chosen.
            this.transmogsTab.onShown(this.input.now());
            this.f_97732_.showTab(clicked);
            ModNetwork.sendToServer(ServerboundAscensionForgeActionMessage.showTab(clicked));
         }
      }
   }

   private void drawEmberCounter() {
      int embers = this.f_97732_.getEmbers();
      if (embers != this.shownEmbers) {
         // Only a change after the first draw pulses. A changed count then plays a 300 ms pop read
         // back under the "embers" pulse id.
         if (this.shownEmbers >= 0) {
            this.input.pulse("embers");
         }

         this.shownEmbers = embers;
      }

      this.canvas.item(EMBER_ICON, 152.0F, 3.0F, 16.0F);
      // When the player's m_7500_ is true, the label shows "∞" in place of the number.
      String label = this.f_97732_.getPlayer().m_7500_() ? "∞" : String.valueOf(embers);
      float popProgress = this.input.pulseProgress("embers", 300L);
      // A negative pulse progress means no pulse is active, and the scale stays at 1. This repeats
      // the formula in pop with an amount of 0.3.
      float scale = popProgress >= 0.0F ? 1.0F + 0.3F * Mth.m_14031_(popProgress * 3.1415927F) : 1.0F;
      float right = 149.0F;
      PoseStack pose = this.canvas.pose();
      pose.m_85836_();
      // The translation moves the origin to the text's center so the scale grows around it, which
      // keeps the label's right edge at x 149. For a 12-pixel-wide label, the origin lands at x
      // 143.
      pose.m_85837_((double)(right - this.canvas.textWidth(label) / 2.0F), 11.0, 0.0);
      pose.m_85841_(scale, scale, 1.0F);
      this.canvas.textCentered(label, 0.0F, -4.0F, 4144959, false);
      pose.m_85849_();
      // The hit box starts one pixel left of the text and reaches 20 pixels past its width, so it
      // covers both the number and the icon at x 152 to 168. For a 12-pixel label, it spans x 136
      // to 168.
      this.input.hit(this.canvas, "embercount", 148 - this.canvas.textWidth(label), 3.0F, this.canvas.textWidth(label) + 20, 16.0F).tooltip(() -> {
         return List.of(EMBER_ICON.m_41786_(), colored("Inventory, backpacks and coin pouches together", 11184810));
      });
   }

   private void drawInventory() {
      this.canvas.text("Inventory", 8.0F, 158.0F, 4144959, false);

      int column;
      // Three rows of nine slot backgrounds sit at y 168, 186 and 204, 18 pixels apart, and
      // columns run from x 7 to 151.
      for(int row = 0; row < 3; ++row) {
         for(column = 0; column < 9; ++column) {
            this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 7 + column * 18, 168 + row * 18);
         }
      }

      // The hotbar row is drawn at y 226, 4 pixels below the last main row, which ends at 222.
      for(column = 0; column < 9; ++column) {
         this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, (float)(7 + column * 18), 226.0F);
      }

   }

   static MutableComponent colored(String text, int rgb) {
      return (new TextComponent(text)).m_130948_(Style.f_131099_.m_178520_(rgb));
   }

   void playDeny() {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12507_, 1.0F, 0.6F));
   }

   void takeForged(boolean shift) {
      Slot forged = this.f_97732_.getForgedSlot();
      // The forged item is taken only when the forged slot's m_6657_ is true and the container's
      // m_142621_ stack is empty. The call passes 37 as the slot id and button 0, and holding
      // shift turns the click into QUICK_MOVE.
      if (forged.m_6657_() && this.f_97732_.m_142621_().m_41619_()) {
         this.m_6597_(forged, 37, 0, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP);
      }
   }

   public boolean m_6375_(double mouseX, double mouseY, int button) {
      // Returning true consumes the click before the default container handling runs. The
      // challenge tab judges the hovered slot f_97734_, and the artifacts tab gets coordinates
      // relative to the window's top-left corner.
      if (this.tab == AscensionForgeContainer.Tab.CHALLENGE && this.challengeTab.refusesClick(this.f_97734_)) {
         return true;
      } else {
         return this.tab == AscensionForgeContainer.Tab.ARTIFACTS && this.artifactsTab.burnsOnClick(mouseX - (double)this.f_97735_, mouseY - (double)this.f_97736_) ? true : super.m_6375_(mouseX, mouseY, button);
      }
   }

   protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
      // While the container's m_142621_ stack is not empty, only the active tab's carried tooltip
      // can appear, and the default tooltips are skipped entirely. The transmogs tab returns an
      // empty list, so it shows nothing in that case.
      if (!this.f_97732_.m_142621_().m_41619_()) {
         List<Component> carriedTooltip = switch(this.tab.ordinal()) {
         case 0 -> this.challengeTab.carriedTooltip(this.f_97734_);
         case 1 -> this.artifactsTab.carriedTooltip(mouseX - this.f_97735_, mouseY - this.f_97736_);
         case 2 -> List.of();
         default -> throw new IncompatibleClassChangeError();
         };
         if (!carriedTooltip.isEmpty()) {
            this.m_96597_(poseStack, carriedTooltip, mouseX, mouseY);
         }

      } else {
         // With nothing held, an empty-slot tooltip on the challenge tab takes priority. The
         // default tooltips run only when that list is empty or another tab is active.
         if (this.tab == AscensionForgeContainer.Tab.CHALLENGE) {
            List<Component> emptySlotTooltip = this.challengeTab.emptySlotTooltip(this.f_97734_);
            if (!emptySlotTooltip.isEmpty()) {
               this.m_96597_(poseStack, emptySlotTooltip, mouseX, mouseY);
               return;
            }
         }

         super.renderTooltips(poseStack, mouseX, mouseY);
      }
   }

   /**
    * A negative progress yields exactly 1, meaning no pulse. Otherwise the result is 1 plus the
    * amount times Mth.m_14031_ of progress times pi.
    */
   static float pop(float progress, float amount) {
      return progress >= 0.0F ? 1.0F + amount * Mth.m_14031_(progress * 3.1415927F) : 1.0F;
   }

   static float easeOut(float progress) {
      // The progress is bounded to the range 0 to 1 with Mth.m_14036_ before easing, so
      // out-of-range timers still give the curve's end values.
      return Easing.EASE_OUT_CUBIC.calc(Mth.m_14036_(progress, 0.0F, 1.0F));
   }
}
