/*
 * Makes a greed rush vault from the crystal that the vault altar gives for a vault rock, registers
 * the host player as a runner, and ticks the host while the player stays in the start room. The
 * vault clock must stay at zero while the player uses the first wager pillar. Moving the player
 * out then starts the clock and closes the wagers. Cleanup returns the player and marks the vault
 * world for deletion, then runs one end-of-tick pass of the registry.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedWager;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** In a Greed Rush vault the clock waits in the start room: the runner bets at a wager pillar, steps out, and the wagers close. */
class GreedRushLobbyTest {

    @Test
    void theRunnerWagersBeforeTheTimerStartsAndLeavingTheStartRoomClosesTheWagers() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        // The crystal comes from the altar recipe for the host player's id. It throws if the altar
        // gives no output for a vault rock.
        CrystalData crystal = CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow());
        // The altar crystal's objective is replaced with a greed rush objective before the vault
        // is built.
        Vault vault = VaultFactory.create(Version.latest(), crystal.setObjective(new GreedRushCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        GreedRushObjective greed = vault.get(Vault.OBJECTIVES).getAll(GreedRushObjective.class).get(0);
        TickClock clock = vault.get(Vault.CLOCK);
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            // One hundred ticks is long enough that a running clock would be above zero.
            for (int i = 0; i < 100; i++) TestHost.get().tick();
            assertEquals(0, clock.get(TickClock.LOGICAL_TIME), "the clock ran while the runner stood in the start room");
            GreedWager wager = greed.get(GreedRushObjective.WAGERS).get(0);
            // An empty-hand use on the top face of the first wager's pillar goes through the
            // player's interaction handler, not a posted event.
            player.f_8941_.m_7179_(player, world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(wager.getPillarPos()), Direction.UP, wager.getPillarPos(), false));
            assertTrue(wager.isPlaced(), "no wager before the timer starts");

            // Only x moves, to 60.5, which must be outside the start room; y and z stay the same.
            player.m_6021_(60.5, player.m_20186_(), player.m_20189_());
            // Five ticks let the vault notice that the runner has left and start the clock.
            for (int i = 0; i < 5; i++) TestHost.get().tick();
            assertTrue(clock.get(TickClock.LOGICAL_TIME) > 0, "stepping out of the start room did not start the timer");
            assertTrue(greed.has(GreedRushObjective.WAGERS_CLOSED));
        } finally {
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
