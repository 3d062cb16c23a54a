/*
 * Tests the enchanter's payment rule and its drops. An enchant request for minecraft:unbreaking
 * level 1 is sent as a message with the test player as the local sender, and one host tick handles
 * it. With the player's f_36078_ set to the cost's levels, one emerald short leaves the item
 * unenchanted. With three emeralds to spare, the item gains the enchantment, three emeralds remain
 * and f_36078_ drops to zero. Breaking the block through the player must drop the item and all 100
 * emeralds. The player's f_36078_ is saved before each test and restored after it.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.entity.VaultEnchanterTileEntity;
import selnenor.vault.container.VaultEnchanterContainer;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultEnchanterEnchantMessage;
import selnenor.vault.util.EnchantmentCost;
import selnenor.vault.util.EnchantmentEntry;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 10: the vault enchanter enchants the item in it for its configured emerald and level cost, and refuses when short;
 * broken, it drops what it holds.
 */
class VaultEnchanterTest {

    private BlockTestKit kit;
    private int levelsBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        // Saved because the tests overwrite f_36078_ on a player that outlives this test class.
        levelsBefore = kit.player().f_36078_;
    }

    @AfterEach
    void tearDown() {
        // Clears the sender that request installs, so later messages are not sent as this player.
        NetworkRegistry.setLocalSender(null);
        kit.player().f_36078_ = levelsBefore;
        kit.clear();
    }

    /**
     * Sends one enchant request as the test player and ticks the host once, so the request is
     * processed before the caller checks the result.
     */
    private void request() {
        NetworkRegistry.setLocalSender(() -> kit.player());
        ModNetwork.sendToServer(new VaultEnchanterEnchantMessage(new ResourceLocation("minecraft", "unbreaking"), 1));
        TestHost.get().tick();
    }

    @Test
    void enchantsForTheCostAndRefusesWhenShort() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ENCHANTER);
        kit.use(pos);
        assertInstanceOf(VaultEnchanterContainer.class, kit.player().f_36096_);
        VaultEnchanterTileEntity tile = (VaultEnchanterTileEntity) kit.tile(pos);
        tile.getInventory().m_6836_(0, new ItemStack(Items.f_42430_));
        EnchantmentCost cost = new EnchantmentEntry(Enchantments.f_44986_, 1).getCost();
        // Adds up every emerald stack in the cost, in case the cost lists more than one.
        int emeralds = cost.items().stream().filter(s -> s.m_150930_(Items.f_42616_)).mapToInt(ItemStack::m_41613_).sum();
        assertTrue(emeralds > 0, "the enchantment costs emeralds");

        // Exactly the levels needed, so only the emerald count decides the first attempt.
        kit.player().f_36078_ = cost.levels();
        tile.getEmeraldInventory().m_6836_(0, new ItemStack(Items.f_42616_, emeralds - 1));
        request();
        assertEquals(0, EnchantmentHelper.m_44843_(Enchantments.f_44986_, tile.getInventory().m_8020_(0)), "one emerald short");

        // Holding emeralds + 3 leaves exactly 3 once the cost is paid, which is the count checked
        // below.
        tile.getEmeraldInventory().m_6836_(0, new ItemStack(Items.f_42616_, emeralds + 3));
        request();
        assertEquals(1, EnchantmentHelper.m_44843_(Enchantments.f_44986_, tile.getInventory().m_8020_(0)));
        assertEquals(3, tile.getEmeraldInventory().m_8020_(0).m_41613_());
        // Zero levels left, because the player held exactly cost.levels() before paying.
        assertEquals(0, kit.player().f_36078_);
    }

    @Test
    void aBrokenEnchanterDropsItsItemAndEmeralds() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ENCHANTER);
        VaultEnchanterTileEntity tile = (VaultEnchanterTileEntity) kit.tile(pos);
        tile.getInventory().m_6836_(0, new ItemStack(Items.f_42430_));
        tile.getEmeraldInventory().m_6836_(0, new ItemStack(Items.f_42616_, 100));

        // The break goes through the player's f_8941_ and must report success before the drops are
        // counted.
        assertTrue(kit.player().f_8941_.m_9280_(pos));

        assertEquals(1, kit.drops(pos).stream().filter(s -> s.m_150930_(Items.f_42430_)).count(), kit.drops(pos).toString());
        // All 100 emeralds must come back, whether in one stack or several.
        assertEquals(100, kit.drops(pos).stream().filter(s -> s.m_150930_(Items.f_42616_)).mapToInt(ItemStack::m_41613_).sum());
    }
}
