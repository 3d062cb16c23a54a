/*
 * Builds an elixir vault for the host's player, adds an ore task pouring 5 elixir, moves the
 * player into the vault world and places a generated ore block. It posts a block-break event, then
 * reads the pending-particle queue of the client's particle engine by reflection to check that
 * particles were queued. The finally block moves the player back to where they stood, marks the
 * vault world for deletion, runs an END-phase server tick and leaves the local player.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.objective.elixir.ElixirTask;
import selnenor.vault.core.vault.objective.elixir.OreElixirTask;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ElixirCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.lang.reflect.Field;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.BlockEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mining a vault ore for an elixir task bursts elixir orbs on the watching client. */
class ElixirOrbsTest {

    @Test
    void miningOreForElixirBurstsOrbsOnTheClient() throws ReflectiveOperationException {
        ClientKit.clientSetup();
        ClientKit.localPlayer();
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        // Empty crystal data with an elixir objective, so the vault's objectives include an
        // ElixirObjective.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new ElixirCrystalObjective()), player);
        // As a saved elixir vault holds it (its task types are registered as a vault's are read): each ore mined pours
        // 5 elixir.
        ElixirTask.REGISTRY.getClass();
        // Adds the task to the first ElixirObjective; orElseThrow fails the test if the objective
        // is missing.
        vault.get(Vault.OBJECTIVES).findFirst(ElixirObjective.class).orElseThrow().get(ElixirObjective.TASKS).add(new OreElixirTask(5));
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            Runner runner = new Runner();
            runner.set(Runner.ID, player.m_142081_());
            // The runner is added as a listener before the player enters and the vault first
            // ticks.
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            // Moves the player into the vault world at 0.5, 80, 0.5.
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            vault.tickServer(world);
            BlockPos pos = new BlockPos(2, 80, 2);
            // GENERATED is set true on the ore state, and the break event is posted for this same
            // state.
            BlockState ore = ModBlocks.ALEXANDRITE_ORE.m_49966_().m_61124_(VaultOreBlock.GENERATED, true);
            world.m_7731_(pos, ore, 3);
            // Count taken just before the break, so any rise comes from this event.
            int before = pendingParticles();
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(world, pos, ore, player));
            assertTrue(pendingParticles() > before, "the orbs burst on the client");
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            ClientKit.leaveLocalPlayer();
        }
    }

    /**
     * Reads the private particlesToAdd queue of the client's ParticleEngine by reflection; its
     * size is the number of particles queued but not yet added.
     */
    private static int pendingParticles() throws ReflectiveOperationException {
        Field field = ParticleEngine.class.getDeclaredField("particlesToAdd");
        field.setAccessible(true);
        return ((Queue<?>) field.get(Minecraft.m_91087_().f_91061_)).size();
    }
}
