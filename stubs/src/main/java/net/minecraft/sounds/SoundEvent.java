// Stand-in for Minecraft 1.18.2: net.minecraft.sounds.SoundEvent (only what the mod uses).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class SoundEvent extends ForgeRegistryEntry<SoundEvent> {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** getLocation */
    public ResourceLocation m_11660_() {
        return this.location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + this.location + "]";
    }
}
