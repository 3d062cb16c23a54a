/*
 * Two separate checks of the greed rules. The first builds a level-100 monolith vault for the
 * host's player, registers it, adds a runner carrying his id through the vault's listeners, and
 * reads the vault's tier back through GreedVaults. The second applies an attribute risk to a
 * joined player, lets him leave, ends the risk, and then inspects the tag the player writes of
 * himself. Each test undoes the state it changed.
 */
package selnenor.vault.greed;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.greed.risk.GreedRiskAttribute;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Greed tiers and risks: a runner at Greed Tier 2 joining a level-100 brazier vault sets the vault's Greed Tier to 2;
 * an attribute risk leaves nothing in the saved data of a runner who was away when it ended.
 */
class GreedTierJoinTest {

    @Test
    void aRunnersGreedTierBecomesTheVaultsTier() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());
        int tierBefore = greed.getGreedTier(player);
        int reputationBefore = greed.getGreedReputation(player);
        CrystalData crystal = CrystalData.empty().setObjective(new MonolithCrystalObjective());
        // The level is set on the crystal's properties before the vault is built from it.
        crystal.getProperties().setLevel(100);
        Vault vault = VaultFactory.create(Version.latest(), crystal, player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            // The tier is set after the vault exists and before the runner is added, so the join
            // sees tier 2.
            greed.setGreedTier(player, 2);
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            // Adding the runner through the vault's listeners is the step that must carry his tier
            // over to the vault.
            vault.get(Vault.LISTENERS).add(world, vault, runner);

            assertEquals(2, GreedVaults.greedTierOf(vault));
        } finally {
            greed.setGreedTier(player, tierBefore);
            greed.setGreedReputation(player, reputationBefore);
            // The world is only marked here; the end-phase server tick below is what lets
            // ServerVaults act on the mark.
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    @Test
    void anAttributeRiskRemovedWhileItsPlayerIsAwayIsNotKeptInHisSavedData() {
        ServerLevel level = TestHost.get().getServer().m_129783_();
        GreedRiskAttribute risk = new GreedRiskAttribute("Frail", 0xFF0000, Attributes.f_22276_.getRegistryName(), -4.0, AttributeModifier.Operation.ADDITION);
        // A random room id ties the risk to no existing vault.
        UUID room = UUID.randomUUID();
        // A freshly joined player rather than the host's shared one.
        ServerPlayer player = HostPlayers.join("risk_runner");
        risk.onApply(level, null, room);
        risk.onPlayerEnter(level, null, room, player);
        // The -4.0 addition brings the attribute to 16.0, so it stood at 20.0 before, provided no
        // other modifiers apply.
        assertEquals(16.0, player.m_21133_(Attributes.f_22276_));
        // He leaves before the risk ends; this is the away case the test is named for.
        HostPlayers.leave(player);

        risk.onRemove(level, null, room);

        CompoundTag saved = player.m_20240_(new CompoundTag()); // as he was saved on leaving
        // Reads the Attributes list with element type 10 (compound tags) and requires that its
        // text not mention the risk's name. The whole tag is used as the failure message.
        assertFalse(saved.m_128437_("Attributes", 10).toString().contains("Frail"), saved.toString());
    }
}
