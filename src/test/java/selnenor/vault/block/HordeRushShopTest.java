/*
 * Builds a monolith vault with its own world and puts a horde-rush purchase block in it that sells
 * two diamonds for 5 cursed soul shards. The block is used three times: with 4 shards it refuses
 * with a message and nothing changes; with 6 it returns CONSUME, leaves 1 shard and gives the
 * diamonds; a third use returns PASS. The shard count lives in the player's HORDERUSH_DATA
 * capability. setUp records that count, and tearDown restores it, marks the vault world for
 * deletion and runs one end-of-tick of ServerVaults.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.challenge.HordeRushControllerPurchaseBlockEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.challenge.horderush.HorderushPlayerData;
import selnenor.vault.core.vault.challenge.horderush.shop.ItemShop;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModCapabilities;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** Job 43: the horde-rush shop block in a vault sells its item once for cursed soul shards, and refuses when the player is short. */
class HordeRushShopTest {

    private BlockTestKit kit;
    private VirtualWorld world;
    private int shardsBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        shardsBefore = data().getSoulShards();
    }

    @AfterEach
    void tearDown() {
        // The capability offers only consume and add, so the count is zeroed by consuming all of
        // it and then refilled to the saved amount.
        data().consumeShards(data().getSoulShards());
        data().addShards(shardsBefore);
        if (world != null) {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
        kit.clear();
    }

    private HorderushPlayerData data() {
        // A player without the capability fails the test with IllegalStateException.
        return kit.player().getCapability(ModCapabilities.HORDERUSH_DATA).orElseThrow(IllegalStateException::new);
    }

    /**
     * Calls the block's use method directly on the vault world, because the shop lives there and
     * not in the kit's level. The hit is on the top face at the block's centre, and messages are
     * captured for kit.output().
     */
    private InteractionResult use(BlockPos pos) {
        BlockState state = world.m_8055_(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        return kit.captured(() -> state.m_60734_().m_6227_(state, world, pos, kit.player(), InteractionHand.MAIN_HAND, hit));
    }

    @Test
    void theShopSellsOnceForShards() {
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), kit.player());
        ServerVaults.add(vault);
        world = ServerVaults.getWorld(vault).orElseThrow();
        BlockPos pos = new BlockPos(6, 70, 6);
        // Flag 3 makes the placement update neighbours and send the change to clients.
        world.m_7731_(pos, ModBlocks.HORDE_RUSH_PURCHASE.m_49966_(), 3);
        HordeRushControllerPurchaseBlockEntity shop = (HordeRushControllerPurchaseBlockEntity) world.m_7702_(pos);
        ItemStack sold = new ItemStack(Items.f_42415_, 2);
        shop.setShop(new ItemShop(new ItemShop.ItemConfig().setStack(sold)));
        shop.setPurchaseItem(sold.m_41777_());
        shop.setCost(5);
        // Starts from exactly 4 shards, one short of the cost of 5.
        data().consumeShards(data().getSoulShards());
        data().addShards(4);
        int diamonds = kit.count(Items.f_42415_);

        use(pos);
        assertTrue(kit.output().contains("Not enough Cursed Soul Shards"), kit.output());
        assertEquals(4, data().getSoulShards());
        assertEquals(diamonds, kit.count(Items.f_42415_));

        // 4 + 2 = 6 shards; buying costs 5, leaving 1.
        data().addShards(2);
        assertEquals(InteractionResult.CONSUME, use(pos));
        assertEquals(1, data().getSoulShards());
        assertEquals(diamonds + 2, kit.count(Items.f_42415_));

        assertEquals(InteractionResult.PASS, use(pos), "each shop block sells once");
        assertEquals(1, data().getSoulShards());
    }
}
