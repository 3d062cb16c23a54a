// Stand-in for Minecraft 1.18.2: net.minecraft.client.sounds.SoundEngine (only what the mod uses).
package net.minecraft.client.sounds;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    private final SoundManager soundManager;
    private final Options options;
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = Maps.newHashMap();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();

    public SoundEngine(SoundManager soundManager, Options options) {
        this.soundManager = soundManager;
        this.options = options;
    }

    /** calculateVolume */
    private float m_120327_(SoundInstance sound) {
        // Ignores per-source volume options, which the game multiplies in before clamping.
        return Math.max(0.0F, Math.min(1.0F, sound.m_7769_()));
    }

    /** play: a sound whose volume works out at zero is not started */
    public void m_120312_(SoundInstance sound) {
        // The resolved event is ignored, so unregistered sounds still start; the game warns and
        // skips them.
        sound.m_6775_(this.soundManager);
        if (!sound.m_7784_() || this.m_120327_(sound) == 0.0F) {
            return;
        }
        this.instanceToChannel.put(sound, this.channelAccess.createHandle());
        if (sound instanceof TickableSoundInstance tickable) {
            this.tickingSounds.add(tickable);
        }
    }

    public void m_120274_(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = this.instanceToChannel.remove(sound);
        if (handle != null) {
            handle.m_120472_();
        }
        this.tickingSounds.remove(sound);
    }

    public void m_120299_(ResourceLocation location, SoundSource source) {
        for (SoundInstance sound : new ArrayList<>(this.instanceToChannel.keySet())) {
            if ((source == null || sound.m_8070_() == source) && (location == null || sound.m_7904_().equals(location))) {
                this.m_120274_(sound);
            }
        }
    }

    public void m_120314_() {
        for (SoundInstance sound : new ArrayList<>(this.instanceToChannel.keySet())) {
            this.m_120274_(sound);
        }
    }

    public boolean m_120305_(SoundInstance sound) {
        return this.instanceToChannel.containsKey(sound);
    }

    public void m_120302_(boolean paused) {
        if (paused) {
            return;
        }
        // Sounds never end by themselves here; the game also drops sounds whose channel has
        // finished.
        for (TickableSoundInstance sound : new ArrayList<>(this.tickingSounds)) {
            sound.m_7788_();
            if (sound.m_7801_()) {
                this.m_120274_(sound);
            }
        }
    }
}
