package selnenor.vault.fixes.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreen;
import selnenor.vault.container.StatisticsTabContainer;
import selnenor.vault.event.InputEvents;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModKeybinds;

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

/** Issue 30.6: a click at the centre of each tab of the player screen's strip opens that tab. */
class PlayerTabStripTest {

    @AfterEach
    void leave() {
        TestHost.get().getPlayer().m_6915_();
        ClientKit.closeScreen();
        ClientKit.leaveLocalPlayer();
    }

    @Test
    void eachTabOpensOnAClickAtItsCentre() {
        ClientKit.clientSetup();
        ClientKit.closeScreen();
        LocalPlayer local = ClientKit.localPlayer();
        ServerPlayer player = TestHost.get().getPlayer();
        KeyMapping.m_90835_(ModKeybinds.openAbilityTree.getKey());
        InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        StatisticsElementContainerScreen screen = ClientKit.open(new StatisticsElementContainerScreen(
                (StatisticsTabContainer) player.f_36096_, local.m_150109_(), new TextComponent("Statistics")));

        List<MenuType<?>> opened = new ArrayList<>();
        List<TabElement> tabs = ClientKit.elements(screen, TabElement.class);
        for (TabElement<?> tab : tabs.subList(1, tabs.size())) {
            ClientKit.click(screen, tab.x() + tab.width() / 2.0, tab.y() + tab.height() / 2.0);
            opened.add(player.f_36096_.m_6772_());
        }
        assertEquals(List.of(ModContainers.ABILITIES_TAB_CONTAINER, ModContainers.TALENTS_TAB_CONTAINER,
                ModContainers.EXPERTISES_TAB_CONTAINER, ModContainers.RESEARCHES_TAB_CONTAINER,
                ModContainers.PRESTIGE_POWERS_TAB_CONTAINER, ModContainers.GREED_CONTAINER), opened);
    }
}
