/*
 * Checks two client hooks without a running client: an item colour registry filled by posting the
 * colour event on the client mod bus from ClientKit, and the render properties that items hand to
 * initializeClient.
 */
package selnenor.vault.client;

import selnenor.vault.client.render.JewelTints;
import selnenor.vault.gear.renderer.VaultArmorRenderProperties;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.BossRuneItemRenderer;
import selnenor.vault.item.render.CatalystItemRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraftforge.client.event.ColorHandlerEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Client hooks reached from the game's events and the items' client setup. */
class ClientHooksTest {

    @Test
    void jewelsAreTintedByTheirGemTint() {
        ItemColors colors = new ItemColors();
        // ClientKit.clientModBus runs client setup and registers ClientInitEvents first, so this
        // post reaches its colour handler.
        ClientKit.clientModBus().post(new ColorHandlerEvent.Item(colors, new BlockColors()));
        ItemStack jewel = new ItemStack(ModItems.JEWEL);
        // Tint index 0 is asked of both, so the registered colour must equal what JewelTints gives
        // for that layer.
        assertEquals(JewelTints.tintColor(jewel, 0), colors.m_92676_(jewel, 0));
    }

    @Test
    void runesCatalystsAndArmourHandOutTheirRenderers() {
        assertSame(BossRuneItemRenderer.INSTANCE, properties(ModItems.BOSS_RUNE).getItemStackRenderer());
        assertSame(CatalystItemRenderer.INSTANCE, properties(ModItems.VAULT_CATALYST_INFUSED).getItemStackRenderer());
        assertSame(VaultArmorRenderProperties.INSTANCE, properties(ModItems.HELMET));
    }

    private static IItemRenderProperties properties(Item item) {
        List<IItemRenderProperties> given = new ArrayList<>();
        // initializeClient hands its properties to the consumer; the first one given is returned,
        // and an item that gives none fails here with an index error.
        item.initializeClient(given::add);
        return given.get(0);
    }
}
