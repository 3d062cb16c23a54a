/*
 * Sends ClientboundCameraLockMessage to a joined local player and drives CameraLockClient by
 * calling its tick handler directly. Each test puts the player at the origin with a zombie ten
 * blocks along +X in the client level, and teardown clears the lock before the player leaves. The
 * checks cover how many ticks a lock lasts, the yaw it sets, and two ways a lock ends early.
 */
package selnenor.vault.client;

import selnenor.vault.network.message.ClientboundCameraLockMessage;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client job 25: the server turns a runaway player's camera toward the boss for a number of ticks. */
class CameraLockClientTest {

    private LocalPlayer player;
    private Zombie boss;

    @BeforeEach
    void join() {
        player = ClientSide.joinLocalPlayer();
        player.m_6034_(0.0, 0.0, 0.0);
        boss = EntityType.f_20501_.m_20615_(player.f_108545_);
        boss.m_6034_(10.0, 0.0, 0.0);
        player.f_108545_.m_7967_(boss);
    }

    @AfterEach
    void leave() {
        CameraLockClient.clear();
        ClientSide.leaveLocalPlayer();
    }

    private static void tick() {
        CameraLockClient.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void lockTurnsTheViewTowardTheTargetForItsTicks() {
        // Lasting 2 ticks: the lock still holds after the first tick and has ended after the
        // second.
        ClientSide.toClient(new ClientboundCameraLockMessage(boss.m_142049_(), 2, 1.0F));
        assertTrue(CameraLockClient.isLocked());
        tick();
        // Straight along +X is yaw -90.
        assertEquals(-90.0F, player.m_146908_(), 0.01F);
        assertTrue(CameraLockClient.isLocked());
        tick();
        assertFalse(CameraLockClient.isLocked());

        // Once the lock is over, a yaw set by hand must survive another tick.
        player.m_146922_(0.0F);
        tick();
        assertEquals(0.0F, player.m_146908_());
    }

    @Test
    void aMissingTargetOrAZeroDurationEndsTheLock() {
        ClientSide.toClient(new ClientboundCameraLockMessage(boss.m_142049_(), 40, 0.35F));
        // A second message with duration 0 ends the lock the first one started.
        ClientSide.toClient(new ClientboundCameraLockMessage(boss.m_142049_(), 0, 0.35F));
        assertFalse(CameraLockClient.isLocked());

        // An entity id that matches nothing still starts a lock, but the first tick finds no
        // target and ends it.
        ClientSide.toClient(new ClientboundCameraLockMessage(boss.m_142049_() + 1000, 40, 0.35F));
        assertTrue(CameraLockClient.isLocked());
        tick();
        assertFalse(CameraLockClient.isLocked());
    }
}
