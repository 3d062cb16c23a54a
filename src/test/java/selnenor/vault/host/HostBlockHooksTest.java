/*
 * Runs three block hooks the host calls: fall damage onto soot of a given depth, a left-click on a
 * treasure pedestal inside a fresh vault world, and the tooltip of a trinket forge dropped when
 * broken. JUnit builds a new instance for each test, so each test gets its own BlockTestKit and
 * its own captured starting health. tearDown restores that health, resets motion and fall state on
 * the kit player, and clears what the kit placed.
 */
package selnenor.vault.host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.SootLayerBlock;
import selnenor.vault.block.entity.TreasurePedestalTileEntity;
import selnenor.vault.block.entity.base.ForgeRecipeTileEntity;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Block hooks the game calls on paths the host runs: landing on a block, left-clicking one, a block item's tooltip. */
class HostBlockHooksTest {

    private final BlockTestKit kit = new BlockTestKit();
    /**
     * Captured when the instance is built, before the test runs.
     */
    private final float healthBefore = kit.player().m_21223_();

    @AfterEach
    void tearDown() {
        kit.player().m_21153_(healthBefore);
        kit.player().m_20334_(0, 0, 0);
        kit.player().m_183634_();
        kit.player().f_19802_ = 0;
        kit.clear();
    }

    /** Falls 10 blocks onto soot: deeper soot (more than 2 layers) softens the fall. */
    private float fallDamageOnSoot(int layers) {
        // A fresh player: no effect, ability or gear that an earlier test left on the host's softens the fall.
        ServerPlayer player = HostPlayers.join("SootFaller");
        try {
            // The soot is placed with the requested number of layers.
            BlockPos pos = kit.place(ModBlocks.SOOT.m_49966_().m_61124_(SootLayerBlock.LAYERS, layers));
            player.m_21153_(player.m_21233_());
            player.f_19802_ = 0;
            player.m_183634_();
            // He starts 11.05 above the soot block's base. Eleven 1-block steps down cover that
            // gap, so the last step is cut short on the soot.
            player.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_() + 11.05, pos.m_123343_() + 0.5);
            for (int i = 0; i < 11; i++) {
                player.m_6478_(MoverType.SELF, new Vec3(0, -1.0, 0));
            }
            // He was healed to full before falling, so max minus current is the fall damage alone.
            return player.m_21233_() - player.m_21223_();
        } finally {
            HostPlayers.leave(player);
        }
    }

    @Test
    void deepSootSoftensAFall() {
        // The same fall costs 7 on two layers and 3 on three; the extra layer takes 4 off.
        assertEquals(7.0F, fallDamageOnSoot(2), 0.01F);
        assertEquals(3.0F, fallDamageOnSoot(3), 0.01F);
    }

    @Test
    void leftClickingAVaultPedestalHandsOutItsTreasure() {
        ServerPlayer player = kit.player();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // The player is moved into the vault world at 0.5, 80, 0.5 so the click happens there.
        player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
        try {
            // The pedestal sits 2 blocks from him on both horizontal axes, at his height.
            BlockPos pos = new BlockPos(2, 80, 2);
            world.m_7731_(pos, ModBlocks.TREASURE_PEDESTAL.m_49966_(), 3);
            ((TreasurePedestalTileEntity) world.m_7702_(pos)).setContained(new ItemStack(Items.f_42415_));
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

            // A start followed by an abort is a left-click that never breaks the block.
            player.f_8941_.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP);
            player.f_8941_.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, Direction.UP);

            // The treasure ends up in the empty main hand; the stack text is the failure message.
            assertTrue(player.m_21205_().m_150930_(Items.f_42415_), player.m_21205_().toString());
            assertTrue(((TreasurePedestalTileEntity) world.m_7702_(pos)).getContained().m_41619_());
            // The pedestal is still there after giving out its treasure.
            assertEquals(ModBlocks.TREASURE_PEDESTAL, world.m_8055_(pos).m_60734_());
        } finally {
            // He is sent home before the vault world is marked and deleted on the end-phase tick.
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    @Test
    void aBrokenForgeDropsItselfListingWhatItHeld() {
        BlockPos pos = kit.place(ModBlocks.TRINKET_FORGE);
        ((ForgeRecipeTileEntity) kit.tile(pos)).getInventory().m_6836_(0, new ItemStack(Items.f_42416_, 3));

        // The break must succeed for the forge to drop.
        assertTrue(kit.player().f_8941_.m_9280_(pos));

        ItemStack forge = kit.drops(pos).stream().filter(s -> s.m_150930_(ModBlocks.TRINKET_FORGE.m_5456_())).findFirst().orElseThrow();
        List<String> lines = forge.m_41651_(kit.player(), TooltipFlag.Default.NORMAL).stream().map(Component::getString).toList();
        // One tooltip line starts with "3x", the count of the held stack.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("3x ")), lines.toString());
    }
}
