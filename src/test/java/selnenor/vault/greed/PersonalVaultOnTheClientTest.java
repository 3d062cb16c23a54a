/*
 * Runs a joined client in a JVM of its own and reads what it prints. The test method clears and
 * recreates a working directory, makes the classpath absolute, and launches Client.main with the
 * client dist and the mixin agent. It then requires exit code 0 and a SEEN line reporting the slot
 * FILLED with the inscription on both server and client. Client.main places a personal vault,
 * opens it by using the block, clicks the inscription from the inventory onto the first valid
 * slot, and prints both sides' slot state after one tick.
 */
package selnenor.vault.greed;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.world.data.PersonalVaultData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * With the client joined (a JVM of its own started with -Dforge.dist=CLIENT), a super inscription
 * clicked on the personal vault's screen onto a free grid slot is placed in the server's vault and shown on the client.
 */
class PersonalVaultOnTheClientTest {

    @Test
    void aSuperInscriptionClickedOntoTheGridIsPlacedOnTheServerAndShown() throws Exception {
        Path dir = Path.of("target/personal-vault-client").toAbsolutePath();
        try (var old = Files.exists(dir) ? Files.walk(dir) : java.util.stream.Stream.<Path>empty()) {
            // Reverse order visits deeper paths first, so files are deleted before the directories
            // that hold them.
            old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Files.createDirectories(dir);
        // Entries are made absolute because the child runs in dir, where relative entries would
        // point elsewhere.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=.", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waiting for the exit, and it doubles as the message on any
        // failure.
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        assertTrue(out.contains("SEEN server FILLED inscription, client FILLED inscription"), out);
    }

    public static final class Client {

        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            ServerPlayer player = host.getPlayer();
            ServerLevel level = player.m_183503_();
            // Greed tier 1 is given before the vault is placed and used.
            PlayerGreedTreeData.get(level).setGreedTier(player, 1);
            BlockPos pos = new BlockPos(3, 81, 3);
            // The player stands 2 blocks from the vault's centre on the third coordinate.
            player.m_6027_(3.5, 81, 5.5);
            level.m_7731_(pos, ModBlocks.PERSONAL_VAULT.m_49966_(), 3);
            ItemStack inscription = new ItemStack(ModItems.INSCRIPTION);
            InscriptionData data = InscriptionData.empty();
            data.setSuper(true);
            data.write(inscription);
            player.m_150109_().m_6836_(9, inscription);
            host.tick();
            // An empty-handed use on the block's top face, aimed at its centre, so that the screen
            // read below is the vault's.
            player.f_8941_.m_7179_(player, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            PersonalVaultData.Entry stored = PersonalVaultData.get(level).getOrCreate(player.m_142081_());
            // getAsInt throws if the entry has no valid slot, which would end the client without
            // the SEEN line.
            int target = stored.findFirstValidSlot().getAsInt();
            // On the screen: the inscription picked up from the inventory, then put down on the free slot.
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.m_91087_().f_91080_;
            Slot from = screen.m_6262_().f_38839_.stream().filter(slot -> slot.m_7993_().m_150930_(ModItems.INSCRIPTION)).findFirst().orElseThrow();
            // The same index names the stored entry's slot and the menu's slot; the printout below
            // relies on the two matching.
            Slot to = screen.m_6262_().f_38839_.get(target);
            // The screen is drawn once, with the mouse at 0,0, before the clicks.
            screen.m_6305_(new PoseStack(), 0, 0, 0F);
            // Adding 8 to a slot's corner clicks the middle of its 16-pixel square; the first
            // click picks the inscription up and the second puts it down.
            screen.m_6375_(screen.getGuiLeft() + from.f_40220_ + 8, screen.getGuiTop() + from.f_40221_ + 8, 0);
            screen.m_6375_(screen.getGuiLeft() + to.f_40220_ + 8, screen.getGuiTop() + to.f_40221_ + 8, 0);
            // One tick lets the server handle the clicks and send the result back to the client.
            host.tick();
            // Prints the server's stored status and menu item next to the client's copies; the
            // outer test matches this exact text.
            System.out.println("SEEN server " + stored.getSlotStatus(target) + " " + player.f_36096_.m_38853_(target).m_7993_().m_41720_()
                    + ", client " + PersonalVaultData.CLIENT.getOrCreate(player.m_142081_()).getSlotStatus(target) + " " + to.m_7993_().m_41720_());
            // Stopping the host lets the JVM exit with code 0, which the outer test requires.
            host.stop();
        }
    }
}
