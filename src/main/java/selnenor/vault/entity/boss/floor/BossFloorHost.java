/*
 * Lists everything BossFloor calls into instead of touching the fight directly: a clock, the
 * level, the players it may hit, floor height, damage, sounds and client messages. A host without
 * a boss must override getOwnerId, because the default reads getBoss. The three hooks default to
 * no-ops and run only after the floor has updated its own state and sent its message.
 */
package selnenor.vault.entity.boss.floor;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * What a BossFloor needs from the fight it belongs to: targets, floor height,
 * how damage is dealt, sounds and how messages are sent.
 */
public interface BossFloorHost {
    /**
     * BossFloor looks followed players up in this level by id on each tickTelegraphs pass.
     */
    ServerLevel getLevel();

    /** The boss this floor belongs to. */
    Entity getBoss();

    /**
     * The owner id that names this floor on the wire. Defaults to the boss's entity id.
     */
    default int getOwnerId() {
        return getBoss().m_142049_();
    }

    /** The boss's yaw, used by telegraphs that follow the boss. */
    float getBossYaw();

    /** The floor clock. */
    int getTick();

    /** Floor elevation. */
    double getFloorY();

    /** Who the floor may strike this tick. */
    List<ServerPlayer> getHittablePlayers();

    /** Apply a resolved floor hit. */
    void damagePlayer(ServerPlayer player, FloorDamage damage, String source);

    FloorSoundCue getLockSound();

    FloorSoundCue getImpactSound();

    /**
     * Plays a cue at a floor point, `low` blocks above the floor.
     */
    void playSound(FloorSoundCue cue, double x, double low, double z);

    /** Sends a floor message to the clients. */
    void send(Object message);

    /** Called after a telegraph was added and sent. */
    default void onTelegraphAdded(FloorTelegraph t) {}

    /** Called when a telegraph is struck, before any damage is dealt. */
    default void onTelegraphStruck(FloorTelegraph t, String kind) {}

    /** Called after a wave was added and sent. */
    default void onWaveAdded(FloorWave wave, FloorDamage baseDamage, String attackKind) {}
}
