package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.screen.block.crystal.CrystalWorkbenchScreen;
import selnenor.vault.container.CrystalWorkbenchContainer;
import selnenor.vault.container.crystal.CrystalWorkbenchAugments;
import selnenor.vault.container.crystal.CrystalWorkbenchTab;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.research.type.Research;
import selnenor.vault.world.data.PlayerResearchesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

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
 * tab tells the server's menu and lists the objective seals to craft. Once Augment Crafting is learnt, the augment
 * station opens on its Augments tab.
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
            CrystalWorkbenchScreen screen = openOnClient(pos, served);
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

    // The research screen's row (ResearchMessage) learns Augment Crafting with knowledge; the station then opens on Augments.
    @Test
    void theAugmentStationOpensOnAugmentsOnceAugmentCraftingIsLearnt() {
        Screens.clientSetup();
        BlockTestKit kit = new BlockTestKit();
        PlayerResearchesData researches = PlayerResearchesData.get(kit.player().m_183503_());
        try {
            PlayerVaultStatsData.get(kit.player().m_183503_()).refundKnowledgePoints(kit.player(), 1);
            researches.research(kit.player(), CrystalWorkbenchAugments.RESEARCH_NAME);
            BlockPos pos = kit.place(ModBlocks.AUGMENT_STATION);
            kit.use(pos);
            CrystalWorkbenchContainer served = (CrystalWorkbenchContainer) kit.player().f_36096_;
            openOnClient(pos, served);
            assertEquals(CrystalWorkbenchTab.AUGMENTS, served.getTab());
        } finally {
            kit.player().m_6915_();
            Screens.leave();
            researches.removeResearch(kit.player(), new Research(CrystalWorkbenchAugments.RESEARCH_NAME, 1));
            kit.clear();
        }
    }

    /** The client's copy of the served menu (as the open message builds it, with the slot sync) and its screen. */
    private static CrystalWorkbenchScreen openOnClient(BlockPos pos, CrystalWorkbenchContainer served) {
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
        return Screens.open(new CrystalWorkbenchScreen(menu, local.m_150109_(), new TextComponent("Crystal Workbench")));
    }
}
