/*
 * Covers the end of the PvP objective's countdown. stepIn builds a small frame in the server's
 * home level, lights it with an altar crystal whose objective is swapped for a PvP one, walks the
 * player through the portal and returns the new vault's id. Each test then moves START_TICK back
 * by COUNTDOWN_TICKS and ticks the host once, so the countdown counts as finished on that tick.
 * The first test checks where the runner lands, and the second checks that the grace-period damage
 * guard is dropped when the runner is kicked. Both finally blocks release the guard, move the
 * player home, clear the 5 by 5 square and mark any vault world for deletion, with a tick to act
 * on it.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.PvPObjective;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.PvPCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A PvP countdown's end sends each runner into a room that is built before they arrive. */
class PvPTeleportTest {

    /**
     * This is the centre of the 5 by 5 square at y 70 that stepIn fills and each finally block
     * clears. Both dx and dz run from -2 to 2 around it.
     */
    private static final BlockPos CENTRE = new BlockPos(740, 70, 740);

    @Test
    void pvpRunnersLandOnTheFloorOfABuiltRoom() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        // The id starts as null so the finally block can tell whether stepIn got as far as
        // returning a vault id.
        UUID id = null;
        try {
            id = stepIn(home, player);
            Vault vault = ServerVaults.get(id).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            // This confirms the portal put the player into this vault's world before the countdown
            // is forced.
            assertSame(world, player.m_183503_());
            BlockPos start = player.m_142538_();
            PvPObjective pvp = vault.get(Vault.OBJECTIVES).getAll(PvPObjective.class).get(0);
            // Setting the start tick exactly COUNTDOWN_TICKS before the world's current time makes
            // the countdown due on the next tick, as if it had run its full length.
            pvp.set(PvPObjective.START_TICK, world.m_46467_() - PvPObjective.COUNTDOWN_TICKS); // a second runner came and the countdown ran
            TestHost.get().tick();

            assertTrue(pvp.has(PvPObjective.COUNTDOWN_FINISHED));
            // The message ties this check, made against a range of 20.0 from the starting block,
            // to the runner having left the start room.
            assertFalse(player.m_142538_().m_123314_(start, 20.0), "the runner is sent out of the start room");
            // The runner arrives a block above the room's floor.
            assertTrue(world.m_8055_(player.m_142538_().m_6625_(2)).m_60767_().m_76333_(), "the runner is over the room's floor");
        } finally {
            CommonEvents.release(player.m_142081_()); // the grace period's damage guard
            // The kick runs only while the player is still among the vault's listeners. It is
            // skipped when stepIn failed before returning an id, or when the vault is already
            // gone.
            if (id != null && ServerVaults.get(id).map(vault -> vault.get(Vault.LISTENERS).contains(player.m_142081_())).orElse(false)) {
                TestHost.run("/the_vault vault kick");
            }
            player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
            // Every cell of the square is set back to the block stepIn used for the frame's
            // inside, which removes both the stone ring and the portal at the centre.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    home.m_7731_(CENTRE.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            if (id != null) {
                // flatMap skips the deletion when the vault is gone or has no world. The tick that
                // follows lets ServerVaults act on the mark.
                ServerVaults.get(id).flatMap(ServerVaults::getWorld).ifPresent(VirtualWorld::markForDeletion);
                TestHost.get().tick();
            }
        }
    }

    @Test
    void aRunnerWhoLeavesDuringGraceCanBeHurtAgain() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        UUID id = null;
        try {
            id = stepIn(home, player);
            Vault vault = ServerVaults.get(id).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            PvPObjective pvp = vault.get(Vault.OBJECTIVES).getAll(PvPObjective.class).get(0);
            pvp.set(PvPObjective.START_TICK, world.m_46467_() - PvPObjective.COUNTDOWN_TICKS);
            TestHost.get().tick();
            // A 1.0 damage event is invoked straight away. If it comes back cancelled, the
            // grace-period guard is on for this player once the countdown has ended.
            assertTrue(CommonEvents.ENTITY_DAMAGE.invoke(new LivingDamageEvent(player, DamageSource.f_19318_, 1.0F)).isCanceled(), "grace");

            // The kick removes the runner without the guard being released by hand; release is
            // called only in the finally block.
            TestHost.run("/the_vault vault kick");
            // The same damage must now go through, so leaving the vault must drop the guard on its
            // own, before any grace period could run out.
            assertFalse(CommonEvents.ENTITY_DAMAGE.invoke(new LivingDamageEvent(player, DamageSource.f_19318_, 1.0F)).isCanceled(), "left the vault");
        } finally {
            CommonEvents.release(player.m_142081_());
            player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    home.m_7731_(CENTRE.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            if (id != null) {
                ServerVaults.get(id).flatMap(ServerVaults::getWorld).ifPresent(VirtualWorld::markForDeletion);
                TestHost.get().tick();
            }
        }
    }

    /** Lights a floor frame with a PvP altar crystal and walks the host's player into it. */
    private static UUID stepIn(ServerLevel home, ServerPlayer player) {
        // The crystal is the altar's output for one vault rock and this player. Its objective is
        // then replaced with a PvP one and written back into the same stack.
        ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow().m_41777_();
        CrystalData data = CrystalData.read(crystal);
        data.setObjective(new PvPCrystalObjective(0, 8));
        data.write(crystal);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only cells where dx or dz is ±2 get polished vault stone. That makes the 16 ring
                // cells of the 25 the frame, while the 3 by 3 inside gets the other block.
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                home.m_7731_(CENTRE.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // The crystal is used on the ring cell at dx -2, dz 0, with the hit aimed 0.5 above the
        // block's centre on its UP face.
        BlockPos frame = CENTRE.m_142082_(-2, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, crystal);
        player.f_8941_.m_7179_(player, home, crystal, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(frame).m_82520_(0, 0.5, 0), Direction.UP, frame, false));
        for (int i = 0; i < 101; i++) {
            TestHost.get().tick(); // the portal's entry cooldown
        }
        player.m_8999_(home, CENTRE.m_123341_() + 0.5, CENTRE.m_123342_(), CENTRE.m_123343_() + 0.5, 0, 0);
        BlockState portal = home.m_8055_(CENTRE);
        // The portal block's handler is called directly while the player stands on the centre. The
        // vault id is then read from the portal tile entity at that same spot.
        portal.m_60734_().m_7892_(portal, home, CENTRE, player);
        return ((VaultPortalTileEntity) home.m_7702_(CENTRE)).getVaultId();
    }
}
