/*
 * Runs a greed rush from an altar-made crystal through buying a brazier seal and lighting a
 * brazier. The test takes the first seal of the objective's cluster plan, forces its trial to the
 * brazier kind, adds a runner for the player, and moves the player near the seal so its tunnel and
 * greed barrier get built. Using the barrier buys the seal; the player then moves into the room of
 * the bought cluster that holds the first event brazier, waits for it to be placed, and uses it.
 * Cleanup removes the player, marks the world for deletion and runs one server tick so
 * ServerVaults can act on that mark.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The altar's greed crystal opens a cluster run whose start seals stand as greed barriers; buying a seal
 * with the brazier event places its braziers in the bought cluster, and lighting one starts its hold and first wave.
 */
class BrazierHoldWaveTest {

    /**
     * Used only to turn a seal spot into the direction its face points and a cluster room into its
     * region.
     */
    private static final GreedClusterGeometry GEOMETRY = new GreedClusterGeometry(1, 47, 47);

    @Test
    void buyingABrazierSealPlacesItsBraziersAndLightingOneSpawnsItsWave() {
        ServerPlayer player = HostPlayers.join("brazier_runner");
        // The altar output for a greed key is tied to the player's UUID; orElseThrow fails if the
        // altar gives nothing.
        ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.GREED_KEY), player.m_142081_()).orElseThrow();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.read(crystal), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            GreedSeal seal = GreedRushObjective.findInVault(vault).orElseThrow().getClusterPlan().orElseThrow().getSeals().get(0);
            // Forcing the brazier trial makes the purchase start the brazier event instead of
            // whatever trial the plan rolled.
            seal.setTrial(new GreedTrial(GreedTrialKind.BRAZIER, false, GreedEventReward.legacyTrialCrates()));
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            // The runner walks up to the seal, whose tunnel is built with its barrier.
            BlockPos min = seal.get(GreedSeal.FACE_MIN);
            BlockPos max = seal.get(GreedSeal.FACE_MAX);
            // The barrier is expected at the midpoint of the seal face on x and z at y 23; for a
            // face from 47 to 51 on x that is x 49.
            BlockPos barrier = new BlockPos((min.m_123341_() + max.m_123341_()) / 2, 23, (min.m_123343_() + max.m_123343_()) / 2);
            // The player stands two blocks out from the barrier, along the seal face's direction.
            BlockPos stand = barrier.m_5484_(GEOMETRY.sealFaceDirection(seal.getSpot()), 2);
            player.m_8999_(world, stand.m_123341_() + 0.5, 23, stand.m_123343_() + 0.5, 0, 0);
            // The barrier is only there once the tunnel is built, which happens over server ticks.
            tickUntil(() -> world.m_8055_(barrier).m_60713_(ModBlocks.GREED_BARRIER));

            use(player, barrier);

            // Using the barrier moves the seal to CHOSEN.
            assertEquals(GreedSeal.State.CHOSEN, seal.getState());
            // The first cluster of the plan is taken as the one the bought seal opens.
            GreedCluster cluster = GreedRushObjective.findInVault(vault).orElseThrow().getClusterPlan().orElseThrow().getClusters().get(0);
            GreedEventBrazier brazier = seal.getEventBraziers().orElseThrow().get(0);
            RegionPos room = GEOMETRY.regionOf(cluster.getShape().rooms().get(brazier.getRoomIndex()));
            // Regions are 47 blocks wide, so region x times 47 plus 23.5 is the centre of its
            // middle block; region 2 gives 117.5.
            player.m_8999_(world, room.m_123341_() * 47 + 23.5, 23, room.m_123343_() * 47 + 23.5, 0, 0);
            // The brazier is placed only after the player has been near its room for some ticks.
            tickUntil(brazier::isPlaced);
            BlockPos pos = brazier.getPos().orElseThrow();
            // The player stands 2.5 blocks east of the brazier block, within reach to use it.
            player.m_8999_(world, pos.m_123341_() + 2.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);

            use(player, pos);

            // Using the brazier puts its tile into the holding state.
            assertTrue(((MonolithTileEntity) world.m_7702_(pos)).isHolding());
            // The first wave is spawned mobs carrying the "the_vault_greed_event_mob" tag.
            assertFalse(world.m_143280_(EntityTypeTest.m_156916_(Mob.class), mob -> mob.m_19880_().contains("the_vault_greed_event_mob")).isEmpty());
        } finally {
            // Cleanup runs even on failure, with the player leaving before the world is marked for
            // deletion.
            HostPlayers.leave(player);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Runs up to 1200 host ticks and stops early once the condition holds; the final assert makes
     * a timeout fail the test instead of going on.
     */
    private static void tickUntil(java.util.function.BooleanSupplier done) {
        for (int tick = 0; tick < 1200 && !done.getAsBoolean(); tick++) {
            TestHost.get().tick();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The runner uses a block as the game fires it (a right click, then BLOCK_USE). */
    private static void use(ServerPlayer player, BlockPos pos) {
        // The hit is at the block's centre on its north face; the event goes straight to the Forge
        // bus.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                pos, new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false)));
    }
}
