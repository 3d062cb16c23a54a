/*
 * Plays client-side atmospheric events for the current vault, driven by the theme and version read
 * from the world and vault on each clientTick. Each tick, a missing theme or version clears all
 * state, and a changed pair rebuilds the event list from the theme's presence events. Each event
 * counts down its own timer, while one shared global cooldown limits how often any event fires.
 * When the cooldown ends, one ready event is picked at random and becomes a positional sound, a
 * queue of delayed footstep sounds, or a light dip whose factor getLightMultiplier exposes.
 */
package selnenor.vault.core.vault.client;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.theme.Theme;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class VaultPresenceEventManager {
    private static final VaultPresenceEventManager INSTANCE = new VaultPresenceEventManager();
    /**
     * One generator feeds every random draw here, including the timers inside ActiveEvent.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();
    /**
     * Set back to this after every trigger and by clear; applyTheme uses half of it, 80 ticks.
     */
    private static final int GLOBAL_COOLDOWN_TICKS = 160; // 8 seconds minimum between atmospheric events

    public static VaultPresenceEventManager get() {
        return INSTANCE;
    }

    /**
     * One entry per presence event of the active theme, rebuilt by applyTheme and emptied by
     * clear.
     */
    private final List<ActiveEvent> activeEvents = new ArrayList<>();
    /**
     * Footstep sounds waiting to play; tickPendingSteps counts down each entry's delay in place.
     */
    private final Deque<PendingStep> pendingSteps = new ArrayDeque<>();

    /**
     * Together with activeVersion, this is the pair the event list was built from; both are set
     * and cleared together and compared every tick to detect a change.
     */
    private ResourceLocation activeTheme;
    private Version activeVersion;
    private int globalCooldown = GLOBAL_COOLDOWN_TICKS;
    /**
     * Ticks left in the current light dip; zero or less means no dip is running.
     */
    private int lightDipRemaining;
    private float lightDipFactor = 1.0F;

    public static void clientTick(Vault vault, WorldManager world) {
        INSTANCE.tick(vault, world);
    }

    /**
     * The factor is returned only while a dip runs, so a leftover factor never leaks out.
     */
    public static float getLightMultiplier() {
        return INSTANCE.lightDipRemaining > 0 ? INSTANCE.lightDipFactor : 1.0F;
    }

    public static void shutdown() {
        INSTANCE.clear();
    }

    private VaultPresenceEventManager() {
    }

    private void tick(Vault vault, WorldManager world) {
        Minecraft mc = Minecraft.m_91087_();
        // While mc.m_91104_() returns true, nothing counts down: event timers, cooldown, queued
        // steps and the light dip all hold still.
        if (mc.m_91104_()) {
            return;
        }

        ResourceLocation themeId = world != null ? world.get(WorldManager.THEME) : null;
        Version version = vault != null ? vault.get(Vault.VERSION) : null;

        if (themeId == null || version == null) {
            // Skips the clear when nothing is held; activeVersion needs no check because it is
            // only set alongside activeTheme.
            if (!activeEvents.isEmpty() || activeTheme != null || lightDipRemaining > 0) {
                clear();
            }
            return;
        }

        // The tick returns after rebuilding, so the first tick of a new theme or version counts
        // nothing down.
        if (!Objects.equals(themeId, activeTheme) || !Objects.equals(version, activeVersion)) {
            applyTheme(themeId, version);
            return;
        }

        tickPendingSteps(mc);
        tickLightDip();

        if (activeEvents.isEmpty()) {
            return;
        }

        // Timers keep counting during the global cooldown, so several events may be ready once it
        // expires.
        for (ActiveEvent event : activeEvents) {
            event.tick();
        }

        if (this.globalCooldown > 0) {
            this.globalCooldown--;
            return;
        }

        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }

        SoundManager soundManager = mc.m_91106_();
        // With nothing ready, the cooldown stays at zero and every later tick tries again.
        ActiveEvent pick = pickReadyEvent();
        if (pick == null) {
            return;
        }

        trigger(pick, player, soundManager);
        // Each fired event gets a fresh random delay, even when its sound could not be resolved
        // and nothing played.
        pick.resetTimer();
        this.globalCooldown = GLOBAL_COOLDOWN_TICKS;
    }

    private void applyTheme(ResourceLocation themeId, Version version) {
        clear();
        this.activeTheme = themeId;
        this.activeVersion = version;

        ThemeKey themeKey = VaultRegistry.THEME.getKey(themeId);
        // activeTheme stays set on an unknown theme, so the pair still matches next tick and
        // applyTheme is not retried every tick.
        if (themeKey == null) {
            return;
        }

        Theme theme = themeKey.get(version);
        if (theme == null) {
            return;
        }

        for (Theme.PresenceEvent presenceEvent : theme.getPresenceEvents()) {
            this.activeEvents.add(new ActiveEvent(presenceEvent));
        }

        // Timers start at a random delay rather than zero, so no event fires as soon as a theme
        // starts.
        for (ActiveEvent event : this.activeEvents) {
            event.resetTimer();
        }

        this.globalCooldown = GLOBAL_COOLDOWN_TICKS / 2;
    }

    private void clear() {
        this.activeTheme = null;
        this.activeVersion = null;
        this.activeEvents.clear();
        this.pendingSteps.clear();
        this.globalCooldown = GLOBAL_COOLDOWN_TICKS;
        this.lightDipRemaining = 0;
        this.lightDipFactor = 1.0F;
    }

    private ActiveEvent pickReadyEvent() {
        // Collecting all ready events first gives each of them an equal chance of being picked.
        List<ActiveEvent> ready = new ArrayList<>();
        for (ActiveEvent event : this.activeEvents) {
            if (event.isReady()) {
                ready.add(event);
            }
        }
        if (ready.isEmpty()) {
            return null;
        }
        return ready.get(RANDOM.nextInt(ready.size()));
    }

    private void trigger(ActiveEvent event, LocalPlayer player, SoundManager soundManager) {
        // The type is matched without regard to case; a null type becomes an empty string and
        // takes the default branch, which plays a positional sound just like chest_open and
        // distant_sound.
        String type = event.config.getType() == null ? "" : event.config.getType().toLowerCase(Locale.ROOT);
        switch (type) {
            case "footsteps" -> scheduleFootsteps(event.config, player);
            case "light_dip" -> startLightDip(event.config);
            case "chest_open", "distant_sound" -> playPositional(event.config, player, soundManager, resolveSound(event.config));
            default -> playPositional(event.config, player, soundManager, resolveSound(event.config));
        }
    }

    private void scheduleFootsteps(Theme.PresenceEvent config, LocalPlayer player) {
        SoundEvent sound = resolveSound(config);
        if (sound == null) {
            // Fallback used whenever resolveSound returns null, so footsteps always have a sound.
            sound = SoundEvents.f_12450_;
        }

        // One origin is shared by all steps, and each step adds its own jitter of up to 0.75
        // either way on the two offset axes.
        Vec3 origin = offsetBehind(player, config);
        // Count and interval are clamped to at least 1, so a zero or negative setting still queues
        // one step.
        int count = Math.max(1, config.getCount());
        int interval = Math.max(1, config.getStepInterval());
        for (int i = 0; i < count; i++) {
            double jitterX = (RANDOM.nextDouble() - 0.5D) * 1.5D;
            double jitterZ = (RANDOM.nextDouble() - 0.5D) * 1.5D;
            // Step i waits i * interval ticks, and its pitch is scaled by a random factor in [0.9,
            // 1.1). Example: count 3, interval 6 gives delays 0, 6, 12; the queue is next drained
            // on the following tick, so the steps play 1, 6 and 12 ticks after the trigger.
            this.pendingSteps.addLast(new PendingStep(
                sound,
                origin.f_82479_ + jitterX,
                origin.f_82480_,
                origin.f_82481_ + jitterZ,
                config.getVolume(),
                config.getPitch() * (0.9F + RANDOM.nextFloat() * 0.2F),
                i * interval
            ));
        }
    }

    private void playPositional(Theme.PresenceEvent config, LocalPlayer player, SoundManager soundManager, SoundEvent sound) {
        // An unresolved sound skips playback, but the caller still resets the timer and the
        // cooldown.
        if (sound == null) {
            return;
        }
        Vec3 origin = offsetBehind(player, config);
        // Pitch is varied by a random factor in [0.95, 1.05) of the configured pitch.
        float pitch = config.getPitch() * (0.95F + RANDOM.nextFloat() * 0.1F);
        SimpleSoundInstance instance = new SimpleSoundInstance(
            sound,
            SoundSource.AMBIENT,
            config.getVolume(),
            pitch,
            origin.f_82479_,
            origin.f_82480_,
            origin.f_82481_
        );
        soundManager.m_120367_(instance);
    }

    private void startLightDip(Theme.PresenceEvent config) {
        // A new dip replaces any dip in progress; duration is at least 1 tick and the factor is
        // clamped to [0.05, 1]. Example: duration 20 ends on the 20th tick after it starts.
        this.lightDipRemaining = Math.max(1, config.getDurationTicks());
        this.lightDipFactor = Mth.m_14036_(config.getBrightnessFactor(), 0.05F, 1.0F);
    }

    private void tickLightDip() {
        if (this.lightDipRemaining <= 0) {
            return;
        }
        this.lightDipRemaining--;
        if (this.lightDipRemaining <= 0) {
            this.lightDipFactor = 1.0F;
        }
    }

    private void tickPendingSteps(Minecraft mc) {
        if (this.pendingSteps.isEmpty()) {
            return;
        }
        SoundManager soundManager = mc.m_91106_();
        // The size is read once so that steps put back at the tail are not handled twice in one
        // pass; their order is kept.
        int size = this.pendingSteps.size();
        for (int i = 0; i < size; i++) {
            PendingStep step = this.pendingSteps.pollFirst();
            if (step == null) {
                return;
            }
            // The delay is decremented before the test, so delays 0 and 1 both play on the first
            // pass.
            if (--step.delay > 0) {
                this.pendingSteps.addLast(step);
                continue;
            }
            soundManager.m_120367_(new SimpleSoundInstance(step.sound, SoundSource.AMBIENT, step.volume, step.pitch, step.x, step.y, step.z));
        }
    }

    private Vec3 offsetBehind(LocalPlayer player, Theme.PresenceEvent config) {
        float distance = config.getMinDistance();
        // Distance is random in [min, max) only when max exceeds min; otherwise it is exactly min.
        if (config.getMaxDistance() > config.getMinDistance()) {
            distance += RANDOM.nextFloat() * (config.getMaxDistance() - config.getMinDistance());
        }
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 behind = look.m_82490_(-distance);
        // The side offset lies in [-0.3, 0.3) times the distance; a distance of 5 gives up to 1.5
        // either way.
        double side = (RANDOM.nextDouble() - 0.5D) * distance * 0.6D;
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_().m_82490_(side);
        return player.m_20182_().m_82549_(behind).m_82549_(right);
    }

    private SoundEvent resolveSound(Theme.PresenceEvent config) {
        if (config.getSound() == null) {
            return null;
        }
        // The configured id is looked up in the Forge sound registry.
        return ForgeRegistries.SOUND_EVENTS.getValue(config.getSound());
    }

    private static class ActiveEvent {
        private final Theme.PresenceEvent config;
        /**
         * Starts at 0, so the event counts as ready until resetTimer runs.
         */
        private int nextInTicks;

        private ActiveEvent(Theme.PresenceEvent config) {
            this.config = config;
        }

        /**
         * The countdown stops at zero and never goes negative.
         */
        void tick() {
            if (this.nextInTicks > 0) {
                this.nextInTicks--;
            }
        }

        boolean isReady() {
            return this.nextInTicks <= 0;
        }

        void resetTimer() {
            // Min is clamped to at least 0 and max to at least min, so a maxRate below minRate
            // yields min. Example: 100 and 200 give 100 + nextInt(101), which is 100 to 200
            // inclusive.
            int min = Math.max(0, this.config.getMinRate());
            int max = Math.max(min, this.config.getMaxRate());
            if (max <= min) {
                this.nextInTicks = min;
            } else {
                this.nextInTicks = min + RANDOM.nextInt(max - min + 1);
            }
        }
    }

    private static class PendingStep {
        private final SoundEvent sound;
        private final double x;
        private final double y;
        private final double z;
        private final float volume;
        private final float pitch;
        /**
         * Only the delay changes, counted down by tickPendingSteps while the step waits in the
         * queue.
         */
        private int delay;

        private PendingStep(SoundEvent sound, double x, double y, double z, float volume, float pitch, int delay) {
            this.sound = sound;
            this.x = x;
            this.y = y;
            this.z = z;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
        }
    }
}
