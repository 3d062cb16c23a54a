/*
 * Builds the client menu for a deck worn in its curio slot and checks that it has the deck's
 * shape, not the default. A joined player wears a cake-shaped deck, and a buffer is filled the way
 * the open-deck message writes it. MenuType's container factory, read from a non-static field by
 * reflection, then creates the menu from that buffer.
 */
package selnenor.vault.item;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.container.inventory.CardDeckContainerMenu;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.init.ModContainers;
import selnenor.vault.integration.IntegrationCurios;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.network.IContainerFactory;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.SlotTypeMessage;

import static org.junit.jupiter.api.Assertions.*;

/** Job 14: the client menu of a deck worn in its curio slot (opened by the deck key) is laid out in that deck's shape. */
class WornDeckMenuShapeTest {

    @Test
    void theClientMenuOfAWornDeckShowsItsShape() throws ReflectiveOperationException {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("worn_deck_opener");
        DeckShape cake = DeckShape.of("cake").orElseThrow();
        // If cake were the default shape, a menu that ignored the worn deck would still pass, so
        // this is checked first.
        assertNotEquals(DeckShape.defaultShape().id(), cake.id());
        // Registers the deck's curio slot type with size 1 before the deck is put in slot 0.
        InterModComms.sendTo("curios", "register_type", () -> new SlotTypeMessage.Builder(CardDeckItem.CURIO_SLOT).size(1).build());
        assertTrue(IntegrationCurios.setCurioItemStack(player, CardDeckItem.create("cake", cake), CardDeckItem.CURIO_SLOT, 0));
        // What OpenCardDeckMessage writes for the worn deck: slot 0, in curios.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(0);
        buf.writeBoolean(true);
        Field factory = null;
        // Keeps the last non-static field met, which is cast below to IContainerFactory.
        for (Field field : MenuType.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) factory = field;
        }
        factory.setAccessible(true);
        // 7 is the container id handed to create, along with the player's m_150109_ and the
        // buffer.
        CardDeckContainerMenu menu = (CardDeckContainerMenu) ((IContainerFactory<?>) factory.get(ModContainers.CARD_DECK_CONTAINER)).create(7, player.m_150109_(), buf);
        assertEquals(cake.id(), menu.getContainer().getShape().id());
        HostPlayers.leave(player);
    }
}
