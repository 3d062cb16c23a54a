// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.sounds.Sound (only what the mod uses).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;

    /**
     * The 1.18.2 class also takes a preload flag and an attenuation distance here.
     */
    public Sound(String location, float volume, float pitch, int weight, Type type, boolean stream) {
        this.location = new ResourceLocation(location);
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
