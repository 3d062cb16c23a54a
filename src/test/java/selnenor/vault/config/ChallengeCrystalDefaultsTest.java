package selnenor.vault.config;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.container.AscensionForgeContainer;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped challenge crystal config gives the ascension forge a challenge to forge a clean crystal into. */
class ChallengeCrystalDefaultsTest {

    @Test
    void theAscensionForgeForgesAShippedChallenge() {
        BlockTestKit kit = new BlockTestKit();
        try {
            // No block opens the forge; its menu is built where a forge would stand, as its opener would.
            AscensionForgeContainer menu = new AscensionForgeContainer(40, kit.level(), kit.player().m_142538_(), kit.player().m_150109_());
            kit.player().f_36096_ = menu;
            menu.getCrystalSlot().m_5852_(new ItemStack(ModItems.VAULT_CRYSTAL));
            ItemStack forged = menu.getForgedSlot().m_7993_();
            assertTrue(forged.m_150930_(ModItems.VAULT_CRYSTAL));
            assertEquals("monolith", CrystalData.read(forged).getProperties().getChallengeId().orElseThrow());
        } finally {
            kit.player().m_6915_();
            kit.clear();
        }
    }
}
