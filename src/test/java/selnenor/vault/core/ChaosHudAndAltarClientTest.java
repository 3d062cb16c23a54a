/*
 * Starts a separate client JVM with a Java agent jar and reads everything it prints, and the tests
 * search that output for JOB lines. The nested Client enters a chaos vault and records each text
 * passed to a replaced font, which shows what the HUD drew. It then enters a scavenger vault,
 * fills the shared hunt and uses an altar. After that it ticks until the client's altar holds
 * nothing, counting consume messages on the last tick only. The output is gathered once in
 * @BeforeAll, so both tests rest on one process run and both fail if it exits non-zero.
 */
package selnenor.vault.core;

import selnenor.vault.block.entity.ScavengerAltarTileEntity;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.ScavengerObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ScavengerAltarConsumeMessage;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * With the client side from the start (its own JVM, as ClientStartTest): a chaos run's HUD draws
 * its chain, and a hunt handed in at the scavenger altar shows its item there until it is consumed (the consume message sent).
 */
class ChaosHudAndAltarClientTest {

    /**
     * Holds the whole merged stdout and stderr of the client process. It is filled once before any
     * test runs, and the tests only read it.
     */
    private static String out;

    @BeforeAll
    static void startTheClient() throws Exception {
        // The client runs in its own directory under target. With gameDir set to '.', its game
        // files land in that directory.
        Path dir = Files.createDirectories(Path.of("target/chaos-hud-client").toAbsolutePath());
        // Class path entries are made absolute because the child's working directory differs from
        // this JVM's. Relative entries would otherwise resolve against target/chaos-hud-client.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        // Launches the same Java installation with the client dist and the mixin agent jar. Stderr
        // is merged into stdout so that the single read below captures everything.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dforge.dist=CLIENT", "-Dforge.gameDir=.", "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", classPath, Client.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // readAllBytes blocks until the client closes its output, which happens when it ends.
        // waitFor then only collects the exit code.
        out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the setup and prints the full client output as the message.
        assertEquals(0, client.waitFor(), out);
    }

    @Test
    void aChaosRunsHudDrawsItsChain() {
        // Requires renderObjectives to have returned true and the first captured text to be 0/2.
        // Texts are joined with spaces after 'drawn: ', so any earlier text would break this exact
        // substring.
        assertTrue(out.contains("JOB chaoshud drawn: 0/2"), out);
    }

    @Test
    void theAltarShowsTheHandedInItemUntilItsConsumeTicksEndWithTheConsumeMessage() {
        // Only the namespace is pinned here, so any item id under the_vault passes.
        assertTrue(out.contains("JOB altar holds the_vault:"), out);
        // Fails if a raw tick count was printed instead of 'its consume ticks', or if no consume
        // message arrived on the last tick.
        assertTrue(out.contains(", gone after its consume ticks with the consume message\n"), out);
    }

    /**
     * Entry point of the child JVM. Its printed JOB lines are the only thing the tests inspect.
     */
    public static final class Client {

        @SuppressWarnings("unchecked")
        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            Minecraft mc = Minecraft.m_91087_();
            List<String> texts = new ArrayList<>();
            // The client's font field is swapped by reflection for an anonymous Font. Its draw
            // override records each component's text, draws nothing and returns 0.
            java.lang.reflect.Field font = Minecraft.class.getDeclaredField("f_91062_");
            font.setAccessible(true);
            font.set(mc, new Font() {
                @Override
                public int m_92763_(PoseStack pose, Component text, float x, float y, int color) {
                    texts.add(text.getString());
                    return 0;
                }
            });
            // renderObjectivesFor reads whichever vault the client holds as active at this point,
            // which comes right after the chaos run's entry and tick.
            boolean drawn = enter(host, new ChaosCrystalObjective()).renderObjectivesFor(mc);
            System.out.println("JOB chaoshud " + (drawn ? "drawn: " : "nothing drawn: ") + String.join(" ", texts));

            ServerPlayer player = host.getPlayer();
            Run run = enter(host, new ScavengerCrystalObjective());
            // Adding each goal's remaining count fills every shared goal, so the hunt is complete
            // before the altar is used.
            ScavengerObjective.findSharedHunt(run.vault).orElseThrow().get(ScavengerObjective.SHARED_GOALS).forEach(goal -> goal.add(goal.remaining()));
            BlockPos pos = player.m_142538_().m_142082_(1, 0, 0);
            run.world.m_7731_(pos, ModBlocks.SCAVENGER_ALTAR.m_49966_(), 3);
            // An empty-hand use on the altar's top face hands the hunt in. The host tick after it
            // comes before any client-side read of the altar.
            player.f_8941_.m_7179_(player, run.world, ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            host.tick();
            // The consume messages that reach the client (its burst is a particle, which draws nothing here).
            int[] consumed = {0};
            // The handler for ScavengerAltarConsumeMessage is pulled from the channel's private
            // byType map. Its consumer is replaced by one that counts each call and then runs the
            // original, so the message is still handled as before.
            Object handler = ((java.util.Map<?, ?>) field(SimpleChannel.class, "byType").get(ModNetwork.CHANNEL)).get(ScavengerAltarConsumeMessage.class);
            java.lang.reflect.Field consumer = field(handler.getClass(), "consumer");
            BiConsumer<Object, Object> handle = (BiConsumer<Object, Object>) consumer.get(handler);
            consumer.set(handler, (BiConsumer<Object, Object>) (message, context) -> {
                consumed[0]++;
                handle.accept(message, context);
            });
            // This snapshot of the client altar's item is taken before any further tick, and it is
            // what the 'holds' part of the output prints.
            ItemStack shown = ((ScavengerAltarTileEntity) mc.f_91073_.m_7702_(pos)).getHeldItem();
            // ticks starts at 1 and the loop stops at 100. If the altar empties after three host
            // ticks, ticks ends at 4; if it never empties, ticks ends at 100.
            int ticks = 1;
            while (!((ScavengerAltarTileEntity) mc.f_91073_.m_7702_(pos)).getHeldItem().m_41619_() && ticks < 100) {
                consumed[0] = 0; // only the last tick's message counts
                host.tick();
                ticks++;
            }
            // 'its consume ticks' is printed only when ticks reached MAX_CONSUME_TICKS without
            // hitting the cap of 100. Because consumed is reset before each tick, a nonzero count
            // means the message arrived on the tick that emptied the altar.
            System.out.println("JOB altar " + (shown.m_41619_() ? "holds nothing" : "holds " + shown.m_41720_().getRegistryName())
                    + ", gone after " + (ticks >= ScavengerAltarTileEntity.MAX_CONSUME_TICKS && ticks < 100 ? "its consume ticks" : ticks + " ticks")
                    + (consumed[0] > 0 ? " with the consume message" : " with no consume message"));
            // host.stop runs only after both JOB lines have been printed.
            host.stop();
        }

        /**
         * Opens a declared, possibly private field of exactly the given class. getDeclaredField
         * does not search superclasses, so inherited fields are not found.
         */
        private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        private record Run(Vault vault, VirtualWorld world) {
            /**
             * Uses the client's active vault rather than this record's server vault. It draws the
             * objectives of the listener keyed by the client player's id, with partial tick 0, and
             * orElseThrow fails if the client has no active vault.
             */
            boolean renderObjectivesFor(Minecraft mc) {
                Vault seen = ClientVaults.getActive().orElseThrow();
                return seen.get(Vault.LISTENERS).get(mc.f_91074_.m_142081_()).renderObjectives(seen, new PoseStack(), mc.m_91268_(), 0F, mc.f_91074_);
            }
        }

        /** A run of the objective as its crystal opens it, the host's player in it as its runner. */
        private static Run enter(HostExample host, CrystalObjective objective) {
            // Each call creates and registers a new vault for the host player. Nothing here
            // removes it, so the scavenger run is entered while the chaos run still exists.
            Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(objective), host.getPlayer());
            ServerVaults.add(vault);
            VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
            Runner runner = new Runner();
            runner.set(Runner.ID, host.getPlayer().m_142081_());
            // The runner carries the player's id and joins as a listener before the player is sent
            // to 0.5, 80, 0.5 in the vault world. One host tick follows before the run is
            // returned.
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            host.getPlayer().m_8999_(world, 0.5, 80, 0.5, 0, 0);
            host.tick();
            return new Run(vault, world);
        }
    }
}
