package selnenor.vault.client;

import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.init.ModOptions;
import selnenor.vault.world.data.PlayerVaultAltarData;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Client job 4 (altar preference): a choice made on the client is stored and sent to the server; offline it is only
 * stored, and at the next login the world's choice wins and comes back to the client.
 */
class PlayerPreferenceSyncTest {

    private PlayerVaultAltarData data;
    private UUID id;

    @BeforeEach
    void join() {
        ClientSide.clientSetup();
        ClientSide.joinLocalPlayer();
        data = PlayerVaultAltarData.get(ClientSide.player().m_183503_());
        id = ClientSide.player().m_142081_();
    }

    @AfterEach
    void leave() {
        data.setExoticPreference(id, AltarExoticPreference.DEFAULT);
        ModOptions.ALTAR_EXOTIC_PREFERENCE.resetToDefault();
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void changeReachesTheServerAndTheWorldsChoiceWinsAtLogin() {
        PlayerPreferenceSync.changeAltarExoticPreference(AltarExoticPreference.EXOTIC_ONLY);
        assertEquals(AltarExoticPreference.EXOTIC_ONLY, data.getExoticPreference(id));

        // Changed while not connected: stored on the client only.
        ClientSide.leaveLocalPlayer();
        PlayerPreferenceSync.changeAltarExoticPreference(AltarExoticPreference.PLAIN_ONLY);
        assertEquals(AltarExoticPreference.EXOTIC_ONLY, data.getExoticPreference(id));
        assertEquals(AltarExoticPreference.PLAIN_ONLY, ModOptions.ALTAR_EXOTIC_PREFERENCE.getValue());

        ClientSide.joinLocalPlayer();
        PlayerPreferenceSync.sendAtLogin();
        assertEquals(AltarExoticPreference.EXOTIC_ONLY, data.getExoticPreference(id));
        assertEquals(AltarExoticPreference.EXOTIC_ONLY, ModOptions.ALTAR_EXOTIC_PREFERENCE.getValue());
    }
}
