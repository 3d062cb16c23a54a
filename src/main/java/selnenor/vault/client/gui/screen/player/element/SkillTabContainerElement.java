/*
 * Keeps a global, ordered list of player-screen tabs and builds the row of tab buttons from it.
 * The static block registers the built-in tabs first, each with an opener that sends its request
 * to the server. registerTab may add more after that, with ids kept unique. A tab's position in
 * the list is its index everywhere: the constructor's selectedIndex, openSkillTab, tabIndex and
 * tabIcons all agree because they read the same list in registration order.
 */
package selnenor.vault.client.gui.screen.player.element;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ElasticContainerElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundOpenAbilitiesMessage;
import selnenor.vault.network.message.ServerboundOpenExpertisesMessage;
import selnenor.vault.network.message.ServerboundOpenGreedMessage;
import selnenor.vault.network.message.ServerboundOpenPrestigePowersMessage;
import selnenor.vault.network.message.ServerboundOpenResearchesMessage;
import selnenor.vault.network.message.ServerboundOpenStatisticsMessage;
import selnenor.vault.network.message.ServerboundOpenTalentsMessage;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;

public class SkillTabContainerElement<E extends SkillTabContainerElement<E>> extends ElasticContainerElement<E> {
   public static final int TAB_STEP = 31;
   public static final int FIRST_TAB_X = -10;
   public static final int UNSELECTED_TAB_DROP = 4;
   public static final int ICON_X = 6;
   public static final int ICON_Y = 9;
   /**
    * A CopyOnWriteArrayList, so readers walk a snapshot while registerTab appends. Outside code
    * gets only the read-only view below.
    */
   private static final List<SkillTabContainerElement.Tab> TABS = new CopyOnWriteArrayList<>();
   private static final List<SkillTabContainerElement.Tab> TABS_VIEW = Collections.unmodifiableList(TABS);

   public SkillTabContainerElement(IPosition position, int selectedIndex) {
      super(Spatials.positionXYZ(position));
      // Takes one copy so the tab count and order can't shift while the buttons are built.
      List<SkillTabContainerElement.Tab> tabs = List.copyOf(TABS);

      for (int i = 0; i < tabs.size(); i++) {
         // Tabs sit 31 apart starting at -10, so tab 0 is at -10 and tab 2 at 52.
         int x = 31 * i + -10;
         boolean isSelected = selectedIndex == i;
         SkillTabContainerElement.Tab tab = tabs.get(i);
         this.addElement(new SkillTabContainerElement.SkillTabElement(Spatials.positionX(x), isSelected, tab.icon(), () -> {
            // Clicking the already selected tab does nothing. Any other tab runs its opener.
            if (!isSelected) {
               tab.opener().run();
            }
         }).tooltip(tab::title));
      }
   }

   /**
    * Synchronized so the duplicate check and the add happen together between concurrent
    * registrations. A repeated id throws IllegalArgumentException and leaves the list unchanged.
    */
   public static synchronized void registerTab(SkillTabContainerElement.Tab tab) {
      Objects.requireNonNull(tab, "A player screen tab can't be null");
      if (tabIndex(tab.id()) >= 0) {
         throw new IllegalArgumentException("A player screen tab with the id '" + tab.id() + "' is already registered");
      } else {
         TABS.add(tab);
      }
   }

   public static List<SkillTabContainerElement.Tab> tabs() {
      return TABS_VIEW;
   }

   /**
    * A linear search by id that returns -1 when no tab has that id.
    */
   public static int tabIndex(ResourceLocation id) {
      for (int index = 0; index < TABS.size(); index++) {
         if (TABS.get(index).id().equals(id)) {
            return index;
         }
      }

      return -1;
   }

   public static void openSkillTab(int index) {
      // An out-of-range index throws IllegalArgumentException instead of running an opener.
      if (index < 0 || index >= TABS.size()) {
         throw new IllegalArgumentException("No H screen tab at index " + index);
      } else {
         TABS.get(index).opener().run();
      }
   }

   public static TextureAtlasRegion[] tabIcons() {
      // The icons come back in registration order, so icon i belongs to tab index i.
      return TABS.stream().map(SkillTabContainerElement.Tab::icon).toArray(TextureAtlasRegion[]::new);
   }

   static {
      // The registration order here fixes the indices and left-to-right order of the built-in
      // tabs, with statistics at index 0.
      registerTab(
         new SkillTabContainerElement.Tab(
            VaultMod.id("statistics"),
            ScreenTextures.TAB_ICON_STATISTICS,
            new TranslatableComponent("screen.the_vault.statistics"),
            () -> ModNetwork.sendToServer(ServerboundOpenStatisticsMessage.INSTANCE)
         )
      );
      registerTab(
         new SkillTabContainerElement.Tab(
            VaultMod.id("abilities"),
            ScreenTextures.TAB_ICON_ABILITIES,
            new TextComponent("Abilities"),
            () -> ModNetwork.sendToServer(ServerboundOpenAbilitiesMessage.INSTANCE)
         )
      );
      registerTab(
         new SkillTabContainerElement.Tab(
            VaultMod.id("talents"),
            ScreenTextures.TAB_ICON_TALENTS,
            new TextComponent("Talents"),
            () -> ModNetwork.sendToServer(ServerboundOpenTalentsMessage.INSTANCE)
         )
      );
      registerTab(
         new SkillTabContainerElement.Tab(
            VaultMod.id("expertises"),
            ScreenTextures.TAB_ICON_EXPERTISES,
            new TextComponent("Expertise"),
            () -> ModNetwork.sendToServer(ServerboundOpenExpertisesMessage.INSTANCE)
         )
      );
      registerTab(
         new SkillTabContainerElement.Tab(
            VaultMod.id("researches"),
            ScreenTextures.TAB_ICON_RESEARCHES,
            new TextComponent("Researches"),
            () -> ModNetwork.sendToServer(ServerboundOpenResearchesMessage.INSTANCE)
         )
      );
      registerTab(
         new SkillTabContainerElement.Tab(
            VaultMod.id("prestige_powers"),
            ScreenTextures.TAB_ICON_PRESTIGE_POWERS,
            new TextComponent("Prestige Powers"),
            () -> ModNetwork.sendToServer(ServerboundOpenPrestigePowersMessage.INSTANCE)
         )
      );
      registerTab(
         new SkillTabContainerElement.Tab(
            VaultMod.id("greed"),
            ScreenTextures.TAB_ICON_GREED,
            new TextComponent("Greed"),
            () -> ModNetwork.sendToServer(ServerboundOpenGreedMessage.INSTANCE)
         )
      );
   }

   private static class SkillTabElement extends TabElement<SkillTabContainerElement.SkillTabElement> {
      private SkillTabElement(IPosition position, boolean selected, TextureAtlasRegion icon, Runnable onClick) {
         // The unselected background is drawn 4 lower than the selected one. The icon sits at (6,
         // 9) with z 1 so it draws above the background.
         super(
            position,
            selected
               ? new TextureAtlasElement(ScreenTextures.TAB_BACKGROUND_TOP_SELECTED)
               : new TextureAtlasElement(Spatials.positionY(4), ScreenTextures.TAB_BACKGROUND_TOP),
            new TextureAtlasElement(Spatials.positionXYZ(6, 9, 1), icon),
            onClick
         );
      }
   }

   public record Tab(ResourceLocation id, TextureAtlasRegion icon, Component title, Runnable opener) {
      /**
       * Every component must be non-null. A missing one throws NullPointerException with its
       * message before the tab can be registered.
       */
      public Tab {
         Objects.requireNonNull(id, "A player screen tab needs an id");
         Objects.requireNonNull(icon, "A player screen tab needs an icon");
         Objects.requireNonNull(title, "A player screen tab needs a title");
         Objects.requireNonNull(opener, "A player screen tab needs an opener");
      }
   }
}
