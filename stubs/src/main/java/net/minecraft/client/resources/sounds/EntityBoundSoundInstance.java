// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.sounds.EntityBoundSoundInstance (only what the mod uses).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;

    public EntityBoundSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, Entity entity) {
        super(event, source);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.entity = entity;
        this.f_119575_ = entity.m_20185_();
        this.f_119576_ = entity.m_20186_();
        this.f_119577_ = entity.m_20189_();
    }

    @Override
    public boolean m_7784_() {
        return !this.entity.m_20067_();
    }

    @Override
    public void m_7788_() {
        if (this.entity.m_146910_()) {
            this.m_119609_();
        } else {
            this.f_119575_ = this.entity.m_20185_();
            this.f_119576_ = this.entity.m_20186_();
            this.f_119577_ = this.entity.m_20189_();
        }
    }
}
