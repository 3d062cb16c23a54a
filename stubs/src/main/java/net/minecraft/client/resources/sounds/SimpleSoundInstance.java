// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.sounds.SimpleSoundInstance (only what the mod uses).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, BlockPos pos) {
        this(event, source, volume, pitch, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, double x, double y, double z) {
        this(event, source, volume, pitch, false, 0, Attenuation.LINEAR, x, y, z);
    }

    private SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, boolean looping, int delay,
                                Attenuation attenuation, double x, double y, double z) {
        this(event.m_11660_(), source, volume, pitch, looping, delay, attenuation, x, y, z, false);
    }

    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, boolean looping,
                               int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(location, source);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
        this.f_119578_ = looping;
        this.f_119579_ = delay;
        this.f_119580_ = attenuation;
        this.f_119582_ = relative;
    }

    public static SimpleSoundInstance m_119752_(SoundEvent event, float pitch) {
        return m_119755_(event, pitch, 0.25F);
    }

    public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.m_11660_(), SoundSource.MASTER, volume, pitch, false, 0, Attenuation.NONE,
                0.0D, 0.0D, 0.0D, true);
    }

    public static SimpleSoundInstance m_119766_(SoundEvent event, float volume, float pitch) {
        return new SimpleSoundInstance(event.m_11660_(), SoundSource.AMBIENT, volume, pitch, false, 0, Attenuation.NONE,
                0.0D, 0.0D, 0.0D, true);
    }

    public static SimpleSoundInstance m_119745_(SoundEvent event) {
        return new SimpleSoundInstance(event.m_11660_(), SoundSource.MUSIC, 1.0F, 1.0F, false, 0, Attenuation.NONE,
                0.0D, 0.0D, 0.0D, true);
    }
}
