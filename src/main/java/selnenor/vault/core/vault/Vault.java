/*
 * Defines a vault run as a keyed data object. Each part (identity, level, world, objectives,
 * modifiers, clock, stats and the rest) is a field registered in one shared registry, with an
 * adapter that reads and writes it. The server drives the parts through initServer once,
 * tickServer each tick and releaseServer at the end, and a client copy has its own init, tick and
 * release. Every call reaches a part through ifPresent, so an unset field is skipped rather than
 * failing, and each part receives the vault itself so it can reach the other fields.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.companion.CompanionEggHunt;
import selnenor.vault.core.vault.dungeons.DungeonInstances;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.vault.player.Listeners;
import selnenor.vault.core.vault.stat.StatsCollector;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.generator.VaultGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.world.VaultDifficulty;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One vault run: its identity, level, world, objectives, modifiers, listeners, clock and stats,
 * each held in a keyed field. The server creates it (VaultFactory), keeps it in ServerVaults,
 * which calls initServer once its world exists, tickServer every server tick and releaseServer
 * when the run ends. Clients hold a copy (ClientVaults.ACTIVE) kept up to date by VaultMessage.
 */
public class Vault extends DataObject<Vault> {
    /**
     * One registry for the whole class, filled as each key below registers itself during static
     * initialization; getFields hands it to every instance, so all vaults share one field layout.
     */
    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * Each key pairs a name, a type and an adapter that applies from the given data version, and
     * every key here uses the same flags, DISK.all() combined with CLIENT.all().
     */
    public static final FieldKey<UUID> ID = FieldKey.of("id", UUID.class)
            .with(Version.v1_0, Adapters.UUID, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * The version uses ORDINAL mode while DIFFICULTY uses NAME mode, so the stored version depends
     * on the order of Version's constants rather than their names.
     */
    public static final FieldKey<Version> VERSION = FieldKey.of("version", Version.class)
            .with(Version.v1_0, Adapters.ofEnum(Version.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Long> SEED = FieldKey.of("seed", Long.class)
            .with(Version.v1_0, Adapters.LONG, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<UUID> OWNER = FieldKey.of("owner", UUID.class)
            .with(Version.v1_0, Adapters.UUID, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * CompoundAdapter.of is given the constructor, so the adapter has a way to make a new
     * VaultLevel to read into; the other compound parts below follow the same pattern.
     */
    public static final FieldKey<VaultLevel> LEVEL = FieldKey.of("level", VaultLevel.class)
            .with(Version.v1_0, CompoundAdapter.of(VaultLevel::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<WorldManager> WORLD = FieldKey.of("world", WorldManager.class)
            .with(Version.v1_0, CompoundAdapter.of(WorldManager::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Objectives> OBJECTIVES = FieldKey.of("objectives", Objectives.class)
            .with(Version.v1_0, CompoundAdapter.of(Objectives::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Modifiers> MODIFIERS = FieldKey.of("modifiers", Modifiers.class)
            .with(Version.v1_0, CompoundAdapter.of(Modifiers::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Listeners> LISTENERS = FieldKey.of("listeners", Listeners.class)
            .with(Version.v1_0, CompoundAdapter.of(Listeners::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * The clock goes through a registry-keyed adapter instead of a constructor, because the value
     * held can be a subtype, such as the TickTimer that VaultFactory sets; the supplier reads
     * VaultRegistry.CLOCK only when the adapter calls it.
     */
    public static final FieldKey<TickClock> CLOCK = FieldKey.of("clock", TickClock.class)
            .with(Version.v1_0, VaultRegistry.Keyed.of(() -> VaultRegistry.CLOCK), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<StatsCollector> STATS = FieldKey.of("stats", StatsCollector.class)
            .with(Version.v1_0, CompoundAdapter.of(StatsCollector::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * A Void field carries no value, so only its presence matters; tickServer tests it to stop
     * ticking a finished run.
     */
    public static final FieldKey<Void> FINISHED = FieldKey.of("finished", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<CompoundTag> CHALLENGE = FieldKey.of("challenge", CompoundTag.class)
            .with(Version.v1_0, Adapters.COMPOUND_NBT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<String> SIGIL = FieldKey.of("sigil", String.class)
            .with(Version.v1_0, Adapters.UTF_8, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<VaultDifficulty> DIFFICULTY = FieldKey.of("difficulty", VaultDifficulty.class)
            .with(Version.v1_0, Adapters.ofEnum(VaultDifficulty.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<VaultHazards> HAZARDS = FieldKey.of("hazards", VaultHazards.class)
            .with(Version.v1_0, CompoundAdapter.of(VaultHazards::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<SoundManager> SOUND = FieldKey.of("sound", SoundManager.class)
            .with(Version.v1_0, CompoundAdapter.of(SoundManager::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * The only key whose adapter is attached at v1_42 rather than v1_0.
     */
    public static final FieldKey<RoomCache> ROOM_CACHE = FieldKey.of("room_cache", RoomCache.class)
            .with(Version.v1_42, CompoundAdapter.of(RoomCache::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<WaypointMarkers> MAP_MARKERS = FieldKey.of("map_markers", WaypointMarkers.class)
            .with(Version.v1_0, CompoundAdapter.of(WaypointMarkers::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<DungeonInstances> DUNGEONS = FieldKey.of("dungeons", DungeonInstances.class)
            .with(Version.v1_0, CompoundAdapter.of(DungeonInstances::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<CompanionEggHunt> COMPANION_EGG_HUNT = FieldKey.of("companion_egg_hunt", CompanionEggHunt.class)
            .with(Version.v1_0, CompoundAdapter.of(CompanionEggHunt::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Starts every part in the vault's world: the modifiers (which may hook the objectives' events),
     * the objectives, then the generator that builds it (so the start room passes their generation
     * hooks), and the remaining parts.
     */
    public void initServer(VirtualWorld world) {
        // ifPresent runs the call only when the field is set, so a vault built without a part, for
        // example without DUNGEONS, skips that part without error.
        this.ifPresent(MODIFIERS, modifiers -> modifiers.initServer(world, this));
        this.ifPresent(OBJECTIVES, objectives -> objectives.initServer(world, this));
        // The generator sits inside the world manager, so both the WORLD field and its GENERATOR
        // field must be set before it starts.
        this.ifPresent(WORLD, manager -> manager.ifPresent(WorldManager.GENERATOR, generator -> generator.initServer(world, this)));
        // LISTENERS and CLOCK get no start call here; tickServer is the first place they are
        // touched.
        this.ifPresent(STATS, stats -> stats.initServer(world, this));
        this.ifPresent(HAZARDS, hazards -> hazards.initServer(world, this));
        this.ifPresent(SOUND, sound -> sound.initServer(world, this));
        this.ifPresent(ROOM_CACHE, cache -> cache.initServer(world, this));
        this.ifPresent(DUNGEONS, dungeons -> dungeons.initServer(world, this));
        this.ifPresent(COMPANION_EGG_HUNT, hunt -> hunt.initServer(world, this));
    }

    /**
     * One server tick of a running vault. A finished vault no longer ticks its parts.
     */
    public void tickServer(VirtualWorld world) {
        // The check comes before every part, so once FINISHED is set, the generator, clock,
        // objectives and the rest all stop on the next tick while the data stays readable.
        if (this.has(FINISHED)) {
            return;
        }

        this.ifPresent(WORLD, manager -> manager.ifPresent(WorldManager.GENERATOR, generator -> generator.tickServer(world, this)));
        // The clock ticks after the generator and before the difficulty check, modifiers and
        // objectives, so every later step in this tick sees the updated clock.
        this.ifPresent(CLOCK, clock -> clock.tickServer(world, this));
        // Any clock state the lock check reads therefore already includes this tick.
        if (VaultDifficultyLock.shouldLock(this)) {
            VaultDifficultyLock.lock(this);
        }
        this.ifPresent(MODIFIERS, modifiers -> modifiers.tickServer(world, this));
        this.ifPresent(OBJECTIVES, objectives -> objectives.tickServer(world, this));
        this.ifPresent(LISTENERS, listeners -> listeners.tickServer(world, this));
        // Hazards are ticked one by one from their list, rather than through a tick method on the
        // container as the other parts are.
        this.ifPresent(HAZARDS, hazards -> hazards.getHazards().forEach(hazard -> hazard.tickServer(world, this)));
        this.ifPresent(SOUND, sound -> sound.tickServer(world, this));
        this.ifPresent(COMPANION_EGG_HUNT, hunt -> hunt.tickServer(world, this));
    }

    /**
     * Unhooks every part from the events it registered. The data stays, so a released vault can
     * still be read, saved and sent.
     */
    public void releaseServer() {
        // The first three releases run in reverse of initServer's order: generator, objectives,
        // then modifiers, where initServer starts modifiers first.
        this.ifPresent(WORLD, manager -> manager.ifPresent(WorldManager.GENERATOR, VaultGenerator::releaseServer));
        this.ifPresent(OBJECTIVES, Objectives::releaseServer);
        this.ifPresent(MODIFIERS, Modifiers::releaseServer);
        this.ifPresent(LISTENERS, Listeners::releaseServer);
        this.ifPresent(STATS, StatsCollector::releaseServer);
        this.ifPresent(SOUND, SoundManager::releaseServer);
        this.ifPresent(ROOM_CACHE, RoomCache::releaseServer);
        this.ifPresent(DUNGEONS, DungeonInstances::releaseServer);
        this.ifPresent(COMPANION_EGG_HUNT, CompanionEggHunt::releaseServer);
        // Runs after every part has released, as a last sweep of the CommonEvents entries tied to
        // this vault.
        CommonEvents.release(this);
    }

    @OnlyIn(Dist.CLIENT)
    public void initClient() {
        // On the client the world manager itself is started, not its generator, since in this
        // class the generator is only reached from the server calls.
        this.ifPresent(WORLD, manager -> manager.initClient(this));
        this.ifPresent(OBJECTIVES, objectives -> objectives.initClient(this));
        this.ifPresent(SOUND, sound -> sound.initClient(this));
    }

    @OnlyIn(Dist.CLIENT)
    public void tickClient() {
        this.ifPresent(OBJECTIVES, objectives -> objectives.tickClient(this));
        this.ifPresent(SOUND, sound -> sound.tickClient(this));
    }

    @OnlyIn(Dist.CLIENT)
    public void releaseClient() {
        this.ifPresent(OBJECTIVES, Objectives::releaseClient);
        this.ifPresent(SOUND, SoundManager::releaseClient);
        // Both event buses are cleared here, while releaseServer clears only CommonEvents.
        ClientEvents.release(this);
        CommonEvents.release(this);
    }
}
