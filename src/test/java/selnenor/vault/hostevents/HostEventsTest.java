package selnenor.vault.hostevents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.init.ModItems;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.snapshot.StatSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A change of worn gear, which the host posts as a LivingEquipmentChangeEvent, reaches the mod's gear attributes.
 */
class HostEventsTest {

    // Wearing gear: the living tick sees the new helmet and the mod rebuilds the player's gear attributes from it.
    @Test
    void puttingOnGearRefreshesTheGearAttributes() {
        HostExample host = TestHost.get();
        ServerPlayer player = host.getPlayer();
        String head = StatSource.ofEquipment(EquipmentSlot.HEAD);
        // Away from the periodic refresh (every 20 ticks), so only the equipment change can rebuild the snapshot.
        do {
            host.tick();
        } while (player.f_19797_ % 20 != 5);
        assertFalse(AttributeSnapshotHelper.getInstance().getSnapshot(player).getSources().contains(head));

        ItemStack helmet = new ItemStack(ModItems.HELMET);
        VaultGearData data = VaultGearData.read(helmet);
        data.setItemLevel(0);
        data.write(helmet);
        player.m_21008_(InteractionHand.MAIN_HAND, helmet);
        assertTrue(GearIdentify.identifyInHand(player, InteractionHand.MAIN_HAND));
        assertEquals(VaultGearState.IDENTIFIED, VaultGearData.read(player.m_21120_(InteractionHand.MAIN_HAND)).getState());
        try {
            player.m_8061_(EquipmentSlot.HEAD, player.m_21120_(InteractionHand.MAIN_HAND));
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.tick();
            host.tick();
            assertTrue(AttributeSnapshotHelper.getInstance().getSnapshot(player).getSources().contains(head));
        } finally {
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            host.tick();
            host.tick();
        }
    }
}
