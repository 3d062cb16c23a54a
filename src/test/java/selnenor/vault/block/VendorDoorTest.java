/*
 * Places a vendor door in its default state and checks the door's f_52727_ property. It is false
 * at first, becomes true after one use, and is still true after a second use, where a plain door
 * would toggle back.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;

import static org.junit.jupiter.api.Assertions.*;

/** Job 44: a closed vendor door opens when used and then stays open. */
class VendorDoorTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.clear();
    }

    @Test
    void doorOpensOnceAndStaysOpen() {
        BlockPos pos = kit.place(ModBlocks.VENDOR_DOOR.m_49966_());
        assertFalse(kit.level().m_8055_(pos).m_61143_(DoorBlock.f_52727_));
        kit.use(pos);
        assertTrue(kit.level().m_8055_(pos).m_61143_(DoorBlock.f_52727_));
        // The second use is the real check: the door must not close again.
        kit.use(pos);
        assertTrue(kit.level().m_8055_(pos).m_61143_(DoorBlock.f_52727_));
    }
}
