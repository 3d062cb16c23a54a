/*
 * Drives ClientChampionAuras with ClientboundChampionMessage syncs sent through
 * ClientSide.toClient, plus its client tick handler, against two zombies in a freshly joined
 * client level. A sync creates the champion's state and lists the mobs it buffs, and the buff link
 * is read after ten ticks. A later sync with the same aura keeps the same state object. An
 * aura-off sync drops it, and so does removing the champion, at the next tick.
 */
package selnenor.vault.client;

import selnenor.vault.client.render.champion.ClientChampionAuras;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.network.message.ClientboundChampionMessage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client job 19: champion syncs give a loaded mob its aura state and the mobs it buffs; an aura-off sync and the
 * champion leaving the level tear that down.
 */
class ChampionAurasTest {

    private ClientLevel level;
    private Zombie champion;
    private Zombie mob;

    /**
     * Each test gets a new client level from joinLocalPlayer, so the zombies' ids, which the syncs
     * carry, belong to that level alone.
     */
    @BeforeEach
    void join() {
        ClientSide.joinLocalPlayer();
        level = ClientSide.mc().f_91073_;
        champion = new Zombie(EntityType.f_20501_, level);
        mob = new Zombie(EntityType.f_20501_, level);
        level.m_7967_(champion);
        level.m_7967_(mob);
    }

    @AfterEach
    void leave() {
        ClientSide.leaveLocalPlayer();
        tick();
    }

    private static void tick() {
        ClientChampionAuras.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Every sync carries the same SPEED aura and figures, so only the buffed ids change between
     * calls; passing no ids means no mob is buffed.
     */
    private ClientboundChampionMessage synced(int... buffed) {
        return new ClientboundChampionMessage(champion.m_142049_(), ChampionAura.SPEED, 0x55FF55, 6.0F, 4.0F, 0L, 0, 0,
                false, true, buffed);
    }

    @Test
    void syncsTrackTheChampionAndItsBuffedMobsUntilTornDown() {
        ClientSide.toClient(synced(mob.m_142049_()));
        ClientChampionAuras.ChampionState state = ClientChampionAuras.stateOf(champion);
        assertNotNull(state);
        assertTrue(champion.m_19880_().contains("vault_champion"));
        // The buffed mob is looked up only after ten client ticks have run on the state the first
        // sync created.
        for (int i = 0; i < 10; i++) {
            tick();
        }
        assertSame(state, ClientChampionAuras.buffingChampionOf(mob));

        // The same aura keeps its state; a sync without the mob no longer buffs it.
        ClientSide.toClient(synced());
        assertSame(state, ClientChampionAuras.stateOf(champion));
        assertNull(ClientChampionAuras.buffingChampionOf(mob));

        ClientSide.toClient(ClientboundChampionMessage.auraOff(champion));
        assertNull(ClientChampionAuras.stateOf(champion));

        ClientSide.toClient(synced(mob.m_142049_()));
        champion.m_146870_();
        tick();
        assertNull(ClientChampionAuras.stateOf(champion));
    }
}
