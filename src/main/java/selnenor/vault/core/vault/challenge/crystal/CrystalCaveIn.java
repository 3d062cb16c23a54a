/*
 * Runs the rock fall and mob release that follow a shatter. start drops every rock at once as one
 * FloorStrikes collapse and queues the drawn mobs at the shatter block. Each onTick then advances
 * the collapses, lets out at most one queued mob, and ticks the mobs already rising through
 * arrivals. isIdle turns true only when all three are finished. writeNbt keeps just the mob queue
 * and its countdown.
 */
package selnenor.vault.core.vault.challenge.crystal;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.challenge.base.ChallengeConfigNbt;
import selnenor.vault.core.vault.wave.EggStyleSpawn;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.vault.wave.SpawnerArrivals;
import selnenor.vault.core.vault.wave.SpawnerLink;
import selnenor.vault.core.vault.wave.SpawnerMob;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorStrikes;
import selnenor.vault.entity.boss.floor.RoomFloorHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The cave-in after a shatter: a fall of rocks on the floor around the shatter point, each telegraphed with dust
 * trickling from the ceiling above it, and a batch of mobs drawn from a roster, released one at a time.
 *
 * <p>Only pending mobs are saved; rocks still falling are not.
 */
public final class CrystalCaveIn {

    /** Owner id of the floor the rocks strike. */
    public static final int FLOOR_OWNER_ID = -7303;

    /**
     * Passed as the source label of every strike this class makes.
     */
    private static final String ROCK_SOURCE = "crystal_cave_in";
    /**
     * With a countdown of 5, a queue of three mobs is let out on the 5th, 10th and 15th ticks
     * after start.
     */
    private static final int TICKS_BETWEEN_MOBS = 5;
    /**
     * The ceiling is looked for from 1 to 14 blocks above a rock's centre.
     */
    private static final int CEILING_SEARCH_BLOCKS = 14;
    /**
     * A telegraph sheds dust on each tick whose ticks-left count is a multiple of 3.
     */
    private static final int DUST_EVERY_TICKS = 3;
    private static final int DUST_PARTICLES = 4;
    /**
     * Tried first when placing a released mob. WIDENED_SEARCH below is used only when this search
     * finds no spot.
     */
    private static final SpawnPlacement.Search AROUND_SHATTER = new SpawnPlacement.Search(2, 4, 2, 3, null);
    private static final SpawnPlacement.Search WIDENED_SEARCH = new SpawnPlacement.Search(0, 8, 2, 4, null);

    /** The cave-in's numbers; every field is required. */
    public record Settings(int mobsMin, int mobsMax, int rocks, float rockRadius, float rockSpread, int rockTelegraphTicks,
                           double rockDamagePercent, double hitHeight) {

        /**
         * Names the config in the load errors below.
         */
        private static final String WHAT = "crystal caves cave-in";

        public static Settings readNbt(CompoundTag nbt) {
            // These keys must match the reads below and the keys writeNbt writes, or a saved
            // Settings would not load back.
            ChallengeConfigNbt.requireNumbers(nbt, WHAT, "mobsMin", "mobsMax", "rocks", "rockRadius", "rockSpread",
                    "rockTelegraphTicks", "rockDamagePercent", "hitHeight");

            Settings settings = new Settings(
                    nbt.m_128451_("mobsMin"), nbt.m_128451_("mobsMax"), nbt.m_128451_("rocks"),
                    nbt.m_128457_("rockRadius"), nbt.m_128457_("rockSpread"), nbt.m_128451_("rockTelegraphTicks"),
                    nbt.m_128459_("rockDamagePercent"), nbt.m_128459_("hitHeight")
            );

            // mobsMax >= mobsMin keeps the nextInt bound in queueMobs at 1 or more. rocks may be
            // 0, in which case no collapse is made. Radius, spread, damage and hitHeight are not
            // range-checked.
            if (settings.mobsMin < 0 || settings.mobsMax < settings.mobsMin || settings.rocks < 0
                    || settings.rockTelegraphTicks <= 0)
                throw new IllegalStateException(WHAT + " has numbers that can't make a cave-in: " + nbt);

            return settings;
        }

        /**
         * Writes the same eight keys readNbt requires, so the record round-trips.
         */
        public CompoundTag writeNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128405_("mobsMin", this.mobsMin);
            nbt.m_128405_("mobsMax", this.mobsMax);
            nbt.m_128405_("rocks", this.rocks);
            nbt.m_128350_("rockRadius", this.rockRadius);
            nbt.m_128350_("rockSpread", this.rockSpread);
            nbt.m_128405_("rockTelegraphTicks", this.rockTelegraphTicks);
            nbt.m_128347_("rockDamagePercent", this.rockDamagePercent);
            nbt.m_128347_("hitHeight", this.hitHeight);
            return nbt;
        }
    }

    /** A drawn mob still waiting its turn out onto the floor. */
    public record PendingMob(SpawnerMob mob, BlockPos around) {
        /**
         * The mob's own tag with an extra around key.
         */
        CompoundTag writeNbt() {
            CompoundTag nbt = this.mob.write();
            // If the adapter gives no tag, no around key is written, and readNbt then rejects the
            // entry.
            Adapters.BLOCK_POS.writeNbt(this.around).ifPresent(tag -> nbt.m_128365_("around", tag));
            return nbt;
        }

        static PendingMob readNbt(CompoundTag nbt) {
            // A saved mob with no spot fails the load instead of being dropped.
            BlockPos around = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("around"))
                    .orElseThrow(() -> new IllegalStateException("cave-in mob without a spot: " + nbt));
            return new PendingMob(SpawnerMob.read(nbt), around);
        }
    }

    /**
     * Holds mobs that have been let out and are still rising. Their count counts toward isIdle.
     */
    private final SpawnerArrivals arrivals = new SpawnerArrivals();
    /**
     * FIFO queue: mobs are appended by queueMobs and taken from the front by onTick.
     */
    private final List<PendingMob> pendingMobs = new ArrayList<>();
    /**
     * One entry per start call. tickRocks removes an entry once it goes idle.
     */
    private final List<FloorStrikes> collapses = new ArrayList<>();
    /**
     * Ticks left until the next queued mob is let out. It only counts down while the queue is
     * non-empty.
     */
    private int ticksToNextMob;

    /**
     * Calling start again while busy adds another collapse and appends more mobs. queueMobs only
     * resets the countdown if it has run out, so a countdown already running is not pushed back.
     */
    public void start(ServerLevel world, Vec3 shatterAt, List<SpawnerMob> roster, Settings settings,
                      Supplier<List<ServerPlayer>> roomPlayers, RandomSource random) {
        dropRocks(world, shatterAt, settings, roomPlayers, random);
        queueMobs(new BlockPos(shatterAt), roster, settings, random);
    }

    /**
     * Release happens before tickRisers, so a mob let out this tick gets its first rise tick in
     * the same call.
     */
    public void onTick(ServerLevel world) {
        tickRocks();

        // The countdown is decremented before the test and only while mobs wait, so an empty queue
        // leaves it where it stood.
        if (!this.pendingMobs.isEmpty() && --this.ticksToNextMob <= 0) {
            releaseNextMob(world, this.pendingMobs.remove(0));
            this.ticksToNextMob = TICKS_BETWEEN_MOBS;
        }

        this.arrivals.tickRisers(world);
    }

    /** No rock, mob or riser left. */
    public boolean isIdle() {
        return this.collapses.isEmpty() && this.pendingMobs.isEmpty() && this.arrivals.isIdle();
    }

    private void dropRocks(ServerLevel world, Vec3 shatterAt, Settings settings, Supplier<List<ServerPlayer>> roomPlayers, RandomSource random) {
        // With no rocks, nothing is added to collapses, so isIdle is not held up.
        if (settings.rocks() <= 0)
            return;

        // The shatter point's Y serves as the floor height. The filter is rerun each time the host
        // asks for players. For example, with floorY 64 and hitHeight 2, a player at 65.5 can be
        // struck and one at 67 cannot.
        double floorY = shatterAt.f_82480_;
        Supplier<List<ServerPlayer>> nearFloor = () -> roomPlayers.get().stream()
                .filter(player -> Math.abs(player.m_20186_() - floorY) <= settings.hitHeight())
                .toList();
        FloorStrikes collapse = new FloorStrikes(new RoomFloorHost(world, FLOOR_OWNER_ID, nearFloor, floorY));

        // An angle is drawn for every rock, the first included, so each rock uses two random
        // draws.
        for (int rock = 0; rock < settings.rocks(); rock++) {
            // The first rock lands on the shatter point, the rest scatter within rockSpread.
            double distance = rock == 0 ? 0.0 : random.nextDouble() * settings.rockSpread();
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The centre is a polar offset from the shatter point. For example, distance 3 at
            // angle π/2 leaves x unchanged and adds 3 to z.
            FloorShape shape = FloorShape.circle(
                    shatterAt.f_82479_ + Math.cos(angle) * distance,
                    shatterAt.f_82481_ + Math.sin(angle) * distance,
                    settings.rockRadius()
            );

            // The ceiling is searched in the rock centre's column only. With none found within
            // reach, the rock gets a null callback and falls with no dust.
            BlockPos ceiling = ceilingAbove(world, new BlockPos(shape.x(), floorY, shape.z())).orElse(null);
            collapse.strike(
                    shape,
                    FloorDamage.flat(settings.rockDamagePercent()),
                    settings.rockTelegraphTicks(),
                    ROCK_SOURCE,
                    ceiling == null ? null : (telegraph, ticksLeft) -> {
                        // The callback receives the telegraph and its ticks left. Dust falls from
                        // the ceiling block found for this rock.
                        if (ticksLeft % DUST_EVERY_TICKS == 0)
                            trickleDust(world, telegraph.getShape(), ceiling);
                    }
            );
        }

        // All rocks from one start share this single collapse, which leaves the list once every
        // strike is done.
        this.collapses.add(collapse);
    }

    /** The nearest non-air block above the floor, within a few blocks. */
    private static Optional<BlockPos> ceilingAbove(ServerLevel world, BlockPos floor) {
        // Starts at 1 so the floor block itself is never taken as the ceiling.
        for (int up = 1; up <= CEILING_SEARCH_BLOCKS; up++) {
            BlockPos above = floor.m_6630_(up);
            if (!world.m_8055_(above).m_60795_())
                return Optional.of(above);
        }
        return Optional.empty();
    }

    private static void trickleDust(ServerLevel world, FloorShape shape, BlockPos ceiling) {
        // The particle is built from the ceiling block's own state.
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123814_, world.m_8055_(ceiling));
        // Spawns 4 particles 0.05 below the ceiling's Y, spread by half the rock radius in x and
        // z, with no vertical spread and zero speed.
        world.m_8767_(dust, shape.x(), ceiling.m_123342_() - 0.05, shape.z(), DUST_PARTICLES,
                shape.radius() * 0.5, 0.0, shape.radius() * 0.5, 0.0);
    }

    private void tickRocks() {
        // Removing through the iterator lets finished collapses drop out during the same pass.
        Iterator<FloorStrikes> collapseIterator = this.collapses.iterator();
        while (collapseIterator.hasNext()) {
            FloorStrikes collapse = collapseIterator.next();
            collapse.tick();
            if (collapse.isIdle())
                collapseIterator.remove();
        }
    }

    private void queueMobs(BlockPos around, List<SpawnerMob> roster, Settings settings, RandomSource random) {
        // With an empty roster no count is drawn and nothing is queued, even when mobsMin is above
        // zero.
        if (roster.isEmpty())
            return;

        WeightedList<SpawnerMob> weighted = new WeightedList<>();
        roster.forEach(mob -> weighted.add(mob, mob.weight()));

        // Uniform over mobsMin..mobsMax. For example, min 2 and max 4 give nextInt(3) = 0..2, so 2
        // to 4 mobs.
        int count = settings.mobsMin() + random.nextInt(settings.mobsMax() - settings.mobsMin() + 1);
        for (int i = 0; i < count; i++)
            weighted.getRandom(random).ifPresent(mob -> this.pendingMobs.add(new PendingMob(mob, around)));

        // Only a countdown that has run out is restarted, so the first mob waits the full gap.
        if (this.ticksToNextMob <= 0)
            this.ticksToNextMob = TICKS_BETWEEN_MOBS;
    }

    private void releaseNextMob(ServerLevel world, PendingMob pending) {
        // The pending mob has already left the queue. If its type can't be found or the entity
        // can't be made, it is lost without a spawn.
        Optional<EntityType<?>> type = EntityType.m_20637_(pending.mob().entity());
        Entity entity = type.map(found -> found.m_20615_(world)).orElse(null);
        if (entity == null)
            return;

        CompoundTag entityTag = pending.mob().entity().m_6426_();
        // The fresh-spawn mark goes into the tag before prepare reads its spawn data, with the
        // shatter block as the reference spot.
        SpawnerLink.markFreshSpawn(entityTag, pending.around());
        EggStyleSpawn.prepare(world, entity, EggStyleSpawn.spawnDataOf(entityTag), Vec3.m_82539_(pending.around()));

        // Every player in the level, not just the room's players, is passed to both placement
        // searches.
        List<ServerPlayer> players = world.m_6907_();
        // A new random is seeded from the world's random on every release.
        RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
        // The spread search around the shatter point is tried first. The near search with
        // WIDENED_SEARCH is tried only when it finds nothing.
        Optional<Vec3> at = SpawnPlacement.searchSpread(world, entity, pending.around(), AROUND_SHATTER, players, random)
                .or(() -> SpawnPlacement.searchNear(world, entity, pending.around(), WIDENED_SEARCH, players, random));

        // With no spot, the entity is discarded before it is ever added to the world.
        if (at.isEmpty()) {
            entity.m_146870_();
            return;
        }

        // Mobs arrive by rising through arrivals, keeping their current yaw. Any other entity is
        // simply moved to the spot.
        if (entity instanceof Mob mob)
            this.arrivals.beginRise(mob, at.get(), mob.m_146908_());
        else
            entity.m_7678_(at.get().f_82479_, at.get().f_82480_, at.get().f_82481_, entity.m_146908_(), entity.m_146909_());

        // Added in either case, only after its position or rise has been set.
        world.m_47205_(entity);
    }

    /**
     * Only the queue, in order, and its countdown are saved. Collapses and rising mobs are not.
     */
    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();

        ListTag mobs = new ListTag();
        this.pendingMobs.forEach(pending -> mobs.add(pending.writeNbt()));
        nbt.m_128365_("pendingMobs", mobs);

        nbt.m_128405_("ticksToNextMob", this.ticksToNextMob);
        return nbt;
    }

    /** Restores the pending mobs; rocks that were still falling are not restored. */
    public void readNbt(CompoundTag nbt) {
        // Cleared first, so loading into a used instance replaces the queue instead of appending
        // to it.
        this.pendingMobs.clear();
        for (Tag tag : nbt.m_128437_("pendingMobs", Tag.TAG_COMPOUND)) {
            this.pendingMobs.add(PendingMob.readNbt((CompoundTag) tag));
        }
        this.ticksToNextMob = nbt.m_128451_("ticksToNextMob");
    }
}
