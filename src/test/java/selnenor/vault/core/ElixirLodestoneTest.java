/*
 * Checks the lodestone in an elixir vault whose bar takes 10. A right-click on the lodestone
 * succeeds but does not finish the runner while the bar is short, and it finishes them once
 * ElixirObjective.CURRENT is set to 10. The vault is created and added to ServerVaults, the player
 * is listed as a runner and moved into the vault world, and a lodestone is placed near them. use
 * posts a RightClickBlock event and returns the event's cancellation result. The finally removes
 * the runner, returns the player and marks the world for deletion.
 */
package selnenor.vault.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.objective.LodestoneObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ElixirCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** In an elixir vault the lodestone answers a runner, and finishes them once the bar is full. */
class ElixirLodestoneTest {

    @Test
    void theLodestoneOfAnElixirVaultFinishesARunnerOnceTheBarIsFull() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        // 10 is the size of the bar here, which is the same number CURRENT is set to further down
        // to fill it.
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new ElixirCrystalObjective(10)), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            BlockPos pos = new BlockPos(2, 80, 2);
            world.m_7731_(pos, ModBlocks.LODESTONE.m_49966_(), 3);
            // The lodestone objective is found inside the vault, and its state is checked per
            // player through hasFinished with the player's uuid.
            LodestoneObjective lodestone = LodestoneObjective.find(vault).orElseThrow();

            assertEquals(InteractionResult.SUCCESS, use(player, pos));
            // Both clicks expect SUCCESS, so the lodestone answers even when it refuses to finish
            // the runner.
            assertFalse(lodestone.hasFinished(player.m_142081_()), "the bar is not full yet");

            // CURRENT is set directly, which fills the bar without doing any tasks.
            vault.get(Vault.OBJECTIVES).findFirst(ElixirObjective.class).orElseThrow().set(ElixirObjective.CURRENT, 10);
            assertEquals(InteractionResult.SUCCESS, use(player, pos));
            assertTrue(lodestone.hasFinished(player.m_142081_()));
        } finally {
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Builds a RightClickBlock event for the block's centre from the north face with the main hand
     * and posts it on the Forge bus. It returns the result a handler left on the event.
     */
    private static InteractionResult use(ServerPlayer player, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                pos, new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
        MinecraftForge.EVENT_BUS.post(event);
        return event.getCancellationResult();
    }
}
