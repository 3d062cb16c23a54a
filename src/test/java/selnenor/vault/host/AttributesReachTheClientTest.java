/*
 * Runs a joined client in a JVM of its own and compares the armour the server and the client
 * report for the same player. The test method makes the classpath absolute for a child started in
 * its own directory, launches Client.main with the client dist and the mixin agent, and requires
 * exit code 0 and a matching SEEN line. Client.main identifies a chestplate by using it, moves it
 * into the chest slot, ticks once, and prints both sides' armour.
 */
package selnenor.vault.host;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.calc.PlayerHeadlineStats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the client joined (a JVM of its own, -Dforge.dist=CLIENT), worn armour's stats reach the client's stats screen. */
class AttributesReachTheClientTest {

    @Test
    void anIdentifiedChestplateWornShowsItsArmourOnTheClient() throws Exception {
        // The directory is created if missing and reused as it is.
        Path dir = Files.createDirectories(Path.of("target/attributes-client").toAbsolutePath());
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=.", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        // Requires a positive whole number on the server and, through the backreference, the same
        // number on the client. For example, "server 7, client 7" passes, while "server 7, client
        // 0" or "server 0, client 0" fails.
        assertTrue(out.matches("(?s).*SEEN armour server ([1-9]\\d*), client \\1\n.*"), out);
    }

    public static final class Client {

        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            ServerPlayer player = host.getPlayer();
            ItemStack chestplate = new ItemStack(ModItems.CHESTPLATE);
            VaultGearData.read(chestplate).write(chestplate);
            player.m_21008_(InteractionHand.MAIN_HAND, chestplate);
            // Using the stack identifies it before it is worn.
            chestplate.m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            // The identified stack is read back from the hand and put in the chest slot; the hand
            // is emptied next.
            player.m_8061_(EquipmentSlot.CHEST, player.m_21120_(InteractionHand.MAIN_HAND));
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // One tick lets the server send the change to the client before both sides are read.
            host.tick();
            System.out.println("SEEN armour server " + PlayerHeadlineStats.of(player).armor()
                    + ", client " + PlayerHeadlineStats.of(Minecraft.m_91087_().f_91074_).armor());
            host.stop();
        }
    }
}
