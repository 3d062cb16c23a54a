// Stand-in for Minecraft 1.18.2: net.minecraft.world.entity.monster.piglin.PiglinAi (only what the mod uses).
package net.minecraft.world.entity.monster.piglin;

import java.util.Optional;

import net.minecraft.sounds.SoundEvent;

public class PiglinAi {
    /** The sound for the piglin's current activity; sounds are silent in this host, so there is none. */
    public static Optional<SoundEvent> m_34947_(Piglin piglin) {
        return Optional.empty();
    }
}
