/*
 * Opens the statistics tab the way the game does: pressing the ability tree key and running the
 * client tick handler opens a menu on the server. The test then builds the client screen on the
 * server player's current menu. Tests click the centre of TabElements and read the server player's
 * menu type to see which tab opened. The second test follows the researches tab through to a
 * research button and checks the server's tree. Cleanup calls the server player's m_6915_, closes
 * the client screen and leaves the local player.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.spi.ISpatialElement;
import selnenor.vault.client.gui.screen.player.ResearchesElementContainerScreen;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreen;
import selnenor.vault.container.NBTElementContainer;
import selnenor.vault.container.StatisticsTabContainer;
import selnenor.vault.event.InputEvents;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.research.type.Research;
import selnenor.vault.world.data.PlayerResearchesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A click at the centre of each tab of the player screen's strip opens that tab. */
class PlayerTabStripTest {

    @AfterEach
    void leave() {
        TestHost.get().getPlayer().m_6915_();
        ClientKit.closeScreen();
        ClientKit.leaveLocalPlayer();
    }

    /** The statistics tab, opened with its key as in game: the server's menu and the client's screen on it. */
    private static StatisticsElementContainerScreen openStatistics(LocalPlayer local, ServerPlayer player) {
        // The key press plus one END tick opens the server menu; the cast below throws if that
        // menu is not a StatisticsTabContainer.
        KeyMapping.m_90835_(ModKeybinds.openAbilityTree.getKey());
        InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        return ClientKit.open(new StatisticsElementContainerScreen(
                (StatisticsTabContainer) player.f_36096_, local.m_150109_(), new TextComponent("Statistics")));
    }

    private static void clickCentre(net.minecraft.client.gui.screens.Screen screen, ISpatialElement element) {
        // The centre comes from the element's x, y, width and height. Halving as doubles means an
        // odd width such as 25 aims at 12.5, not 12.
        ClientKit.click(screen, element.x() + element.width() / 2.0, element.y() + element.height() / 2.0);
    }

    @Test
    void eachTabOpensOnAClickAtItsCentre() {
        ClientKit.clientSetup();
        ClientKit.closeScreen();
        LocalPlayer local = ClientKit.localPlayer();
        ServerPlayer player = TestHost.get().getPlayer();
        StatisticsElementContainerScreen screen = openStatistics(local, player);

        List<MenuType<?>> opened = new ArrayList<>();
        List<TabElement> tabs = ClientKit.elements(screen, TabElement.class);
        // Skips the first tab, statistics, which is already shown. Each click changes the server
        // player's menu, and its type is recorded.
        for (TabElement<?> tab : tabs.subList(1, tabs.size())) {
            clickCentre(screen, tab);
            opened.add(player.f_36096_.m_6772_());
        }
        // The remaining tabs in strip order. A click that missed would leave the previous type in
        // place, and the list would not match.
        assertEquals(List.of(ModContainers.ABILITIES_TAB_CONTAINER, ModContainers.TALENTS_TAB_CONTAINER,
                ModContainers.EXPERTISES_TAB_CONTAINER, ModContainers.RESEARCHES_TAB_CONTAINER,
                ModContainers.PRESTIGE_POWERS_TAB_CONTAINER, ModContainers.GREED_CONTAINER), opened);
    }

    /** The researches tab the strip opens researches the clicked row with the player's knowledge. */
    @Test
    void theResearchesTabResearchesAClickedRow() {
        ClientKit.clientSetup();
        ClientKit.closeScreen();
        LocalPlayer local = ClientKit.localPlayer();
        ServerPlayer player = TestHost.get().getPlayer();
        // The first research in config order. Refunding its cost first adds the points that buying
        // it will take.
        Research research = ModConfigs.RESEARCHES.getAll().get(0);
        PlayerVaultStatsData.get(player.m_183503_()).refundKnowledgePoints(player, research.getCost());
        PlayerResearchesData data = PlayerResearchesData.get(player.m_183503_());
        data.removeResearch(player, research); // also syncs the client, whose tree an earlier test may have left researched
        // The tree is fetched once here and read again after the click.
        ResearchTree researches = data.getResearches(player);
        try {
            StatisticsElementContainerScreen statistics = openStatistics(local, player);
            // Clicks the researches tab at TAB_INDEX in the statistics strip, then builds the
            // researches screen on the menu the server now has.
            clickCentre(statistics, ClientKit.elements(statistics, TabElement.class).get(ResearchesElementContainerScreen.TAB_INDEX));
            @SuppressWarnings("unchecked")
            ResearchesElementContainerScreen screen = ClientKit.open(new ResearchesElementContainerScreen(
                    (NBTElementContainer<ResearchTree>) player.f_36096_, local.m_150109_(), new TextComponent("Researches")));
            // The first NineSliceButtonElement on the researches screen is the row clicked; the
            // research is expected on the server's tree at once.
            clickCentre(screen, ClientKit.elements(screen, NineSliceButtonElement.class).get(0));
            assertTrue(researches.isResearched(research));
        } finally {
            // Runs even when the assertion fails, so later tests and runs find the research
            // removed again.
            data.removeResearch(player, research);
        }
    }
}
