// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.sounds.AbstractSoundInstance (only what the mod uses).
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound f_119570_;
    protected final SoundSource f_119571_;
    protected final ResourceLocation f_119572_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected Attenuation f_119580_ = Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source) {
        this(event.m_11660_(), source);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source) {
        this.f_119572_ = location;
        this.f_119571_ = source;
    }

    @Override
    public ResourceLocation m_7904_() {
        return this.f_119572_;
    }

    @Nullable
    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        WeighedSoundEvents events = manager.m_120384_(this.f_119572_);
        // An unknown location yields a file sound named after it, where Minecraft uses its shared
        // empty sound.
        this.f_119570_ = events == null ? new Sound(this.f_119572_.toString(), 1.0F, 1.0F, 1, Sound.Type.FILE, false) : events.m_6776_();
        return events;
    }

    @Override
    public Sound m_5891_() {
        return this.f_119570_;
    }

    @Override
    public SoundSource m_8070_() {
        return this.f_119571_;
    }

    @Override
    public boolean m_7775_() {
        return this.f_119578_;
    }

    @Override
    public int m_7766_() {
        return this.f_119579_;
    }

    /**
     * Returns the raw volume, and the pitch getter does likewise, where Minecraft multiplies each
     * by the resolved sound's value.
     */
    @Override
    public float m_7769_() {
        return this.f_119573_;
    }

    @Override
    public float m_7783_() {
        return this.f_119574_;
    }

    @Override
    public double m_7772_() {
        return this.f_119575_;
    }

    @Override
    public double m_7780_() {
        return this.f_119576_;
    }

    @Override
    public double m_7778_() {
        return this.f_119577_;
    }

    @Override
    public Attenuation m_7438_() {
        return this.f_119580_;
    }

    @Override
    public boolean m_7796_() {
        return this.f_119582_;
    }

    @Override
    public String toString() {
        return "SoundInstance[" + this.f_119572_ + "]";
    }
}
