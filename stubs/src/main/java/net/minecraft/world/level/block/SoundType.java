// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.SoundType (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56736_ = of("wood");
    public static final SoundType f_56742_ = of("stone");
    /**
     * Pitch is 1.0 here, while the game's metal sound type plays at pitch 1.5.
     */
    public static final SoundType f_56743_ = of("metal");
    public static final SoundType f_56744_ = of("glass");
    /**
     * This builds events named block.amethyst.break and similar; the game's amethyst sound type
     * uses the block.amethyst_block events.
     */
    public static final SoundType f_154654_ = of("amethyst");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String material) {
        return new SoundType(1.0F, 1.0F, sound(material, "break"), sound(material, "step"), sound(material, "place"), sound(material, "hit"), sound(material, "fall"));
    }

    private static SoundEvent sound(String material, String action) {
        return new SoundEvent(new ResourceLocation("minecraft", "block." + material + "." + action));
    }

    public float m_56773_() {
        return this.volume;
    }

    public float m_56774_() {
        return this.pitch;
    }

    public SoundEvent m_56775_() {
        return this.breakSound;
    }

    public SoundEvent m_56776_() {
        return this.stepSound;
    }

    public SoundEvent m_56777_() {
        return this.placeSound;
    }

    public SoundEvent m_56778_() {
        return this.hitSound;
    }

    public SoundEvent m_56779_() {
        return this.fallSound;
    }
}
