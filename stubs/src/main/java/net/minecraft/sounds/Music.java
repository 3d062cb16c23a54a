// Stand-in for Minecraft 1.18.2: net.minecraft.sounds.Music (only what the mod uses).
package net.minecraft.sounds;

/**
 * Unlike Minecraft's Music, this stub has no getters for these values.
 */
public class Music {
    private final SoundEvent event;
    private final int minDelay;
    private final int maxDelay;
    private final boolean replaceCurrentMusic;

    public Music(SoundEvent event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
        this.event = event;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.replaceCurrentMusic = replaceCurrentMusic;
    }

}
