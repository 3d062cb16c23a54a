/*
 * Checks that the shipped modifier registry backs three consumers. A temporal shard in the host
 * player's inventory must carry a vault modifier after one server tick. A vault modifier item
 * initialized with a time-seeded random must yield a modifier. No greed cluster modifier may be
 * missing from the registry or be of a kind other than frenzy, attribute or hunter.
 */
package selnenor.vault.config;

import selnenor.vault.TestHost;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.modifier.modifier.HunterModifier;
import selnenor.vault.core.vault.modifier.modifier.MobAttributeModifier;
import selnenor.vault.core.vault.modifier.modifier.MobFrenzyModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.VaultModifierItem;
import selnenor.vault.item.gear.TemporalShardItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped modifier registry holds what the temporal shard and the vault modifier item roll. */
class VaultModifierDefaultsTest {

    @Test
    void aCarriedTemporalShardRollsARegisteredModifier() {
        ServerPlayer player = TestHost.get().getPlayer();
        ItemStack shard = new ItemStack(ModItems.TEMPORAL_SHARD);
        // The shard is added without a modifier; the host tick below lets it roll one while
        // carried.
        player.m_150109_().m_36054_(shard);
        try {
            TestHost.get().tick();
            // The shard is looked up by item in the main inventory, and orElseThrow fails the test
            // if it is gone.
            ItemStack carried = player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ModItems.TEMPORAL_SHARD)).findFirst().orElseThrow();
            assertNotNull(TemporalShardItem.getVaultModifier(carried));
        } finally {
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void aModifierItemRollsARegisteredModifier() {
        ItemStack item = new ItemStack(ModItems.VAULT_MODIFIER);
        ((VaultModifierItem) ModItems.VAULT_MODIFIER).initialize(item, JavaRandom.ofNanoTime());
        assertTrue(VaultModifierItem.getModifierFromStack(item).isPresent());
    }

    @Test
    void everyGreedClusterModifierIsOneClustersApply() {
        // The return value is unused; the call only makes sure the host, with its configs and
        // registry, is running before they are read.
        TestHost.get();
        // Clusters act only on frenzy, attribute and hunter modifiers (GreedClusterVault); none of the shipped
        // cluster modifiers may be missing or of another kind.
        assertFalse(ModConfigs.GREED_CLUSTERS.hasUsableClusterModifier(id -> VaultModifierRegistry.getOpt(id)
                .filter(m -> m instanceof MobFrenzyModifier || m instanceof MobAttributeModifier || m instanceof HunterModifier)
                .isEmpty()));
    }
}
