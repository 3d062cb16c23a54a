/*
 * Drains mana from players with a floor wave that spreads out from this entity. On the server,
 * each tick raises the synced WAVE_AGE and rebuilds a FloorWave from the synced radius and the
 * constants. The entity removes itself once the wave reports it is done. After the windup, each
 * player the wave touches is charged at most once. The client reads the same synced age and radius
 * to draw the wave's particles.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.client.particles.NovaWaveParticles;
import selnenor.vault.entity.boss.floor.FloorWave;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

public class ManaStealerEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(ManaStealerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> MANA_SHARE =
            SynchedEntityData.m_135353_(ManaStealerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> WAVE_AGE =
            SynchedEntityData.m_135353_(ManaStealerEntity.class, EntityDataSerializers.f_135028_);

    public static final int WINDUP_TICKS = 20;
    public static final float WAVE_SPEED = 0.22F;
    public static final float WAVE_BAND = 0.35F;
    public static final float WAVE_HEIGHT = 0.6F;

    private final Set<UUID> crossedPlayers = new HashSet<>();

    public ManaStealerEntity(EntityType<? extends ManaStealerEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(RADIUS, 5.0F);
        this.f_19804_.m_135372_(MANA_SHARE, 0.3F);
        this.f_19804_.m_135372_(WAVE_AGE, 0);
    }

    /**
     * Clamps the radius to at least 0.5 and the share to [0,1], so 0.2 becomes 0.5 and 1.4 becomes
     * 1.0. Resetting WAVE_AGE restarts the wave.
     */
    public void configure(float radius, float manaShare) {
        this.f_19804_.m_135381_(RADIUS, Math.max(0.5F, radius));
        this.f_19804_.m_135381_(MANA_SHARE, Math.max(0F, Math.min(1F, manaShare)));
        this.f_19804_.m_135381_(WAVE_AGE, 0);
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    public int getWaveAge() {
        return this.f_19804_.m_135370_(WAVE_AGE);
    }

    /**
     * Server and client both build the wave from synced data, so they agree on where its band is
     * at a given age.
     */
    public FloorWave getWave() {
        return new FloorWave(this.m_142049_(), this.m_142049_(), this.m_20185_(), this.m_20189_(),
                0.0F, getRadius(), WAVE_SPEED, WAVE_BAND, WAVE_HEIGHT, false, false, WINDUP_TICKS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.f_19853_.f_46443_) {
            this.tickClientParticles();
            return;
        }

        // The age is counted only on the server and synced, so the client's particles follow the
        // same timeline.
        int age = this.getWaveAge() + 1;
        this.f_19804_.m_135381_(WAVE_AGE, age);

        FloorWave wave = this.getWave();
        if (wave.isDone(age)) {
            this.m_146870_();
            return;
        }

        // During ages 1 to 19 no player is affected, though the wave still ages and can finish.
        if (age < WINDUP_TICKS) return;

        // This box is only a coarse filter, widened by the radius horizontally and by 2
        // vertically; wave.touches makes the exact test.
        for (ServerPlayer player : this.f_19853_.m_45976_(ServerPlayer.class, this.m_142469_().m_82377_(this.getRadius(), 2.0, this.getRadius()))) {
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) continue;
            if (this.crossedPlayers.contains(player.m_142081_())) continue;

            if (!wave.touches(player.m_20185_(), player.m_20189_(), 0.0, player.m_20205_() / 2.0, age)) continue;
            // The player is recorded before the height check, so a player the band crosses while
            // out of vertical range is never drained by this wave.
            this.crossedPlayers.add(player.m_142081_());

            // Feet must be between 0.5 below the entity and wave.height() above it. With the
            // entity at y=64, 63.6 qualifies but 64.7 does not.
            if (player.m_20186_() >= this.m_20186_() - 0.5 && player.m_20186_() - this.m_20186_() <= wave.height()) {
                // The loss is max mana times the share: 100 max mana at 0.3 loses 30.
                Mana.decrease(player, ManaAction.NEGATIVE_GAME_MECHANIC, Mana.getMax(player) * this.f_19804_.m_135370_(MANA_SHARE));
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void tickClientParticles() {
        NovaWaveParticles.tickManaWave((ClientLevel) this.f_19853_, this.m_20182_(), this.getWaveAge(), this.getWave());
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    /**
     * Nothing is saved, so loading ignores the tag and restarts the wave with the default radius 5
     * and share 0.3.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        this.configure(5.0F, 0.3F);
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }
}
