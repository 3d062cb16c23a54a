/*
 * Plays one-shot sounds now or on a tick-keyed timeline, chooses a background track from timed
 * overrides, the vault theme and a mood, and drives a client-side loop that follows that choice.
 * Each server tick copies the theme from the vault's WorldManager, drops expired overrides,
 * recomputes the background if anything marked it dirty, plays every due queued sound and then
 * re-resolves the mood. The chosen track is copied into BackgroundState, whose revision rises on
 * every apply or clear; ClientController compares that revision each client tick and starts,
 * retargets or fades a BackgroundLoop. One-shot sounds go through SoundRequest.Builder, whose
 * QueuedSound carries a SoundTarget that decides who hears it. Delays and expiry ticks are
 * computed from serverTick as last set by initServer or tickServer, so anything queued before
 * either runs is timed from tick 0.
 */
package selnenor.vault.core.vault;

import com.google.common.collect.ImmutableList;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only the four FieldKeys below are registered in FIELDS; the timeline, sequences, override
 * deques, tick counter and dirty flag are plain fields outside that registry.
 */
public class SoundManager extends DataObject<SoundManager> {

    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * Shared by the SOURCE keys of BackgroundTrack, BackgroundState and SoundCue, so all three
     * encode SoundSource the same way.
     */
    private static final EnumAdapter<SoundSource> SOUND_SOURCE_ADAPTER =
            Adapters.ofEnum(SoundSource.class, EnumAdapter.Mode.ORDINAL);

    public static final FieldKey<BackgroundSettings> BACKGROUND = FieldKey
            .of("background", BackgroundSettings.class)
            .with(Version.v1_0, CompoundAdapter.of(BackgroundSettings::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<BackgroundState> ACTIVE_BACKGROUND = FieldKey
            .of("active_background", BackgroundState.class)
            .with(Version.v1_0, CompoundAdapter.of(BackgroundState::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Registered with DISK.all() alone, unlike BACKGROUND, ACTIVE_BACKGROUND and ACTIVE_THEME,
     * which also add CLIENT.all().
     */
    public static final FieldKey<CueLibrary> CUES = FieldKey
            .of("cue_library", CueLibrary.class)
            .with(Version.v1_0, CompoundAdapter.of(CueLibrary::new), DISK.all())
            .register(FIELDS);

    /**
     * Nullable because refreshTheme stores null whenever the vault is null or has no WORLD entry.
     */
    public static final FieldKey<ResourceLocation> ACTIVE_THEME = FieldKey
            .of("active_theme", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Keyed by absolute server tick. Each tick removes and plays every batch whose key is at or
     * before the current tick, so a batch plays at most once.
     */
    private final NavigableMap<Integer, List<QueuedSound>> serverTimeline = new TreeMap<>();
    /**
     * Keyed by caller-chosen id; sequence() creates an entry on first use and clearSequence drops
     * it, so a later sequence() with that id starts with no steps.
     */
    private final Map<String, SoundSequence> sequences = new ConcurrentHashMap<>();
    /**
     * Newest override sits at the head because pushes use addFirst; refreshBackgroundTrack picks
     * by priority, not by position.
     */
    private final Deque<BackgroundOverride> backgroundOverrides = new ArrayDeque<>();
    /**
     * Read by BackgroundSettings.tickMood each server tick; entries leave only through
     * pruneOverrides or the clears in initServer and releaseServer.
     */
    private final Deque<MoodOverride> moodOverrides = new ArrayDeque<>();

    /**
     * Copied from the world's tick count at the start of initServer and tickServer; every delay
     * and expiry is an offset from this value.
     */
    private int serverTick;
    /**
     * Set by anything that can change the chosen background and cleared only at the end of
     * refreshBackgroundTrack.
     */
    private boolean backgroundDirty;

    /**
     * Created only on the client side by the constructor, so it stays null elsewhere and the
     * client methods below check for null first.
     */
    @OnlyIn(Dist.CLIENT)
    private ClientController clientController;

    /**
     * Seeds the three compound fields so get(BACKGROUND), get(ACTIVE_BACKGROUND) and get(CUES)
     * have objects to return before any data is loaded; ACTIVE_THEME is left unset.
     */
    public SoundManager() {
        this.set(BACKGROUND, new BackgroundSettings());
        this.set(ACTIVE_BACKGROUND, new BackgroundState());
        this.set(CUES, new CueLibrary());

        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            this.clientController = new ClientController();
        });
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Clears queued sounds and both override stacks but keeps the sequences map; the refreshTheme
     * result is not needed here because backgroundDirty is already forced true.
     */
    public void initServer(VirtualWorld world, Vault vault) {
        this.serverTimeline.clear();
        this.backgroundOverrides.clear();
        this.moodOverrides.clear();
        this.serverTick = world.getTickCount();
        this.backgroundDirty = true;
        this.refreshTheme(vault);
    }

    /**
     * Order matters: the theme and expiry checks run before the background refresh so this tick's
     * track reflects them, while a mood change found by tickMood at the end only sets the flag and
     * is applied on the next tick.
     */
    public void tickServer(VirtualWorld world, Vault vault) {
        this.serverTick = world.getTickCount();

        if (this.refreshTheme(vault)) {
            this.backgroundDirty = true;
        }

        this.pruneOverrides();

        if (this.backgroundDirty) {
            this.refreshBackgroundTrack(vault);
        }

        // headMap with inclusive true covers every key at or below serverTick, including ticks
        // that were skipped; for example keys 58 and 60 both play when serverTick is 60.
        NavigableMap<Integer, List<QueuedSound>> dueBatches = this.serverTimeline.headMap(this.serverTick, true);
        List<QueuedSound> due = new ArrayList<>();
        // Batches are merged in ascending key order, and sounds within a batch keep the order they
        // were queued in.
        dueBatches.values().forEach(due::addAll);
        // Clearing the view removes those entries from serverTimeline itself, which is what keeps
        // each batch from playing twice.
        dueBatches.clear();

        if (due != null && !due.isEmpty()) {
            for (QueuedSound sound : due) {
                sound.play(world);
            }
        }

        // tickMood compares the highest-priority mood override with the stored mood, so expired
        // mood overrides fall back to the base mood here.
        BackgroundSettings settings = this.get(BACKGROUND);

        if (settings.tickMood(this.moodOverrides)) {
            this.backgroundDirty = true;
        }
    }

    /**
     * Leaves sequences, the persisted fields and serverTick untouched; only the server-only queues
     * and stacks are emptied.
     */
    public void releaseServer() {
        this.serverTimeline.clear();
        this.backgroundOverrides.clear();
        this.moodOverrides.clear();
    }

    /**
     * The vault argument is not used; init only stops the current loop and resets the tracked
     * revision.
     */
    @OnlyIn(Dist.CLIENT)
    public void initClient(Vault vault) {
        if (this.clientController != null) {
            this.clientController.init();
        }
    }

    /**
     * Needs to run every client tick so revision changes reach the sound engine and a finished
     * loop is forgotten.
     */
    @OnlyIn(Dist.CLIENT)
    public void tickClient(Vault vault) {
        if (this.clientController != null) {
            this.clientController.tick(this, vault);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void releaseClient() {
        if (this.clientController != null) {
            this.clientController.stopAll();
        }
    }

    /**
     * Negative delays count as 0. Example: serverTick 50 and delay 10 give key 60, played by the
     * first tickServer whose tick count is at least 60; a sound queued after this tick's drain at
     * delay 0 waits for the next tick.
     */
    public void queueSound(int delayTicks, QueuedSound sound) {
        int tick = Math.max(0, delayTicks) + this.serverTick;
        this.serverTimeline.computeIfAbsent(tick, k -> new ArrayList<>()).add(sound);
    }

    /**
     * The consumer runs immediately, so any values it reads are captured now, not when the sound
     * plays.
     */
    public void queueSound(int delayTicks, Consumer<SoundRequest.Builder> builderConsumer) {
        SoundRequest.Builder builder = new SoundRequest.Builder();
        builderConsumer.accept(builder);
        this.queueSound(delayTicks, builder.build());
    }

    /**
     * Returns a fresh builder whose defaults are MASTER source, volume 1, pitch 1 and a broadcast
     * target with no sound set.
     */
    public SoundRequest.Builder request() {
        return new SoundRequest.Builder();
    }

    /**
     * Plays immediately; the sound is heard at that player's own position because toPlayer sets no
     * position.
     */
    public void playForPlayer(VirtualWorld world, UUID playerId, ResourceLocation sound, SoundSource source, float volume, float pitch) {
        this.request()
                .sound(sound)
                .source(source)
                .volume(volume)
                .pitch(pitch)
                .toPlayer(playerId)
                .play(world);
    }

    /**
     * The UUIDs are copied by ImmutableList.copyOf, so later changes to playerIds do not affect
     * this request.
     */
    public void playForPlayers(VirtualWorld world, Collection<UUID> playerIds, ResourceLocation sound, SoundSource source, float volume, float pitch) {
        this.request()
                .sound(sound)
                .source(source)
                .volume(volume)
                .pitch(pitch)
                .toPlayers(playerIds)
                .play(world);
    }

    /**
     * No position is set, so each online player receives a packet at their own coordinates.
     */
    public void playGlobal(VirtualWorld world, ResourceLocation sound, SoundSource source, float volume, float pitch) {
        this.request()
                .sound(sound)
                .source(source)
                .volume(volume)
                .pitch(pitch)
                .broadcast()
                .play(world);
    }

    /**
     * broadcast() must come before atPosition, since broadcast() replaces the target and would
     * drop a position set earlier.
     */
    public void playAt(VirtualWorld world, Vec3 position, ResourceLocation sound, SoundSource source, float volume, float pitch) {
        this.request()
                .sound(sound)
                .source(source)
                .volume(volume)
                .pitch(pitch)
                .broadcast()
                .atPosition(position)
                .play(world);
    }

    /**
     * Uses the builder's default broadcast target; with the position and a radius of 0 or more,
     * only players within radius of the position are sent the sound.
     */
    public void playWithin(VirtualWorld world, Vec3 position, double radius, ResourceLocation sound, SoundSource source, float volume, float pitch) {
        this.request()
                .sound(sound)
                .source(source)
                .volume(volume)
                .pitch(pitch)
                .atPosition(position)
                .within(radius)
                .play(world);
    }

    /**
     * The cue is looked up with the current theme and the resolved mood, not the base mood, so an
     * active mood override can select a different cue.
     */
    public void playCue(VirtualWorld world, Vault vault, String cueId, ResourceLocation fallbackSound, SoundSource fallbackSource, float fallbackVolume, float fallbackPitch) {
        CueLibrary cues = this.get(CUES);
        BackgroundSettings backgroundSettings = this.get(BACKGROUND);
        ResourceLocation theme = this.get(ACTIVE_THEME);
        String mood = backgroundSettings.getMood();
        // findCue returns the highest-priority match; with no match every value below comes from
        // the fallback arguments.
        SoundCue cue = cues.findCue(cueId, theme, mood).orElse(null);

        // All four values come from the same source, so a found cue never mixes with the fallback
        // values.
        ResourceLocation sound = cue != null ? cue.getSound() : fallbackSound;
        SoundSource source = cue != null ? cue.getSource() : fallbackSource;
        float volume = cue != null ? cue.getVolume() : fallbackVolume;
        float pitch = cue != null ? cue.getPitch() : fallbackPitch;

        // A cue with a positive follow-up delay is only queued, not played now, and the queued
        // copy always broadcasts without a position.
        if (cue != null && cue.getFollowupDelay() > 0) {
            this.queueSound(cue.getFollowupDelay(), QueuedSound.broadcast(sound, source, volume, pitch));
            return;
        }

        this.playGlobal(world, sound, source, volume, pitch);
    }

    /**
     * The duration is not stored on the track; it becomes the override's expiry tick. Theme and
     * mood stay unset on the track, so this override is not filtered by theme or mood.
     */
    public void pushBackgroundOverride(ResourceLocation sound, SoundSource source, float volume, boolean loop, int fadeInTicks, int fadeOutTicks, int durationTicks, int priority) {
        BackgroundTrack track = new BackgroundTrack();
        track.set(BackgroundTrack.SOUND, sound);
        track.set(BackgroundTrack.SOURCE, source);
        track.set(BackgroundTrack.VOLUME, volume);
        track.set(BackgroundTrack.LOOP, loop);
        track.set(BackgroundTrack.FADE_IN, fadeInTicks);
        track.set(BackgroundTrack.FADE_OUT, fadeOutTicks);
        track.set(BackgroundTrack.PRIORITY, priority);
        // Example: serverTick 100 and duration 20 give expiresAt 120; since pruning removes
        // entries with expiresAt below the current tick, the override still counts on tick 120 and
        // is dropped on tick 121.
        this.backgroundOverrides.addFirst(new BackgroundOverride(track, this.serverTick + Math.max(0, durationTicks)));
        this.backgroundDirty = true;
    }

    public void pushMoodOverride(String mood, int durationTicks, int priority) {
        // A negative duration becomes 0, so the override lasts through the current tick only.
        this.moodOverrides.addFirst(new MoodOverride(mood, this.serverTick + Math.max(0, durationTicks), priority));
        this.backgroundDirty = true;
    }

    /**
     * Writes both the base and the active mood; an active mood override still wins on the next
     * tickMood.
     */
    public void setBackgroundMood(String mood) {
        this.get(BACKGROUND).setMood(mood);
        this.backgroundDirty = true;
    }

    public String getBackgroundMood() {
        return this.get(BACKGROUND).getMood();
    }

    /**
     * Repeated calls with the same id return the same instance, so steps accumulate across calls
     * until clear() or clearSequence.
     */
    public SoundSequence sequence(String id) {
        return this.sequences.computeIfAbsent(id, key -> new SoundSequence(this));
    }

    public void clearSequence(String id) {
        this.sequences.remove(id);
    }

    /**
     * Returns true only when the theme changed, treating two nulls as equal; for example a vault
     * that loses its WORLD entry turns a stored theme into null and returns true.
     */
    private boolean refreshTheme(Vault vault) {
        ResourceLocation theme = null;

        if (vault != null && vault.has(Vault.WORLD)) {
            WorldManager worldManager = vault.get(Vault.WORLD);
            theme = worldManager.get(WorldManager.THEME);
        }

        ResourceLocation previous = this.get(ACTIVE_THEME);

        if (!Objects.equals(theme, previous)) {
            this.set(ACTIVE_THEME, theme);
            return true;
        }

        return false;
    }

    private void pruneOverrides() {
        // Skips the removeIf passes when both stacks are empty.
        if (this.backgroundOverrides.isEmpty() && this.moodOverrides.isEmpty()) {
            return;
        }

        int now = this.serverTick;
        // Only background expiries mark the background dirty here; mood expiries are picked up by
        // tickMood, which compares moods itself.
        if (this.backgroundOverrides.removeIf(override -> override.expiresAt < now)) {
            this.backgroundDirty = true;
        }
        this.moodOverrides.removeIf(override -> override.expiresAt < now);
    }

    /**
     * Any background override outranks every settings track whatever its priority; the settings
     * are consulted only when no override is active.
     */
    private void refreshBackgroundTrack(Vault vault) {
        // Highest PRIORITY wins among active overrides, compared through compareByPriority.
        BackgroundTrack selected = this.backgroundOverrides.stream()
                .map(entry -> entry.track)
                .max(BackgroundTrack::compareByPriority)
                .orElse(null);

        if (selected == null) {
            BackgroundSettings background = this.get(BACKGROUND);
            // pickTrack reads the mood stored in BACKGROUND, which may still be the previous
            // tick's value until tickMood runs later in the same tick.
            selected = background.pickTrack(this.get(ACTIVE_THEME));
        }

        BackgroundState state = this.get(ACTIVE_BACKGROUND);

        // With neither an override nor any track, the state is cleared, and that clear still bumps
        // the revision the client watches.
        if (selected == null) {
            state.clear();
        } else {
            // The master volume is baked into the state's volume here, so changing it only takes
            // effect on the next refresh.
            float master = this.get(BACKGROUND).getMasterVolume();
            state.apply(selected, master);
        }

        // Reset last so a refresh that stores the same track still bumps the revision and the flag
        // does not stay set.
        this.backgroundDirty = false;
    }

    /**
     * Only constructs the sound; the caller must play it or pass it to queueSound.
     */
    public static QueuedSound immediate(ResourceLocation sound, SoundSource source, float volume, float pitch, SoundTarget target) {
        return new QueuedSound(sound, source, volume, pitch, target);
    }

    public static class SoundRequest {
        private SoundRequest() {
        }

        /**
         * Each setter returns this for chaining; a builder can be built or played more than once
         * and produces a new QueuedSound each time.
         */
        public static class Builder {
            /**
             * Left null unless sound() is called, and a QueuedSound with a null sound does nothing
             * when played.
             */
            private ResourceLocation sound;
            private SoundSource source = SoundSource.MASTER;
            private float volume = 1.0F;
            private float pitch = 1.0F;
            private SoundTarget target = SoundTarget.broadcast();

            public Builder sound(ResourceLocation sound) {
                this.sound = sound;
                return this;
            }

            public Builder source(SoundSource source) {
                this.source = source;
                return this;
            }

            public Builder volume(float volume) {
                this.volume = volume;
                return this;
            }

            public Builder pitch(float pitch) {
                this.pitch = pitch;
                return this;
            }

            /**
             * Replaces the whole target, dropping any position, radius or filter set earlier, so
             * call this before atPosition, within or filter.
             */
            public Builder toPlayer(UUID player) {
                this.target = SoundTarget.player(player);
                return this;
            }

            /**
             * copyOf rejects null elements, so a collection containing null UUIDs fails here
             * rather than during playback.
             */
            public Builder toPlayers(Collection<UUID> players) {
                this.target = SoundTarget.players(ImmutableList.copyOf(players));
                return this;
            }

            /**
             * Keeps the current target type and players; for specific players the position becomes
             * the origin every recipient hears the sound from.
             */
            public Builder atPosition(Vec3 pos) {
                this.target = this.target.withPosition(pos);
                return this;
            }

            /**
             * The radius takes effect only for broadcast targets that also have a position;
             * specific-player targets ignore it.
             */
            public Builder within(double radius) {
                this.target = this.target.withRadius(radius);
                return this;
            }

            /**
             * Filters are ANDed with any existing filter, so repeated calls narrow the audience.
             */
            public Builder filter(Predicate<ServerPlayer> predicate) {
                this.target = this.target.withFilter(predicate);
                return this;
            }

            /**
             * Resets type, players, position, radius and filter to the broadcast defaults.
             */
            public Builder broadcast() {
                this.target = SoundTarget.broadcast();
                return this;
            }

            public QueuedSound build() {
                return new QueuedSound(this.sound, this.source, this.volume, this.pitch, this.target);
            }

            public void play(VirtualWorld world) {
                this.build().play(world);
            }
        }
    }

    public static class QueuedSound {
        private final ResourceLocation sound;
        private final SoundSource source;
        private final float volume;
        private final float pitch;
        private final SoundTarget target;

        private QueuedSound(ResourceLocation sound, SoundSource source, float volume, float pitch, SoundTarget target) {
            this.sound = sound;
            this.source = source;
            this.volume = volume;
            this.pitch = pitch;
            this.target = target;
        }

        public static QueuedSound broadcast(ResourceLocation sound, SoundSource source, float volume, float pitch) {
            return new QueuedSound(sound, source, volume, pitch, SoundTarget.broadcast());
        }

        /**
         * Resolution happens at play time, so a queued sound whose id is missing from the registry
         * then is logged and skipped, not rejected when queued.
         */
        public void play(VirtualWorld world) {
            if (this.sound == null) {
                return;
            }

            // Looked up in the Forge sound event registry by ResourceLocation.
            SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(this.sound);

            if (event == null) {
                VaultMod.LOGGER.warn("Attempted to play unknown sound {}", this.sound);
                return;
            }

            this.target.play(world, event, this.source, this.volume, this.pitch);
        }
    }

    /**
     * Immutable; every with-method returns a new target, which is why the builder reassigns its
     * field each time.
     */
    public static class SoundTarget {
        private enum TargetType {
            BROADCAST,
            SPECIFIC_PLAYERS
        }

        /**
         * Chooses between sending to the UUID list and sending to every player in the world.
         */
        private final TargetType type;
        private final List<UUID> players;
        private final Vec3 position;
        /**
         * A negative value, the factories' -1, means no radius; playBroadcast checks radius >= 0.
         */
        private final double radius;
        /**
         * The factories supply an accept-all predicate, so withFilter normally ANDs onto it; the
         * null checks keep a null filter from failing.
         */
        private final Predicate<ServerPlayer> filter;

        private SoundTarget(TargetType type, List<UUID> players, Vec3 position, double radius, Predicate<ServerPlayer> filter) {
            this.type = type;
            this.players = players;
            this.position = position;
            this.radius = radius;
            this.filter = filter;
        }

        public static SoundTarget broadcast() {
            return new SoundTarget(TargetType.BROADCAST, List.of(), null, -1D, player -> true);
        }

        public static SoundTarget player(UUID player) {
            return new SoundTarget(TargetType.SPECIFIC_PLAYERS, List.of(player), null, -1D, playerEntity -> true);
        }

        public static SoundTarget players(List<UUID> players) {
            return new SoundTarget(TargetType.SPECIFIC_PLAYERS, players, null, -1D, player -> true);
        }

        public SoundTarget withPosition(Vec3 position) {
            return new SoundTarget(this.type, this.players, position, this.radius, this.filter);
        }

        public SoundTarget withRadius(double radius) {
            return new SoundTarget(this.type, this.players, this.position, radius, this.filter);
        }

        public SoundTarget withFilter(Predicate<ServerPlayer> predicate) {
            Predicate<ServerPlayer> merged = this.filter == null ? predicate : this.filter.and(predicate);
            return new SoundTarget(this.type, this.players, this.position, this.radius, merged);
        }

        /**
         * The switch covers both enum values; each branch sends the event with the caller's
         * source, volume and pitch.
         */
        public void play(VirtualWorld world, SoundEvent event, SoundSource source, float volume, float pitch) {
            switch (this.type) {
                case BROADCAST -> this.playBroadcast(world, event, source, volume, pitch);
                case SPECIFIC_PLAYERS -> this.playSpecific(world, event, source, volume, pitch);
            }
        }

        /**
         * UUIDs are visited in list order; duplicates receive the sound once per occurrence.
         */
        private void playSpecific(VirtualWorld world, SoundEvent event, SoundSource source, float volume, float pitch) {
            for (UUID uuid : this.players) {
                Player p = world.m_46003_(uuid);

                // Only a result that is a ServerPlayer is sent to; any other result, including
                // null, is skipped silently.
                if (p instanceof ServerPlayer player) {
                    if (this.filter != null && !this.filter.test(player)) {
                        continue;
                    }

                    // A target position, when set, overrides the per-player origin for every
                    // recipient.
                    Vec3 origin = this.position != null ? this.position : player.m_20182_();
                    player.f_8906_.m_141995_(new ClientboundSoundPacket(event, source, origin.f_82479_, origin.f_82480_, origin.f_82481_, volume, pitch));
                }
            }
        }

        /**
         * Casts the VirtualWorld to ServerLevel, so this fails with ClassCastException if the
         * world passed in is not one.
         */
        private void playBroadcast(VirtualWorld world, SoundEvent event, SoundSource source, float volume, float pitch) {
            // Three cases: position with radius sends only to filtered players in range, position
            // alone uses a single world call, and no position sends each filtered player the sound
            // at their own coordinates.
            if (this.position != null && this.radius >= 0) {
                for (ServerPlayer player : ((ServerLevel) world).m_6907_()) {
                    if (this.filter != null && !this.filter.test(player)) {
                        continue;
                    }

                    // The value is compared with radius * radius; with radius 4 the bound is 16,
                    // and radius 0 passes only when the value is 0.
                    if (player.m_20182_().m_82557_(this.position) <= this.radius * this.radius) {
                        player.f_8906_.m_141995_(new ClientboundSoundPacket(event, source, this.position.f_82479_, this.position.f_82480_, this.position.f_82481_, volume, pitch));
                    }
                }
            } else if (this.position != null) {
                // This branch passes no player and never consults the filter, so a filter set on a
                // positioned broadcast without a radius has no effect.
                world.m_6263_(null, this.position.f_82479_, this.position.f_82480_, this.position.f_82481_, event, source, volume, pitch);
            } else {
                for (ServerPlayer player : ((ServerLevel) world).m_6907_()) {
                    if (this.filter != null && !this.filter.test(player)) {
                        continue;
                    }

                    player.f_8906_.m_141995_(new ClientboundSoundPacket(event, source, player.m_20185_(), player.m_20186_(), player.m_20189_(), volume, pitch));
                }
            }
        }
    }

    /**
     * Holds steps as consumers and turns them into queued sounds only when schedule runs; the
     * steps are kept afterwards, so schedule can be called again.
     */
    public static class SoundSequence {
        private final SoundManager manager;
        private final List<SequenceEntry> entries = new ArrayList<>();

        private SoundSequence(SoundManager manager) {
            this.manager = manager;
        }

        public SoundSequence clear() {
            this.entries.clear();
            return this;
        }

        /**
         * The delay is relative to the previous step, not to the moment schedule is called.
         */
        public SoundSequence addStep(int delay, Consumer<SoundRequest.Builder> builderConsumer) {
            this.entries.add(new SequenceEntry(delay, builderConsumer));
            return this;
        }

        /**
         * A null sound falls back to the ResourceLocation taken from the instrument's SoundEvent,
         * and the step always gets a fresh builder with its target left as the default broadcast.
         */
        public SoundSequence addJingle(int delay, @Nullable ResourceLocation sound, NoteBlockInstrument instrument, int semitoneOffset, SoundSource source, float volume) {
            this.entries.add(new SequenceEntry(delay, builder -> {
                SoundEvent event = instrument.m_61668_();
                ResourceLocation resolved = sound != null ? sound : event.m_11660_();
                // Equal-tempered pitch: offset 12 gives 2.0, offset -12 gives 0.5 and offset 7
                // gives about 1.498.
                float pitch = (float) Math.pow(2.0D, semitoneOffset / 12.0D);
                builder.sound(resolved)
                        .source(source)
                        .volume(volume)
                        .pitch(pitch);
            }));
            return this;
        }

        /**
         * The world parameter is not used; everything goes through the manager's queue relative to
         * its serverTick.
         */
        public void schedule(VirtualWorld world) {
            int cumulative = 0;

            for (SequenceEntry entry : this.entries) {
                // Delays add up, with negatives counted as 0; delays 0, 5 and 10 queue at +0, +5
                // and +15.
                cumulative += Math.max(0, entry.delay);

                selnenor.vault.core.vault.SoundManager.SoundRequest.Builder builder = new selnenor.vault.core.vault.SoundManager.SoundRequest.Builder();
                // Each consumer runs now, once per schedule call, so it configures the sound
                // before it is queued, not when it plays.
                entry.consumer.accept(builder);
                this.manager.queueSound(cumulative, builder.build());
            }
        }
    }

    private record SequenceEntry(int delay, Consumer<SoundRequest.Builder> consumer) {
    }

    /**
     * expiresAt is an absolute server tick, inclusive; see pruneOverrides.
     */
    private record BackgroundOverride(BackgroundTrack track, int expiresAt) {
    }

    /**
     * Only priority decides which mood override wins; push order does not enter the comparison.
     */
    private record MoodOverride(String mood, int expiresAt, int priority) {
    }

    /**
     * Keeps the track list and two moods: BASE_MOOD is the one set directly, ACTIVE_MOOD is what
     * overrides currently resolve to and what lookups read.
     */
    public static class BackgroundSettings extends DataObject<BackgroundSettings> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<Float> MASTER_VOLUME = FieldKey
                .of("master_volume", Float.class)
                .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<String> BASE_MOOD = FieldKey
                .of("base_mood", String.class)
                .with(Version.v1_0, Adapters.UTF_8, DISK.all())
                .register(FIELDS);

        public static final FieldKey<String> ACTIVE_MOOD = FieldKey
                .of("mood", String.class)
                .with(Version.v1_0, Adapters.UTF_8.asNullable(), DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<BackgroundTrack.List> TRACKS = FieldKey
                .of("tracks", BackgroundTrack.List.class)
                .with(Version.v1_0, CompoundAdapter.of(BackgroundTrack.List::new), DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        /**
         * Used only by pickTrack's last resort; seeded from nano time, so that choice differs
         * between instances.
         */
        private final RandomSource random = JavaRandom.ofNanoTime();

        public BackgroundSettings() {
            this.set(MASTER_VOLUME, 1.0F);
            this.set(BASE_MOOD, "default");
            this.set(ACTIVE_MOOD, "default");
            this.set(TRACKS, new BackgroundTrack.List());
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        public float getMasterVolume() {
            return this.getOr(MASTER_VOLUME, 1.0F);
        }

        /**
         * Falls back to the base mood when no active mood is present, so a null active mood still
         * yields a usable string.
         */
        public String getMood() {
            return this.getOr(ACTIVE_MOOD, this.getBaseMood());
        }

        public String getBaseMood() {
            return this.getOr(BASE_MOOD, "default");
        }

        /**
         * Writing both keys means the mood shows at once, without waiting for tickMood.
         */
        public void setMood(String mood) {
            this.set(BASE_MOOD, mood);
            this.set(ACTIVE_MOOD, mood);
        }

        /**
         * Tiers, tried in order: tracks matching theme and mood, then tracks matching the theme
         * with another mood, then the later checks. A track with no theme or no mood matches any
         * value. Example with theme A and mood boss: a theme-A calm track at priority 5 loses to a
         * theme-free boss track at priority 1, because the mood tier comes first.
         */
        public BackgroundTrack pickTrack(@Nullable ResourceLocation theme) {
            BackgroundTrack.List tracks = this.get(TRACKS);
            BackgroundTrack fallback = null;
            BackgroundTrack themed = null;
            BackgroundTrack moodMatch = null;
            String mood = this.getMood();

            for (BackgroundTrack track : tracks) {
                if (!track.matchesTheme(theme)) {
                    continue;
                }

                if (!track.matchesMood(mood)) {
                    // Strict greater-than means that, among equal priorities, the earliest track
                    // in the list wins; the same holds for moodMatch and fallback.
                    if (themed == null || track.getPriority() > themed.getPriority()) {
                        themed = track;
                    }

                    continue;
                }

                if (moodMatch == null || track.getPriority() > moodMatch.getPriority()) {
                    moodMatch = track;
                }
            }

            if (moodMatch != null) {
                return moodMatch;
            }

            if (themed != null) {
                return themed;
            }

            for (BackgroundTrack track : tracks) {
                if (track.getTheme() == null && (fallback == null || track.getPriority() > fallback.getPriority())) {
                    fallback = track;
                }
            }

            if (fallback != null) {
                return fallback;
            }

            // Reached whenever no track matched the theme; it picks uniformly among all tracks,
            // including ones made for other themes.
            if (!tracks.isEmpty()) {
                return tracks.get(this.random.nextInt(tracks.size()));
            }

            return null;
        }

        /**
         * Returns true when the resolved mood differs from the stored one, which makes tickServer
         * mark the background dirty. Example: base calm with overrides tense at priority 5 and
         * boss at priority 10 resolves to boss, then back to calm once both expire.
         */
        private boolean tickMood(Deque<MoodOverride> overrides) {
            MoodOverride active = overrides.stream()
                    .max((a, b) -> Integer.compare(a.priority, b.priority))
                    .orElse(null);
            String resolved = active != null ? active.mood : this.getBaseMood();
            String stored = this.getMood();

            if (!Objects.equals(resolved, stored)) {
                this.set(ACTIVE_MOOD, resolved);
                return true;
            }

            return false;
        }
    }

    /**
     * A background track definition; THEME and MOOD are optional filters, and a null value in
     * either matches anything.
     */
    public static class BackgroundTrack extends DataObject<BackgroundTrack> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<ResourceLocation> SOUND = FieldKey
                .of("sound", ResourceLocation.class)
                .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<SoundSource> SOURCE = FieldKey
                .of("source", SoundSource.class)
                .with(Version.v1_0, SOUND_SOURCE_ADAPTER, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Float> VOLUME = FieldKey
                .of("volume", Float.class)
                .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Boolean> LOOP = FieldKey
                .of("loop", Boolean.class)
                .with(Version.v1_0, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Integer> FADE_IN = FieldKey
                .of("fade_in", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Integer> FADE_OUT = FieldKey
                .of("fade_out", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Integer> PRIORITY = FieldKey
                .of("priority", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<ResourceLocation> THEME = FieldKey
                .of("theme", ResourceLocation.class)
                .with(Version.v1_0, Adapters.IDENTIFIER.asNullable(), DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<String> MOOD = FieldKey
                .of("mood", String.class)
                .with(Version.v1_0, Adapters.UTF_8.asNullable(), DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        /**
         * SOUND, THEME and MOOD are left unset, so a fresh track has no sound and matches any
         * theme and mood.
         */
        public BackgroundTrack() {
            this.set(SOURCE, SoundSource.MUSIC);
            this.set(VOLUME, 0.6F);
            this.set(LOOP, true);
            this.set(FADE_IN, 40);
            this.set(FADE_OUT, 60);
            this.set(PRIORITY, 0);
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        public ResourceLocation getSound() {
            return this.get(SOUND);
        }

        public SoundSource getSource() {
            return this.getOr(SOURCE, SoundSource.MUSIC);
        }

        public float getVolume() {
            return this.getOr(VOLUME, 0.6F);
        }

        public boolean isLoop() {
            return this.getOr(LOOP, true);
        }

        /**
         * Negative stored fades read as 0 here, which BackgroundState.apply then stores.
         */
        public int getFadeIn() {
            return Math.max(0, this.getOr(FADE_IN, 0));
        }

        public int getFadeOut() {
            return Math.max(0, this.getOr(FADE_OUT, 0));
        }

        public int getPriority() {
            return this.getOr(PRIORITY, 0);
        }

        public ResourceLocation getTheme() {
            return this.getOptional(THEME).orElse(null);
        }

        public String getMood() {
            return this.getOptional(MOOD).orElse(null);
        }

        /**
         * Returns true for a theme-free track even when the given theme is null; a themed track
         * matches only an equal theme.
         */
        public boolean matchesTheme(@Nullable ResourceLocation theme) {
            ResourceLocation t = this.getTheme();
            return t == null || Objects.equals(t, theme);
        }

        public boolean matchesMood(String mood) {
            String m = this.getMood();
            return m == null || Objects.equals(m, mood);
        }

        /**
         * Integer.compare keeps extreme priorities from overflowing, unlike subtracting them.
         */
        public static int compareByPriority(BackgroundTrack a, BackgroundTrack b) {
            return Integer.compare(a.getPriority(), b.getPriority());
        }

        /**
         * Shadows java.util.List inside BackgroundTrack; the outer code uses the qualified name
         * BackgroundTrack.List to reach it.
         */
        public static class List extends DataList<List, BackgroundTrack> {
            public List() {
                super(new ArrayList<>(), CompoundAdapter.of(BackgroundTrack::new));
            }
        }
    }

    /**
     * The server's snapshot of the chosen track as sent for playback; the client reads it through
     * ClientController and uses the revision to notice changes.
     */
    public static class BackgroundState extends DataObject<BackgroundState> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<ResourceLocation> SOUND = FieldKey
                .of("sound", ResourceLocation.class)
                .with(Version.v1_0, Adapters.IDENTIFIER.asNullable(), DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<SoundSource> SOURCE = FieldKey
                .of("source", SoundSource.class)
                .with(Version.v1_0, SOUND_SOURCE_ADAPTER, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Float> VOLUME = FieldKey
                .of("volume", Float.class)
                .with(Version.v1_0, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Boolean> LOOP = FieldKey
                .of("loop", Boolean.class)
                .with(Version.v1_0, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Integer> FADE_IN = FieldKey
                .of("fade_in", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public static final FieldKey<Integer> FADE_OUT = FieldKey
                .of("fade_out", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        /**
         * The only change signal the client uses; values are compared for inequality, so a reapply
         * of the same track still registers as new.
         */
        public static final FieldKey<Integer> REVISION = FieldKey
                .of("revision", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public BackgroundState() {
            this.set(REVISION, 0);
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        /**
         * Example: track volume 0.6 with master 0.5 stores 0.3.
         */
        public void apply(BackgroundTrack track, float masterVolume) {
            this.set(SOUND, track.getSound());
            this.set(SOURCE, track.getSource());
            this.set(VOLUME, track.getVolume() * masterVolume);
            this.set(LOOP, track.isLoop());
            this.set(FADE_IN, track.getFadeIn());
            this.set(FADE_OUT, track.getFadeOut());
            // Always incremented, even when every stored value is unchanged, so each
            // refreshBackgroundTrack reaches the client as a swap.
            this.incrementRevision();
        }

        /**
         * Removing SOUND is what ClientController reads as an instruction to fade out the current
         * loop.
         */
        public void clear() {
            this.remove(SOUND);
            this.remove(SOURCE);
            this.remove(VOLUME);
            this.remove(LOOP);
            this.remove(FADE_IN);
            this.remove(FADE_OUT);
            this.incrementRevision();
        }

        /**
         * A missing revision counts as 0, so the first increment yields 1.
         */
        private void incrementRevision() {
            this.set(REVISION, this.getOr(REVISION, 0) + 1);
        }

        public int getRevision() {
            return this.getOr(REVISION, 0);
        }
    }

    /**
     * Cue list registered with DISK.all() alone; lookups match by id first, then optional theme
     * and mood filters.
     */
    public static class CueLibrary extends DataObject<CueLibrary> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<SoundCue.List> ENTRIES = FieldKey
                .of("entries", SoundCue.List.class)
                .with(Version.v1_0, CompoundAdapter.of(SoundCue.List::new), DISK.all())
                .register(FIELDS);

        public CueLibrary() {
            this.set(ENTRIES, new SoundCue.List());
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        /**
         * Scans every entry; among equal priorities the earliest match is kept, and an unknown id
         * yields an empty Optional.
         */
        public Optional<SoundCue> findCue(String id, @Nullable ResourceLocation theme, String mood) {
            SoundCue.List entries = this.get(ENTRIES);
            SoundCue best = null;

            for (SoundCue cue : entries) {
                if (!cue.matches(id, theme, mood)) {
                    continue;
                }

                if (best == null || cue.getPriority() > best.getPriority()) {
                    best = cue;
                }
            }

            return Optional.ofNullable(best);
        }
    }

    public static class SoundCue extends DataObject<SoundCue> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<String> ID = FieldKey
                .of("id", String.class)
                .with(Version.v1_0, Adapters.UTF_8, DISK.all())
                .register(FIELDS);

        public static final FieldKey<ResourceLocation> SOUND = FieldKey
                .of("sound", ResourceLocation.class)
                .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all())
                .register(FIELDS);

        public static final FieldKey<SoundSource> SOURCE = FieldKey
                .of("source", SoundSource.class)
                .with(Version.v1_0, SOUND_SOURCE_ADAPTER, DISK.all())
                .register(FIELDS);

        public static final FieldKey<Float> VOLUME = FieldKey
                .of("volume", Float.class)
                .with(Version.v1_0, Adapters.FLOAT, DISK.all())
                .register(FIELDS);

        public static final FieldKey<Float> PITCH = FieldKey
                .of("pitch", Float.class)
                .with(Version.v1_0, Adapters.FLOAT, DISK.all())
                .register(FIELDS);

        public static final FieldKey<ResourceLocation> THEME = FieldKey
                .of("theme", ResourceLocation.class)
                .with(Version.v1_0, Adapters.IDENTIFIER.asNullable(), DISK.all())
                .register(FIELDS);

        public static final FieldKey<String> MOOD = FieldKey
                .of("mood", String.class)
                .with(Version.v1_0, Adapters.UTF_8.asNullable(), DISK.all())
                .register(FIELDS);

        public static final FieldKey<Integer> PRIORITY = FieldKey
                .of("priority", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all())
                .register(FIELDS);

        /**
         * Read by playCue: a positive value queues the cue that many ticks later instead of
         * playing it at once; 0 or less plays it immediately.
         */
        public static final FieldKey<Integer> FOLLOWUP_DELAY = FieldKey
                .of("followup_delay", Integer.class)
                .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all())
                .register(FIELDS);

        /**
         * ID and SOUND are left unset, so a fresh cue never matches a non-null id and would hand
         * playCue a null sound.
         */
        public SoundCue() {
            this.set(SOURCE, SoundSource.MASTER);
            this.set(VOLUME, 1.0F);
            this.set(PITCH, 1.0F);
            this.set(PRIORITY, 0);
            this.set(FOLLOWUP_DELAY, 0);
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        /**
         * The id must match exactly; a null cue theme or mood accepts any value, while a set one
         * must equal the argument, so a themed cue never matches a null theme.
         */
        public boolean matches(String id, @Nullable ResourceLocation theme, String mood) {
            if (!Objects.equals(this.get(ID), id)) {
                return false;
            }

            ResourceLocation cueTheme = this.getOptional(THEME).orElse(null);

            if (cueTheme != null && !Objects.equals(cueTheme, theme)) {
                return false;
            }

            String cueMood = this.getOptional(MOOD).orElse(null);
            return cueMood == null || Objects.equals(cueMood, mood);
        }

        public ResourceLocation getSound() {
            return this.get(SOUND);
        }

        public SoundSource getSource() {
            return this.getOr(SOURCE, SoundSource.MASTER);
        }

        public float getVolume() {
            return this.getOr(VOLUME, 1.0F);
        }

        public float getPitch() {
            return this.getOr(PITCH, 1.0F);
        }

        public int getPriority() {
            return this.getOr(PRIORITY, 0);
        }

        public int getFollowupDelay() {
            return this.getOr(FOLLOWUP_DELAY, 0);
        }

        public static class List extends DataList<List, SoundCue> {
            public List() {
                super(new ArrayList<>(), CompoundAdapter.of(SoundCue::new));
            }
        }
    }

    /**
     * Tracks the single loop it started last and the last BackgroundState revision it acted on;
     * both are reset by stopAll.
     */
    @OnlyIn(Dist.CLIENT)
    private static class ClientController {
        private BackgroundLoop current;
        private int revision;

        public void init() {
            this.stopAll();
        }

        /**
         * The vault argument is not used; the state comes from the manager's ACTIVE_BACKGROUND
         * field.
         */
        public void tick(SoundManager manager, Vault vault) {
            BackgroundState state = manager.get(ACTIVE_BACKGROUND);

            // Any difference triggers a swap, including a revision lower than the one stored.
            if (state.getRevision() != this.revision) {
                this.revision = state.getRevision();
                this.swapBackground(state);
            }

            if (this.current != null) {
                net.minecraft.client.sounds.SoundManager soundEngine = Minecraft.m_91087_().m_91106_();

                // When the engine's m_120403_ check on the current loop returns false, the
                // reference is dropped, so a later swap to the same sound builds a new loop
                // instead of only changing its volume.
                if (!soundEngine.m_120403_(this.current)) {
                    this.current = null;
                }
            }
        }

        /**
         * The loop is handed to m_120399_ directly, without the fade used by requestStop.
         */
        public void stopAll() {
            if (this.current != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(this.current);
                this.current = null;
            }

            // BackgroundState starts at 0 and only increments, so after this reset any state
            // applied at least once differs and is replayed on the next tick.
            this.revision = 0;
        }

        /**
         * Four outcomes: no sound fades out the current loop, an unknown id logs and leaves the
         * current loop playing, the same id only retargets volume, and a new id starts a fresh
         * loop and fades out the old one.
         */
        private void swapBackground(BackgroundState state) {
            Minecraft mc = Minecraft.m_91087_();
            net.minecraft.client.sounds.SoundManager soundEngine = mc.m_91106_();

            if (state.getOptional(BackgroundState.SOUND).isEmpty()) {
                if (this.current != null) {
                    // The fade-out request is at least 20 ticks; the loop keeps its reference
                    // until it finishes or the next swap replaces it.
                    this.current.requestStop(Math.max(20, this.current.getFadeOut()));
                }

                return;
            }

            ResourceLocation soundId = state.get(BackgroundState.SOUND);
            SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(soundId);

            if (event == null) {
                VaultMod.LOGGER.warn("Client attempted to play unknown background sound {}", soundId);
                return;
            }

            // Only the volume follows the new state; changed loop or fade settings do not apply
            // until a different sound is chosen.
            if (this.current != null && this.current.isSame(soundId)) {
                this.current.setTargetVolume(state.getOr(BackgroundState.VOLUME, 1.0F));
                return;
            }

            // The defaults of 20 and 40 ticks apply only when the state lacks those fields; apply
            // always writes them.
            BackgroundLoop next = new BackgroundLoop(
                    event,
                    state.getOr(BackgroundState.SOURCE, SoundSource.MUSIC),
                    state.getOr(BackgroundState.VOLUME, 1.0F),
                    state.getOr(BackgroundState.LOOP, true),
                    state.getOr(BackgroundState.FADE_IN, 20),
                    state.getOr(BackgroundState.FADE_OUT, 40)
            );

            // The new loop is started before the old one is told to stop, so the two overlap as a
            // crossfade.
            soundEngine.m_120367_(next);

            if (this.current != null) {
                this.current.requestStop(state.getOr(BackgroundState.FADE_OUT, 40));
            }

            this.current = next;
        }
    }

    /**
     * A sound instance that fades in from silence to targetVolume over fadeIn ticks and, once
     * asked to stop, fades toward zero over a countdown.
     */
    @OnlyIn(Dist.CLIENT)
    private static class BackgroundLoop extends AbstractTickableSoundInstance {
        private final int fadeIn;
        private final int fadeOut;
        /**
         * Counts ticks since the loop started; it stops advancing once stopping is set.
         */
        private int age;
        private boolean stopping;
        private int stopCountdown;
        /**
         * Changing it mid fade-in scales the remaining ramp; after fade-in it applies on the next
         * tick.
         */
        private float targetVolume;

        protected BackgroundLoop(SoundEvent event, SoundSource source, float volume, boolean loop, int fadeIn, int fadeOut) {
            super(event, source);
            this.fadeIn = Math.max(0, fadeIn);
            this.fadeOut = Math.max(0, fadeOut);
            // Starting f_119573_ at 0 makes the fade-in begin from silence; the requested level is
            // kept in targetVolume.
            this.f_119573_ = 0.0F;
            this.f_119574_ = 1.0F;
            this.f_119578_ = loop;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.targetVolume = volume;
            // Assigned from the raw argument here, but requestStop overwrites it before the
            // countdown is ever used.
            this.stopCountdown = fadeOut;
        }

        @Override
        public void m_7788_() {
            // Once stopping, the fade-in branch below is never reached again.
            if (this.stopping) {
                // A zero fadeOut ends the loop at once with f_119573_ at 0 instead of dividing by
                // zero.
                if (this.fadeOut <= 0) {
                    this.f_119573_ = 0.0F;
                    this.m_119609_();
                    return;
                }

                this.stopCountdown = Math.max(0, this.stopCountdown - 1);
                // Example: targetVolume 0.3, fadeOut 60 and a countdown of 60: the first stopping
                // tick gives 59/60 of 0.3, about 0.295, and the countdown reaching 0 gives 0 and
                // ends the loop.
                this.f_119573_ = this.targetVolume * ((float) this.stopCountdown / (float) this.fadeOut);

                if (this.stopCountdown == 0) {
                    this.m_119609_();
                }

                return;
            }

            this.age++;

            // Example: targetVolume 0.3 and fadeIn 40 give 0.075 at age 10 and 0.3 at age 40; with
            // fadeIn 0 the full volume is used from the first tick.
            if (this.fadeIn > 0 && this.age <= this.fadeIn) {
                this.f_119573_ = this.targetVolume * ((float) this.age / (float) this.fadeIn);
            } else {
                this.f_119573_ = this.targetVolume;
            }
        }

        public void requestStop(int fadeOutTicks) {
            this.stopping = true;
            // The countdown is never shorter than the loop's own fadeOut; for example, a 40-tick
            // request on a loop with fadeOut 60 counts down from 60.
            this.stopCountdown = Math.max(fadeOutTicks, this.fadeOut);
        }

        /**
         * Compares the result of m_7904_() with the given id using equals.
         */
        public boolean isSame(ResourceLocation soundId) {
            return this.m_7904_().equals(soundId);
        }

        public void setTargetVolume(float volume) {
            this.targetVolume = volume;
        }

        public int getFadeOut() {
            return this.fadeOut;
        }
    }
}
