package selnenor.vault.client.gui.screen.options.preview;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One sound played from the Sounds page so the player can hear it at the volume set for it. The
 * sound is not placed in the world, and its volume can be changed while it plays.
 */
@OnlyIn(Dist.CLIENT)
public final class SoundPreview {

    private final SoundEvent event;
    private final PreviewSoundInstance instance;

    private SoundPreview(SoundEvent event) {
        this.event = event;
        this.instance = new PreviewSoundInstance(event);
    }

    /**
     * Starts the sound at its current volume setting.
     */
    public static SoundPreview start(SoundEvent event) {
        SoundPreview preview = new SoundPreview(event);
        Minecraft.m_91087_().m_91106_().m_120367_(preview.instance);
        return preview;
    }

    public boolean plays(SoundEvent event) {
        return this.event == event || this.event.m_11660_().equals(event.m_11660_());
    }

    /**
     * False once the sound has ended or was stopped.
     */
    public boolean isPlaying() {
        return !this.instance.m_7801_() && Minecraft.m_91087_().m_91106_().m_120403_(this.instance);
    }

    public void stop() {
        this.instance.finish();
        Minecraft.m_91087_().m_91106_().m_120399_(this.instance);
    }

    private static final class PreviewSoundInstance extends AbstractTickableSoundInstance {

        private PreviewSoundInstance(SoundEvent event) {
            super(event, SoundSource.MASTER);
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119582_ = true;
        }

        private void finish() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
        }

    }

}
