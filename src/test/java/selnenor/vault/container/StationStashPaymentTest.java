/*
 * Checks that StationStash payments exist only while a station menu is open. Ten of an item are
 * inserted into the player's stash, then availability and payment are probed before and after
 * using a placed jewel crafting table. The stash NBT is saved before each test and restored after
 * it, then the kit is cleared.
 */
package selnenor.vault.container;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.stash.StationStash;
import selnenor.vault.stash.VaultStash;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 26 (blocks): while a stash station is open its payment reads and spends the player's stash (a simulated
 * payment only reserves); with no station open there is no stash payment.
 */
class StationStashPaymentTest {

    private BlockTestKit kit;
    private CompoundTag stashBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        stashBefore = VaultStash.of(kit.player()).toNbt();
    }

    @AfterEach
    void tearDown() {
        VaultStash.of(kit.player()).readNbt(stashBefore);
        kit.clear();
    }

    @Test
    void anOpenStationPaysFromTheStash() {
        ItemStack diamond = new ItemStack(Items.f_42415_);
        // The stack returned by insert with false must be empty for the setup to hold.
        assertTrue(VaultStash.insert(VaultStash.of(kit.player()), new ItemStack(Items.f_42415_, 10), false).m_41619_());
        assertNull(StationStash.paymentFor(kit.player()), "no station open");
        assertEquals(0, StationStash.available(kit.player(), diamond));

        BlockPos pos = kit.place(ModBlocks.JEWEL_CRAFTING_TABLE);
        kit.use(pos);
        long before = StationStash.available(kit.player(), diamond);
        // The check is at least 10 rather than exactly 10, since the stash may already hold some
        // of the item before the insert.
        assertTrue(before >= 10);
        StationStash.Payment payment = StationStash.paymentFor(kit.player());
        assertEquals(4, payment.pay(diamond, 4, true));
        assertEquals(before, StationStash.available(kit.player(), diamond), "simulating takes nothing");
        // After a simulated payment of 4 on the same Payment, asking for all of before yields only
        // before - 4 (for example 10 - 4 = 6), so reservations add up within one Payment object.
        assertEquals(before - 4, payment.pay(diamond, before, true), "but reserves what it would take");

        // A fresh Payment with false takes for real. Asking for before + 5 returns only before,
        // and nothing is available afterwards.
        assertEquals(before, StationStash.paymentFor(kit.player()).pay(diamond, before + 5, false), "pays at most what is there");
        assertEquals(0, StationStash.available(kit.player(), diamond));
    }
}
