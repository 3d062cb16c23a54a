/*
 * Builds portal frames in the home level and drives them through the player's item-use path to
 * check lighting, walking in, tile sharing and a personal crystal's refusals. Each test builds a
 * frame with frame, lights it with use against the ring block two west of the centre, and runs
 * close in a finally block. close sends the joined players to the home level, clears the 5 by 5
 * area and marks any vault the portal led to for deletion. The centres lie 20 blocks apart in x,
 * so the tests' 5 by 5 areas never overlap.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultPortalTileEntity;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.item.crystal.objective.PersonalCrystalObjective;
import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A lit floor portal is walked into, all its tiles lead to one vault, and a personal crystal lights only off its cooldown. */
class LitPortalTest {

    /**
     * Every helper reads and writes this one level.
     */
    private final ServerLevel home = TestHost.get().getServer().m_129783_();

    @Test
    void aPlayerWalkingOntoALitPortalEntersItsVault() {
        BlockPos centre = new BlockPos(700, 70, 700);
        ServerPlayer runner = HostPlayers.join("PortalWalker");
        try {
            frame(centre);
            // The hit is on a ring block, two west of the centre, not on the empty floor.
            assertTrue(use(runner, altarCrystal(), centre.m_142082_(-2, 0, 0)));
            runner.m_8999_(this.home, centre.m_123341_() - 1.5, 71, centre.m_123343_() + 0.5, 0, 0); // on the frame
            // At most 20 small steps, east and slightly down; the loop stops early once the level
            // from m_183503_ is no longer home, and the assertion after it reads where the steps
            // left the runner.
            for (int i = 0; i < 20 && runner.m_183503_() == this.home; i++) {
                runner.m_6478_(MoverType.SELF, new Vec3(0.2, -0.08, 0));
            }
            assertTrue(ServerVaults.isInVault(runner.m_183503_()));
        } finally {
            close(centre, runner);
        }
    }

    @Test
    void runnersOnDifferentTilesOfOnePortalShareOneVault() {
        BlockPos centre = new BlockPos(720, 70, 700);
        ServerPlayer first = HostPlayers.join("TileRunnerA");
        ServerPlayer second = HostPlayers.join("TileRunnerB");
        try {
            frame(centre);
            assertTrue(use(first, altarCrystal(), centre.m_142082_(-2, 0, 0)));
            // Reads the state left at the centre after lighting and calls its block's m_7892_ with
            // two opposite corner tiles of the floor, one tile per runner.
            BlockState portal = this.home.m_8055_(centre);
            portal.m_60734_().m_7892_(portal, this.home, centre.m_142082_(-1, 0, -1), first);
            portal.m_60734_().m_7892_(portal, this.home, centre.m_142082_(1, 0, 1), second);
            assertTrue(ServerVaults.isInVault(first.m_183503_()));
            // One level object for both runners means both tiles resolved to one vault.
            assertSame(first.m_183503_(), second.m_183503_());
        } finally {
            close(centre, first, second);
        }
    }

    @Test
    void aPersonalCrystalLightsNothingOnStoneOrOnItsCooldown() {
        BlockPos centre = new BlockPos(740, 70, 700);
        ServerPlayer owner = HostPlayers.join("PersonalOwner");
        // Held here so the finally block can reset the cooldown the test sets.
        PersonalVaultData.Entry entry = PersonalVaultData.getEntry(owner.m_142081_());
        try {
            owner.m_150109_().m_6836_(9, VaultCrystalItem.create(data -> data.setObjective(new PersonalCrystalObjective())));
            TestHost.get().tick(); // the crystal learns its owner in the inventory
            // The stack is read back after the tick and slot 9 emptied, so use works on the only
            // copy of the crystal.
            ItemStack crystal = owner.m_150109_().m_8020_(9);
            owner.m_150109_().m_6836_(9, ItemStack.f_41583_);

            // Plain stone at the centre: use must fail, leave one crystal in the stack and leave
            // unlockTime at 0.
            this.home.m_7731_(centre, Blocks.f_50069_.m_49966_(), 3);
            assertFalse(use(owner, crystal, centre), "plain stone");
            assertEquals(1, crystal.m_41613_());
            assertEquals(0L, entry.unlockTime, "no cooldown started");

            // A cooldown one minute past the wall clock; the frame built next is valid, so any
            // refusal below comes from the cooldown.
            entry.unlockTime = System.currentTimeMillis() + 60_000L;
            frame(centre);
            assertFalse(use(owner, crystal, centre.m_142082_(-2, 0, 0)));
            assertEquals(1, crystal.m_41613_());
            assertFalse(this.home.m_8055_(centre).m_60713_(ModBlocks.VAULT_PORTAL), "a crystal on cooldown lights nothing");
        } finally {
            // Reset before close so later reads of this owner's entry see no cooldown.
            entry.unlockTime = 0L;
            close(centre, owner);
        }
    }

    private static ItemStack altarCrystal() {
        // The altar's output for one vault rock under a random id; orElseThrow fails the test if
        // the altar gives nothing.
        return ModConfigs.VAULT_ALTAR.getOutput(new ItemStack(ModItems.VAULT_ROCK), UUID.randomUUID()).orElseThrow();
    }

    /** A 5 by 5 ring of polished vault stone around an empty 3 by 3 floor. */
    private void frame(BlockPos centre) {
        // dx and dz run from -2 to 2; a tile is on the ring when either offset is ±2, giving 16
        // polished vault stone tiles around 9 air tiles.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                this.home.m_7731_(centre.m_142082_(dx, 0, dz), ring ? ModBlocks.POLISHED_VAULT_STONE.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /**
     * Puts the crystal in the main hand, runs the game mode's item-on-block call with a hit on the
     * block's up face, keeps what m_19077_ reports on the result, and empties the hand again so
     * the next call starts bare.
     */
    private boolean use(ServerPlayer player, ItemStack crystal, BlockPos block) {
        player.m_21008_(InteractionHand.MAIN_HAND, crystal);
        boolean lit = player.f_8941_.m_7179_(player, this.home, crystal, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(block).m_82520_(0, 0.5, 0), Direction.UP, block, false)).m_19077_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        return lit;
    }

    private void close(BlockPos centre, ServerPlayer... players) {
        // The vault id is read before the blocks are cleared, while the centre still holds the
        // tile entity; it stays null when the centre never became a portal.
        UUID id = this.home.m_7702_(centre) instanceof VaultPortalTileEntity portal ? portal.getVaultId() : null;
        for (ServerPlayer player : players) {
            player.m_8999_(this.home, 0.5, 70, 0.5, 0, 0);
            HostPlayers.leave(player);
        }
        // Clears the same 5 by 5 area frame wrote, floor and ring alike.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                this.home.m_7731_(centre.m_142082_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // Only a portal with an id has a vault to mark; the Optional chain does nothing when the
        // vault or its world is not found.
        if (id != null) {
            ServerVaults.get(id).flatMap(ServerVaults::getWorld).ifPresent(VirtualWorld::markForDeletion);
        }
    }
}
