// Stand-in for Minecraft 1.18.2: net.minecraft.world.effect.MobEffectInstance (only what the mod uses).
package net.minecraft.world.effect;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean noCounter;
    private boolean visible;
    private boolean showIcon;
    @Nullable
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(MobEffect effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, @Nullable MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        this.setDetailsFrom(other);
    }

    void setDetailsFrom(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
    }

    public boolean m_19558_(MobEffectInstance other) {
        // Returns false with no change for a different effect, unlike Minecraft, which only logs a
        // warning and merges anyway.
        if (this.effect != other.effect) {
            return false;
        }
        boolean changed = false;
        if (other.amplifier > this.amplifier) {
            if (other.duration < this.duration) {
                MobEffectInstance hidden = this.hiddenEffect;
                this.hiddenEffect = new MobEffectInstance(this);
                this.hiddenEffect.hiddenEffect = hidden;
            }
            this.amplifier = other.amplifier;
            this.duration = other.duration;
            changed = true;
        } else if (other.duration > this.duration) {
            if (other.amplifier == this.amplifier) {
                this.duration = other.duration;
                changed = true;
            } else if (this.hiddenEffect == null) {
                this.hiddenEffect = new MobEffectInstance(other);
            } else {
                this.hiddenEffect.m_19558_(other);
            }
        }
        if (!other.ambient && this.ambient || changed) {
            this.ambient = other.ambient;
            changed = true;
        }
        if (other.visible != this.visible) {
            this.visible = other.visible;
            changed = true;
        }
        if (other.showIcon != this.showIcon) {
            this.showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    public MobEffect m_19544_() {
        return this.effect;
    }

    public int m_19557_() {
        return this.duration;
    }

    public int m_19564_() {
        return this.amplifier;
    }

    public boolean m_19571_() {
        return this.ambient;
    }

    public boolean m_19572_() {
        return this.visible;
    }

    public boolean m_19575_() {
        return this.showIcon;
    }

    public boolean m_19552_(LivingEntity entity, Runnable onHiddenExpired) {
        if (this.duration > 0) {
            if (this.effect.m_6584_(this.duration, this.amplifier)) {
                this.m_19550_(entity);
            }
            this.tickDownDuration();
            if (this.duration == 0 && this.hiddenEffect != null) {
                this.setDetailsFrom(this.hiddenEffect);
                this.hiddenEffect = this.hiddenEffect.hiddenEffect;
                onHiddenExpired.run();
            }
        }
        return this.duration > 0;
    }

    private int tickDownDuration() {
        if (this.hiddenEffect != null) {
            this.hiddenEffect.tickDownDuration();
        }
        return --this.duration;
    }

    public void m_19550_(LivingEntity entity) {
        if (this.duration > 0) {
            this.effect.m_6742_(entity, this.amplifier);
        }
    }

    public String m_19576_() {
        return this.effect.m_19481_();
    }

    @Override
    public String toString() {
        String s = this.amplifier > 0 ? this.m_19576_() + " x " + (this.amplifier + 1) + ", Duration: " + this.duration : this.m_19576_() + ", Duration: " + this.duration;
        if (!this.visible) {
            s = s + ", Particles: false";
        }
        if (!this.showIcon) {
            s = s + ", Show Icon: false";
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof MobEffectInstance other && this.duration == other.duration && this.amplifier == other.amplifier
                && this.ambient == other.ambient && this.effect.equals(other.effect);
    }

    @Override
    public int hashCode() {
        int i = this.effect.hashCode();
        i = 31 * i + this.duration;
        i = 31 * i + this.amplifier;
        return 31 * i + (this.ambient ? 1 : 0);
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128344_("Id", (byte) MobEffect.m_19459_(this.effect));
        this.writeDetailsTo(tag);
        return tag;
    }

    private void writeDetailsTo(CompoundTag tag) {
        tag.m_128344_("Amplifier", (byte) this.amplifier);
        tag.m_128405_("Duration", this.duration);
        tag.m_128379_("Ambient", this.ambient);
        tag.m_128379_("ShowParticles", this.visible);
        tag.m_128379_("ShowIcon", this.showIcon);
        if (this.effect.getRegistryName() != null) {
            tag.m_128359_("forge:id", this.effect.getRegistryName().toString());
        }
        if (this.hiddenEffect != null) {
            CompoundTag hidden = new CompoundTag();
            this.hiddenEffect.m_19555_(hidden);
            tag.m_128365_("HiddenEffect", hidden);
        }
    }

    @Nullable
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        // Resolves the effect only by numeric id and ignores the forge:id string, unlike Forge,
        // which prefers that registry name when present.
        MobEffect effect = MobEffect.m_19453_(tag.m_128445_("Id") & 0xFF);
        return effect == null ? null : loadSpecifiedEffect(effect, tag);
    }

    private static MobEffectInstance loadSpecifiedEffect(MobEffect effect, CompoundTag tag) {
        int amplifier = tag.m_128445_("Amplifier");
        int duration = tag.m_128451_("Duration");
        boolean ambient = tag.m_128471_("Ambient");
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        MobEffectInstance hidden = null;
        if (tag.m_128425_("HiddenEffect", 10)) {
            hidden = loadSpecifiedEffect(effect, tag.m_128469_("HiddenEffect"));
        }
        return new MobEffectInstance(effect, duration, Math.max(amplifier, 0), ambient, visible, showIcon, hidden);
    }

    public void m_19562_(boolean noCounter) {
        this.noCounter = noCounter;
    }

    public boolean m_19577_() {
        return this.noCounter;
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // The effect never breaks ties here, unlike Minecraft, whose ordering ends by comparing
        // the effects.
        if ((this.duration <= 32147 && other.duration <= 32147) && this.ambient == other.ambient) {
            return Integer.compare(other.duration, this.duration);
        }
        return Boolean.compare(other.ambient, this.ambient);
    }
}
