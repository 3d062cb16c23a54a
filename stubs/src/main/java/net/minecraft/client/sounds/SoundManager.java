// Stand-in for Minecraft 1.18.2: net.minecraft.client.sounds.SoundManager (only what the mod uses).
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    /**
     * Nothing here fills this map, so lookups return null; the game loads it from sounds.json.
     */
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine;

    public SoundManager(Options options) {
        this.soundEngine = new SoundEngine(this, options);
    }

    @Nullable
    public WeighedSoundEvents m_120384_(ResourceLocation location) {
        return this.registry.get(location);
    }

    public void m_120367_(SoundInstance sound) {
        this.soundEngine.m_120312_(sound);
    }

    public void m_120389_(boolean paused) {
        this.soundEngine.m_120302_(paused);
    }

    public void m_120399_(SoundInstance sound) {
        this.soundEngine.m_120274_(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return this.soundEngine.m_120305_(sound);
    }
}
