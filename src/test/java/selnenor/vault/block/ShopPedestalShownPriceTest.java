/*
 * Renders a shop pedestal on a hand-built client and checks that the price text shows the
 * bartering discount. It gives Minecraft a client level and local player and installs an expertise
 * tree holding a present bartering expertise. It then swaps the client font for one that records
 * drawn text, registers ClientBarteringPrice on the Forge bus and renders the tile once. All
 * shared client state it changes is restored in the finally block.
 */
package selnenor.vault.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.entity.ShopPedestalBlockTile;
import selnenor.vault.block.render.ShopPedestalBlockTileRenderer;
import selnenor.vault.client.ClientBarteringPrice;
import selnenor.vault.client.data.ClientExpertiseData;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.skill.expertise.type.BarteringExpertise;
import selnenor.vault.skill.tree.ExpertiseTree;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.host.HostExample;

/** The price written over a shop pedestal is the one the buy step asks: with the player's bartering off. */
class ShopPedestalShownPriceTest {

    @Test
    void pedestalShowsTheBarteredPrice() throws Exception {
        TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        // The level and player are set directly on the shared Minecraft instance so the renderer
        // and the price subscriber find a client world; finally clears both again.
        ClientLevel level = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(mc, level, connection);
        ExpertiseTree before = ClientExpertiseData.getExpertises();
        ExpertiseTree tree = new ExpertiseTree();
        // With this bartering expertise present, the test expects the offer's price of 10 to be
        // drawn as 5, which is the count the asserted ' x5' line ends with.
        BarteringExpertise bartering = new BarteringExpertise(0, 1, 1, 0.5F);
        bartering.setPresent(true);
        tree.add(bartering);
        ClientExpertiseData.updateExpertises(tree);
        List<String> written = new ArrayList<>();
        // Reflection replaces the font field. The anonymous Font records the string of each text
        // drawn through this overload instead of drawing it, and the original font is kept for
        // restoring.
        Field fontField = Minecraft.class.getField("f_91062_");
        fontField.setAccessible(true);
        Font font = mc.f_91062_;
        fontField.set(mc, new Font() {
            @Override
            public int m_92889_(PoseStack pose, Component text, float x, float y, int color) {
                written.add(text.getString());
                return 0;
            }
        });
        // The client's subscribers listen (the host runs as a server).
        MinecraftForge.EVENT_BUS.register(ClientBarteringPrice.class);
        try {
            // The tile gets the client level before setOffer, and the offer pairs an item with a
            // price of 10 held as an OverSizedItemStack.
            ShopPedestalBlockTile tile = new ShopPedestalBlockTile(BlockPos.f_121853_, ModBlocks.SHOP_PEDESTAL.m_49966_());
            tile.m_142339_(level);
            tile.setOffer(new ItemStack(Items.f_42415_), new OverSizedItemStack(new ItemStack(Items.f_42616_), 10));
            new ShopPedestalBlockTileRenderer(null).m_6922_(tile, 0.0F, new PoseStack(),
                    MultiBufferSource.m_109898_(new BufferBuilder(256)), 0, 0);

            // The message lists every captured line, so a failure shows which price was drawn
            // instead.
            assertTrue(written.stream().anyMatch(line -> line.endsWith(" x5")), written.toString());
        } finally {
            // Setup is undone in reverse order so later tests see the bus, font, expertise tree,
            // player and level as they were.
            MinecraftForge.EVENT_BUS.unregister(ClientBarteringPrice.class);
            fontField.set(mc, font);
            ClientExpertiseData.updateExpertises(before);
            mc.f_91074_ = null;
            mc.f_91073_ = null;
        }
    }
}
