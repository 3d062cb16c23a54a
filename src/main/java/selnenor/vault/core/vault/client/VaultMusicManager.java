package selnenor.vault.core.vault.client;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client-side background music manager: plays the active vault theme's "music" playlist.
 *
 * Tracks play sequentially in playlist order. The next track starts as soon as the previous
 * one finishes - there is no idle gap between tracks.
 *
 * Reacts automatically to theme changes. Clear happens when leaving vault (null theme).
 */

@OnlyIn(Dist.CLIENT)
public final class VaultMusicManager {
    // ── Singleton----

    private VaultMusicManager() {}

    private static final VaultMusicManager INSTANCE = new VaultMusicManager();
    public static VaultMusicManager get() { return INSTANCE; }

    // ── Internal ──

    private final List<SoundEvent> playlist = new ArrayList<>();
    private ResourceLocation activeTheme;
    private Version activeVersion;
    private SimpleSoundInstance currentPlaying;
    private int nextIndex = 0;
    /**
     * This volume is used until a theme supplies its own.
     */
    private float musicVolume = 0.4F;

    // ── Tick ───

    public static void clientTick(Vault vault, WorldManager worldManager) {
        INSTANCE.tick(vault, worldManager);
    }

    private void tick(Vault vault, WorldManager worldManager) {
        Minecraft mc = Minecraft.m_91087_();
        // While the game is paused, no next track is started.
        if (mc.m_91104_()) return;

        ResourceLocation themeId = worldManager != null ? worldManager.get(WorldManager.THEME) : null;
        Version version = vault != null ? vault.get(Vault.VERSION) : null;

        if (themeId == null || version == null) {
            // A theme whose playlist is empty counts as inactive, so its id and version stay
            // recorded. Returning to the same theme then does not rebuild.
            if (isActive()) clear();
            return;
        }

        if (!Objects.equals(themeId, activeTheme) || !Objects.equals(version, activeVersion)) {
            // Playback starts on the tick after the rebuild.
            applyTheme(themeId, version);
            return;
        }

        if (playlist.isEmpty()) return;
        SoundManager manager = mc.m_91106_();
        // The next track starts on the first tick after the current one ends, with no gap.
        if (currentPlaying != null && manager.m_120403_(currentPlaying)) return;

        currentPlaying = null;
        playNext(manager);
    }

    // ── Theme & Playback ──

    /**
     * Sets the active theme. Stops the current track and rebuilds the playlist from
     * the theme's "music" list, starting again from the first track.
     */
    public void applyTheme(ResourceLocation themeId, Version version) {
        stopCurrent();
        this.activeTheme = themeId;
        this.activeVersion = version;
        this.playlist.clear();

        ThemeKey themeKey = VaultRegistry.THEME.getKey(themeId);
        if (themeKey == null) return;

        Theme theme = themeKey.get(version);
        if (theme == null) return;

        // Theme volume is clamped to 0–1 before use.
        this.musicVolume = Mth.m_14036_(theme.getMusicVolume(), 0.0F, 1.0F);

        for (ResourceLocation soundId : theme.getMusic()) {
            SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
            if (event != null) {
                playlist.add(event);
            }
            else {
                // Unknown ids are dropped, so playlist order covers only the resolved tracks.
                VaultMod.LOGGER.warn("Unknown music sound event '{}' in theme '{}'", soundId, themeId);
            }
        }

        // The rebuilt playlist always starts from its first track.
        this.nextIndex = 0;
    }

    private void playNext(SoundManager manager) {
        if (playlist.isEmpty()) return;
        SoundEvent event = playlist.get(nextIndex);
        // The index wraps, so three tracks play 0, 1, 2, 0. It stays in range because it resets to
        // 0 whenever the playlist is rebuilt.
        nextIndex = (nextIndex + 1) % playlist.size();
        currentPlaying = new SimpleSoundInstance(
                event.m_11660_(),
                SoundSource.MUSIC,
                musicVolume,
                1.0F,
                false, // not looping: playlist advances track by track
                0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0,
                true // relative: positionless
        );
        manager.m_120367_(currentPlaying);
    }

    private void stopCurrent() {
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        if (currentPlaying != null) {
            manager.m_120399_(currentPlaying);
            currentPlaying = null;
        }
    }

    private void clear() {
        stopCurrent();
        this.activeTheme = null;
        this.activeVersion = null;
        this.playlist.clear();
        this.nextIndex = 0;
    }

    // ── Public Queries ──

    public static void shutdown() { INSTANCE.clear(); }

    /**
     * True while a theme playlist is active and the client level is a vault level,
     * so vanilla music should stay silent.
     */
    public static boolean shouldDisableVanillaMusicManager() {
        // Both conditions must hold: an active playlist and a client level that is a vault level.
        return INSTANCE.isActive() && VaultUtils.isVaultLevel(Minecraft.m_91087_().f_91073_);
    }

    private boolean isActive() {
        // A theme with no resolvable music is inactive, so vanilla music is not suppressed for it.
        return activeTheme != null && !playlist.isEmpty();
    }
}
