package selnenor.vault.core.vault.client;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Plays theme ambient sounds client-side, one sound at a time.
 *
 * Each ambient sound has its own timer of [minRate, maxRate] ticks.
 * When ready, the sound waits for the global timer to expire (every 30 s)
 * before playing.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultAmbientSoundManager {
    public static VaultAmbientSoundManager get() { return INSTANCE; }

    // ── Singleton & Randomizer──

    private VaultAmbientSoundManager() {}

    private static final VaultAmbientSoundManager INSTANCE = new VaultAmbientSoundManager();
    /**
     * One random source is shared by the manager and every layer's timer.
     */
    private static final RandomSource random = JavaRandom.ofNanoTime();


    // ── Internal Data ──

    private final List<ActiveSound> activeSounds = new ArrayList<>();
    private ResourceLocation activeTheme;
    private Version activeVersion;

    // ── Global Timer
    private static final int GLOBAL_INTERVAL_TICKS = 20 * 30;
    /**
     * A fresh theme must wait the full 30 s before its first ambient sound.
     */
    private int globalCooldown = GLOBAL_INTERVAL_TICKS;

    // Track currently playing sound
    private SimpleSoundInstance currentPlaying = null;

    // ── Tick Event Reception ──


    public static void clientTick(Vault vault, WorldManager worldManager) {
        INSTANCE.tick(vault, worldManager);
    }


    // ── App Logic ──

    private void tick(Vault vault, WorldManager worldManager) {
        Minecraft mc = Minecraft.m_91087_();
        // While the game is paused, no timer advances and nothing starts.
        if (mc.m_91104_()) return;

        ResourceLocation themeId = worldManager != null ? worldManager.get(WorldManager.THEME) : null;
        Version version = vault != null ? vault.get(Vault.VERSION) : null;

        if (themeId == null || version == null) {
            // This skips clearing when already cleared, so idle ticks outside a vault do no work.
            if (!activeSounds.isEmpty() || activeTheme != null) clear();
            return;
        }

        // A theme or version change rebuilds all layers. That tick does nothing else, so playback
        // begins on a later tick.
        if (!Objects.equals(themeId, activeTheme) || !Objects.equals(version, activeVersion)) {
            applyTheme(themeId, version);
            return;
        }

        if (activeSounds.isEmpty()) return;

        SoundManager soundManager = mc.m_91106_();

        // 1. Tick every individual sound timer
        for (ActiveSound s : activeSounds) {
            // Layer timers keep counting while another sound plays or the global timer runs.
            // Several layers can be ready at once.
            s.tickOwnTimer();
        }

        // 2. Check if current sound is still playing
        if (currentPlaying != null) {
            // The global timer is frozen while a sound is playing. The gap between starts is the
            // sound's length plus 30 s.
            if (soundManager.m_120403_(currentPlaying)) {
                return; // Still playing, don't start a new one
            } else {
                currentPlaying = null; // Finished naturally
            }
        }

        // 3. Global timer ticks down
        if (globalCooldown > 0) {
            globalCooldown--;
            return;
        }

        // 4. Global timer expired: pick the next ready sound and play it
        ActiveSound pick = pickReadySoundWeighted();
        // With nothing ready, the global timer stays at 0. The first layer to become ready then
        // plays on that same tick.
        if (pick == null) return;


        currentPlaying = SimpleSoundInstance.m_119766_(pick.event, 0.4F, 1.0F);
        soundManager.m_120367_(currentPlaying);

        pick.resetOwnTimer();
        // The timer restarts only when a sound actually starts.
        globalCooldown = GLOBAL_INTERVAL_TICKS;
    }

    /**
     * Sets the active theme. Stops any playing sound, then rebuilds the list
     * of active layers from the new theme.
     */
    public void applyTheme(ResourceLocation themeId, Version version) {
        stopActiveSounds();
        this.activeTheme = themeId;
        this.activeVersion = version;
        this.activeSounds.clear();

        ThemeKey themeKey = VaultRegistry.THEME.getKey(themeId);
        if (themeKey == null) return;

        Theme theme = themeKey.get(version);
        if (theme == null) return;

        for (Theme.AmbientSound ambientSound : theme.getAmbientSounds()) {
            SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(ambientSound.getSound());
            if (event != null) {
                activeSounds.add(new ActiveSound(
                        event,
                        Math.max(0, ambientSound.getMinRate()),
                        Math.max(ambientSound.getMinRate(), ambientSound.getMaxRate())
                ));
            }
        }
        // Start each layer's own timer with a random value within its range
        for (ActiveSound s : activeSounds) {
            // Random start offsets keep layers with equal ranges from all firing together.
            s.resetOwnTimer();
        }
        this.globalCooldown = GLOBAL_INTERVAL_TICKS;
        currentPlaying = null;
    }


    private void clear() {
        stopActiveSounds();
        this.activeTheme = null;
        this.activeVersion = null;
        this.activeSounds.clear();
        this.globalCooldown = GLOBAL_INTERVAL_TICKS;
        currentPlaying = null;
    }
    public static void shutdown() { INSTANCE.clear(); }
    // ── Sound Playback ──

    private void stopActiveSounds() {
        // Only the tracked sound is stopped. Layers have no sounds of their own to stop.
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        if (currentPlaying != null) {
            manager.m_120399_(currentPlaying);
            currentPlaying = null;
        }
    }

    /**
     * Selects the next sound to play, weighted by frequency (1/avg_rate).
     * Lower avg_rate count = higher chance of being selected.
     */
    private ActiveSound pickReadySoundWeighted() {
        double totalWeight = 0.0;
        for (ActiveSound s : activeSounds) {
            if (s.isReady()) totalWeight += s.weight();
        }
        if (totalWeight <= 0.0) return null;

        // Rates 100–300 (weight 1/200) and 400–600 (weight 1/500) give the first about 5/7 of
        // picks when both are ready.
        double r = random.nextDouble() * totalWeight;
        for (ActiveSound s : activeSounds) {
            if (!s.isReady()) continue;
            r -= s.weight();
            if (r <= 0.0) return s;
        }

        // Fallback (should never be reached normally)
        for (ActiveSound s : activeSounds) {
            if (s.isReady()) return s;
        }
        return null;
    }

    // ── Internal Data Class ──

    private static class ActiveSound {
        private final SoundEvent event;
        private final int minRate;
        private final int maxRate;
        private int nextInTicks = 0;

        private ActiveSound(SoundEvent event, int minRate, int maxRate) {
            this.event = event;
            this.minRate = Math.max(0, minRate);
            this.maxRate = Math.max(this.minRate, maxRate);
        }

        /** Ticks down this layer's own cooldown; play happens in manager tick, not here. */
        void tickOwnTimer() {
            // The timer stays at 0, and the layer stays ready, until resetOwnTimer runs after it
            // plays.
            if (nextInTicks > 0) nextInTicks--;
        }

        boolean isReady() {
            return nextInTicks <= 0;
        }

        void resetOwnTimer() {
            if (maxRate <= minRate) {
                nextInTicks = minRate;
            } else {
                int range = maxRate - minRate;
                // The bound is inclusive. Min 100 and max 200 yield 100 to 200 ticks.
                nextInTicks = minRate + random.nextInt(range + 1);
            }
        }

        /** Weight = 1 / avg_rate. Lower avg_rate count = higher weight = more frequent. */
        double weight() {
            double avgRate = (minRate + maxRate) / 2.0;
            // The average is 0 only when both rates are 0. That layer gets weight 1, far above any
            // rate of 2 or more.
            return avgRate > 0 ? 1.0 / avgRate : 1.0;
        }
    }
}
