/*
 * Checks that the altar exotic preference stored in the client's ModOptions reaches the server's
 * PlayerVaultAltarData once a client posts a logged-in event. It runs the client setup by
 * reflection, joins a server player, gives the Minecraft instance a client level and a local
 * player, and routes client packets to that player through the local sender. One host tick then
 * lets the server act before the stored preference is read back.
 */
package selnenor.vault.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.init.ModOptions;
import selnenor.vault.world.data.PlayerVaultAltarData;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.host.HostExample;
import net.minecraftforge.network.NetworkRegistry;

/** A client that joins tells the server the altar choice it stored, so a new world adopts it. */
class PreferencesAtLoginTest {

    @Test
    void joiningAnnouncesTheStoredAltarChoice() throws Exception {
        TestHost.get();
        // The mod's client setup, once per JVM as the other client tests run it.
        Method setup = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod("clientSetup");
        setup.setAccessible(true);
        setup.invoke(null);
        // The option is global and outlives this test, so its old value is kept and put back in
        // the finally block.
        AltarExoticPreference before = ModOptions.ALTAR_EXOTIC_PREFERENCE.getValue();
        ModOptions.ALTAR_EXOTIC_PREFERENCE.setValue(AltarExoticPreference.EXOTIC_ONLY);
        ServerPlayer joining = HostPlayers.join("PrefJoiner");
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        ClientLevel level = new ClientLevel(connection, Level.f_46428_, new DimensionType(-64, 384, false));
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(mc, level, connection);
        // The supplier makes packets from the client arrive as the joining player, the same player
        // whose stored preference the assertion reads.
        NetworkRegistry.setLocalSender(() -> joining);
        try {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggedInEvent(null, mc.f_91074_, null));
            // The assertion follows a single tick, so the preference must be stored by the end of
            // it.
            TestHost.get().tick();

            assertEquals(AltarExoticPreference.EXOTIC_ONLY,
                    PlayerVaultAltarData.get(joining.m_183503_()).getExoticPreference(joining.m_142081_()));
        } finally {
            // Teardown undoes setup in reverse order and still runs if the assertion fails.
            NetworkRegistry.setLocalSender(null);
            mc.f_91074_ = null;
            mc.f_91073_ = null;
            ModOptions.ALTAR_EXOTIC_PREFERENCE.setValue(before);
            HostPlayers.leave(joining);
        }
    }
}
