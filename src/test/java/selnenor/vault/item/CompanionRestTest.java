/*
 * Sends the host's player through a real monolith vault while he wears a level-3 companion, then
 * checks the companion after he returns. A 5 by 5 frame of polished vault stone with an air centre
 * is built at a fixed spot. A crystal from the altar config, given a monolith objective, is used
 * on the frame's edge, and the player is moved into the portal at the centre. Inside the vault the
 * companion must be joined but not resting. The player then stands in the vault's exit portal
 * until he is home again. The finally block undoes invulnerability, the worn slot, the frame and
 * the vault world.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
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

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A worn companion that came along into a vault rests once its runner leaves: its cooldown starts, longer per level. */
class CompanionRestTest {

    /**
     * Away from the spot the finally block returns the player to, with room for the 5 by 5 frame
     * around it.
     */
    private static final BlockPos CENTRE = new BlockPos(820, 70, 820);

    @Test
    void aCompanionThatCameAlongRestsAfterTheRun() {
        ServerPlayer player = TestHost.get().getPlayer();
        player.m_20331_(true); // the monolith vault's mobs would kill him before he leaves
        ServerLevel home = TestHost.get().getServer().m_129783_();
        ItemStack companion = new ItemStack(ModItems.COMPANION);
        CompanionItem.setCompanionLevel(companion, 3);
        // The expected hour below is built from this base: 20 for level 1 plus 20 for each of the
        // 2 further levels gives 60 minutes, or 3600 seconds.
        companion.m_41784_().m_128405_("baseCooldown", 20);
        IntegrationCurios.setCurioItemStack(player, companion, CompanionItem.SLOT, 0);
        VirtualWorld world = null;
        try {
            // orElseThrow fails the test when the altar config gives no output for a vault rock.
            ItemStack crystal = ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), player.m_142081_()).orElseThrow().m_41777_();
            CrystalData data = CrystalData.read(crystal);
            data.setObjective(new MonolithCrystalObjective());
            data.write(crystal);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Only cells with dx or dz of plus or minus 2 are stone, 16 of the 25, leaving
                    // a 3 by 3 air interior.
                    boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    home.m_7731_(CENTRE.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                }
            }
            player.m_21008_(InteractionHand.MAIN_HAND, crystal);
            // Aimed at the top face of the frame block two west of the centre, so the crystal is
            // used on the frame itself.
            player.f_8941_.m_7179_(player, home, crystal, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(CENTRE).m_82520_(-2, 0.5, 0), Direction.UP, CENTRE.m_142082_(-2, 0, 0), false));
            for (int i = 0; i < 101; i++) {
                TestHost.get().tick(); // the portal's entry cooldown
            }
            // The player is moved onto the centre, where the portal is expected, before the portal
            // block's handler is called with him.
            player.m_8999_(home, CENTRE.m_123341_() + 0.5, CENTRE.m_123342_(), CENTRE.m_123343_() + 0.5, 0, 0);
            BlockState portal = home.m_8055_(CENTRE);
            portal.m_60734_().m_7892_(portal, home, CENTRE, player);
            // Fails with a cast error if the centre holds no vault portal, or with orElseThrow if
            // its vault id has no world.
            world = ServerVaults.get(((VaultPortalTileEntity) home.m_7702_(CENTRE)).getVaultId()).flatMap(ServerVaults::getWorld).orElseThrow();
            ItemStack worn = IntegrationCurios.getCurioItemStack(player, CompanionItem.SLOT, 0);
            assertTrue(CompanionItem.joinedCurrentVault(worn) && !CompanionItem.isOnCooldown(worn), "it helps in the run, not yet resting");

            // The first portal block entity found in the vault world is taken as the exit.
            BlockPos exit = world.blockEntities().stream().filter(VaultPortalTileEntity.class::isInstance).findFirst().orElseThrow().m_58899_();
            for (int i = 0; i < 101; i++) {
                TestHost.get().tick();
            }
            // Set before stepping into the exit portal; the finally block clears it again.
            player.m_20260_(true);
            BlockState state = world.m_8055_(exit);
            // At most 200 tries, each calling the exit portal's handler and ticking once, stopping
            // as soon as the player's level is home.
            for (int i = 0; i < 200 && player.m_183503_() != home; i++) {
                state.m_60734_().m_7892_(state, world, exit, player); // he stands in the portal until it lets him out
                TestHost.get().tick();
            }

            assertSame(home, player.m_183503_());
            // Read again from the slot instead of from the stack fetched earlier.
            int seconds = CompanionItem.getCurrentCooldown(IntegrationCurios.getCurioItemStack(player, CompanionItem.SLOT, 0));
            // 20 minutes, and 20 more for each level past 1 (multiplier 1.0): 60 minutes.
            assertTrue(seconds >= 3598 && seconds <= 3600, "rests an hour: " + seconds);
            assertEquals(1, CompanionItem.getVaultRuns(IntegrationCurios.getCurioItemStack(player, CompanionItem.SLOT, 0)));
        } finally {
            player.m_20260_(false);
            player.m_20331_(false);
            IntegrationCurios.setCurioItemStack(player, ItemStack.f_41583_, CompanionItem.SLOT, 0);
            player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    home.m_7731_(CENTRE.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            // world stays null when the test fails before the vault world is found, and then there
            // is nothing to delete.
            if (world != null) {
                world.markForDeletion();
            }
            for (int i = 0; i < 101; i++) {
                TestHost.get().tick(); // the next portal lets him in again
            }
        }
    }
}
