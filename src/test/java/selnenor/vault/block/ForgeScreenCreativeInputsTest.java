/*
 * Reaches client-side helpers on ClientSide through reflection and builds a creative local player
 * beside the kit's server player. A relic crafting table is placed and used so the server opens a
 * container. A client container with the same id and the local inventory is then shown in a
 * RelicCraftingTableScreen. The test clicks the second tab and then the first recipe slot, and
 * expects the first button to be disabled. The finally block closes the server menu and the client
 * screen, leaves the local player and clears the kit.
 */
package selnenor.vault.block;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import selnenor.vault.client.gui.framework.element.ButtonElement;
import selnenor.vault.client.gui.framework.element.CraftingSelectorElement;
import selnenor.vault.client.gui.framework.element.SelectableFakeItemSlotElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.spi.ISpatialElement;
import selnenor.vault.client.gui.screen.block.RelicCraftingTableScreen;
import selnenor.vault.container.RelicCraftingTableContainer;
import selnenor.vault.init.ModBlocks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 22 / blocks job 20: VaultForgeRequestCraftMessage takes the materials from creative players too, so the
 * forge-recipe screen must not offer a craft to a creative player who lacks them (it used to treat creative as having
 * everything, and the server then refused the craft).
 */
class ForgeScreenCreativeInputsTest {

    /**
     * Looks up a declared static method by name and parameter types on ClientSide, opens it to
     * reflection and invokes it with a null target; lookup and call failures surface as
     * ReflectiveOperationException.
     */
    private static Object cs(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * Each click is followed by a draw, so the screen updates its elements before the next lookup.
     */
    private static void click(Screen screen, double x, double y) throws ReflectiveOperationException {
        cs("click", new Class<?>[]{Screen.class, double.class, double.class}, screen, x, y);
        cs("draw", new Class<?>[]{Screen.class}, screen);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> elements(Screen screen, Class<T> type) throws ReflectiveOperationException {
        return (List<T>) cs("elements", new Class<?>[]{Screen.class, Class.class}, screen, type);
    }

    @Test
    void aCreativePlayerWithoutMaterialsIsNotOfferedTheCraft() throws ReflectiveOperationException {
        cs("clientSetup", new Class<?>[0]);
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.RELIC_CRAFTING_TABLE);
            kit.use(pos);
            RelicCraftingTableContainer served = (RelicCraftingTableContainer) kit.player().f_36096_;
            LocalPlayer local = (LocalPlayer) cs("joinLocalPlayer", new Class<?>[0]);
            // A fresh PlayerInfo for the local player's profile; its game mode is set next.
            PlayerInfo info = new PlayerInfo(local.m_36316_());
            // The game mode is set by invoking the declared method by name through reflection.
            Method setMode = PlayerInfo.class.getDeclaredMethod("m_105317_", GameType.class);
            setMode.setAccessible(true);
            setMode.invoke(info, GameType.CREATIVE);
            // The new PlayerInfo is stored in the field AbstractClientPlayer reads, so the
            // creative check on the next line sees it.
            Field infoField = AbstractClientPlayer.class.getDeclaredField("playerInfo");
            infoField.setAccessible(true);
            infoField.set(local, info);
            // Confirms the local player now counts as creative before the screen is built.
            assertTrue(local.m_7500_());
            // Reuses the served container's id from f_38840_, so the client menu matches the one
            // the server opened.
            RelicCraftingTableContainer menu = new RelicCraftingTableContainer(served.f_38840_, kit.level(), pos, local.m_150109_());
            local.f_36096_ = menu;
            RelicCraftingTableScreen screen = new RelicCraftingTableScreen(menu, local.m_150109_(), new TextComponent("Relic Crafting Table"));
            cs("open", new Class<?>[]{Screen.class}, screen);

            ISpatialElement tab = elements(screen, TabElement.class).get(1);
            // Clicks the centre of the second tab: x plus half its width, y plus half its height.
            click(screen, tab.x() + tab.width() / 2.0, tab.y() + tab.height() / 2.0);
            CraftingSelectorElement<?> selector = elements(screen, CraftingSelectorElement.class).get(0);
            SelectableFakeItemSlotElement<?> first = selector.getSlotElements().get(0);
            // Clicks 9 units into the first slot, measured from the selector's origin plus the
            // slot's own position.
            click(screen, selector.x() + first.x() + 9.0, selector.y() + first.y() + 9.0);

            // The local player holds none of the inputs, so the craft button must stay disabled
            // even in creative.
            assertTrue(elements(screen, ButtonElement.class).get(0).isDisabled());
        } finally {
            kit.player().m_6915_();
            cs("closeScreen", new Class<?>[0]);
            cs("leaveLocalPlayer", new Class<?>[0]);
            kit.clear();
        }
    }
}
