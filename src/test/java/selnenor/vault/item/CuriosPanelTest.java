/*
 * Checks the player's menus. The statistics tab, opened through a serverbound message, must offer
 * a scrolling curios panel once extra curio slots exist. The inventory menu must hold 46 slots
 * plus one per VaultInventoryLayout.EQUIPMENT_SPOTS entry, with the first equipment slot at index
 * 46. A PICKUP click on the statistics menu's slot 0 must leave a binding-cursed helmet worn.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.fml.InterModComms;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.container.StatisticsTabContainer;
import selnenor.vault.container.VaultCuriosPanel;
import selnenor.vault.container.VaultInventoryLayout;
import selnenor.vault.container.slot.VaultEquipmentSlot;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundCuriosScrollMessage;
import selnenor.vault.network.message.ServerboundOpenStatisticsMessage;
import top.theillusivec4.curios.api.SlotTypeMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The statistics tab's curios panel scrolls and its armor slots keep cursed armor on; the
 * inventory menu carries the equipment slots.
 */
class CuriosPanelTest {

    @Test
    void theStatisticsCuriosPanelScrolls() {
        ServerPlayer player = TestHost.get().getPlayer();
        // More curio slots than eight rows of two show.
        InterModComms.sendTo("curios", "register_type", () -> new SlotTypeMessage.Builder("h6_test_rings").size(20).build());
        // The asserts that follow read player.f_36096_ and the panel straight away, so they rely
        // on the open and scroll messages having been handled by the time sendToServer returns.
        ModNetwork.sendToServer(ServerboundOpenStatisticsMessage.INSTANCE);
        try {
            VaultCuriosPanel panel = assertInstanceOf(StatisticsTabContainer.class, player.f_36096_).getVaultCuriosPanel();
            assertTrue(panel.canScroll());
            // Scrolling by 1 from the top must leave row 1 as the first visible row.
            ModNetwork.sendToServer(new ServerboundCuriosScrollMessage(1));
            assertEquals(1, panel.getFirstVisibleRow());
        } finally {
            player.m_6915_();
        }
    }

    @Test
    void theInventoryMenuHasTheEquipmentSlots() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("equipment_slots_player");
        try {
            // The equipment slots follow the first 46 slots: with six equipment spots, for
            // example, the menu must hold 52 slots, and index 46 must be a VaultEquipmentSlot.
            assertEquals(46 + VaultInventoryLayout.EQUIPMENT_SPOTS.size(), player.f_36095_.f_38839_.size());
            assertInstanceOf(VaultEquipmentSlot.class, player.f_36095_.f_38839_.get(46));
        } finally {
            HostPlayers.leave(player);
        }
    }

    @Test
    void theStatisticsArmorSlotKeepsBindingCursedArmorOnInSurvival() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("binding_curse_player");
        try {
            // The helmet gets enchantment f_44975_ at level 1 and is worn in HEAD. The menu is
            // constructed directly with id 1 instead of being opened, and the click on slot 0 must
            // leave nothing carried and the same helmet worn.
            ItemStack helmet = new ItemStack(Items.f_42476_);
            helmet.m_41663_(Enchantments.f_44975_, 1);
            player.m_8061_(EquipmentSlot.HEAD, helmet);
            StatisticsTabContainer menu = new StatisticsTabContainer(1, player);
            menu.m_150399_(0, 0, ClickType.PICKUP, player);
            assertTrue(menu.m_142621_().m_41619_());
            assertEquals(helmet, player.m_6844_(EquipmentSlot.HEAD));
        } finally {
            HostPlayers.leave(player);
        }
    }
}
