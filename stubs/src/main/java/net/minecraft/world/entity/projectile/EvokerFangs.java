// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.projectile.EvokerFangs (only what the mod uses).
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private boolean sentSpikeEvent;
    private int lifeTicks = 22;
    @Nullable
    private LivingEntity owner;
    @Nullable
    private UUID ownerUUID;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.f_20569_, level);
        this.warmupDelayTicks = warmupDelay;
        this.m_19722_(owner);
        this.m_146922_(yRot * (180F / (float) Math.PI));
        this.m_6034_(x, y, z);
    }

    @Override
    protected void m_8097_() {
    }

    public void m_19722_(@Nullable LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.m_142081_();
    }

    @Nullable
    public LivingEntity m_19749_() {
        if (this.owner == null && this.ownerUUID != null && this.f_19853_ instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.m_8791_(this.ownerUUID);
            if (entity instanceof LivingEntity living) {
                this.owner = living;
            }
        }
        return this.owner;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.warmupDelayTicks = tag.m_128451_("Warmup");
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Warmup", this.warmupDelayTicks);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.f_19853_ == null || this.f_19853_.f_46443_) {
            return;
        }
        if (--this.warmupDelayTicks < 0) {
            if (this.warmupDelayTicks == -8) {
                for (LivingEntity living : this.f_19853_.m_45976_(LivingEntity.class, this.m_142469_().m_82377_(0.2D, 0.0D, 0.2D))) {
                    this.dealDamageTo(living);
                }
            }
            // Minecraft also broadcasts an entity event here so clients start the attack animation
            // and sound; this stub only sets the flag.
            if (!this.sentSpikeEvent) {
                this.sentSpikeEvent = true;
            }
            if (--this.lifeTicks < 0) {
                this.m_146870_();
            }
        }
    }

    private void dealDamageTo(LivingEntity target) {
        LivingEntity owner = this.m_19749_();
        if (target.m_6084_() && !target.m_20147_() && target != owner) {
            if (owner == null) {
                target.m_6469_(DamageSource.f_19319_, 6.0F);
            } else if (!owner.m_7307_(target)) {
                target.m_6469_(DamageSource.m_19367_(this, owner), 6.0F);
            }
        }
    }

    @Override
    public Packet<?> m_5654_() {
        // Returns null, unlike Minecraft, which builds an add-entity packet.
        return null;
    }
}
