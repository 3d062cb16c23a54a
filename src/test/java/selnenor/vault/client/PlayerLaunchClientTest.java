package selnenor.vault.client;

import selnenor.vault.network.message.ClientboundPlayerKickMessage;
import selnenor.vault.network.message.ClientboundPlayerLaunchMessage;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Client job 1 (forced launches): the server's launch and kick messages move the local player. */
class PlayerLaunchClientTest {

    private LocalPlayer player;

    @BeforeEach
    void join() {
        player = ClientSide.joinLocalPlayer();
    }

    @AfterEach
    void leave() {
        ClientSide.leaveLocalPlayer();
    }

    @Test
    void launchReplacesTheRiseAndCarriesSprintWhileKickAddsToEveryAxis() {
        player.m_146922_(0.0F);
        player.m_20334_(0.0, -0.5, 0.1);
        ClientSide.toClient(new ClientboundPlayerLaunchMessage(0.9, 1.5));
        // Not sprinting: only the vertical speed is replaced.
        assertVec(new Vec3(0.0, 0.9, 0.1), player.m_20184_());

        player.m_6858_(true);
        player.m_20334_(0.0, -0.5, 0.1);
        ClientSide.toClient(new ClientboundPlayerLaunchMessage(0.9, 1.5));
        // Sprinting at yaw 0: the sprint boost goes along +z and the carry multiplies it.
        assertVec(new Vec3(0.0, 0.9, 0.45), player.m_20184_());

        ClientSide.toClient(new ClientboundPlayerKickMessage(0.5, 0.25, -0.45));
        assertVec(new Vec3(0.5, 1.15, 0.0), player.m_20184_());
        player.m_6858_(false);
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(expected.f_82479_, actual.f_82479_, 1e-6);
        assertEquals(expected.f_82480_, actual.f_82480_, 1e-6);
        assertEquals(expected.f_82481_, actual.f_82481_, 1e-6);
    }
}
