/*
 * Builds a vault from crystal data through VaultFactory, registers it and puts the host's player
 * in its world. It then turns the admin command syncLog on and captures the logger's output for
 * one server tick. The finally block restores the logger stream to System.err, turns syncLog off,
 * returns the player to where they stood and marks the world for deletion. Only after that does
 * the assertion read the captured text.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.world.data.ServerVaults;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.apache.logging.log4j.simple.SimpleLogger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** An admin's /the_vault vault debug syncLog on logs each vault's sync as the server sends it. */
class VaultSyncLogTest {

    @Test
    void syncLogLogsTheSyncSent() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective())
                .setLayout(new ClassicInfiniteCrystalLayout(1)).setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_plain"))), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        // Receives only what is logged after the stream is swapped, so anything the syncLog
        // command itself logs goes to the old stream.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            player.m_8999_(world, 0.5, 70, 0.5, 0, 0);
            TestHost.run("/the_vault vault debug syncLog on");
            ((SimpleLogger) VaultMod.LOGGER).setStream(new PrintStream(log, true, StandardCharsets.UTF_8));
            // One tick, during which the sync for this vault is expected to be sent and logged.
            TestHost.get().tick();
        } finally {
            ((SimpleLogger) VaultMod.LOGGER).setStream(System.err);
            TestHost.run("/the_vault vault debug syncLog off");
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            TestHost.get().tick();
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        // The log must name the vault id in brackets and a packet count of 1; the whole log is the
        // failure message.
        assertTrue(logged.contains("[" + vault.get(Vault.ID) + "]") && logged.contains("packets=1"), logged);
    }
}
