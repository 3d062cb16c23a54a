package selnenor.vault.jobs3;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.crystal.CrystalWorkbenchScreen;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;

import io.netty.buffer.Unpooled;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 28 (crystal workbench): with a crystal on the bench the window shows its summary; picking the Objectives
 * tab tells the server's menu and lists the objective seals to craft.
 */
class CrystalWorkbenchScreenTest {

    @Test
    void objectivesTabFollowsOnTheServerAndListsTheSeals() {
        Screens.clientSetup();
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.CRYSTAL_WORKBENCH);
            kit.player().m_150109_().m_6836_(9, new ItemStack(ModItems.VAULT_CRYSTAL));
            kit.use(pos);
            CrystalWorkbenchContainer served = (CrystalWorkbenchContainer) kit.player().f_36096_;
            served.m_150399_(0, 0, ClickType.QUICK_MOVE, kit.player());
            LocalPlayer local = Screens.joinLocalPlayer();
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130064_(pos);
            buf.m_130068_(served.getStartTab());
            buf.writeBoolean(false);
            CrystalWorkbenchContainer menu = CrystalWorkbenchContainer.fromNetwork(served.f_38840_, local.m_150109_(), buf);
            local.f_36096_ = menu;
            for (int i = 0; i < served.f_38839_.size(); i++) { // the slot sync
                menu.m_38853_(i).m_5852_(served.m_38853_(i).m_7993_().m_41777_());
            }
            CrystalWorkbenchScreen screen = Screens.open(new CrystalWorkbenchScreen(menu, local.m_150109_(), new TextComponent("Crystal Workbench")));
            assertTrue(Screens.ids(screen).containsAll(java.util.List.of("summary:objective", "crystal:result")));
            assertNotEquals(CrystalWorkbenchTab.OBJECTIVES, served.getTab());

            Screens.click(screen, "tab:OBJECTIVES");

            assertEquals(CrystalWorkbenchTab.OBJECTIVES, served.getTab());
            assertTrue(Screens.ids(screen).contains("seal:the_vault:crystal_seal_scout"));
        } finally {
            kit.player().m_6915_();
            Screens.leave();
            kit.clear();
        }
    }
}
