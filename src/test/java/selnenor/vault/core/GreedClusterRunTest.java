/*
 * Drives greed rush cluster vaults through the Runs helper. Each scenario opens a run with a
 * two-value greed objective and an endless layout, then reads the objective's cluster plan from
 * the vault. Seals are bought by putting a greed barrier above the seal's FACE_MIN position and
 * posting a right-click for it. The chosen trial kind is set on the seal before the purchase, so
 * the bought cluster takes it over. The gamble case starts its clock by firing room discovery for
 * the cluster's region, then fills the greed bar. The boss case puts an event pillar at the trial
 * room's middle, uses it, and kills the boss. A separate block-level scenario ticks an event
 * pillar on its own through BlockTestKit.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.GreedEventPillarBlockEntity;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedCluster;
import selnenor.vault.core.vault.objective.greed.GreedClusterGeometry;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedEventGamble;
import selnenor.vault.core.vault.objective.greed.GreedEventReward;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.objective.greed.GreedTrial;
import selnenor.vault.core.vault.objective.greed.GreedTrialKind;
import selnenor.vault.entity.boss.rune.RuneFightBossEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.GreedRushCrystalObjective;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs "greed clusters" and "greed cluster events and trials": a greed rush crystal with an endless layout (and no
 * theme of its own: seal themes come from the default pool) runs as a cluster vault. A runner buys a cluster by
 * using its seal's barrier. A gamble the seal carried starts when the runner enters the cluster and is cleared once
 * the greed bar reaches the stake; a boss trial starts at the cluster's event pillar and is cleared by the kill.
 */
class GreedClusterRunTest {

    /**
     * Used only to map a cluster's rooms to region positions; middleOf uses the same 47-block room
     * size.
     */
    private static final GreedClusterGeometry GEOMETRY = new GreedClusterGeometry(1, 47, 47);

    /**
     * Touching the host first makes sure the server exists before the run is opened.
     */
    private static Runs open() {
        TestHost.get();
        return Runs.open(CrystalData.empty().setObjective(new GreedRushCrystalObjective(2))
                .setLayout(new ClassicInfiniteCrystalLayout(1)));
    }

    /** The runner uses a block in the vault as the game fires it (a right click, then BLOCK_USE). */
    private static void use(ServerPlayer player, BlockPos pos) {
        // The event is posted straight to the Forge bus, so only listeners on that bus see it; the
        // hit point is the block centre with a north face.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                pos, new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false)));
    }

    /** Gives the first start seal the event as its roll's outcome, then buys it through its barrier. */
    private static GreedSeal buyFirstSeal(Runs run, ServerPlayer player, GreedTrialKind event) {
        GreedClusterPlan plan = GreedRushObjective.findInVault(run.vault()).orElseThrow().getClusterPlan().orElseThrow();
        GreedSeal seal = plan.getSeals().get(0);
        // The trial is set before the run is joined and the barrier is used, so the purchase sees
        // this event and not the rolled one.
        seal.setTrial(new GreedTrial(event, false, GreedEventReward.legacyTrialCrates()));
        run.join(player);
        // The barrier goes one block above the seal's FACE_MIN position and is placed by the test
        // itself, so the use always hits a barrier whatever the generator put there.
        BlockPos barrier = seal.get(GreedSeal.FACE_MIN).m_7494_();
        run.world().m_7731_(barrier, ModBlocks.GREED_BARRIER.m_49966_(), 3);
        use(player, barrier);
        return seal;
    }

    private static BlockPos middleOf(RegionPos room) {
        // A region is 47 blocks wide and offset 23 is its middle; for example, region (1, 2) gives
        // block (70, 80, 117). The y of 80 is fixed.
        return new BlockPos(room.m_123341_() * 47 + 23, 80, room.m_123343_() * 47 + 23);
    }

    @Test
    void buyingASealAddsItsClusterAndItsGambleIsWonByFillingTheBar() {
        ServerPlayer player = HostPlayers.join("cluster_runner");
        try (Runs run = open()) {
            Vault vault = run.vault();
            GreedRushObjective greed = GreedRushObjective.findInVault(vault).orElseThrow();
            GreedClusterPlan plan = greed.getClusterPlan().orElseThrow();
            // Three open seals is the count the start cluster is expected to offer.
            assertEquals(3, plan.getOpenSeals().size(), "the start cluster offers its seals");
            // A copy is taken so the start seals can still be checked after buying changes the
            // plan's list.
            List<GreedSeal> startSeals = List.copyOf(plan.getSeals());

            GreedSeal seal = buyFirstSeal(run, player, GreedTrialKind.GAMBLE);

            assertEquals(1, plan.getClusters().size());
            assertEquals(GreedSeal.State.CHOSEN, seal.getState());
            // Buying one seal closes every other start seal, compared by identity.
            assertTrue(startSeals.stream().filter(s -> s != seal).allMatch(s -> s.getState() == GreedSeal.State.CLOSED));
            assertFalse(plan.getOpenSeals().isEmpty(), "the bought cluster offers seals of its own");
            GreedEventGamble gamble = seal.getEventGamble().orElseThrow();
            // Buying the seal only attaches the gamble; its clock is not running yet.
            assertFalse(gamble.isRunning());

            GreedCluster cluster = plan.getClusters().get(0);
            RegionPos room = GEOMETRY.regionOf(cluster.getShape().center());
            BlockPos middle = middleOf(room);
            player.m_8999_(run.world(), middle.m_123341_(), middle.m_123342_(), middle.m_123343_(), 0, 0);
            // Room discovery is fired directly with the cluster's region. The player is teleported
            // there first so that the event's player is inside the room.
            CommonEvents.DISCOVER_ROOM_EVENT.invoke(vault, run.world(), player,
                    DiscoverVaultRoomEvent.Context.PLAYER_DISCOVERED, VaultMod.id("room"), room);
            assertTrue(gamble.isRunning(), "entering the cluster starts the gamble clock");

            // Progress of four times the gamble's stake is meant to fill the bar past the stake in
            // one step.
            greed.addProgressFromCommand(run.world(), vault, player, gamble.getGreed() * 4);
            // Two ticks give the objective time to see the filled bar and settle the trial.
            run.tick(2);
            assertTrue(cluster.isTrialCleared());
            assertTrue(seal.getEventGamble().isEmpty(), "a finished gamble is cleared off the seal");
        } finally {
            HostPlayers.leave(player);
        }
    }

    @Test
    void aBossTrialStartsAtTheEventPillarAndIsClearedByTheKill() {
        ServerPlayer player = HostPlayers.join("trial_runner");
        try (Runs run = open()) {
            buyFirstSeal(run, player, GreedTrialKind.GOLEM);
            GreedCluster cluster = GreedRushObjective.findInVault(run.vault()).orElseThrow()
                    .getClusterPlan().orElseThrow().getClusters().get(0);
            // The trial room is the cluster shape's room at getTrialRoomIndex; getAsInt throws if
            // the cluster has no trial room.
            RegionPos room = GEOMETRY.regionOf(cluster.getShape().rooms().get(cluster.getTrialRoomIndex().getAsInt()));
            BlockPos pillar = middleOf(room);
            run.world().m_7731_(pillar, ModBlocks.GREED_EVENT_PILLAR.m_49966_(), 3);
            // The player stands 2.5 blocks east of the pillar, centred on z, so the pillar's use
            // comes from beside it.
            player.m_8999_(run.world(), pillar.m_123341_() + 2.5, pillar.m_123342_(), pillar.m_123343_() + 0.5, 0, 0);

            use(player, pillar);

            // The boss is looked up by the UUID the cluster stored when the trial started.
            Entity boss = run.world().m_8791_(cluster.getTrialBoss().orElseThrow());
            assertInstanceOf(RuneFightBossEntity.class, boss);
            // The trial is still open while the boss is alive, so the clear below must come from
            // the kill.
            assertFalse(cluster.isTrialCleared());
            ((RuneFightBossEntity) boss).m_6667_(DamageSource.m_19344_(player));
            assertTrue(cluster.isTrialCleared());
        } finally {
            HostPlayers.leave(player);
        }
    }

    @Test
    void aStartedEventPillarTicksFromGeneratingToActive() {
        BlockTestKit kit = new BlockTestKit();
        try {
            BlockPos pos = kit.place(ModBlocks.GREED_EVENT_PILLAR.m_49966_());
            GreedEventPillarBlockEntity.markStarted(kit.level(), pos);
            // Using `<=` runs GENERATING_TICKS + 1 ticks, one more than the generating phase, so
            // the pillar has a tick in which to become ACTIVE.
            for (int i = 0; i <= ChallengeControllerBlockEntity.GENERATING_TICKS; i++) {
                kit.tick(pos);
            }
            assertEquals(ChallengeControllerBlockEntity.State.ACTIVE, ((GreedEventPillarBlockEntity) kit.tile(pos)).getState());
        } finally {
            // The kit is cleared in finally, so the placed pillar does not stay behind for other
            // tests.
            kit.clear();
        }
    }
}
