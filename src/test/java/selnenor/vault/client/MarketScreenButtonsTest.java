/*
 * Runs the black market check in a separate JVM. The test builds a child java command with the
 * current class path, a client dist flag and a mixin agent jar, and runs the nested Client main
 * inside target/market-screen-buttons. It then asserts on the child's exit code and on the single
 * line it prints. Client.main gives the host player a coin pouch and 1000 soul shards, places a
 * black market block beside it, and uses the block. It then clicks three buttons by label and
 * records whether each one had its effect. Ticks after the setup steps and after each click let
 * queued work run before the next read.
 */
package selnenor.vault.client;

import selnenor.vault.client.gui.screen.block.BlackMarketScreen;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CoinPouchItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With the client joined, the black market screen's buttons reroll the offers and buy a random and an omega trade. */
class MarketScreenButtonsTest {

    @Test
    void buttonsRerollAndBuyRandomAndOmegaTrades() throws Exception {
        // Working directory for the child, created if absent; the child's relative game directory
        // "run" resolves under it.
        Path dir = Files.createDirectories(Path.of("target/market-screen-buttons").toAbsolutePath());
        // Class path entries are made absolute because the child runs in another directory, where
        // relative entries would not resolve.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=run", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads all output, with stderr merged in, until the child closes it. Reading before
        // waitFor keeps a full pipe from stalling the child.
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's output is the failure message, so a crash shows its log.
        assertEquals(0, client.waitFor(), out);
        // All three flags must be true; for example, a failed reroll prints "REROLLED false" and
        // this check fails.
        assertTrue(out.contains("REROLLED true RANDOM true OMEGA true"), out);
    }

    public static final class Client {
        /**
         * Shared by main and click; click ticks it after every button press.
         */
        static HostExample host;

        public static void main(String[] args) throws Exception {
            host = new HostExample();
            ServerPlayer player = host.getPlayer();
            // A tick runs after the pouch is added and before findFirstPouch looks for it.
            player.m_150109_().m_36054_(new ItemStack(ModItems.COIN_POUCH));
            host.tick();
            // The shard change runs as the logical server.
            EffectiveSide.runAs(LogicalSide.SERVER, () -> CoinPouchItem.addSoulShards(CoinPouchItem.findFirstPouch(player), 1000));
            // The market goes two blocks along x from the player's position.
            BlockPos market = player.m_142538_().m_142082_(2, 0, 0);
            player.f_19853_.m_7731_(market, ModBlocks.BLACK_MARKET.m_49966_(), 3);
            // Uses the block with the main hand, aiming at the centre of its top face; the tick
            // that follows lets the screen open.
            player.f_8941_.m_7179_(player, player.f_19853_, player.m_21205_(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(market), Direction.UP, market, false));
            host.tick();
            // Kept so the check can tell that Reroll put a different BlackMarketScreen instance in
            // place, not the same one.
            Object opened = Minecraft.m_91087_().f_91080_;
            boolean rerolled = click("Reroll") && Minecraft.m_91087_().f_91080_ instanceof BlackMarketScreen && Minecraft.m_91087_().f_91080_ != opened;
            // Shard count before each purchase. A purchase counts only if click found the button
            // and the count dropped afterwards.
            int shards = CoinPouchItem.getSoulShardCount(player);
            boolean random = click("Random trade") && CoinPouchItem.getSoulShardCount(player) < shards;
            shards = CoinPouchItem.getSoulShardCount(player);
            boolean omega = click("Omega trade") && CoinPouchItem.getSoulShardCount(player) < shards;
            System.out.println("REROLLED " + rerolled + " RANDOM " + random + " OMEGA " + omega);
            host.stop();
        }

        /**
         * Finds the first Button whose message text equals the label exactly. It clicks at the
         * button's position plus 2 on each axis with button 0, as the client side, then ticks the
         * host. Returns false without clicking when no label matches.
         */
        static boolean click(String label) {
            // The cast throws if the current screen is not the market screen.
            BlackMarketScreen screen = (BlackMarketScreen) Minecraft.m_91087_().f_91080_;
            for (Object widget : screen.m_6702_()) {
                if (widget instanceof Button button && button.m_6035_().getString().equals(label)) {
                    EffectiveSide.runAs(LogicalSide.CLIENT, () -> screen.m_6375_(button.f_93620_ + 2, button.f_93621_ + 2, 0));
                    host.tick();
                    return true;
                }
            }
            return false;
        }
    }
}
