/*
 * Opens a diffuser menu on the server by using the block and puts a 300-count over-sized stack in
 * input slot 0. After one host tick, the client's open menu must show slot 0 with all 300 and slot
 * 1 empty. The client half is driven through named static methods found by reflection. The finally
 * block closes both menus, leaves the client and clears the placed blocks.
 */
package selnenor.vault.network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.VaultDiffuserTileEntity;
import selnenor.vault.container.VaultDiffuserContainer;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

/** A changed slot of an open over-sized menu reaches the same slot of the client's menu, with its full count. */
class OverSizedSlotSyncTest {

    @Test
    void aChangedSlotReachesTheClientsMenu() {
        BlockTestKit kit = new BlockTestKit();
        try {
            client("clientSetup");
            client("joinLocalPlayer");
            BlockPos pos = kit.place(ModBlocks.VAULT_DIFFUSER);
            // Uses the block with the main hand as if clicked at the centre of its top face; the
            // next line checks that this opened the menu.
            kit.player().f_8941_.m_7179_(kit.player(), kit.level(), kit.player().m_21205_(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            assertInstanceOf(VaultDiffuserContainer.class, kit.player().f_36096_);
            ((VaultDiffuserTileEntity) kit.tile(pos)).getInputInventory().setOverSizedStack(0, new OverSizedItemStack(new ItemStack(Items.f_42415_), 300));
            TestHost.get().tick();

            AbstractContainerMenu client = Minecraft.m_91087_().f_91074_.f_36096_;
            assertInstanceOf(VaultDiffuserContainer.class, client);
            assertEquals(300, client.m_38853_(0).m_7993_().m_41613_());
            // Slot 1 staying empty shows the change reached slot 0 only.
            assertTrue(client.m_38853_(1).m_7993_().m_41619_());
        } finally {
            kit.player().m_6915_();
            client("closeScreen");
            client("leaveLocalPlayer");
            kit.clear();
        }
    }

    /** The client tests' shared client half (selnenor.vault.client.ClientSide). */
    private static void client(String name) {
        try {
            Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, including a missing method, becomes unchecked, so callers
            // and finally blocks need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
