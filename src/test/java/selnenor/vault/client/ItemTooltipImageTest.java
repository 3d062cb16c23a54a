package selnenor.vault.client;

import selnenor.vault.init.ModItems;

import java.lang.reflect.Method;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

/**
 * Gui job 38/40: hovering a coin pouch in the inventory draws its tooltip with the pouch's contents image, which the
 * client setup registered a drawable component for.
 */
class ItemTooltipImageTest {

    private static Object clientSide(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    void hoveringACoinPouchDrawsItsTooltip() throws ReflectiveOperationException {
        clientSide("clientSetup", new Class<?>[0]);
        LocalPlayer player = (LocalPlayer) clientSide("joinLocalPlayer", new Class<?>[0]);
        try {
            player.m_150109_().m_6836_(0, new ItemStack(ModItems.COIN_POUCH));
            InventoryScreen screen = new InventoryScreen(player);
            clientSide("open", new Class<?>[]{net.minecraft.client.gui.screens.Screen.class}, screen);
            // The first hotbar slot sits at (8, 142) in the inventory window.
            int x = screen.getGuiLeft() + 8 + 8;
            int y = screen.getGuiTop() + 142 + 8;
            assertDoesNotThrow(() -> screen.m_6305_(new PoseStack(), x, y, 0.0F));
        } finally {
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            clientSide("closeScreen", new Class<?>[0]);
            clientSide("leaveLocalPlayer", new Class<?>[0]);
        }
    }
}
