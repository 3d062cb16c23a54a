/*
 * Builds a monolith-objective vault with the plain classic theme, places a protect-villager
 * controller in its world, and drives it until it reports an outcome. Each loop pass ticks the
 * controller, then posts a server tick end to ChallengeData, then removes every mob near the
 * controller that is not a villager. The finally block returns the player, marks the world for
 * deletion and ticks ChallengeData and ServerVaults, so cleanup happens even when the assertion
 * fails.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ChallengeData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A protect villager room whose waves are all cleared reports a win to its controller. */
class ProtectVillagerWinTest {

    /**
     * The controller's position inside the vault's world. The room tag's zone is set around it,
     * and the player is placed at x+2.5, z+0.5 from it.
     */
    private static final BlockPos POS = new BlockPos(300, 70, 300);

    @Test
    void clearingEveryWaveCompletesTheRoom() {
        // The level and position are saved first, so the finally block can pass them back when it
        // returns the player.
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective())
                .setLayout(new ClassicInfiniteCrystalLayout(1)).setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            world.m_7731_(POS, ModBlocks.PROTECT_VILLAGER_CONTROLLER.m_49966_(), 3);
            // The cast assumes that placing the controller block also creates its
            // ChallengeControllerBlockEntity at POS.
            ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(POS);
            // The tag loaded into the controller gives a zone spanning -8 to 8 on x and z and -2
            // to 8 on y, with state GENERATING, and the ticks below carry on from that state.
            CompoundTag room = new CompoundTag();
            room.m_128365_("zone", Adapters.BLOCK_CUBOID.writeNbt(BlockCuboid.of(-8, -2, -8, 8, 8, 8)).orElseThrow());
            room.m_128359_("state", "GENERATING");
            controller.m_142466_(room);
            player.m_8999_(world, POS.m_123341_() + 2.5, POS.m_123342_(), POS.m_123343_() + 0.5, 0, 0);

            // The loop makes at most 1000 passes and stops as soon as the outcome leaves NONE. A
            // controller that never finishes therefore fails on the assertion rather than hanging.
            for (int i = 0; i < 1000 && controller.getOutcome() == ChallengeControllerBlockEntity.Outcome.NONE; i++) {
                ChallengeControllerBlockEntity.tick(world, POS, world.m_8055_(POS), controller);
                ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
                // The runner kills each wave as it comes; the villager lives.
                world.m_6443_(Mob.class, new AABB(POS).m_82400_(16), mob -> !(mob instanceof Villager)).forEach(mob -> mob.m_146870_());
            }
            // The outcome must be COMPLETED, not just anything other than NONE. A room that ends
            // another way stops the loop early and fails here.
            assertEquals(ChallengeControllerBlockEntity.Outcome.COMPLETED, controller.getOutcome());
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            // These final ticks come after markForDeletion so that the marked world is acted on
            // before the method returns.
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
