/*
 * Tests the transmog table screen with one server menu and one client menu over the same level and
 * position. It snapshots the player's discovered models, adds a helmet look and the same set's
 * chest piece, syncs them to the player, places an identified level-20 helmet in the table by
 * quick move, copies each server slot's stack into the client menu and opens the screen. Clicking
 * the first offered look must set the server's selected model and put that look on the preview
 * stack. The finally block tears everything down and restores the snapshot.
 */
package selnenor.vault.client;

import selnenor.vault.block.BlockTestKit;
import selnenor.vault.client.gui.framework.element.DiscoveredModelSelectElement;
import selnenor.vault.client.gui.screen.block.TransmogTableScreen;
import selnenor.vault.container.TransmogTableContainer;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.Optional;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Gui job 26 / blocks job 13 (transmog table): a look the player discovered (synced to the client) is offered for
 * the helmet on the table; clicking it selects it on the server, whose result slot shows the helmet wearing it.
 */
class TransmogTableScreenTest {

    @Test
    void pickingADiscoveredLookDressesTheResult() {
        Screens.clientSetup();
        BlockTestKit kit = new BlockTestKit();
        ResourceLocation look = ModDynamicModels.Armor.JARDOON_CHEESE.getPiece(EquipmentSlot.HEAD).orElseThrow().getId();
        DiscoveredModelsData discovered = DiscoveredModelsData.get(kit.level());
        // Set.copyOf takes a snapshot before any look is added, so the finally block can restore
        // exactly this set.
        Set<ResourceLocation> discoveredBefore = Set.copyOf(discovered.getDiscoveredModels(kit.player().m_142081_()));
        try {
            discovered.discoverModel(kit.player().m_142081_(), look);
            // the set's chestplate sorts first, but is no look for a helmet
            discovered.discoverModel(kit.player().m_142081_(), ModDynamicModels.Armor.JARDOON_CHEESE.getPiece(EquipmentSlot.CHEST).orElseThrow().getId());
            // Sends the discovered looks to the player so the client screen can offer them.
            discovered.syncTo(kit.player());
            ItemStack helmet = new ItemStack(ModItems.HELMET);
            // The gear data is read from the stack, set to level 20 and identified, then written
            // back into the same stack.
            VaultGearData data = VaultGearData.read(helmet);
            data.setItemLevel(20);
            data.setState(VaultGearState.IDENTIFIED);
            data.write(helmet);
            kit.player().m_150109_().m_6836_(9, helmet);
            BlockPos pos = kit.place(ModBlocks.TRANSMOG_TABLE);
            kit.use(pos);
            TransmogTableContainer served = (TransmogTableContainer) kit.player().f_36096_;
            served.m_150399_(0, 0, ClickType.QUICK_MOVE, kit.player()); // the helmet onto the table
            LocalPlayer local = Screens.joinLocalPlayer();
            TransmogTableContainer menu = new TransmogTableContainer(served.f_38840_, kit.level(), pos, local.m_150109_());
            // The client menu is made the local player's open menu by hand, since no server open
            // reaches this client.
            local.f_36096_ = menu;
            for (int i = 0; i < served.f_38839_.size(); i++) { // the slot sync
                menu.m_38853_(i).m_5852_(served.m_38853_(i).m_7993_().m_41777_());
            }
            TransmogTableScreen screen = Screens.open(new TransmogTableScreen(menu, local.m_150109_(), new TextComponent("Transmog")));
            screen.m_6305_(new PoseStack(), -1, -1, 0F); // lays out the offered looks
            // Nothing is selected on the server before the click.
            assertNull(served.getSelectedModelId());

            DiscoveredModelSelectElement<?> looks = Screens.elements(screen, DiscoveredModelSelectElement.class).get(0);
            Screens.click(screen, looks.x() + 9.0, looks.y() + 9.0); // the first look's slot

            assertEquals(look, served.getSelectedModelId());
            // The preview stack carries the chosen look as its first GEAR_MODEL value.
            assertEquals(Optional.of(look), VaultGearData.read(served.getPreviewItemStack()).getFirstValue(ModGearAttributes.GEAR_MODEL));
        } finally {
            kit.player().m_6915_();
            Screens.leave();
            kit.clear();
            // Reset followed by rediscovering the snapshot drops both looks this test added unless
            // the player had them before.
            discovered.reset(kit.player().m_142081_());
            discoveredBefore.forEach(model -> discovered.discoverModel(kit.player().m_142081_(), model));
        }
    }
}
