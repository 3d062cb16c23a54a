/*
 * Runs a server-side BossFloor with a Room host whose send passes every floor message straight to
 * this client, then reads what BossFloorClient holds live for the fight's owner id. The one test
 * takes a telegraph through add, retarget, lock, a retarget after the lock, resolve and cancel,
 * and checks the client copy after each step. The after-each hook sends a clear-all for the same
 * owner, so no telegraph outlives the test.
 */
package selnenor.vault.client;

import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.BossFloorHost;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.network.message.ClientboundBossFloorMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client job 24: a boss floor's telegraphs reach the client as the server adds, aims, locks, resolves and clears
 * them; an aimed telegraph follows its retargets only until it locks.
 */
class BossFloorClientTest {

    /**
     * One owner id is shared by the Room, the live() lookup and the clear-all, so all three
     * address the same fight.
     */
    private static final int OWNER = 424242;

    /** A fight with no boss entity and nobody to hit; its floor messages go to this client. */
    private static final class Room implements BossFloorHost {
        @Override public ServerLevel getLevel() { return ClientSide.host().getServer().m_129783_(); }
        /**
         * With no boss, no hittable players and an empty damage hook, resolving a hit reaches
         * nobody.
         */
        @Override public Entity getBoss() { return null; }
        @Override public int getOwnerId() { return OWNER; }
        @Override public float getBossYaw() { return 0.0F; }
        @Override public int getTick() { return 0; }
        @Override public double getFloorY() { return 0.0; }
        @Override public List<ServerPlayer> getHittablePlayers() { return List.of(); }
        @Override public void damagePlayer(ServerPlayer player, FloorDamage damage, String source) { }
        @Override public FloorSoundCue getLockSound() { return null; }
        @Override public FloorSoundCue getImpactSound() { return null; }
        @Override public void playSound(FloorSoundCue cue, double x, double low, double z) { }
        /**
         * Each message reaches the client during the server call, so an assertion can follow each
         * floor call directly.
         */
        @Override public void send(Object message) { ClientSide.toClient(message); }
    }

    @AfterEach
    void clear() {
        ClientSide.toClient(ClientboundBossFloorMessage.clearAll(OWNER));
    }

    /**
     * Collects the owner's live telegraphs on the client, in the order forEachLive visits them.
     */
    private static List<FloorTelegraph> live() {
        List<FloorTelegraph> found = new ArrayList<>();
        BossFloorClient.forEachLive(OWNER, found::add);
        return found;
    }

    @Test
    void aimedTelegraphFollowsRetargetsUntilLockedThenResolves() {
        BossFloor floor = new BossFloor(new Room());
        // A circle of radius 2 at the origin, 4 damage and impact in 20 ticks; aim() makes it a
        // telegraph that can still be moved.
        FloorTelegraph server = floor.telegraph(FloorShape.circle(0, 0, 2)).damage(FloorDamage.hit(4)).impactIn(20).aim().add();
        assertEquals(1, live().size());
        assertFalse(live().get(0).isLocked());

        floor.retarget(server, FloorShape.circle(10, 0, 2));
        assertTrue(live().get(0).getShape().contains(10, 0));

        floor.lock(server);
        // This retarget to (30, 0) comes after the lock, so the client must keep the circle at
        // (10, 0) and ignore the new one.
        floor.retarget(server, FloorShape.circle(30, 0, 2));
        FloorTelegraph client = live().get(0);
        assertTrue(client.isLocked());
        assertTrue(client.getShape().contains(10, 0));
        assertFalse(client.getShape().contains(30, 0));

        // With no players to hit, resolveHit returns false, and the resolved telegraph still
        // leaves the client's live set.
        assertFalse(floor.resolveHit(server, "test", 1.0F));
        assertTrue(live().isEmpty());

        // An unaimed telegraph is added and then cancelled, showing that cancelAllLiveTelegraphs
        // also clears it on the client.
        floor.telegraph(FloorShape.circle(0, 0, 2)).impactIn(20).add();
        floor.cancelAllLiveTelegraphs();
        assertTrue(live().isEmpty());
    }
}
