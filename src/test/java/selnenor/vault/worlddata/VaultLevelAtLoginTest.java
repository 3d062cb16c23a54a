/*
 * Puts values the server would never send into the client overlay's static fields, posts a login
 * event, and expects the overlay to hold the server's vault level and a changed unspent skill
 * point count.
 */
package selnenor.vault.worlddata;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.world.data.PlayerVaultStatsData;

import static org.junit.jupiter.api.Assertions.*;

/** The player's vault level and exp reach the client's bar when they log in. */
class VaultLevelAtLoginTest {

    @Test
    void levelReachesClientAtLogin() {
        ServerPlayer player = TestHost.get().getPlayer();
        int level = PlayerVaultStatsData.get(player.m_20194_()).getVaultStats(player).getVaultLevel();
        // Level + 7 and -1 are sentinels: the checks pass only if the login handler overwrote
        // both.
        VaultBarOverlay.vaultLevel = level + 7;
        VaultBarOverlay.unspentSkillPoints = -1;

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        assertEquals(level, VaultBarOverlay.vaultLevel);
        assertNotEquals(-1, VaultBarOverlay.unspentSkillPoints);
    }
}
