/*
 * Links the mod's menu types to the client screens that show them, in one pass during client
 * setup. Each line fills the entry of one menu type in the vanilla MenuScreens table with a screen
 * constructor, and the lines are grouped by purpose only. The table is keyed by menu type, so a
 * screen class may appear on several lines, as WardrobeScreen does, while each type should appear
 * on only one. A menu type with no line here gets no screen from this method.
 */
package selnenor.vault.init;

import selnenor.vault.client.gui.screen.CardDeckScreen;
import selnenor.vault.client.gui.screen.CoinPouchScreen;
import selnenor.vault.client.gui.screen.CompanionHomeScreen;
import selnenor.vault.client.gui.screen.CompanionIncubatorScreen;
import selnenor.vault.client.gui.screen.CompanionScreen;
import selnenor.vault.client.gui.screen.CompanionTerrariumScreen;
import selnenor.vault.client.gui.screen.TommyTradeScreen;
import selnenor.vault.client.gui.screen.block.BlackMarketScreen;
import selnenor.vault.client.gui.screen.block.AugmentStationScreen;
import selnenor.vault.client.gui.screen.block.DeckCraftingScreen;
import selnenor.vault.client.gui.screen.block.DragonPathNodeScreen;
import selnenor.vault.client.gui.screen.block.EtchingApplicationTableScreen;
import selnenor.vault.client.gui.screen.block.ImbuementAltarScreen;
import selnenor.vault.client.gui.screen.block.PersonalVaultCatalystScreen;
import selnenor.vault.client.gui.screen.block.PersonalVaultCraftingScreen;
import selnenor.vault.client.gui.screen.block.PersonalVaultScreen;
import selnenor.vault.client.gui.screen.block.PlayerCustomisationStationScreen;
import selnenor.vault.client.gui.screen.block.ReclamationAltarScreen;
import selnenor.vault.client.gui.screen.block.RelicCraftingTableScreen;
import selnenor.vault.client.gui.screen.block.RoyaleLootCrateScreen;
import selnenor.vault.client.gui.screen.block.RuneAltarScreen;
import selnenor.vault.client.gui.screen.block.SchematicTerminalScreen;
import selnenor.vault.client.gui.screen.block.SpiritExtractorScreen;
import selnenor.vault.client.gui.screen.block.ToolViseScreen;
import selnenor.vault.client.gui.screen.block.TransmogTableScreen;
import selnenor.vault.client.gui.screen.block.TreasureContainerScreen;
import selnenor.vault.client.gui.screen.block.TrinketForgeScreen;
import selnenor.vault.client.gui.screen.block.UnboxingStationScreen;
import selnenor.vault.client.gui.screen.block.UniqueWardrobeScreen;
import selnenor.vault.client.gui.screen.block.VaultEnchanterScreen;
import selnenor.vault.client.gui.screen.block.VaultSealerScreen;
import selnenor.vault.client.gui.screen.block.VaultStorageChestScreen;
import selnenor.vault.client.gui.screen.block.WardrobeScreen;
import selnenor.vault.client.gui.screen.block.alchemy.AlchemyArchiveScreen;
import selnenor.vault.client.gui.screen.block.alchemy.AlchemyStationScreen;
import selnenor.vault.client.gui.screen.block.artisan.ArtisanStationScreen;
import selnenor.vault.client.gui.screen.block.ascensionforge.AscensionForgeScreen;
import selnenor.vault.client.gui.screen.block.cardbinder.CardBinderScreen;
import selnenor.vault.client.gui.screen.block.cardforge.CardForgeScreen;
import selnenor.vault.client.gui.screen.block.crystal.CrystalWorkbenchScreen;
import selnenor.vault.client.gui.screen.block.forge.VaultForgeScreen;
import selnenor.vault.client.gui.screen.block.recycler.VaultDiffuserScreen;
import selnenor.vault.client.gui.screen.block.recycler.VaultRecyclerScreen;
import selnenor.vault.client.gui.screen.block.skillaltar.SkillAltarScreen;
import selnenor.vault.client.gui.screen.block.toolstation.ToolStationScreen;
import selnenor.vault.client.gui.screen.block.vaultstash.VaultStashScreen;
import selnenor.vault.client.gui.screen.greed.GreedTraderScreen;
import selnenor.vault.client.gui.screen.magnet.MagnetKeepListScreen;
import selnenor.vault.client.gui.screen.player.AbilitiesElementContainerScreen;
import selnenor.vault.client.gui.screen.player.ExpertisesElementContainerScreen;
import selnenor.vault.client.gui.screen.player.GreedElementContainerScreen;
import selnenor.vault.client.gui.screen.player.PrestigePowersElementContainerScreen;
import selnenor.vault.client.gui.screen.player.ResearchesElementContainerScreen;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreen;
import selnenor.vault.client.gui.screen.player.TalentsElementContainerScreen;
import selnenor.vault.client.gui.screen.void_stone.VoidCrucibleScreen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only class. Screen classes exist only on the client, so this registry must be loaded
 * only from client setup and never from common or server code.
 */
@OnlyIn(Dist.CLIENT)
public class ModScreens {
    /**
     * Pairs every menu type of the mod that has a screen with that screen's constructor. When the
     * server opens a menu, the client builds the menu from the menu type and then the screen from
     * the constructor stored here, passing the menu, the player's inventory and the title.
     * Screens opened directly on the client (not backed by a menu) do not belong here.
     */
    public static void register(FMLClientSetupEvent event) {
        // Crafting and upgrade stations.
        MenuScreens.m_96206_(ModContainers.VAULT_FORGE_CONTAINER, VaultForgeScreen::new);
        // Each constructor reference must accept the menu class that its type creates, plus the
        // inventory and title, and the call's generics turn a mismatch into a compile error. The
        // ModContainers constants are read as plain values, not through get(), so each must
        // already hold its menu type when client setup runs.
        MenuScreens.m_96206_(ModContainers.VAULT_ARTISAN_STATION_CONTAINER, ArtisanStationScreen::new);
        MenuScreens.m_96206_(ModContainers.ASCENSION_FORGE_CONTAINER, AscensionForgeScreen::new);
        MenuScreens.m_96206_(ModContainers.AUGMENT_STATION_CONTAINER, AugmentStationScreen::new);
        MenuScreens.m_96206_(ModContainers.DECK_CRAFTING_CONTAINER, DeckCraftingScreen::new);
        MenuScreens.m_96206_(ModContainers.DRAGON_PATH_NODE_CONTAINER, DragonPathNodeScreen::new);
        MenuScreens.m_96206_(ModContainers.ETCHING_APPLICATION_TABLE_CONTAINER, EtchingApplicationTableScreen::new);
        MenuScreens.m_96206_(ModContainers.IMBUEMENT_ALTAR_CONTAINER, ImbuementAltarScreen::new);
        MenuScreens.m_96206_(ModContainers.RECLAMATION_ALTAR_CONTAINER, ReclamationAltarScreen::new);
        MenuScreens.m_96206_(ModContainers.RELIC_CRAFTING_TABLE_CONTAINER, RelicCraftingTableScreen::new);
        MenuScreens.m_96206_(ModContainers.SCHEMATIC_TERMINAL_CONTAINER, SchematicTerminalScreen::new);
        MenuScreens.m_96206_(ModContainers.TRINKET_FORGE_CONTAINER, TrinketForgeScreen::new);
        MenuScreens.m_96206_(ModContainers.UNBOXING_STATION_CONTAINER, UnboxingStationScreen::new);
        MenuScreens.m_96206_(ModContainers.UNIQUE_WARDROBE_CONTAINER, UniqueWardrobeScreen::new);
        // WardrobeScreen is bound to both the gear and the hotbar wardrobe types, so one screen
        // class shows both menus. The menu it is handed is the only input that differs between
        // them.
        MenuScreens.m_96206_(ModContainers.WARDROBE_GEAR_CONTAINER, WardrobeScreen::new);
        // This second WardrobeScreen line fills the entry for a different type, so it does not
        // register any type twice.
        MenuScreens.m_96206_(ModContainers.WARDROBE_HOTBAR_CONTAINER, WardrobeScreen::new);
        MenuScreens.m_96206_(ModContainers.SPIRIT_EXTRACTOR_CONTAINER, SpiritExtractorScreen::new);
        MenuScreens.m_96206_(ModContainers.TOOL_VISE_CONTAINER, ToolViseScreen::new);
        MenuScreens.m_96206_(ModContainers.VAULT_ENCHANTER_CONTAINER, VaultEnchanterScreen::new);
        MenuScreens.m_96206_(ModContainers.VAULT_SEALER_CONTAINER, VaultSealerScreen::new);
        MenuScreens.m_96206_(ModContainers.PLAYER_CUSTOMISATION_STATION_CONTAINER, PlayerCustomisationStationScreen::new);
        MenuScreens.m_96206_(ModContainers.ALCHEMY_ARCHIVE_CONTAINER, AlchemyArchiveScreen::new);
        // ALCHEMY_TABLE_CONTAINER opens AlchemyStationScreen, so the constant and the class carry
        // different names.
        MenuScreens.m_96206_(ModContainers.ALCHEMY_TABLE_CONTAINER, AlchemyStationScreen::new);
        MenuScreens.m_96206_(ModContainers.TRANSMOG_TABLE_CONTAINER, TransmogTableScreen::new);
        // CRYSTAL_MODIFICATION_STATION_CONTAINER opens CrystalWorkbenchScreen; a search for one
        // name will not find the other.
        MenuScreens.m_96206_(ModContainers.CRYSTAL_MODIFICATION_STATION_CONTAINER, CrystalWorkbenchScreen::new);
        MenuScreens.m_96206_(ModContainers.TOOL_STATION_CONTAINER, ToolStationScreen::new);
        MenuScreens.m_96206_(ModContainers.SKILL_ALTAR_CONTAINER, SkillAltarScreen::new);
        MenuScreens.m_96206_(ModContainers.RUNE_ALTAR_CONTAINER, RuneAltarScreen::new);
        MenuScreens.m_96206_(ModContainers.CARD_FORGE_CONTAINER, CardForgeScreen::new);
        MenuScreens.m_96206_(ModContainers.VAULT_RECYCLER_CONTAINER, VaultRecyclerScreen::new);
        MenuScreens.m_96206_(ModContainers.VAULT_DIFFUSER_CONTAINER, VaultDiffuserScreen::new);
        // The void crucible has one screen class per menu, both nested in VoidCrucibleScreen.
        MenuScreens.m_96206_(ModContainers.VOID_CRUCIBLE_THEME_SELECT_CONTAINER, VoidCrucibleScreen.ThemeSelect::new);
        MenuScreens.m_96206_(ModContainers.VOID_CRUCIBLE_BLACKLIST_CONTAINER, VoidCrucibleScreen.Blacklist::new);
        // Companions.
        MenuScreens.m_96206_(ModContainers.COMPANION_TERRARIUM_CONTAINER, CompanionTerrariumScreen::new);
        // Each constructor reference builds a new screen every time its menu opens, and the table
        // keeps only the constructor, never a screen instance.
        MenuScreens.m_96206_(ModContainers.COMPANION_HOME_CONTAINER, CompanionHomeScreen::new);
        MenuScreens.m_96206_(ModContainers.COMPANION_CONTAINER, CompanionScreen::new);
        MenuScreens.m_96206_(ModContainers.COMPANION_INCUBATOR_CONTAINER, CompanionIncubatorScreen::new);
        // Storage.
        MenuScreens.m_96206_(ModContainers.VAULT_STORAGE_CHEST_CONTAINER, VaultStorageChestScreen::new);
        // The personal vault, its crafting view and its catalyst view are three separate menu
        // types, each resolved by its own line and screen class.
        MenuScreens.m_96206_(ModContainers.PERSONAL_VAULT_CONTAINER, PersonalVaultScreen::new);
        MenuScreens.m_96206_(ModContainers.PERSONAL_VAULT_CRAFTING_CONTAINER, PersonalVaultCraftingScreen::new);
        MenuScreens.m_96206_(ModContainers.PERSONAL_VAULT_CATALYST_CONTAINER, PersonalVaultCatalystScreen::new);
        MenuScreens.m_96206_(ModContainers.TREASURE_CONTAINER_CONTAINER, TreasureContainerScreen::new);
        MenuScreens.m_96206_(ModContainers.VAULT_STASH_CONTAINER, VaultStashScreen::new);
        MenuScreens.m_96206_(ModContainers.CARD_BINDER_CONTAINER, CardBinderScreen::new);
        // ROYALE_LOOT_CRATE lacks the _CONTAINER suffix the other constants carry, but m_96206_
        // takes only menu types, so it is one like the rest.
        MenuScreens.m_96206_(ModContainers.ROYALE_LOOT_CRATE, RoyaleLootCrateScreen::new);
        // These three screens sit outside the block screen package but are registered the same
        // way. Any screen opened through a server menu needs its line here, wherever its class
        // lives.
        MenuScreens.m_96206_(ModContainers.CARD_DECK_CONTAINER, CardDeckScreen::new);
        MenuScreens.m_96206_(ModContainers.COIN_POUCH_CONTAINER, CoinPouchScreen::new);
        MenuScreens.m_96206_(ModContainers.MAGNET_KEEP_LIST_CONTAINER, MagnetKeepListScreen::new);
        // Traders.
        MenuScreens.m_96206_(ModContainers.GREED_TRADER_CONTAINER, GreedTraderScreen::new);
        // ROYALE_DRAFT_CONTAINER opens TommyTradeScreen; the constant and the class are named
        // differently, so look this pair up by the constant.
        MenuScreens.m_96206_(ModContainers.ROYALE_DRAFT_CONTAINER, TommyTradeScreen::new);
        MenuScreens.m_96206_(ModContainers.BLACK_MARKET_CONTAINER, BlackMarketScreen::new);
        // Player tabs.
        MenuScreens.m_96206_(ModContainers.GREED_CONTAINER, GreedElementContainerScreen::new);
        MenuScreens.m_96206_(ModContainers.PRESTIGE_POWERS_TAB_CONTAINER, PrestigePowersElementContainerScreen::new);
        MenuScreens.m_96206_(ModContainers.ABILITIES_TAB_CONTAINER, AbilitiesElementContainerScreen::new);
        MenuScreens.m_96206_(ModContainers.STATISTICS_TAB_CONTAINER, StatisticsElementContainerScreen::new);
        MenuScreens.m_96206_(ModContainers.TALENTS_TAB_CONTAINER, TalentsElementContainerScreen::new);
        MenuScreens.m_96206_(ModContainers.EXPERTISES_TAB_CONTAINER, ExpertisesElementContainerScreen::new);
        // The order of the lines inside this method does not matter, since each call only fills
        // the entry for its own type.
        MenuScreens.m_96206_(ModContainers.RESEARCHES_TAB_CONTAINER, ResearchesElementContainerScreen::new);
    }
}
