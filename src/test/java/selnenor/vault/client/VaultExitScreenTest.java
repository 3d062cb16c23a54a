/*
 * Builds a vault for the host's player, registers it with ServerVaults, adds a Runner tied to the
 * player's m_142081_ and moves the player into the vault's world. Removing the runner lets the
 * next END-phase server tick end the run, which must leave a snapshot in EndScreenScheduler. A
 * client tick after the local player joins must then show a VaultEndScreen. ClientSide is reached
 * by name through reflection, and leave clears the snapshot before closing the screen and leaving.
 */
package selnenor.vault.client;

import selnenor.vault.TestHost;
import selnenor.vault.client.gui.screen.summary.VaultEndScreen;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.util.scheduler.EndScreenScheduler;
import selnenor.vault.world.data.ServerVaults;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Gui job 10: when a run ends, its runner is shown the vault's exit screen. */
class VaultExitScreenTest {

    /**
     * Invokes a no-argument static ClientSide method by name; reflection failures go to the caller
     * as checked exceptions.
     */
    private static void clientSide(String name) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    @AfterEach
    void leave() throws ReflectiveOperationException {
        // Cleared first, so a snapshot left behind by a failed test cannot open an end screen
        // later.
        EndScreenScheduler.getInstance().snapshot = null;
        clientSide("closeScreen");
        clientSide("leaveLocalPlayer");
    }

    @Test
    void aRunnerWhoLeftSeesTheExitScreenOnceTheRunEnds() throws ReflectiveOperationException {
        ServerPlayer player = TestHost.get().getPlayer();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        Runner runner = new Runner();
        // The runner is tied to the player through Runner.ID before it is added as a listener.
        runner.set(Runner.ID, player.m_142081_());
        vault.get(Vault.LISTENERS).add(world, vault, runner);
        // Moves the player into the vault's world at (0.5, 80, 0.5) before the first vault tick.
        player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
        vault.tickServer(world);

        // The runner leaves (sent home); the server's next tick ends the empty run.
        vault.get(Vault.LISTENERS).remove(world, vault, runner);
        // The END-phase server tick is what must end the run once no runner is left.
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        assertNotNull(EndScreenScheduler.getInstance().snapshot);

        // The client joins only after the server side is done, so the snapshot waits until the
        // client tick below.
        clientSide("closeScreen");
        clientSide("joinLocalPlayer");
        EndScreenScheduler.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertInstanceOf(VaultEndScreen.class, Minecraft.m_91087_().f_91080_);
    }
}
