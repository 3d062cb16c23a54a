/*
 * Builds a 5x5 square at y 70 in the home level, with POLISHED_VAULT_STONE on the outer ring and
 * air inside. A new time-trial crystal goes into the player's main hand and is used on the ring
 * block at (-2, 0, 0) from the centre through the player's game-mode handler. The portal block
 * entity at the centre then supplies crystal data for a vault, whose first TimeTrialObjective must
 * have the player's id as OWNER. The held item is saved first and restored in the finally block,
 * which also sets all 25 cells back to air.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.TimeTrialObjective;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.TimeTrialCrystalObjective;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A time-trial crystal put on the frame before it ever sat in an inventory belongs to the player placing it, and its portal opens a vault. */
class TimeTrialPlacedFreshTest {

    @Test
    void aFreshTimeTrialCrystalPlacedOnTheFrameOpensAVault() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        BlockPos centre = new BlockPos(900, 70, 900);
        // The stack is created directly and never sits in an inventory before it is used, which is
        // the case where the owner must still be set.
        ItemStack crystal = VaultCrystalItem.create(data -> data.setObjective(new TimeTrialCrystalObjective(new MonolithCrystalObjective(1))));
        // Saved so the finally block can give the player back whatever they held.
        ItemStack held = player.m_21205_();
        try {
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                // Cells where |dx| or |dz| is 2 form the 16-block ring; the 3x3 inside is set to
                // air.
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                home.m_7731_(centre.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
            player.m_21008_(InteractionHand.MAIN_HAND, crystal);
            BlockPos frame = centre.m_142082_(-2, 0, 0);
            player.f_8941_.m_7179_(player, home, crystal, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(frame), Direction.UP, frame, false));
            // The cast expects the use call to have left a VaultPortalTileEntity at the centre;
            // otherwise the test fails here or at getData.
            VaultPortalTileEntity portal = (VaultPortalTileEntity) home.m_7702_(centre);
            Vault vault = VaultFactory.create(Version.latest(), portal.getData().orElseThrow(), player);
            // Only the first TimeTrialObjective is checked, and get(0) fails the test if the vault
            // has none.
            assertEquals(player.m_142081_(), vault.get(Vault.OBJECTIVES).getAll(TimeTrialObjective.class).get(0).get(TimeTrialObjective.OWNER));
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, held);
            // Clears all 25 cells, including whatever the use call left inside the ring.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) home.m_7731_(centre.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
