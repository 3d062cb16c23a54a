package selnenor.vault.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedClusterGeometry;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.generator.GridCellFaces;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A bought seal's veil does not come back, neither on the start room's seal bought while it builds nor on a queue-built one the runner walks up to. */
class BoughtSealVeilStaysGoneTest {

    private static final GreedClusterGeometry GEOMETRY = new GreedClusterGeometry(1, 47, 47);

    private static List<BlockPos> veil(VirtualWorld world, GreedSeal seal) {
        return GridCellFaces.findMatching(world, GEOMETRY.sealCell(seal.getSpot()), GEOMETRY.sealFaceDirection(seal.getSpot()),
                state -> state.m_60713_(ModBlocks.GREED_BARRIER));
    }

    /** The runner walks up to the seal, buys it through the first barrier he sees, and 43 ticks later its face holds none. */
    private static void buyAsItsVeilShows(ServerPlayer player, VirtualWorld world, GreedSeal seal) {
        BlockPos face = new BlockPos(seal.getFace().m_162394_());
        BlockPos front = face.m_5484_(GEOMETRY.sealFaceDirection(seal.getSpot()), 3);
        player.m_8999_(world, front.m_123341_() + 0.5, front.m_123342_(), front.m_123343_() + 0.5, 0, 0);
        for (int tick = 0; tick < 400 && veil(world, seal).isEmpty(); tick++) {
            TestHost.get().tick();
        }
        BlockPos barrier = veil(world, seal).get(0);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, barrier,
                new BlockHitResult(Vec3.m_82512_(barrier), Direction.NORTH, barrier, false)));
        assertEquals(GreedSeal.State.CHOSEN, seal.getState());
        for (int tick = 0; tick < 43; tick++) {
            TestHost.get().tick();
        }
        assertEquals(0, veil(world, seal).size(), "barriers back on the bought seal's face");
    }

    @Test
    void theStartSealAndAQueueBuiltSealStayOpen() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("veil_buyer");
        player.m_20331_(true); // the vault's mobs would end his run before he buys
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new GreedRushCrystalObjective(2))
                .setLayout(new ClassicInfiniteCrystalLayout(1)), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        int[] builtAgain = {0};
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            GreedRushObjective greed = GreedRushObjective.findInVault(vault).orElseThrow();
            GreedClusterPlan plan = greed.getClusterPlan().orElseThrow();
            // The start room's free seal, bought while the build near the runner still places its chunks.
            buyAsItsVeilShows(player, world, plan.getOpenSeals().get(0));
            // The bought cluster's seal: its cell is built by the queue and must not be built again as the runner comes near.
            // Its price is paid from the bar's fill (a full bar pours into the next), so greed comes in until the bar holds it.
            GreedSeal next = plan.getOpenSeals().get(0);
            do {
                greed.addProgressFromCommand(world, vault, player, 100);
            } while (greed.getSharedBarProgress() < next.getCostAmount(greed.getSoloBarTarget(), player));
            RegionPos cell = GEOMETRY.sealCell(next.getSpot());
            for (int tick = 0; tick < 400 && plan.isPendingCell(cell.m_123341_(), cell.m_123343_()); tick++) {
                TestHost.get().tick();
            }
            CommonEvents.TEMPLATE_GENERATION.in(world).at(TemplateGenerationEvent.Phase.POST).register(builtAgain,
                    data -> builtAgain[0] += data.getRegion().equals(cell) ? 1 : 0);
            buyAsItsVeilShows(player, world, next);
            assertEquals(0, builtAgain[0], "chunks of the queue-built cell built again");
        } finally {
            CommonEvents.release(builtAgain);
            HostPlayers.leave(player);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
