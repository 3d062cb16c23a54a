package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The transmog discovery announcement names the look, then the gear it dresses. */
class TransmogDiscoveryNameTest {

    @Test
    void discoveringAnArmourLookAnnouncesItsName() {
        BlockTestKit kit = new BlockTestKit();
        TestHost.get().tick(); // unlocks an earlier test left pending go out first, not batched with this one
        try {
            ItemStack discovery = new ItemStack(ModItems.MODEL_DISCOVERY);
            discovery.m_41784_().m_128359_("modelId", "the_vault:gear/armor/jardoon_cheese/leggings");
            kit.hold(discovery);
            discovery.m_41682_(kit.level(), kit.player(), InteractionHand.MAIN_HAND);
            kit.captured(() -> { TestHost.get().tick(); return null; });
            assertTrue(kit.output().contains("has discovered the Jardoon's Cheese (Leggings) transmog!"), kit.output());
        } finally {
            kit.clear();
        }
    }
}
