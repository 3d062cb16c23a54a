/*
 * Builds a temple room by hand inside a monolith vault. It places a TEMPLE_CONTROLLER at POS,
 * loads it with NBT that names one proxy offset, ticks the controller and ChallengeData once each,
 * and posts a main-hand RightClickBlock on the controller through the Forge event bus. The block
 * three east of POS must then be a TEMPLE_CONTROLLER_PROXY. The finally block puts the player back
 * in the home level at the saved position, clears both blocks, ticks ChallengeData again and
 * deletes the vault world.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import selnenor.vault.TestHost;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ChallengeData;
import selnenor.vault.world.data.ServerVaults;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

class TempleClickTest {

    /**
     * Controller position; the pedestal checked later sits at POS plus (3, 0, 0), the same offset
     * written into the proxy list.
     */
    private static final BlockPos POS = new BlockPos(200, 70, 200);

    /** A plain click on a temple's controller starts the room: its pedestals rise. */
    @Test
    void clickingTheTempleControllerRaisesItsPedestals() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // Must match the relative BlockPos(3, 0, 0) stored under proxyPositions, since the
        // assertion reads this absolute spot.
        BlockPos pedestal = POS.m_142082_(3, 0, 0);
        try {
            world.m_7731_(POS, ModBlocks.TEMPLE_CONTROLLER.m_49966_(), 3);
            ChallengeControllerBlockEntity<?> controller = (ChallengeControllerBlockEntity<?>) world.m_7702_(POS);
            CompoundTag room = new CompoundTag();
            ListTag proxies = new ListTag();
            // Proxy positions are stored relative to the controller through the BLOCK_POS adapter;
            // orElseThrow fails the test if the adapter writes nothing.
            proxies.add(Adapters.BLOCK_POS.writeNbt(new BlockPos(3, 0, 0)).orElseThrow());
            room.m_128365_("proxyPositions", proxies);
            // Loading the hand-made tag gives the controller its single proxy position without
            // generating a real room.
            controller.m_142466_(room);
            // One controller tick, then one ChallengeData END tick, both before the click, so each
            // has had a pass over the new controller when the event arrives.
            ChallengeControllerBlockEntity.tick(world, POS, world.m_8055_(POS), controller);
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            player.m_8999_(world, POS.m_123341_() + 1.5, POS.m_123342_(), POS.m_123343_() + 0.5, 0, 0);

            // Posting on the event bus, rather than calling the block directly, sends the click
            // through the same Forge listeners a real right click reaches.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, POS,
                    new BlockHitResult(Vec3.m_82512_(POS), Direction.UP, POS, false)));
            // Only the block type is compared, so any state of the proxy block passes.
            assertEquals(ModBlocks.TEMPLE_CONTROLLER_PROXY, world.m_8055_(pedestal).m_60734_());
        } finally {
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.m_7731_(pedestal, Blocks.f_50016_.m_49966_(), 3);
            world.m_7731_(POS, Blocks.f_50016_.m_49966_(), 3);
            // One more ChallengeData tick after both blocks are cleared, then the deletion pair
            // the other vault tests use.
            ChallengeData.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
