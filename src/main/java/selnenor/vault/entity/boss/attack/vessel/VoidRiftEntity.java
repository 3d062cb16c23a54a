/*
 * A short-lived, stationary entity that, on one side of the level flag, draws players passing the
 * filter toward its position and hurts those within DAMAGE_RADIUS every DAMAGE_INTERVAL ticks,
 * while on the other side it only emits particles that fade in and out. Each update advances
 * ticksAlive and removes the entity once it passes LIFETIME. The owner is kept only as a UUID,
 * which is saved and loaded along with ticksAlive and riftYaw. It is resolved back to an entity on
 * a ServerLevel so that damage can be attributed to it.
 */
package selnenor.vault.entity.boss.attack.vessel;

import selnenor.vault.init.ModEntities;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Void Rift — a stationary rift that pulls nearby players toward it and damages those close to it
 * once per second, until it expires.
 */
public class VoidRiftEntity extends Entity {
    /**
     * Removal happens on the first update where ticksAlive exceeds this value, which is 101, so
     * the rift acts on ticks 1 through 100.
     */
    private static final int LIFETIME = 100;          // 5 seconds before disappearing
    private static final double DAMAGE_RADIUS = 2.5;  // Damage radius
    private static final double PULL_RADIUS = 4.0;    // Players beyond this aren't pulled
    private static final float DAMAGE_PER_SECOND = 3f; // Damage dealt on each damage tick
    /**
     * Damage lands when ticksAlive is a multiple of this value, so on ticks 20, 40, 60, 80 and
     * 100, which is five hits over the lifetime.
     */
    private static final int DAMAGE_INTERVAL = 20;    // Tick once per second
    /**
     * This is added to the player's existing velocity each tick rather than replacing it, so the
     * pull builds up while a player stays in range.
     */
    private static final float PULL_STRENGTH = 0.06f;

    private int ticksAlive = 0;
    private float riftYaw;
    /**
     * Null means hurt players get the fixed fallback damage source instead of one tied to an
     * owner.
     */
    @Nullable private java.util.UUID ownerUUID;

    public VoidRiftEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true; // noPhysics
    }

    /**
     * This constructor is used at spawn time: it places the rift, fixes its yaw and records the
     * owner's UUID only when an owner is given.
     */
    public VoidRiftEntity(Level level, Vec3 position, float yaw, @Nullable LivingEntity owner) {
        this(ModEntities.VOID_RIFT, level);
        this.m_146884_(position);
        this.riftYaw = yaw;
        if (owner != null) {
            this.ownerUUID = owner.m_142081_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    public int getTicksAlive() {
        return ticksAlive;
    }

    public float getRiftYaw() {
        return riftYaw;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The counter is incremented before the expiry check, so the first update sees 1 and the
        // last active update sees LIFETIME.
        ticksAlive++;

        if (ticksAlive > LIFETIME) {
            this.m_146870_();
            return;
        }

        if (this.f_19853_.f_46443_) {
            spawnAmbientParticles();
        } else {
            pullAndDamage();
        }
    }

    private void pullAndDamage() {
        Entity owner = getOwner();
        DamageSource source = owner instanceof LivingEntity life ? DamageSource.m_19370_(life) : DamageSource.f_19319_;
        // The query box is the bounding box grown by PULL_RADIUS, so players in its corners can
        // lie farther away than PULL_RADIUS, and the per-player distance checks below still apply.
        List<Player> players = this.f_19853_.m_6443_(Player.class, this.m_142469_().m_82400_(PULL_RADIUS),
                p -> !p.m_5833_() && !p.m_7500_());
        for (Player player : players) {
            double dist = player.m_20270_(this);

            // Pull players toward the rift
            if (dist <= PULL_RADIUS && dist > 1.0) {
                // This is a unit vector from the player toward the rift. Players within 1.0 are
                // skipped, so they are not pushed through the centre.
                Vec3 pullDir = this.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                player.m_20256_(player.m_20184_().m_82549_(pullDir.m_82490_(PULL_STRENGTH)));
                player.f_19864_ = true;  // Update hurt marked
            }

            // Damage close players
            if (dist <= DAMAGE_RADIUS && ticksAlive % DAMAGE_INTERVAL == 0) {
                player.f_19802_ = 0;
                player.m_6469_(source, DAMAGE_PER_SECOND);
            }
        }
    }

    private void spawnAmbientParticles() {
        // Alpha ramps in over 10 ticks and out over the last 20. At tick 5 it is 0.5, at tick 90
        // it is (100-90)/20 = 0.5, and at tick 100 it is 0.
        float fadeIn = Math.min(ticksAlive / 10f, 1f);
        float fadeOut = ticksAlive > LIFETIME - 20 ? (LIFETIME - ticksAlive) / 20f : 1f;
        float alpha = fadeIn * fadeOut;

        // Swirling core
        int coreParticles = (int)(4 * alpha);
        // The cast truncates 4*alpha, so an alpha of 0.5 gives 2 core particles and an alpha below
        // 0.25 gives none.
        for (int i = 0; i < coreParticles; i++) {
            double angle = f_19796_.nextDouble() * Math.PI * 2;
            double r = 0.3 + f_19796_.nextDouble() * 0.8;
            double y = m_20186_() + 0.5 + (f_19796_.nextDouble() - 0.5) * 1.5;
            this.f_19853_.m_7106_(ParticleTypes.f_123789_,
                    m_20185_() + Math.cos(angle) * r, y, m_20189_() + Math.sin(angle) * r,
                    (f_19796_.nextDouble() - 0.5) * 0.02, 0.03, (f_19796_.nextDouble() - 0.5) * 0.02);
        }

        // Particles rising every other tick
        if (ticksAlive % 2 == 0) {
            this.f_19853_.m_7106_(ParticleTypes.f_123799_,
                    m_20185_() + (f_19796_.nextDouble() - 0.5) * 0.5, m_20186_() + f_19796_.nextDouble() * 1.5,
                    m_20189_() + (f_19796_.nextDouble() - 0.5) * 0.5, 0, 0.01, 0);
        }

        // Narrower rising particles every third tick
        if (ticksAlive % 3 == 0) {
            this.f_19853_.m_7106_(ParticleTypes.f_123810_,
                    m_20185_() + (f_19796_.nextDouble() - 0.5) * 0.3, m_20186_() + f_19796_.nextDouble() * 1.2,
                    m_20189_() + (f_19796_.nextDouble() - 0.5) * 0.3, 0, 0.02, 0);
        }

        // Occasional burst for emphasis
        if (ticksAlive % 5 == 0) {
            this.f_19853_.m_7106_(ParticleTypes.f_123760_,
                    m_20185_(), m_20186_() + 0.8, m_20189_(), (f_19796_.nextDouble() - 0.5) * 0.5, 0.1, (f_19796_.nextDouble() - 0.5) * 0.5);
        }
    }

    @Nullable
    public Entity getOwner() {
        // This returns null when no UUID is stored or when the level is not a ServerLevel.
        return ownerUUID != null && this.f_19853_ instanceof ServerLevel sl ? sl.m_8791_(ownerUUID) : null;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ticksAlive = tag.m_128451_("TicksAlive");
        riftYaw = tag.m_128457_("RiftYaw");
        // The owner is read only when present, so a rift saved without one keeps its null owner.
        if (tag.m_128403_("Owner")) ownerUUID = tag.m_128342_("Owner");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The key names must match those read in the load method so the rift resumes at the same
        // age, yaw and owner.
        tag.m_128405_("TicksAlive", ticksAlive);
        tag.m_128350_("RiftYaw", riftYaw);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
