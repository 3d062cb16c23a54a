package selnenor.vault.block;

import selnenor.vault.client.gui.screen.block.ascensionforge.AscensionForgeScreen;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.DiscoveredArtifactsData;

import java.util.stream.IntStream;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 30 / blocks job 17 (ascension forge). Nothing in the tree opens this menu (the first commit has no forge
 * block, item, message or key for it), so the server's menu is built where a forge would stand, as its opener would.
 * On the Artifacts tab a missing artifact is forged with two clicks: the server charges the embers its state
 * priced, hands over the artifact and records it as discovered.
 */
class AscensionForgeScreenTest {

    @Test
    void forgingAMissingArtifactChargesEmbersAndDiscoversIt() {
        Screens.clientSetup();
        BlockTestKit kit = new BlockTestKit();
        ServerPlayer player = kit.player();
        DiscoveredArtifactsData artifacts = DiscoveredArtifactsData.get(player.f_8924_);
        int order = IntStream.rangeClosed(1, 25).filter(o -> !artifacts.hasDiscovered(player, o)).findFirst().orElseThrow();
        int price = ModConfigs.ASCENSION_FORGE.getArtifactPrice(artifacts.getDiscoveredArtifacts(player).size());
        try {
            ItemStack embers = new ItemStack(ModItems.EMBER, price + 5);
            player.m_150109_().m_6836_(9, embers.m_41777_());
            BlockPos pos = player.m_142538_();
            AscensionForgeContainer served = new AscensionForgeContainer(40, kit.level(), pos, player.m_150109_());
            player.f_36096_ = served;
            LocalPlayer local = Screens.joinLocalPlayer();
            local.m_150109_().m_6836_(9, embers.m_41777_());
            AscensionForgeContainer menu = new AscensionForgeContainer(served.f_38840_, kit.level(), pos, local.m_150109_());
            local.f_36096_ = menu;
            served.m_38946_(); // the server's first tick sends the forge state and the ember count
            AscensionForgeScreen screen = Screens.open(new AscensionForgeScreen(menu, local.m_150109_(), new TextComponent("Ascension Forge")));

            Screens.click(screen, "tab:ARTIFACTS");
            assertEquals(AscensionForgeContainer.Tab.ARTIFACTS, served.getShownTab());
            Screens.clickExactly(screen, "forge:art:" + order);
            assertEquals(price + 5, kit.count(ModItems.EMBER), "the first click only arms");
            Screens.clickExactly(screen, "forge:art:" + order);

            assertEquals(5, kit.count(ModItems.EMBER));
            assertEquals(1, kit.count(ModBlocks.VAULT_ARTIFACT.m_5456_()));
            assertTrue(IntStream.range(0, 36).mapToObj(i -> player.m_150109_().m_8020_(i))
                    .anyMatch(stack -> stack.m_150930_(ModBlocks.VAULT_ARTIFACT.m_5456_()) && VaultArtifactBlock.getArtifactOrder(stack) == order));
            assertTrue(artifacts.hasDiscovered(player, order));
        } finally {
            player.m_6915_();
            Screens.leave();
            kit.clear();
            artifacts.getDiscoveredArtifacts(player).remove(order);
        }
    }
}
