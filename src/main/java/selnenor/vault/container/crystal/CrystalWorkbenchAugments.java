/*
 * Static helpers that decide whether a player may craft a theme-series augment and what a craft
 * costs and yields. isCraftableBy joins the research check to gate, which tests in order config
 * craftability, the player's discovery of the series and their vault level. Creative players skip
 * the research, discovery and level tests, but never the craftability test. When
 * ModConfigs.AUGMENT_STATION is null, nothing is craftable, a craft costs one augment piece and no
 * materials, and craftableSeries is empty.
 */
package selnenor.vault.container.crystal;

import selnenor.vault.client.gui.screen.block.discovery.ClientDiscoveredThemesData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.AugmentItem;
import selnenor.vault.research.StageManager;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.DiscoveredThemesData;
import selnenor.vault.world.theme.ThemeSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CrystalWorkbenchAugments
{
   /** The research that gates augment crafting. */
   public static final String RESEARCH_NAME = "Augment Crafting";

   public static final String LEGACY_RESEARCH_NAME = "Augment Station";

   private CrystalWorkbenchAugments() {
   }

   public static boolean hasResearch( Player player ) {
      // Creative players pass without the research. Everyone else needs RESEARCH_NAME marked as
      // researched in their own tree.
      return player.m_7500_() || StageManager.getResearchTree( player ).isResearched( RESEARCH_NAME );
   }

   /**
    * The series that can be crafted, in the order {@link ThemeSeries#all()} lists them.
    */
   public static List<ThemeSeries> craftableSeries() {
      List<ThemeSeries> series = new ArrayList<>();
      for( ThemeSeries entry : ThemeSeries.all() ) {
         // The config is checked inside the loop, so an unloaded config yields an empty list
         // rather than failing.
         if( ModConfigs.AUGMENT_STATION != null && ModConfigs.AUGMENT_STATION.isCraftable( entry.id() ) ) {
            series.add( entry );
         }
      }
      return series;
   }

   /**
    * The costs of every series, one after another.
    */
   public static List<ItemStack> everyCost() {
      List<ItemStack> costs = new ArrayList<>();
      for (ThemeSeries series : ThemeSeries.all()) {
         // Each series adds its own augment-piece stack followed by its materials. If there are
         // two series and each lists two materials, the result holds six stacks.
         costs.addAll( cost( series.id() ) );
      }
      return costs;
   }

   /** Materials for one augment, plus the augment piece itself. */
   public static List<ItemStack> cost( String seriesId ) {
      List<ItemStack> costs = new ArrayList<>();
      // The piece stack always comes first and is present even without a config, so index 0 of a
      // cost list is always the augment pieces.
      costs.add( new ItemStack( ModItems.AUGMENT_PIECE, augmentPieces( seriesId ) ) );
      if( ModConfigs.AUGMENT_STATION != null ) {
         costs.addAll( ModConfigs.AUGMENT_STATION.materialsForSeries( seriesId ) );
      }
      return costs;
   }

   /**
    * Augment pieces one craft spends; 1 when no config is loaded.
    */
   public static int augmentPieces( String seriesId ) {
      return ModConfigs.AUGMENT_STATION == null ? 1 : ModConfigs.AUGMENT_STATION.augmentPiecesForSeries( seriesId );
   }

   /**
    * The stack a craft yields.
    */
   public static ItemStack result( String seriesId ) {
      return AugmentItem.createSeries( seriesId );
   }

   /**
    * Whether a player has discovered a series; creative players always have. Server players
    * are checked against the world data, anyone else against the client's copy.
    */
   public static boolean hasWon( Player player, String seriesId ) {
      if( player.m_7500_() ) {
         return true;
      }
      if( player instanceof ServerPlayer serverPlayer ) {
         // On the server, the per-level discovery record is asked about this player's id.
         return DiscoveredThemesData.get( serverPlayer.m_183503_() ).hasDiscovered( serverPlayer.m_142081_(), seriesId );
      }
      return ClientDiscoveredThemesData.hasDiscovered( seriesId );
   }

   /** Why a series can or cannot be crafted. */
   public enum Gate {
      OPEN, NOT_CRAFTABLE, NOT_WON, LEVEL
   }

   /**
    * The gate for a series, checked in order: craftability, then the win, then the level.
    */
   public static Gate gate( Player player, String seriesId ) {
      Optional<ThemeSeries> series = ThemeSeries.byId( seriesId );
      // An unknown id or a missing config is reported as NOT_CRAFTABLE. This test must run first
      // because the level check below calls series.get().
      if( series.isEmpty() || ModConfigs.AUGMENT_STATION == null || !ModConfigs.AUGMENT_STATION.isCraftable( seriesId ) ) {
         return Gate.NOT_CRAFTABLE;
      }
      if( !hasWon( player, seriesId ) ) {
         return Gate.NOT_WON;
      }
      // Creative players skip the level test. For example, a series with minLevel 20 and a player
      // at vault level 15 gives LEVEL.
      if( !player.m_7500_() && SidedHelper.getVaultLevel( player ) < series.get().minLevel() ) {
         return Gate.LEVEL;
      }
      return Gate.OPEN;
   }

   public static boolean isCraftableBy( Player player, String seriesId ) {
      // Research is kept out of gate, so gate can still report a reason such as NOT_WON to a
      // player who lacks the research.
      return hasResearch( player ) && gate( player, seriesId ) == Gate.OPEN;
   }
}
