/*
 * Tests the companion terrarium screen's theme tabs against a terrarium placed by the block test
 * kit. The server player opens the block, a client menu is built over the same level and position,
 * and a click on a theme tab other than the current theme must change the theme id read straight
 * from the server tile.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.screen.CompanionTerrariumScreen;
import selnenor.vault.container.CompanionTerrariumContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Gui job 36: the terrarium's theme tabs re-theme the placed terrarium on the server. */
class TerrariumThemeScreenTest {

    private BlockTestKit kit;

    @AfterEach
    void close() {
        ClientSide.player().m_6915_();
        ClientSide.closeScreen();
        ClientSide.leaveLocalPlayer();
        kit.clear();
    }

    @Test
    void themeTabChangesTheTerrariumsTheme() {
        ClientSide.clientSetup();
        kit = new BlockTestKit();
        BlockPos pos = kit.place(ModBlocks.COMPANION_TERRARIUM);
        CompanionTerrariumTileEntity tile = (CompanionTerrariumTileEntity) kit.tile(pos);
        kit.use(pos);
        // Confirms using the block opened a terrarium menu on the player before the client side is
        // built.
        assertTrue(ClientSide.player().f_36096_ instanceof CompanionTerrariumContainer);
        Inventory inventory = ClientSide.joinLocalPlayer().m_150109_();
        // The client sees the same tile as the server here (the level the block entity syncs to).
        CompanionTerrariumContainer menu = new CompanionTerrariumContainer(ClientSide.player().f_36096_.f_38840_, kit.level(), pos, inventory, 0);
        CompanionTerrariumScreen screen = ClientSide.open(new CompanionTerrariumScreen(menu, inventory, new TextComponent("Terrarium")));

        // Theme tabs are those drawn left of the window's left edge; tabs elsewhere are left out.
        List<TabElement> themeTabs = ClientSide.elements(screen, TabElement.class).stream()
                .filter(tab -> tab.x() < screen.getGuiLeft()).toList();
        List<ResourceLocation> themes = ModConfigs.COMPANION_TERRARIUM.getThemes().stream().map(t -> t.getId()).toList();
        // At most four theme tabs are shown: six configured themes expect 4 tabs, two themes
        // expect 2.
        assertEquals(Math.min(4, themes.size()), themeTabs.size());
        ResourceLocation start = tile.getThemeId();
        // Takes theme 0 unless it is the current one, else theme 1, so the clicked theme differs
        // from the start; this needs at least two themes.
        int other = themes.get(0).equals(start) ? 1 : 0;
        ClientSide.click(screen, themeTabs.get(other));
        assertEquals(themes.get(other), tile.getThemeId());
    }
}
