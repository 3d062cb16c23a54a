/*
 * Wraps another SoundInstance and forwards every call to it unchanged except m_7769_, whose float
 * result is multiplied by a factor fixed at construction. The delegate's own values are read
 * afresh on each call, so changes to them show up through the wrapper.
 */
package selnenor.vault.util;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance.Attenuation;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

public class VolumeAdjustedSoundInstance implements SoundInstance {

    /**
     * Must be non-null, since every method dereferences it.
     */
    private final SoundInstance delegate;
    /**
     * Applied on every m_7769_ call with no clamping: 0.5 turns a delegate value of 0.8 into 0.4,
     * 1.0 leaves it unchanged, and values above 1 or below 0 pass straight through.
     */
    private final float volumeMultiplier;

    public VolumeAdjustedSoundInstance(SoundInstance delegate, float volumeMultiplier) {
        this.delegate = delegate;
        this.volumeMultiplier = volumeMultiplier;
    }

    @Override
    public ResourceLocation m_7904_() {
        return this.delegate.m_7904_();
    }

    @Nullable
    @Override
    public WeighedSoundEvents m_6775_(SoundManager pManager) {
        return this.delegate.m_6775_(pManager);
    }

    @Override
    public Sound m_5891_() {
        return this.delegate.m_5891_();
    }

    @Override
    public float m_7769_() {
        return this.delegate.m_7769_() * this.volumeMultiplier;
    }

    @Override
    public float m_7783_() {
        return this.delegate.m_7783_();
    }

    @Override
    public double m_7772_() {
        return this.delegate.m_7772_();
    }

    @Override
    public double m_7780_() {
        return this.delegate.m_7780_();
    }

    @Override
    public double m_7778_() {
        return this.delegate.m_7778_();
    }

    @Override
    public Attenuation m_7438_() {
        return this.delegate.m_7438_();
    }

    @Override
    public boolean m_7775_() {
        return this.delegate.m_7775_();
    }

    @Override
    public boolean m_7796_() {
        return this.delegate.m_7796_();
    }

    @Override
    public int m_7766_() {
        return this.delegate.m_7766_();
    }

    @Override
    public SoundSource m_8070_() {
        return this.delegate.m_8070_();
    }
}
