/*
 * Plays a timed release effect. Each tick advances a counter, and its fraction of MAX_LIFETIME
 * drives a synced scale that falls from 1 to 0. On the client side it spawns drifting particles.
 * After 80 ticks the server side removes the entity, half the time first spawning a floating
 * capstone item and a sound. Other code reads the scale through getReleaseScale.
 */
package selnenor.vault.entity.entity;

import selnenor.vault.init.ModItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A companion being released/de-equipped. Has a fancy release animation,
 * which culminates in if a coin flip is successful, creating a CompanionCapstone item
 * nearby.
  */
public class ReleasingCompanionEntity extends PetEntity
{
    // how far through the release animation
    private static final EntityDataAccessor<Float> RELEASE_SCALE =
        SynchedEntityData.m_135353_(ReleasingCompanionEntity.class, EntityDataSerializers.f_135029_);

    // life span
    private int ticksAlive;
    public static final int MAX_LIFETIME = 80; // 4 seconds
    private static final double MAX_FLOAT_HEIGHT = 4.5;

    public ReleasingCompanionEntity(EntityType<? extends ReleasingCompanionEntity> entityType, Level level) {
        super(entityType, level);
        this.m_20331_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    /**
     * Registers RELEASE_SCALE with a start value of 1.0 after the parent's data, so the scale is
     * full before the first tick lowers it.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(RELEASE_SCALE, 1.0f);
    }

    @Override
    protected void m_8099_() {
        // no goals -- don't want it moving randomly
    }

    /**
     * Returns the synced value that the tick sets to 1 minus progress, e.g. 0.75 after 20 ticks,
     * reaching 0 at tick 80.
     */
    public float getReleaseScale() {
        return this.f_19804_.m_135370_(RELEASE_SCALE);
    }

    @Override
    public void m_8119_() {
        // The value read here is written back through four setters after the base tick, so that
        // tick cannot change it.
        float lockedYaw = this.m_146908_();
        this.m_6075_();
        this.m_146922_(lockedYaw);
        this.f_19859_ = lockedYaw;
        this.m_5618_(lockedYaw);
        this.m_5616_(lockedYaw);

        ticksAlive++;

        // Clamped at 1 so ticks past 80 never push the scale below 0; at tick 40 progress is 0.5
        // and the scale becomes 0.5.
        float progress = Math.min((float) ticksAlive / MAX_LIFETIME, 1.0f);
        this.f_19804_.m_135381_(RELEASE_SCALE, 1.0f - progress);

        // float upward slowly
        this.m_20334_(0, 0.0028125000000000003, 0);

        // move to entity movement
        this.m_6478_(MoverType.SELF, this.m_20184_());

        // client particles as it dissipates
        if (this.f_19853_.f_46443_ && ticksAlive % 8 == 0)
        {
            // Runs on ticks 8, 16, 24 and so on, passing progress so later bursts are denser.
            spawnReleaseParticles(progress);
        }

        // at the end of its lifetime, maybe leave a capstone behind
        if (!this.f_19853_.f_46443_ && ticksAlive >= MAX_LIFETIME)
        {
            // nextFloat gives values in [0, 1), so about half of releases leave an item.
            if (this.f_19796_.nextFloat() < 0.50f)
            {
                // create a CompanionCapstone as a floating item
                FloatingItemEntity floatingItem = new FloatingItemEntity(
                    this.f_19853_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    new ItemStack(ModItems.COMPANION_CAPSTONE)
                );
                this.f_19853_.m_7967_(floatingItem);
                this.f_19853_.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.2f);
            }
            // Removal happens whether or not the item spawned, and only on the server side.
            this.m_146870_();
        }
    }

    private void spawnReleaseParticles(float progress) {
        // Two particles per burst before the halfway point, four from progress 0.5 on.
        int particleCount = progress < 0.5f ? 2 : 4;
        for (int i = 0; i < particleCount; i++) {
            // Horizontal offsets fall in [-0.25, 0.25); the vertical one spans from the base
            // position up to the value returned by m_20206_.
            double offsetX = (this.f_19796_.nextDouble() - 0.5) * 0.5;
            double offsetY = this.f_19796_.nextDouble() * this.m_20206_();
            double offsetZ = (this.f_19796_.nextDouble() - 0.5) * 0.5;

            // Each particle starts with a small downward velocity of 0.005 on Y and none sideways.
            this.f_19853_.m_7106_(
                ParticleTypes.f_123810_,
                this.m_20185_() + offsetX,
                this.m_20186_() + offsetY,
                this.m_20189_() + offsetZ,
                0, -0.005, 0
            );
        }
    }

    /**
     * Returns the parent's builder with nothing added.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PetEntity.createAttributes();
    }
}
