/*
 * Checks that using a bottle while another bottle sits in the vault_potion curio slot prints a
 * message calling it a spare. A fresh player joins, gets one bottle in the curio slot and one in
 * hand, and System.out is swapped for a buffer only while the potion is used. The finally block
 * restores System.out and removes the player before the assertion reads the buffer.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.bottle.BottleItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: drinking a potion that is not the active one tells the player why, in English. */
class SparePotionWalkTest {

    @Test
    void aSparePotionSaysItIsASpare() {
        TestHost.get();
        ServerPlayer player = HostPlayers.join("spare_potion_drinker");
        PrintStream out = System.out;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        try {
            IntegrationCurios.setCurioItemStack(player, BottleItem.create(), "vault_potion", 0);
            player.m_21008_(InteractionHand.MAIN_HAND, BottleItem.create());
            // The message is read from standard output, so the stream is captured just before use
            // and set back in finally even if use throws.
            System.setOut(new PrintStream(told, true, StandardCharsets.UTF_8));
            ModItems.VAULT_POTION.m_7203_(player.f_19853_, player, InteractionHand.MAIN_HAND);
        } finally {
            System.setOut(out);
            HostPlayers.leave(player);
        }
        // The captured text is also the failure message.
        assertTrue(told.toString(StandardCharsets.UTF_8).contains("This potion is a spare"), told.toString(StandardCharsets.UTF_8));
    }
}
