package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.PrestigePowerSelectionScreen;
import selnenor.vault.container.StatisticsTabContainer;
import selnenor.vault.event.InputEvents;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.bottle.BottleItem;

import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Gui jobs 5 and 6: the keys bound to the statistics tab and to the prestige wheel open them when pressed in game
 * (a key click, then the client tick); the drink key drinks the worn potion.
 */
class WindowKeysTest {

    private static void clientSide(String name) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    private static void press(KeyMapping key) {
        KeyMapping.m_90835_(key.getKey());
        InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @AfterEach
    void leave() throws ReflectiveOperationException {
        TestHost.get().getPlayer().m_6915_();
        clientSide("closeScreen");
        clientSide("leaveLocalPlayer");
    }

    @Test
    void statisticsAndPrestigeWheelKeysOpenTheirWindows() throws ReflectiveOperationException {
        clientSide("clientSetup");
        clientSide("closeScreen");
        clientSide("joinLocalPlayer");
        ServerPlayer player = TestHost.get().getPlayer();

        press(ModKeybinds.openAbilityTree);
        assertInstanceOf(StatisticsTabContainer.class, player.f_36096_);
        // Its window is open on the client now; keys act only once it is closed.
        player.m_6915_();
        clientSide("closeScreen");

        press(ModKeybinds.prestigeActivationScreenKey);
        assertInstanceOf(PrestigePowerSelectionScreen.class, Minecraft.m_91087_().f_91080_);
    }

    // Items job 1: the drink key drinks a charge of the worn potion.
    @Test
    void drinkKeyDrinksTheWornPotion() throws ReflectiveOperationException {
        clientSide("clientSetup");
        clientSide("closeScreen");
        clientSide("joinLocalPlayer");
        ServerPlayer player = TestHost.get().getPlayer();
        IntegrationCurios.setCurioItemStack(player, BottleItem.create(), BottleItem.SLOT, 0);
        try {
            ItemStack worn = BottleItem.getSlotted(player);
            int full = BottleItem.getCharges(player, worn);
            player.m_21153_(4.0F);
            press(ModKeybinds.drinkPotion);
            assertEquals(full - 1, BottleItem.getCharges(player, worn));
        } finally {
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, BottleItem.SLOT, 0);
            player.m_36335_().m_41527_(ModItems.VAULT_POTION);
            player.m_21153_(player.m_21233_());
        }
    }
}
