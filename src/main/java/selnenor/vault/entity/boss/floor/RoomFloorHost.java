/*
 * Drives a BossFloor for an area with no boss entity. The owner id, player supplier and floor
 * height are fixed at construction, and the clock moves only when advance() is called. Damage goes
 * straight to players through a DamageSource named by the attack kind, sounds play at floor height
 * plus the requested offset, and messages go to every player in the level.
 */
package selnenor.vault.entity.boss.floor;

import selnenor.vault.init.ModNetwork;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * A floor host without a boss: a fixed owner id, a player supplier, a floor
 * height and its own tick counter.
 */
public final class RoomFloorHost implements BossFloorHost {
    private final ServerLevel level;
    private final int ownerId;
    /**
     * Queried on every getHittablePlayers call, so the list can change between ticks.
     */
    private final Supplier<List<ServerPlayer>> players;
    private final double floorY;
    /**
     * Starts at 0; only advance() changes it.
     */
    private int tick;

    /**
     * Fixed lock and impact cues with their volumes, returned by getLockSound and getImpactSound.
     */
    private enum Sound implements FloorSoundCue {
        LOCK(SoundEvents.f_11705_, 0.8f),
        IMPACT(SoundEvents.f_11913_, 0.9f);

        private final SoundEvent event;
        private final float volume;

        Sound(SoundEvent event, float volume) {
            this.event = event;
            this.volume = volume;
        }

        @Override
        public SoundEvent getSoundEvent() {
            return event;
        }

        @Override
        public float getVolume() {
            return volume;
        }
    }

    public RoomFloorHost(ServerLevel level, int ownerId, Supplier<List<ServerPlayer>> players, double floorY) {
        this.level = level;
        this.ownerId = ownerId;
        this.players = players;
        this.floorY = floorY;
    }

    /**
     * Advances the floor clock by one tick.
     */
    public void advance() {
        // FloorStrikes.tick calls this once, before its due checks.
        tick++;
    }

    private static DamageSource damageSource(String kind) {
        // A new DamageSource is built for each hit, named by the source string BossFloor passes as
        // kind.
        return new DamageSource(kind).m_19380_().m_19382_();
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    /**
     * A room floor has no boss.
     */
    @Override
    public Entity getBoss() {
        // Telegraphs built with followBoss reach this through tickTelegraphs, so they cannot be
        // used with this host. getOwnerId is overridden, so ownership never calls this.
        throw new IllegalStateException("a room floor has no boss to follow");
    }

    @Override
    public int getOwnerId() {
        return ownerId;
    }

    @Override
    public float getBossYaw() {
        // Fixed at 0; it is only read for boss-following telegraphs, which this host cannot run.
        return 0f;
    }

    @Override
    public int getTick() {
        return tick;
    }

    @Override
    public double getFloorY() {
        return floorY;
    }

    @Override
    public List<ServerPlayer> getHittablePlayers() {
        return players.get();
    }

    @Override
    public void damagePlayer(ServerPlayer p, FloorDamage dmg, String kind) {
        // Players for whom m_6084_ is false are skipped before any scaling.
        if (!p.m_6084_()) {
            return;
        }

        // FLAT amounts are taken as a percentage of the player's max health.
        float scaledDamage = dmg.kind() == FloorDamage.Kind.FLAT ? (float) (dmg.amount() / 100.0 * p.m_21233_()) : (float) dmg.amount();
        // Worked case: FLAT 25 on a player with max health 40 gives 10; every other kind passes
        // its amount unchanged. A result of zero or less deals no damage.
        if (scaledDamage <= 0) {
            return;
        }

        p.f_19802_ = 0;
        p.m_6469_(damageSource(kind), scaledDamage);
    }

    @Override
    public FloorSoundCue getLockSound() {
        return Sound.LOCK;
    }

    @Override
    public FloorSoundCue getImpactSound() {
        return Sound.IMPACT;
    }

    @Override
    public void playSound(FloorSoundCue sound, double x, double low, double z) {
        // Sounds always play at x, floorY + low, z, with a null first argument, the HOSTILE
        // source, the cue's volume and pitch 1.0.
        this.level
            .m_6263_(
                null,
                x,
                this.floorY + low,
                z,
                sound.getSoundEvent(),
                SoundSource.HOSTILE,
                sound.getVolume(),
                1.0f
            );
    }

    @Override
    public void send(Object message) {
        // Sent to every player returned by m_6907_ on this level, not only the supplier's hittable
        // players.
        for (ServerPlayer p : this.level.m_6907_()) {
            ModNetwork.sendTo(message, p);
        }
    }
}
