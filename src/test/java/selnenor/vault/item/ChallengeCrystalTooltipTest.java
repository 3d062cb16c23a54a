package selnenor.vault.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.config.ChallengeCrystalConfig;
import selnenor.vault.item.crystal.VaultCrystalItem;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 8: a challenge crystal (as the Ascension Forge and /give make it) shows the challenge layout with its reward. */
class ChallengeCrystalTooltipTest {

    @Test
    void challengeCrystalShowsItsEmberReward() {
        TestHost.get();
        // The bundled config names no challenge; a bare one changes nothing but the challenge id and embers.
        ChallengeCrystalConfig.Entry bare = new ChallengeCrystalConfig.Entry("Bare", null, null, null, 0,
                null, null, null, null, null, null, null, null);
        ItemStack crystal = VaultCrystalItem.createChallenge("test_bare", bare, 7, 20);
        List<String> lines = crystal.m_41651_(TestHost.get().getPlayer(), TooltipFlag.Default.NORMAL).stream().map(Component::getString).toList();
        assertFalse(lines.isEmpty());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("Challenge Crystal")) && lines.contains("Reward: 7 Embers"), lines.toString());
    }
}
