/*
 * Puts the host's player into a fresh vault as a runner, places a pylon whose config gives a 0.5
 * MULTIPLY_BASE buff labelled Speed, and uses it twice through the block's use handler. The first
 * use must return SUCCESS, mark the pylon consumed, raise the attribute to 1.5 times its earlier
 * value after one server tick, and count one PYLONS_USED. The second use must return PASS and
 * change neither the value nor the count. The finally block removes the runner, returns the player
 * and marks the world for deletion, with a tick to act on it.
 */
package selnenor.vault.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.entity.PylonTileEntity;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.pylon.AttributePylonBuff;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** A runner using a pylon gets its buff once; the pylon is consumed and the run counts it. */
class PylonUseTest {

    @Test
    void aRunnerUsingAPylonIsBuffedOnceAndItIsCounted() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        // The runner carries the player's id, so adding it to the listeners ties this player to
        // the vault.
        runner.set(Runner.ID, player.m_142081_());
        try {
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            vault.tickServer(world);
            BlockPos pos = new BlockPos(2, 80, 2);
            world.m_7731_(pos, ModBlocks.PYLON.m_49966_(), 3);
            // Assigning config after placement replaces whatever config the tile entity was
            // created with, so the expected value below depends only on this buff.
            PylonTileEntity pylon = (PylonTileEntity) world.m_7702_(pos);
            // With MULTIPLY_BASE and an amount of 0.5, the checks expect speed * 1.5. For example,
            // a reading of 0.1 should become 0.15.
            pylon.config = AttributePylonBuff.Config.of(Attributes.f_22279_, 0.5, AttributeModifier.Operation.MULTIPLY_BASE, 200, 0x33CC33, "Speed");
            // The value is read before any use, so the comparison is relative to whatever
            // modifiers were already present.
            double speed = player.m_21133_(Attributes.f_22279_);

            assertEquals(InteractionResult.SUCCESS, use(world, pos, player));
            assertTrue(pylon.isConsumed());
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            // The tolerance of 1.0e-6 absorbs floating-point rounding in the multiplied attribute.
            assertEquals(speed * 1.5, player.m_21133_(Attributes.f_22279_), 1.0e-6);
            StatCollector stats = vault.get(Vault.STATS).get(player.m_142081_());
            assertEquals(1, stats.getOr(StatCollector.PYLONS_USED, 0));

            // The second use must return PASS. After another tick, the value and the count must be
            // unchanged, so the buff is not stacked and the use is not counted twice.
            assertEquals(InteractionResult.PASS, use(world, pos, player), "a consumed pylon gives nothing");
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            assertEquals(speed * 1.5, player.m_21133_(Attributes.f_22279_), 1.0e-6);
            assertEquals(1, stats.getOr(StatCollector.PYLONS_USED, 0));
        } finally {
            // The same Runner object that was added is passed to remove.
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * Calls the block's use handler directly, for the main hand, with a hit facing UP at pos. This
     * skips the player's interaction manager.
     */
    static InteractionResult use(ServerLevel level, BlockPos pos, ServerPlayer player) {
        BlockState state = level.m_8055_(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        return state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }
}
