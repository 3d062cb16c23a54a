/*
 * Plays a video with a separate audio track over the whole screen. Setup stops the current music
 * through reflection, reads the audio resource into memory, builds the video and audio players,
 * and starts the audio and the fade clock together. Each tick moves the video to the audio's
 * playback time, and rendering stretches the current frame across the screen with a fade alpha.
 * The screen closes when playback has ended and the fade-out reaches MIN_ALPHA, on key code 256,
 * or when setup throws. Every close releases both players.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.video.VideoAudioPlayer;
import selnenor.vault.client.video.VideoPlayer;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public class VideoPlayerScreen extends Screen {

    private VideoPlayer video;
    private VideoAudioPlayer audio;

    private final ResourceLocation videoFile;
    private final ResourceLocation audioFile;

    /**
     * Wall-clock time at which the audio started; both the fade-in and the fade-out are measured
     * from it.
     */
    private long startTime;
    private static final long FADE_MS = 1000;
    private static final float MIN_ALPHA = 0.05F;

    /**
     * Music instance read from the music manager's currentMusic field and stopped during setup.
     */
    private SoundInstance pausedMusic = null;

    public VideoPlayerScreen(ResourceLocation videoFile, ResourceLocation audioFile) {
        super(new TextComponent("Video"));
        this.videoFile = videoFile;
        this.audioFile = audioFile;
    }

    @Override
    protected void m_7856_() {
        // Returns early once both players exist, so a repeated m_7856_ does not restart playback.
        if (this.video != null && this.audio != null) return;
        try {
            Minecraft mc = Minecraft.m_91087_();

            MusicManager musicManager = mc.m_91397_();
            if (musicManager != null) {
                // Reflection failures are swallowed, so playback goes ahead even if the current
                // music cannot be read or stopped. After stopping, the field is set to null.
                try {
                    Field f = musicManager.getClass().getDeclaredField("currentMusic"); 
                    f.setAccessible(true);
                    this.pausedMusic = (SoundInstance) f.get(musicManager);
                    if (this.pausedMusic != null) {
                        mc.m_91106_().m_120399_(this.pausedMusic);
                        f.set(musicManager, null); 
                    }
                } catch (Exception ignored) {  }
            }

            byte[] audioData;
            // Try-with-resources closes the resource once its bytes are read; the audio player
            // receives the whole track as one byte array.
            try (Resource audioResource = Minecraft.m_91087_().m_91098_().m_142591_(audioFile)) {
                audioData = audioResource.m_6679_().readAllBytes();
            }

            this.video = new VideoPlayer(videoFile, audioFile);
            this.audio = new VideoAudioPlayer(audioData);
            this.audio.play();
            this.startTime = System.currentTimeMillis();
            System.out.println("[VideoPlayerScreen] ▶ Now playing " + videoFile + " with audio " + audioFile);

        } catch (Exception e) {
            // Any setup failure closes the screen, which also releases a player that was already
            // built.
            e.printStackTrace();
            this.m_7379_();
        }
    }

    @Override
    public void m_96624_() {
        if (video == null || audio == null) return;

        float audioSec = audio.getPlaybackTimeSeconds();
        video.tickSynced(audioSec);

        // Closing waits until the fade-out alpha has dropped to MIN_ALPHA, not only until playback
        // ends.
        if (video.isFinished() && !audio.isPlaying() && getFadeAlpha() <= MIN_ALPHA) {
            this.m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        if (video == null) {
            super.m_6305_(poseStack, mouseX, mouseY, partialTicks);
            return;
        }
        // When a video exists but has no texture yet, nothing is drawn for that frame.
        if (video.getTexture() == null) return;

        RenderSystem.m_157456_(0, video.getTexture());
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        float alpha = getFadeAlpha(); 
        RenderSystem.m_157429_(1f, 1f, 1f, alpha);

        // stretch to full screen
        m_93160_(poseStack, 0, 0, f_96543_, f_96544_,
                0, 0, f_96543_, f_96544_,
                f_96543_, f_96544_);

        // Resets the colour to opaque white so later rendering is not tinted by the fade alpha.
        RenderSystem.m_157429_(1f, 1f, 1f, 1f);
        RenderSystem.m_69461_();
    }

    /**
     * Fade-in rises linearly over the first 1000 ms, so 250 ms gives 0.25. After the video
     * finishes and the audio stops, the fade-out runs from the audio's end, measured from
     * startTime. With 30 s of audio and 30500 ms elapsed, over is 500 and alpha is 0.5. From 31000
     * ms on it stays at MIN_ALPHA, 0.05.
     */
    private float getFadeAlpha() {
        long elapsed = System.currentTimeMillis() - startTime;
        float fadeIn = Math.min(1f, elapsed / (float) FADE_MS);

        if (video == null) return fadeIn;

        if (video.isFinished() && !audio.isPlaying()) {
            long over = elapsed - (long) (audio.getDurationSeconds() * 1000);
            float out = 1f - Math.min(1f, over / (float) FADE_MS);
            return Math.max(MIN_ALPHA, out);
        }
        return fadeIn;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { 
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Each player is closed with exceptions ignored and then set to null. Tick and render then
     * stop early, and a second call closes nothing twice. Finally m_91152_ is called with null.
     */
    @Override
    public void m_7379_() {
        if (video != null) {
            try { video.close(); } catch (Exception ignored) {}
            video = null;
        }
        if (audio != null) {
            try { audio.close(); } catch (Exception ignored) {}
            audio = null;
        }
        Minecraft.m_91087_().m_91152_(null);
    }
}
