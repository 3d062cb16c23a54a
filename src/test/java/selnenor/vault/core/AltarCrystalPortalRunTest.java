/*
 * Runs the path from altar to vault. altarCrystal infuses a vault rock on a powered altar and
 * takes the crystal from the drops, frame builds a 5 by 5 ring of polished vault stone, and use
 * clicks the crystal on a ring block. The crystal fails on a ring with a gap but lights a complete
 * one, filling the floor with portal blocks whose tile holds the crystal. After the cooldown
 * ticks, the portal block's m_7892_ is called with the player, who must land on the classic portal
 * logic's start position in the vault's world. The finally block sends the player home, clears the
 * frame, marks any vault world for deletion and clears the kit.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.altar.AltarRecipeKind;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.core.vault.ClassicPortalLogic;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerVaultAltarData;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The altar's crystal lights a floor frame, and stepping in puts the runner in the start room of a built vault. */
class AltarCrystalPortalRunTest {

    /**
     * A test-only block whose state answers true to m_7899_ and 15 to m_6378_ in every direction.
     * It is placed next to the altar to give it power.
     */
    private static final Block POWER = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76279_)) {
        @Override
        public boolean m_7899_(BlockState state) {
            return true;
        }

        @Override
        public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    };

    @Test
    void theAltarsCrystalLightsAFrameAndThePortalTakesTheRunnerToTheStartRoom() {
        BlockTestKit kit = new BlockTestKit();
        ServerPlayer player = kit.player();
        ServerLevel home = kit.level();
        BlockPos centre = new BlockPos(600, 70, 600);
        // id stays null until the portal has made a vault, so cleanup only deletes a world when
        // there is one.
        UUID id = null;
        try {
            ItemStack crystal = altarCrystal(kit);
            frame(home, centre, true);
            // The hand is emptied first because use puts the crystal itself into the main hand.
            kit.hold(ItemStack.f_41583_);
            // The click hits the ring block at (-2, 0, 0). With the gap at (0, 0, 2) the frame is
            // incomplete, so the crystal keeps its count of 1.
            assertFalse(use(player, home, crystal, centre.m_142082_(-2, 0, 0)).m_19077_(), "an incomplete frame lights nothing");
            assertEquals(1, crystal.m_41613_());

            frame(home, centre, false);
            assertTrue(use(player, home, crystal, centre.m_142082_(-2, 0, 0)).m_19077_());
            assertTrue(crystal.m_41619_(), "the crystal is used up");
            // (1, 0, 1) is an inner floor cell, so the portal is expected across the 3 by 3 inside
            // and not only at the centre.
            BlockState portal = home.m_8055_(centre.m_142082_(1, 0, 1));
            assertTrue(portal.m_60713_(ModBlocks.VAULT_PORTAL));
            assertTrue(((VaultPortalTileEntity) home.m_7702_(centre)).getData().isPresent(), "the portal holds the crystal");

            for (int i = 0; i < 101; i++) {
                TestHost.get().tick(); // the portal's entry cooldown
            }
            // The portal block's m_7892_ is called directly at the centre, so the test does not
            // depend on the player's collision with the block.
            portal.m_60734_().m_7892_(portal, home, centre, player);
            id = ((VaultPortalTileEntity) home.m_7702_(centre)).getVaultId();
            Vault vault = ServerVaults.get(id).orElseThrow();
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            // The start position comes from the vault's own ClassicPortalLogic, so the check
            // follows wherever that logic places the runner.
            BlockPos start = ((ClassicPortalLogic) vault.get(Vault.WORLD).get(WorldManager.PORTAL_LOGIC)).getPlayerStartPos(vault).orElseThrow();
            assertSame(world, player.m_183503_());
            assertEquals(start, player.m_142538_());
            assertFalse(world.m_8055_(start.m_7495_()).m_60795_(), "the start room is built under the runner");
        } finally {
            // The player is sent back to the home level at (0.5, 70, 0.5) before the frame area is
            // cleared.
            player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // The loop covers the whole 5 by 5, so both the ring and the portal blocks
                    // inside it are set to f_50016_.
                    home.m_7731_(centre.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            if (id != null) {
                // If the vault or its world is already gone, nothing is marked.
                ServerVaults.get(id).flatMap(ServerVaults::getWorld).ifPresent(VirtualWorld::markForDeletion);
            }
            kit.clear();
        }
    }

    /** A vault rock infused on the altar, its lines filled and the altar powered, as the player makes a crystal. */
    private static ItemStack altarCrystal(BlockTestKit kit) {
        ItemStack rock = new ItemStack(ModItems.VAULT_ROCK);
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        // The power block goes at pos.m_142126_(), a neighbour of the altar.
        BlockPos power = pos.m_142126_();
        try {
            // Using the altar while holding the rock starts the infusion, and completeEveryLine
            // then fills its lines without gathering items.
            kit.hold(rock.m_41777_());
            kit.use(pos);
            ((VaultAltarTileEntity) kit.tile(pos)).completeEveryLine();
            kit.level().m_7731_(power, POWER.m_49966_(), 3);
            // The bound is inclusive, so the loop runs INFUSION_TIME * 20 + 1 ticks; for example,
            // 5 gives 101.
            for (int t = 0; t <= ModConfigs.VAULT_ALTAR.INFUSION_TIME * 20; t++) {
                kit.tick(pos);
            }
            // The first VAULT_CRYSTAL among the block's drops is taken, and orElseThrow fails the
            // test if none dropped.
            return kit.drops(pos).stream().filter(s -> s.m_150930_(ModItems.VAULT_CRYSTAL)).findFirst().orElseThrow().m_41777_();
        } finally {
            // The finally block removes the rock's stored recipe for the player from
            // PlayerVaultAltarData and takes the power block away, even when the infusion fails.
            AltarRecipeKind.of(rock).removeStoredRecipe(PlayerVaultAltarData.get(kit.level()), kit.player().m_142081_(), rock);
            kit.level().m_7731_(power, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** A 5 by 5 ring of polished vault stone around an empty 3 by 3 floor, one block short when asked. */
    private static void frame(ServerLevel level, BlockPos centre, boolean gap) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Cells with |dx| or |dz| equal to 2 are the 16 edge cells of the 5 by 5, and the
                // 9 inner cells are set to f_50016_.
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                level.m_7731_(centre.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
        }
        if (gap) {
            // The gap is the edge cell at (0, 0, 2), leaving 15 ring blocks.
            level.m_7731_(centre.m_142082_(0, 0, 2), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Puts the crystal in the main hand and passes it to f_8941_'s m_7179_ with a hit on the UP
     * face of the given block, aimed half a block above its centre.
     */
    private static InteractionResult use(ServerPlayer player, ServerLevel level, ItemStack crystal, BlockPos frame) {
        player.m_21008_(InteractionHand.MAIN_HAND, crystal);
        return player.f_8941_.m_7179_(player, level, crystal, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(frame).m_82520_(0, 0.5, 0), Direction.UP, frame, false));
    }
}
