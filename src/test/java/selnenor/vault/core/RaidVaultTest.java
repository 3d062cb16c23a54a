/*
 * Drives a raid vault opened through VaultRuns from arrival to its first wave without running the
 * layout generator. It posts LAYOUT_TEMPLATE_GENERATION for the START piece so listeners can add
 * processors to fresh PlacementSettings. It then runs an objective placeholder at the centre and a
 * gate placeholder 20 blocks away through those settings. After the runner joins and is placed at
 * the centre, one tick must reach BREAK, a pedestal click must reach HORN at once, and 200 ticks
 * must reach WAVE with raid mobs nearby.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.raid.RaidPhase;
import selnenor.vault.core.vault.objective.raid.RaidVaultObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.processor.ProcessorContext;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.objective.RaidCrystalObjective;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Job 5: a raid vault, with the challenge actions the mod ships, goes from arrival through its first pick and
 * horn into the first wave and spawns that wave's mobs at its gate.
 */
class RaidVaultTest {

    @Test
    void theFirstWaveSpawnsItsMobs() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        BlockPos centre = new BlockPos(0, 80, 0);

        // The run is closed only after the inner finally block, so the listener is removed and the
        // player is returned before the run closes.
        try (VaultRuns.Run run = VaultRuns.open(new RaidCrystalObjective())) {
            Vault vault = run.vault();
            VirtualWorld world = run.world();
            RaidVaultObjective raid = vault.get(Vault.OBJECTIVES).getAll(RaidVaultObjective.class).get(0);

            // The arena's centre cell is generated: its objective and gate placeholders go through the
            // processors the raid adds, as the layout's template would put them.
            PlacementSettings settings = new PlacementSettings(new ProcessorContext(vault, JavaRandom.ofNanoTime()));
            // Listeners on this event may add processors to settings. The placeholders below see
            // those processors only because this call comes first.
            CommonEvents.LAYOUT_TEMPLATE_GENERATION.invoke(vault, null, RegionPos.ORIGIN, JavaRandom.ofNanoTime(), settings,
                    VaultLayout.PieceType.START, null);
            // The objective placeholder at the centre, and the gate one at +20 on x and +1 on y,
            // both pass through the processors before the runner arrives.
            placeholder(settings, PlaceholderBlock.Type.OBJECTIVE, centre);
            placeholder(settings, PlaceholderBlock.Type.GATE, centre.m_142082_(20, 1, 0));

            // The runner is added before the player is moved into the world, and both happen
            // before any tick.
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(world, centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5, 0, 0);
            try {
                TestHost.get().tick();
                assertEquals(RaidPhase.BREAK, raid.getPhase());

                // Picking the first pact card on its pedestal sounds the horn; the wave follows.
                BlockPos pedestal = centre.m_142082_(3, 0, 0);
                // The pedestal is +3 on x from the centre. The phase is checked straight after
                // posting, so the pick must move the raid to HORN within the event itself, without
                // a tick.
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pedestal,
                        new BlockHitResult(Vec3.m_82512_(pedestal), Direction.UP, pedestal, false)));
                assertEquals(RaidPhase.HORN, raid.getPhase());

                // There is no early exit, so the 200 ticks must cover both the horn and the start
                // of the wave.
                for (int i = 0; i < 200; i++) {
                    TestHost.get().tick();
                }
                assertEquals(RaidPhase.WAVE, raid.getPhase());
                // Mobs are found by their raid_vault_mob tag within 64 blocks of the centre, a
                // range that also reaches the gate 20 blocks away.
                List<Entity> mobs = world.m_6249_(null, new AABB(centre).m_82400_(64), e -> e.m_19880_().contains("raid_vault_mob"));
                assertFalse(mobs.isEmpty(), "no raid mob spawned");
                raid.debugClearWave(world);
            } finally {
                // The listener is looked up by the player's id, because the Runner added earlier
                // was not kept in a variable.
                vault.get(Vault.LISTENERS).remove(world, vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        }
    }

    /**
     * Builds a placeholder state of the given type with empty NBT at pos and runs it through the
     * settings' processors. The return value of process is ignored, so only the processors' side
     * effects matter here.
     */
    private static void placeholder(PlacementSettings settings, PlaceholderBlock.Type type, BlockPos pos) {
        settings.process(PartialTile.of(PartialBlockState.of(ModBlocks.PLACEHOLDER.m_49966_().m_61124_(PlaceholderBlock.TYPE, type)),
                PartialCompoundNbt.empty(), pos));
    }
}
