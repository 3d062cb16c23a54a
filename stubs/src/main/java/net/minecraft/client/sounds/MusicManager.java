// Stand-in for Minecraft 1.18.2: net.minecraft.client.sounds.MusicManager (only what the mod uses).
package net.minecraft.client.sounds;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final Minecraft f_120178_;
    @Nullable
    private SoundInstance f_120179_;
    private int f_120180_ = 100;

    public MusicManager(Minecraft minecraft) {
        this.f_120178_ = minecraft;
    }

    /**
     * Only drops finished tracks; the game also starts new music.
     */
    public void m_120183_() {
        if (this.f_120179_ != null && !this.f_120178_.m_91106_().m_120403_(this.f_120179_)) {
            this.f_120179_ = null;
        }
    }

}
