/*
 * Builds a raid vault from the altar crystal and skips straight to the Warlord's first wave. It
 * starts that wave from a pedestal, then on each tick kills every living mob near the centre until
 * the raid is CLEARED. The HUD's hoard must then name legendary gear. After waiting for BREAK, two
 * uses of the Cash Out pedestal must bring the raid to DONE and the runner's completion to
 * COMPLETED. The flag set on the player after the first ticks is cleared in the finally block,
 * which also returns the player and marks the world for deletion.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.raid.RaidPhase;
import selnenor.vault.core.vault.objective.raid.RaidVaultObjective;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.RaidCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Killing the Warlord in time banks his bounty of legendary gear (no empty reward list), and the raid then cashes out and completes. */
class RaidWarlordBountyTest {

    @Test
    void theWarlordsBountyIsBankedAndTheRaidCompletes() {
        ServerPlayer player = TestHost.get().getPlayer();
        Vec3 at = player.m_20182_();
        CrystalData crystal = CrystalData.read(ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow());
        Vault vault = VaultFactory.create(Version.latest(), crystal.setObjective(new RaidCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        RaidVaultObjective raid = vault.get(Vault.OBJECTIVES).getAll(RaidVaultObjective.class).get(0);
        try {
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            TestHost.get().tick();
            TestHost.get().tick();
            player.m_20331_(true);
            // orElseThrow fails at once if the skip cannot reach the configured first Warlord
            // wave.
            raid.debugSkipToWave(world, vault, ModConfigs.RAID_VAULT.getWarlord().firstWave).orElseThrow();
            // The centre is read from the objective, so the pedestal offsets below hold wherever
            // the arena was built.
            BlockPos centre = raid.get(RaidVaultObjective.CENTRE);
            use(player, world, centre.m_142082_(3, 0, 0)); // a pact pedestal starts the Warlord's wave
            // The loop runs for up to 4000 ticks. On each tick, every live mob within 80 blocks
            // has a field reset to 0 and then takes 5000 damage from a source built from the
            // player, so the wave falls well within the time limit.
            for (int i = 0; i < 4000 && raid.getPhase() != RaidPhase.CLEARED; i++) {
                TestHost.get().tick();
                for (Mob mob : world.m_6443_(Mob.class, new AABB(centre).m_82400_(80), LivingEntity::m_6084_)) {
                    mob.f_19802_ = 0;
                    mob.m_6469_(DamageSource.m_19344_(player), 5000F);
                }
            }
            // Only the text form of the hoard list is searched, so any entry naming legendary_gear
            // passes.
            assertTrue(raid.getHud().orElseThrow().m_128437_("hoard", 10).toString().contains("legendary_gear"), "no bounty banked");

            // The loop waits up to 400 ticks for BREAK before the Cash Out pedestal at -3 on z is
            // used.
            for (int i = 0; i < 400 && raid.getPhase() != RaidPhase.BREAK; i++) TestHost.get().tick();
            use(player, world, centre.m_142082_(0, 0, -3)); // Cash Out, twice
            use(player, world, centre.m_142082_(0, 0, -3));
            // Each use already ticks once, and this loop allows up to 200 more ticks for the raid
            // to reach DONE.
            for (int i = 0; i < 200 && raid.getPhase() != RaidPhase.DONE; i++) TestHost.get().tick();
            assertEquals(RaidPhase.DONE, raid.getPhase());
            assertEquals(Completion.COMPLETED, vault.get(Vault.STATS).get(player.m_142081_()).getCompletion());
        } finally {
            player.m_20331_(false);
            player.m_8999_(TestHost.get().getServer().m_129783_(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Uses the block through the player's interaction manager with the main-hand item and a hit
     * facing UP at pos. It then ticks once, so the use has been handled before the caller checks
     * anything.
     */
    private static void use(ServerPlayer player, VirtualWorld world, BlockPos pos) {
        player.f_8941_.m_7179_(player, world, player.m_21205_(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        TestHost.get().tick();
    }
}
