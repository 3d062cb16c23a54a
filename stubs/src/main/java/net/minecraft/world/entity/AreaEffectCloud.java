// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.AreaEffectCloud (only what the mod uses).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private Potion potion = Potions.f_43598_;
    protected final List<MobEffectInstance> f_19685_ = new ArrayList<>();
    protected final Map<Entity, Integer> f_19686_ = new HashMap<>();
    protected int f_19687_ = 600;
    private int waitTime = 20;
    private int reapplicationDelay = 20;
    private int durationOnUse;
    private float radiusOnUse;
    private float radiusPerTick;
    private float radius = 3.0F;
    private int color;
    private boolean fixedColor;
    private boolean waiting;
    @Nullable
    private LivingEntity owner;
    @Nullable
    private UUID ownerUUID;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Defines no synced data, unlike Minecraft, which syncs the radius, colour, waiting flag and
     * particle so that clients can draw the cloud.
     */
    @Override
    protected void m_8097_() {
    }

    public void m_19712_(float radius) {
        if (this.f_19853_ == null || !this.f_19853_.f_46443_) {
            this.radius = Math.max(0.0F, Math.min(32.0F, radius));
        }
    }

    public float m_19743_() {
        return this.radius;
    }

    public void m_19722_(Potion potion) {
        this.potion = potion;
        if (!this.fixedColor) {
            this.updateColor();
        }
    }

    private void updateColor() {
        List<MobEffectInstance> all = new ArrayList<>(this.potion.m_43488_());
        all.addAll(this.f_19685_);
        this.color = this.potion == Potions.f_43598_ && this.f_19685_.isEmpty() ? 0 : PotionUtils.m_43564_(all);
    }

    public void m_19716_(MobEffectInstance effect) {
        this.f_19685_.add(effect);
        if (!this.fixedColor) {
            this.updateColor();
        }
    }

    public int m_19744_() {
        return this.color;
    }

    public void m_19714_(int color) {
        this.fixedColor = true;
        this.color = color;
    }

    public boolean m_19747_() {
        return this.waiting;
    }

    protected void m_19730_(boolean waiting) {
        this.waiting = waiting;
    }

    public int m_19748_() {
        return this.f_19687_;
    }

    public void m_19734_(int duration) {
        this.f_19687_ = duration;
    }

    public int m_146790_() {
        return this.waitTime;
    }

    public void m_19740_(int waitTime) {
        this.waitTime = waitTime;
    }

    public float m_146787_() {
        return this.radiusOnUse;
    }

    public void m_19732_(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    public float m_146788_() {
        return this.radiusPerTick;
    }

    public void m_19738_(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public int m_146789_() {
        return this.durationOnUse;
    }

    public void m_146785_(int durationOnUse) {
        this.durationOnUse = durationOnUse;
    }

    public Potion m_146791_() {
        return this.potion;
    }

    public void m_19718_(@Nullable LivingEntity owner) {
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
    public void m_8119_() {
        super.m_8119_();
        // Clients do nothing here, unlike Minecraft, whose client tick spawns the cloud's
        // particles.
        if (this.f_19853_ == null || this.f_19853_.f_46443_) {
            return;
        }
        if (this.f_19797_ >= this.waitTime + this.f_19687_) {
            this.m_146870_();
            return;
        }
        boolean wait = this.f_19797_ < this.waitTime;
        if (this.waiting != wait) {
            this.m_19730_(wait);
        }
        if (wait) {
            return;
        }
        if (this.radiusPerTick != 0.0F) {
            this.radius += this.radiusPerTick;
            if (this.radius < 0.5F) {
                this.m_146870_();
                return;
            }
        }
        if (this.f_19797_ % 5 == 0) {
            this.f_19686_.entrySet().removeIf(entry -> this.f_19797_ >= entry.getValue());
            List<MobEffectInstance> all = new ArrayList<>();
            for (MobEffectInstance effect : this.potion.m_43488_()) {
                all.add(new MobEffectInstance(effect.m_19544_(), effect.m_19557_() / 4, effect.m_19564_(), effect.m_19571_(), effect.m_19572_()));
            }
            all.addAll(this.f_19685_);
            if (all.isEmpty()) {
                this.f_19686_.clear();
                return;
            }
            for (LivingEntity living : this.f_19853_.m_45976_(LivingEntity.class, this.m_142469_().m_82400_(this.radius))) {
                if (!this.f_19686_.containsKey(living) && living.m_5801_()) {
                    double dx = living.m_20185_() - this.m_20185_();
                    double dz = living.m_20189_() - this.m_20189_();
                    if (dx * dx + dz * dz <= this.radius * this.radius) {
                        this.f_19686_.put(living, this.f_19797_ + this.reapplicationDelay);
                        for (MobEffectInstance effect : all) {
                            if (effect.m_19544_().m_8093_()) {
                                effect.m_19544_().m_19461_(this, this.m_19749_(), living, effect.m_19564_(), 0.5D);
                            } else {
                                living.m_147207_(new MobEffectInstance(effect), this);
                            }
                        }
                        if (this.radiusOnUse != 0.0F) {
                            this.radius += this.radiusOnUse;
                            if (this.radius < 0.5F) {
                                this.m_146870_();
                                return;
                            }
                        }
                        if (this.durationOnUse != 0) {
                            this.f_19687_ += this.durationOnUse;
                            if (this.f_19687_ <= 0) {
                                this.m_146870_();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike Minecraft, neither the Potion nor the Particle key is read, so a loaded cloud keeps
     * the empty potion and loses that potion's effects.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_19797_ = tag.m_128451_("Age");
        this.f_19687_ = tag.m_128451_("Duration");
        this.waitTime = tag.m_128451_("WaitTime");
        this.reapplicationDelay = tag.m_128451_("ReapplicationDelay");
        this.durationOnUse = tag.m_128451_("DurationOnUse");
        this.radiusOnUse = tag.m_128457_("RadiusOnUse");
        this.radiusPerTick = tag.m_128457_("RadiusPerTick");
        this.m_19712_(tag.m_128457_("Radius"));
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
        }
        if (tag.m_128425_("Color", 99)) {
            this.m_19714_(tag.m_128451_("Color"));
        }
        if (tag.m_128425_("Effects", 9)) {
            ListTag list = tag.m_128437_("Effects", 10);
            this.f_19685_.clear();
            for (int i = 0; i < list.size(); ++i) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (effect != null) {
                    this.m_19716_(effect);
                }
            }
        }
    }

    /**
     * Writes no Potion or Particle key, unlike Minecraft.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", this.f_19797_);
        tag.m_128405_("Duration", this.f_19687_);
        tag.m_128405_("WaitTime", this.waitTime);
        tag.m_128405_("ReapplicationDelay", this.reapplicationDelay);
        tag.m_128405_("DurationOnUse", this.durationOnUse);
        tag.m_128350_("RadiusOnUse", this.radiusOnUse);
        tag.m_128350_("RadiusPerTick", this.radiusPerTick);
        tag.m_128350_("Radius", this.radius);
        if (this.ownerUUID != null) {
            tag.m_128362_("Owner", this.ownerUUID);
        }
        if (this.fixedColor) {
            tag.m_128405_("Color", this.color);
        }
        if (!this.f_19685_.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : this.f_19685_) {
                list.add(effect.m_19555_(new CompoundTag()));
            }
            tag.m_128365_("Effects", list);
        }
    }

    /**
     * Returns null, unlike Minecraft, which returns a spawn packet for the cloud.
     */
    @Override
    public Packet<?> m_5654_() {
        return null;
    }
}
