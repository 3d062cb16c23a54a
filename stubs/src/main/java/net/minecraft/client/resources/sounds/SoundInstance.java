// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.sounds.SoundInstance (only what the mod uses).
package net.minecraft.client.resources.sounds;

import javax.annotation.Nullable;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_();

    @Nullable
    WeighedSoundEvents m_6775_(SoundManager manager);

    Sound m_5891_();

    SoundSource m_8070_();

    boolean m_7775_();

    boolean m_7796_();

    int m_7766_();

    float m_7769_();

    float m_7783_();

    double m_7772_();

    double m_7780_();

    double m_7778_();

    Attenuation m_7438_();

    default boolean m_7784_() {
        return true;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
