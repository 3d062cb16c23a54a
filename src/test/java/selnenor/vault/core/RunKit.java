/*
 * Enters a monolith vault the way a player does in the host's home level. The altar crystal for a
 * vault rock gets a monolith objective, a 5-by-5 ring of polished vault stone is built around a
 * fixed centre, the crystal is used on the ring and the portal cooldown is waited out. The player
 * is then moved onto the centre and the portal block's handler is called on him, and stepIn
 * returns the vault whose id the portal tile holds. leave reverses this: it kicks the player if he
 * still listens, clears the same 25 blocks, deletes the world and waits again.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A monolith run entered as a player does: an altar crystal lights a floor frame and the host's player walks in. */
final class RunKit {

    /**
     * A fixed spot away from the point (0.5, 70, 0.5) where leave puts the player, so the frame
     * and the player's parking spot never overlap.
     */
    private static final BlockPos CENTRE = new BlockPos(760, 70, 760);

    private RunKit() {
    }

    static Vault stepIn() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        // Copied so that writing the new objective into it leaves the stack returned by the config
        // untouched.
        ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow().m_41777_();
        CrystalData data = CrystalData.read(crystal);
        data.setObjective(new MonolithCrystalObjective());
        // Writing the data back matters because the crystal used on the frame below is the
        // ItemStack, not the CrystalData object.
        data.write(crystal);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The ring is the outer band of the 5x5 square: 16 of its 25 cells, such as (2,0)
                // or (-1,-2). The 3x3 inside is set to air for the portal.
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                home.m_7731_(CENTRE.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // (-2, 0) is the middle of the ring's -x side, so the crystal is used on a frame block.
        BlockPos frame = CENTRE.m_142082_(-2, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, crystal);
        player.f_8941_.m_7179_(player, home, crystal, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(frame).m_82520_(0, 0.5, 0), Direction.UP, frame, false));
        for (int i = 0; i < 101; i++) {
            TestHost.get().tick(); // the portal's entry cooldown
        }
        // The +0.5 on x and z stands the player in the middle of the centre cell, where the portal
        // forms.
        player.m_8999_(home, CENTRE.m_123341_() + 0.5, CENTRE.m_123342_(), CENTRE.m_123343_() + 0.5, 0, 0);
        BlockState portal = home.m_8055_(CENTRE);
        portal.m_60734_().m_7892_(portal, home, CENTRE, player);
        // The vault is looked up by the id the centre portal tile holds; orElseThrow fails the
        // test if the portal made no vault.
        return ServerVaults.get(((VaultPortalTileEntity) home.m_7702_(CENTRE)).getVaultId()).orElseThrow();
    }

    /** The runner leaves as a runner does, the run's world goes, and his portal cooldown runs out. */
    static void leave(Vault vault) {
        ServerPlayer player = TestHost.get().getPlayer();
        // The kick is sent only while the player is still a listener; if he has already left the
        // run, it is skipped.
        if (vault.get(Vault.LISTENERS).contains(player.m_142081_())) {
            TestHost.run("/the_vault vault kick");
        }
        ServerLevel home = TestHost.get().getServer().m_129783_();
        // The player is moved to (0.5, 70, 0.5) in the home level, clear of the 5x5 area that is
        // cleared next.
        player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                home.m_7731_(CENTRE.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // ifPresent lets leave run for a vault whose world is no longer registered.
        ServerVaults.getWorld(vault).ifPresent(VirtualWorld::markForDeletion);
        for (int i = 0; i < 101; i++) {
            TestHost.get().tick(); // the next portal lets him in again
        }
    }
}
