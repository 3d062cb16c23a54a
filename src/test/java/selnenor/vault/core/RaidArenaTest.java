/*
 * Builds a vault from the altar's crystal for one vault rock with its objective set to raid, adds
 * the player as a runner and ticks twice. After that, the raid must be in BREAK with a raid
 * controller proxy at a fixed offset from the player. Posting a right-click on that block and
 * running 200 ticks must then bring the raid to WAVE, with at least one raid-tagged entity within
 * 64 blocks. debugClearWave removes the wave before the finally block returns the player and marks
 * the world for deletion.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.raid.RaidPhase;
import selnenor.vault.core.vault.objective.raid.RaidVaultObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.RaidCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** An altar crystal sealed for a raid builds its arena: pedestals at the start room's centre, and a picked pact starts a wave of mobs. */
class RaidArenaTest {

    @Test
    void aRaidCrystalsVaultBuildsItsArenaAndItsWaveSpawns() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        CrystalData crystal = CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow());
        Vault vault = VaultFactory.create(Version.latest(), crystal.setObjective(new RaidCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // get(0) fails at once if the raid crystal objective added no RaidVaultObjective.
        RaidVaultObjective raid = vault.get(Vault.OBJECTIVES).getAll(RaidVaultObjective.class).get(0);
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            TestHost.get().tick();
            TestHost.get().tick();
            assertEquals(RaidPhase.BREAK, raid.getPhase());
            // The pedestal is looked for at +3 on x and -6 on z from wherever the player stands
            // after the two ticks. This check relies on the player having been placed in the arena
            // by then, since the player is never moved here.
            BlockPos pedestal = player.m_142538_().m_142082_(3, 0, -6);
            assertEquals(ModBlocks.RAID_CONTROLLER_PROXY, world.m_8055_(pedestal).m_60734_(), "no pact pedestal at the arena's centre");

            // The click is posted on the event bus, for the main hand, with a hit facing UP at the
            // pedestal.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pedestal,
                    new BlockHitResult(Vec3.m_82512_(pedestal), Direction.UP, pedestal, false)));
            // The 200 ticks must cover every phase between the pick and the wave, because the loop
            // never stops early.
            for (int i = 0; i < 200; i++) {
                TestHost.get().tick();
            }
            assertEquals(RaidPhase.WAVE, raid.getPhase());
            // Entities are matched by the raid_vault_mob tag anywhere within 64 blocks of the
            // pedestal, with no entity excluded.
            assertFalse(world.m_6249_(null, new AABB(pedestal).m_82400_(64), e -> e.m_19880_().contains("raid_vault_mob")).isEmpty(), "no raid mob spawned");
            // The wave is cleared only when both checks pass. A failed assertion skips this and
            // leaves cleanup to the finally block.
            raid.debugClearWave(world);
        } finally {
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
