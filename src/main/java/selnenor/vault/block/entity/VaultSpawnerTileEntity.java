/*
 * Runs a vault spawner block on the server. It reads its spots, weighted mobs, attempts, waves,
 * pause, trigger and style from NBT. Each tick, called by the world's spawner registry, it
 * advances a countdown that queues waves of weighted-random mobs, drains that queue within a
 * shared spawn budget, and passes delayed appearances (telegraph, rise, gateway) to a
 * SpawnerArrivals helper. Once all waves are queued and nothing is waiting, the end style decides
 * whether the block vanishes at once or lingers until its mobs are gone. Held arrivals are folded
 * back into the queue on chunk unload and on save, so pending mobs are kept.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.VaultSpawnerBlock;
import selnenor.vault.block.entity.base.TemplateTagContainer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.wave.EggStyleSpawn;
import selnenor.vault.core.vault.wave.LegacySpawnerData;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.vault.wave.SpawnSpot;
import selnenor.vault.core.vault.wave.SpawnerArrivals;
import selnenor.vault.core.vault.wave.SpawnerBonuses;
import selnenor.vault.core.vault.wave.SpawnerLink;
import selnenor.vault.core.vault.wave.SpawnerMob;
import selnenor.vault.core.vault.wave.SpawnerSetup;
import selnenor.vault.core.vault.wave.SpawnerStyle;
import selnenor.vault.core.vault.wave.SpawnerTransform;
import selnenor.vault.core.vault.wave.VaultSpawnerRegistry;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A placed vault spawner: configuration + a template-tag list + server-side spawning state.
 * Ticking is driven by {@link selnenor.vault.core.vault.wave.VaultSpawnerRegistry}.
 */
public class VaultSpawnerTileEntity extends BlockEntity implements VaultSpawnerRegistry.Host, TemplateTagContainer {

    /**
     * NBT keys for runtime state only; the configuration keys are written as literals in the save
     * and load methods.
     */
    private static final String QUEUE = "queue";
    private static final String MISSES = "misses";
    private static final String POWERED = "powered";
    private static final String SPRUNG = "sprung";
    private static final String LINGERING = "lingering";

    // Widened placement search bounds.
    private static final int SEARCH_RADIUS = 8;
    /**
     * These bounds are also passed to the style's spread search in findPosition, so changing them
     * changes both searches.
     */
    private static final int SEARCH_ABOVE = 2;
    private static final int SEARCH_BELOW = 4;

    private static final int LINGER_EMPTY_TICKS = 60;
    /**
     * A must-break spawner holds its wave while the registry counts at least max(1, attempts)
     * times this many living mobs from this block; with attempts 4 that is 12.
     */
    private static final int MUST_BREAK_ALIVE_WAVES = 3; // crowd inhibitor: waves held at >= 3x attempts

    /**
     * Built once, since its bounds are constants, and passed to every SpawnPlacement.place call in
     * findPosition.
     */
    private static final SpawnPlacement.Search WIDENED_SEARCH =
            new SpawnPlacement.Search(0, SEARCH_RADIUS, SEARCH_ABOVE, SEARCH_BELOW, null);

    /**
     * Spot positions are relative; they are turned into world positions with the transform read
     * from the block state.
     */
    private final List<SpawnSpot> spots = new ArrayList<>();
    private final List<SpawnerMob> mobs = new ArrayList<>();
    /**
     * Mobs rolled for a wave but not yet spawned, drained front first by spawnQueued. Held
     * arrivals are pushed back to the front on chunk unload.
     */
    private final List<SpawnerMob> queue = new ArrayList<>();
    private final List<String> templateTags = new ArrayList<>();
    /**
     * Positions already given out by the placement search. They are kept only in memory and never
     * saved, and are passed back to SpawnPlacement.place so later mobs avoid them.
     */
    private final List<Vec3> foundSpots = new ArrayList<>();

    private final SpawnerArrivals arrivals = new SpawnerArrivals();
    /**
     * Seeded from nano time and separate from the level's random, which is used only for mob
     * rolls.
     */
    private final RandomSource placementRandom = JavaRandom.ofNanoTime();

    private SpawnerStyle.Settings style = SpawnerStyle.Settings.DEFAULT;

    private String group = "";
    private int attempts;
    private boolean fixedAttempts;
    /**
     * Waves still to launch. It is never decremented for must-break spawners, so they keep
     * launching.
     */
    private int waves = 1;
    private int pause;
    /**
     * Recomputed from pause and the vault's pause bonus on every queued wave; the timer reloads
     * from this value.
     */
    private int currentPause;
    private int wakeRadius;
    private SpawnerSetup.Trigger trigger = SpawnerSetup.Trigger.ALWAYS;

    /**
     * Ticks until the next wave. A value of -1 means stopped: tickTimer does nothing and pulses
     * are ignored. A value of 0 launches on the next triggered tick.
     */
    private int timer = -1;
    private int misses;
    private boolean powered;
    private boolean sprung;
    /**
     * Set when the last counted wave is queued or by vanish. From then on the timer stops, while
     * the queue and arrivals are still drained.
     */
    private boolean wavesDone;
    private boolean lingering;
    private boolean finishAnnounced;
    /**
     * Consecutive lingering ticks with no living mob from this block. It resets to 0 whenever one
     * is alive and is not saved.
     */
    private int lingerEmptyTicks;
    /**
     * Guards vanish and onBlockGone so each runs once, and makes isRetired report true.
     */
    private boolean gone;

    public VaultSpawnerTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.VAULT_SPAWNER_TILE_ENTITY, pos, state);
    }

    // ---- readout --------------------------------------------------------------------------------

    public String getGroup() {
        return this.group;
    }

    public int getWavesLeft() {
        return this.waves;
    }

    public int getMisses() {
        return this.misses;
    }

    public List<SpawnSpot> getSpots() {
        // Returns a copy made with List.copyOf, so callers cannot change the spots.
        return List.copyOf(this.spots);
    }

    public boolean isMustBreak() {
        return this.style.end() == SpawnerStyle.End.MUST_BREAK;
    }

    @Override
    public List<String> getTemplateTags() {
        // Returns the live list, so edits by a caller change the tags written into every later
        // spawn.
        return this.templateTags;
    }

    @Override
    public BlockPos hostPos() {
        return this.f_58858_;
    }

    @Override
    public double wakeRadius() {
        return this.wakeRadius;
    }

    @Override
    public boolean isRetired() {
        // Retired once m_58901_ reports true or gone has been set by vanish or onBlockGone.
        return this.m_58901_() || this.gone;
    }

    @Override
    public boolean isAmbush() {
        return this.style.isAmbush();
    }

    // ---- lifecycle ------------------------------------------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration only takes effect in a VirtualWorld, as checked in register.
        this.register();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // in-world arrivals do not survive a chunk unload — park the held mobs back in the queue
        if (this.f_58857_ instanceof ServerLevel level) {
            // Released held mobs go to the front of the queue, ahead of later rolls. This matches
            // the order m_183515_ saves them in.
            this.queue.addAll(0, this.arrivals.release(level));
        }
        this.unregister();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        this.unregister();
    }

    private void register() {
        // Levels that are not a VirtualWorld, and those where m_5776_ is true, are skipped, so
        // this spawner is never registered there.
        if (this.f_58857_ instanceof VirtualWorld world && !world.m_5776_()) {
            world.getSpawnerRegistry().register(this);
        }
    }

    private void unregister() {
        if (this.f_58857_ instanceof VirtualWorld world && !world.m_5776_()) {
            world.getSpawnerRegistry().unregister(this);
        }
    }

    // ---- the tick (driven by the registry) ------------------------------------------------------

    @Override
    public void tick(ServerLevel level, boolean awake, VaultSpawnerRegistry.SpawnBudget budget) {
        // The countdown moves only while waves remain, the registry reports the spawner awake, and
        // the trigger holds.
        if (!this.wavesDone) {
            if (awake && this.isTriggered(level)) {
                this.tickTimer(level);
            }
        }

        // Queue draining and arrivals run every tick, whatever the awake or trigger state, so a
        // wave already queued still finishes.
        this.spawnQueued(level, budget);
        this.tickArrivals(level);

        if (this.wavesDone) {
            // The end state is entered only after every queued mob and every in-world arrival has
            // been handled.
            if (this.queue.isEmpty() && this.arrivals.isIdle()) {
                this.tickEnd(level);
            }
        }
    }

    private boolean isTriggered(ServerLevel level) {
        if (this.style.isAmbush()) {
            // An ambush style ignores the trigger setting; its timer runs only after
            // trySpringAmbush has set sprung.
            return this.sprung;
        }

        return switch (this.trigger) {
            case ALWAYS -> true;
            case REDSTONE -> level.m_46753_(this.f_58858_);
            // With PULSE the timer never counts down here, so waves come only from rising edges in
            // onRedstone.
            case PULSE -> false; // a pulse launches a wave immediately (onRedstone)
        };
    }

    private void tickTimer(ServerLevel level) {
        if (this.timer < 0) {
            return;
        }

        // Example with currentPause 20: at timer 0 the wave launches and the timer reloads to 20,
        // then counts 19 down to 0. The reload uses the pause from the previous wave; the min on
        // the next tick clamps it to the value startWave has just computed. If a crowded
        // must-break wave is skipped, it is retried only after a full pause.
        boolean launch = this.timer == 0;
        this.timer = launch ? this.currentPause : Math.min(this.timer, this.currentPause) - 1;
        this.m_6596_();

        if (launch) {
            this.startWave(level);
        }
    }

    public void onRedstone(ServerLevel level, boolean powered) {
        // The previous power state is stored and saved, so only a change from unpowered to powered
        // counts as a pulse, even across a reload.
        boolean rising = powered && !this.powered;
        this.powered = powered;
        this.m_6596_();

        if (rising && this.trigger == SpawnerSetup.Trigger.PULSE && !this.wavesDone) {
            // the pulse itself launches the wave, as long as the timer is running
            if (this.timer >= 0) {
                this.startWave(level);
            }
        }
    }

    /**
     * A block was used near this spawner: if it lies within the ambush radius and matches the
     * configured ambush block, the ambush springs. Only an ambush spawner in its ready state can spring.
     */
    @Override
    public void trySpringAmbush(ServerLevel level, BlockPos trigger, BlockState state) {
        if (this.sprung || this.wavesDone || !this.style.isAmbush()) {
            return;
        }

        int radius = this.style.ambushRadius();
        // Compared against the squared radius: with radius 5, any value above 25 is rejected.
        if (trigger.m_123331_(this.f_58858_) > (double) radius * radius) {
            return;
        }

        // The ambush predicate sees both the used block's state and the block entity data at that
        // position.
        if (!this.style.ambushBlock().test(PartialBlockState.of(state),
                PartialCompoundNbt.of(level.m_7702_(trigger)))) {
            return;
        }

        this.sprung = true;
        // sprung is set even if a crowded must-break spawner skips this first wave; the timer then
        // retries it.
        this.startWave(level);
        // Set after startWave, so the rest uses the pause that queueWave has just computed.
        this.timer = this.currentPause; // then the first rest begins
        this.m_6596_();
    }

    /**
     * Trigger one wave instantly and spawn everything, bypassing timer, triggers and the
     * spawn budget. The last wave also ends the spawner.
     */
    public List<Entity> fireWaveNow(ServerLevel level, boolean lastWave) {
        // queueWave leaves the waves counter untouched, so firing by hand does not use up a
        // counted wave.
        this.queueWave(level);

        List<Entity> spawned = new ArrayList<>();
        while (!this.queue.isEmpty()) {
            // spawnInstantly ignores the appear style and the spawn budget; a mob that cannot be
            // placed counts as a miss and is dropped.
            this.spawnInstantly(level, this.queue.remove(0)).ifPresent(spawned::add);
        }

        if (lastWave) {
            // vanish also releases arrivals, announces the finish and removes the block.
            this.vanish(level);
        }

        return spawned;
    }

    // ---- waves, spawning ------------------------------------------------------------------------

    private void startWave(ServerLevel level) {
        // Checked before anything is queued; returning leaves waves unchanged, so the same wave is
        // tried again later.
        if (this.isMustBreak() && this.isMustBreakCrowded(level)) {
            return; // crowd inhibitor: too many mobs still alive — wait, keep the wave
        }

        this.queueWave(level);

        // Must-break spawners never count down, so only vanish sets wavesDone for them.
        if (!this.isMustBreak()) {
            this.waves--;
            if (this.waves <= 0) {
                this.wavesDone = true;
            }
        }

        this.m_6596_();
    }

    private void queueWave(ServerLevel level) {
        Optional<Vault> vault = ServerVaults.get(level);
        // Fixed attempts ignore the vault's attempt bonus, while the pause bonus always applies.
        // Without a vault both bonuses are 0.
        double bonus = this.fixedAttempts ? 0.0 : vault.map(SpawnerBonuses::attempts).orElse(0.0);
        double pauseBonus = vault.map(SpawnerBonuses::pause).orElse(0.0);
        // Example: pause 100 with a pause bonus of -0.25 gives 75. Any negative result is clamped
        // to 0.
        this.currentPause = Math.max(0, (int) Math.round(this.pause * (1 + pauseBonus)));

        double wanted = this.attempts + this.attempts * bonus;
        Random random = level.m_5822_();
        // Each pass queues a mob only while nextFloat() < left, so whole units always pass and a
        // final fraction passes with that chance. With attempts 4 and bonus 0.5, wanted is 6.0 and
        // six mobs are rolled. With wanted 2.5, two are certain and a third has a 50% chance. The
        // loop ends at the first failed roll, and an empty pick queues nothing.
        for (double left = wanted; left > 0 && random.nextFloat() < left; left -= 1) {
            this.pickMob(random).ifPresent(this.queue::add);
        }

        level.m_5594_(null, this.f_58858_, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.2F, 0.2F);
        this.m_6596_();
    }

    /** Must-Break crowd inhibitor: too many mobs from this spawner are still alive. */
    private boolean isMustBreakCrowded(ServerLevel level) {
        if (level instanceof VirtualWorld world) {
            // Example: attempts 0 still uses 1, so the wave is held once 3 mobs from this block
            // are alive.
            return world.getSpawnerRegistry().aliveFrom(this.f_58858_) >= Math.max(1, this.attempts) * MUST_BREAK_ALIVE_WAVES;
        }
        return false;
    }

    private Optional<SpawnerMob> pickMob(Random random) {
        // Rebuilt from the current mobs and their weights on every pick, so changes to mobs take
        // effect on the next roll.
        WeightedList<SpawnerMob> weighted = new WeightedList<>();
        this.mobs.forEach(mob -> weighted.add(mob, mob.weight()));
        return weighted.getRandom(random);
    }

    private void spawnQueued(ServerLevel level, VaultSpawnerRegistry.SpawnBudget budget) {
        // Each spawned mob uses one unit of the shared budget; whatever is left stays queued for
        // later ticks.
        while (!this.queue.isEmpty() && !budget.isSpent()) {
            // Checked before the budget is taken, so waiting for the gate costs no budget.
            if (this.style.appear() == SpawnerStyle.Appear.GATEWAY && !this.readyGate(level)) {
                return; // the gate is not open yet — the queue waits
            }

            budget.take();
            SpawnerMob mob = this.queue.remove(0);
            this.spawnStyled(level, mob);
            this.m_6596_();
        }
    }

    /**
     * Gateway pacing: ensures a portal is open for the next mob of the queue — opening it
     * at that mob's position and holding the queue until it is.
     *
     * @return whether the next mob can be spawned now
     */
    private boolean readyGate(ServerLevel level) {
        // Three states are possible: gate open (spawn now), gate present but not yet open (wait),
        // and no gate (open one).
        if (this.arrivals.isGateOpen()) {
            return true;
        }

        if (this.arrivals.hasGate()) {
            return false; // the portal is only just spawned — the mob appears once it opens
        }

        // A throwaway entity for the queue head, created only to find where the gate should open.
        // It is discarded right after the search.
        Optional<Entity> probe = this.createPrepared(level, this.queue.get(0));
        if (probe.isEmpty()) {
            this.misses--; // counted once, by the normal spawn path
            return true; // unresolvable mob: the normal spawn path will pull (and miss) it
        }

        Optional<Vec3> at = this.findPosition(level, probe.get());
        probe.get().m_146870_();
        if (at.isEmpty()) {
            return true;
        }

        // Opening the gate returns false, which ends this tick's draining; the mob spawns on a
        // later tick once isGateOpen is true.
        this.arrivals.openGate(level, new BlockPos(at.get()).m_7495_(), level.m_6907_(), this.placementRandom);
        return false;
    }

    private void spawnStyled(ServerLevel level, SpawnerMob mob) {
        Optional<Entity> created = this.createPrepared(level, mob);
        if (created.isEmpty()) {
            return;
        }

        Entity entity = created.get();
        // With an open gate the mob appears at gateArrival's position and rises, which skips
        // findPosition and the found-spot list.
        if (this.style.appear() == SpawnerStyle.Appear.GATEWAY && this.arrivals.isGateOpen()) {
            this.addToWorld(level, mob, entity, this.arrivals.gateArrival(level, entity, this.placementRandom), true);
            return;
        }

        Optional<Vec3> at = this.findPosition(level, entity);
        if (at.isEmpty()) {
            this.miss(mob, entity);
            return;
        }

        switch (this.style.appear()) {
            // GATEWAY reaches this line only when no gate is open, and then spawns directly like
            // INSTANT.
            case INSTANT, GATEWAY -> this.addToWorld(level, mob, entity, at.get(), false);
            case RISE -> this.addToWorld(level, mob, entity, at.get(), true);
            // The arrivals helper holds the entity and its position; tickArrivals adds it to the
            // world once it is due.
            case TELEGRAPH -> this.arrivals.telegraph(level, mob, entity, at.get());
        }
    }

    private Optional<Entity> spawnInstantly(ServerLevel level, SpawnerMob mob) {
        Optional<Entity> created = this.createPrepared(level, mob);
        if (created.isEmpty()) {
            return Optional.empty();
        }

        Optional<Vec3> at = this.findPosition(level, created.get());
        if (at.isEmpty()) {
            this.miss(mob, created.get());
            return Optional.empty();
        }

        return Optional.of(this.addToWorld(level, mob, created.get(), at.get(), false));
    }

    private Optional<Entity> createPrepared(ServerLevel level, SpawnerMob mob) {
        // An unknown entity id or a failed creation yields null and counts as a miss.
        Entity entity = EntityType.m_20637_(mob.entity())
                .map(type -> type.m_20615_(level)).orElse(null);

        if (entity == null) {
            // the entity could not be created: counts as a miss
            this.misses++;
            return Optional.empty();
        }

        // The provisional start only sets up the egg-style preparation; addToWorld later applies
        // the real position.
        EggStyleSpawn.prepare(level, entity, this.spawnDataFor(mob), this.provisionalStart(level, entity));
        return Optional.of(entity);
    }

    private Optional<Vec3> findPosition(ServerLevel level, Entity entity) {
        List<ServerPlayer> players = level.m_6907_();
        // A spread search is tried first if the style defines one. If it has none or finds
        // nothing, placement falls back to the spots and the widened search.
        Optional<SpawnPlacement.Search> spread = this.style.spreadSearch(SEARCH_ABOVE, SEARCH_BELOW);
        if (spread.isPresent()) {
            Optional<Vec3> spreadTo = SpawnPlacement.searchSpread(
                    level, entity, this.f_58858_, spread.get(), players, this.placementRandom);
            if (spreadTo.isPresent()) {
                return spreadTo;
            }
        }

        SpawnerTransform transform = VaultSpawnerBlock.transformOf(this.m_58900_());
        Optional<SpawnPlacement.Placed> placed = SpawnPlacement.place(level, entity, this.f_58858_, this.spots,
                transform, this.foundSpots, WIDENED_SEARCH, players, this.placementRandom);

        // remember found spots so later mobs don't stack onto them; hand-placed spots are exempt
        placed.filter(found -> !found.handPlaced() && !this.foundSpots.contains(found.position()))
                .ifPresent(found -> this.foundSpots.add(found.position()));

        return placed.map(SpawnPlacement.Placed::position);
    }

    private void miss(SpawnerMob mob, Entity entity) {
        this.misses++;
        entity.m_146870_(); // not added to the world, so neither SpawnerLink nor the registry knows it
    }

    private Entity addToWorld(ServerLevel level, SpawnerMob mob, Entity entity, Vec3 at, boolean rise) {
        // Only Mob instances can rise; other entities are placed directly even when rise is
        // requested.
        if (rise && entity instanceof Mob mobEntity) {
            this.arrivals.beginRise(mobEntity, at, entity.m_146908_());
        } else {
            entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), entity.m_146909_());
        }

        // The link is set before the entity enters the level. The registry is told afterwards, and
        // its alive count feeds the crowd check and the linger end.
        SpawnerLink.link(entity, this.f_58858_, this.group);
        level.m_47205_(entity);

        if (level instanceof VirtualWorld world) {
            world.getSpawnerRegistry().onMobSpawned(this.f_58858_, entity.m_142081_(), this.group);
        }

        return entity;
    }

    // ---- in-world arrivals (telegraph, riser, gateway) -------------------------------------------

    private void tickArrivals(ServerLevel level) {
        // For each telegraph that is due, the position is checked again before the held entity is
        // added.
        for (SpawnerArrivals.PendingArrival due : this.arrivals.tickTelegraphs()) {
            // re-validate the telegraphed position — pick a new one if it no longer fits; no
            // position left means a miss
            Vec3 at = SpawnPlacement.fits(level, due.entity(), due.at())
                    ? due.at()
                    : this.findPosition(level, due.entity()).orElse(null);

            if (at == null) {
                this.miss(due.mob(), due.entity());
                continue;
            }

            this.addToWorld(level, due.mob(), due.entity(), at, false);
        }

        this.arrivals.tickRisers(level);
        this.arrivals.tickGate(level, !this.queue.isEmpty()); // the portal does not reopen for an empty queue
    }

    // ---- the end state --------------------------------------------------------------------------

    private void tickEnd(ServerLevel level) {
        // Any end style other than LINGER removes the block as soon as everything is spawned.
        if (this.style.end() != SpawnerStyle.End.LINGER) {
            this.vanish(level);
            return;
        }

        if (!this.lingering) {
            this.lingering = true;
            this.m_6596_();
        }

        int alive = level instanceof VirtualWorld world
                ? world.getSpawnerRegistry().aliveFrom(this.f_58858_) : 0;

        // On the first lingering tick with mobs still alive, the finish is announced with the
        // block staying, and no empty ticks are counted yet.
        if (!this.finishAnnounced && alive > 0) {
            this.announceFinished(level, true); // block stays
            return;
        }

        // With LINGER_EMPTY_TICKS at 60, the block vanishes after 60 consecutive ticks with no
        // living mob; any living mob resets the count to 0.
        this.lingerEmptyTicks = alive > 0 ? 0 : this.lingerEmptyTicks + 1;
        if (this.lingerEmptyTicks >= LINGER_EMPTY_TICKS) {
            this.vanish(level);
        }
    }

    /** Vanishes the spawner if it is lingering. */
    @Override
    public void onCleared(ServerLevel level) {
        // Ignored until tickEnd has entered the lingering state, so clearing earlier does not end
        // the spawner.
        if (this.lingering) {
            this.vanish(level);
        }
    }

    /** Called when the block disappeared. */
    public void onBlockGone(ServerLevel level) {
        if (this.gone) {
            return;
        }
        this.gone = true;
        // The held mobs returned here are not put back in the queue, unlike on chunk unload.
        this.arrivals.release(level);
        this.announceFinished(level, false); // the block is gone
    }

    private void vanish(ServerLevel level) {
        if (this.gone) {
            return;
        }
        // gone is set first so re-entry returns at once, and wavesDone stops any further timer
        // ticks.
        this.gone = true;
        this.wavesDone = true;
        this.arrivals.release(level);
        // Announced before the block is removed; if linger already announced, this call does
        // nothing.
        this.announceFinished(level, false);
        level.m_46961_(this.f_58858_, false);
        level.m_5594_(null, this.f_58858_, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.2F, 0.2F);
    }

    // ---- shared -----------------------------------------------------------------------------------

    private void announceFinished(ServerLevel level, boolean blockStays) {
        // Runs once. Later calls do nothing, so the blockStays value from the first call is the
        // one the registry sees.
        if (this.finishAnnounced) {
            return;
        }
        this.finishAnnounced = true;

        if (level instanceof VirtualWorld world) {
            world.getSpawnerRegistry().onSpawningFinished(level, this.f_58858_, this.group, blockStays);
        }
    }

    /** An outward spawn position for an egg-style orientation before the final placement exists. */
    private Vec3 provisionalStart(ServerLevel level, Entity entity) {
        if (this.spots.isEmpty()) {
            // With no spots, a point derived from the block position alone is used.
            return Vec3.m_82539_(this.f_58858_.m_7494_());
        }
        SpawnerTransform transform = VaultSpawnerBlock.transformOf(this.m_58900_());
        SpawnSpot first = this.spots.get(0);

        // Otherwise only the first spot is used, turned into a world position and side by the
        // block's transform.
        return SpawnPlacement.eggPosition(level, entity, first.absolutePos(this.f_58858_, transform),
                first.absoluteSide(transform));
    }

    private CompoundTag spawnDataFor(SpawnerMob mob) {
        CompoundTag tag = mob.entity().m_6426_();

        if (!this.templateTags.isEmpty()) {
            // Template tags are appended to any existing template_tags list under ForgeData, so
            // tags the mob already has are kept.
            CompoundTag forgeData = tag.m_128469_("ForgeData");
            ListTag tags = forgeData.m_128437_("template_tags", 8);
            this.templateTags.forEach(templateTag -> tags.add(StringTag.m_129297_(templateTag)));
            forgeData.m_128365_("template_tags", tags);
            tag.m_128365_("ForgeData", forgeData);
        }

        SpawnerLink.markFreshSpawn(tag, this.f_58858_); // (re)spawning into the world links here
        return EggStyleSpawn.spawnDataOf(tag);
    }

    @Override
    public CompoundTag m_5995_() {
        // only the must-break end state is sent to the client
        CompoundTag tag = new CompoundTag();
        // Every other spawner sends an empty tag, so clients only learn the must-break end state.
        if (this.isMustBreak()) {
            tag.m_128359_("end", SpawnerStyle.idOf(SpawnerStyle.End.MUST_BREAK));
        }
        return tag;
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // Legacy data is converted first. Configuration is read from the converted data, while
        // runtime state such as queue and misses comes from the raw tag.
        CompoundTag data = LegacySpawnerData.isLegacy(nbt) ? LegacySpawnerData.convert(nbt) : nbt;

        this.spots.clear();
        this.spots.addAll(SpawnSpot.readAll(data.m_128437_("spots", 10)));
        this.mobs.clear();
        this.mobs.addAll(SpawnerMob.readAll(data.m_128437_("mobs", 10)));

        // the queue is saved together with the held mobs (see m_183515_)
        this.queue.clear();
        // Read from the raw tag, so the held arrivals saved ahead of the queue come back as
        // ordinary queued mobs.
        this.queue.addAll(SpawnerMob.readAll(nbt.m_128437_(QUEUE, 10)));

        this.templateTags.clear();
        this.templateTags.addAll(this.loadTemplateTags(nbt));

        this.style = SpawnerStyle.Settings.read(data);

        this.group = data.m_128461_("group");
        this.attempts = data.m_128451_("attempts");
        this.fixedAttempts = data.m_128471_("fixed_attempts");
        // A missing waves value means one wave; 0 is kept and marks a counted spawner as done
        // below.
        this.waves = data.m_128425_("waves", 3) ? data.m_128451_("waves") : 1;
        if (this.waves < 0) {
            this.waves = 1; // negative counts fall back to a single wave
        }

        this.pause = data.m_128451_("pause");
        // Starts at the raw pause; the vault bonus is applied only when the next wave is queued.
        this.currentPause = this.pause;
        this.wakeRadius = data.m_128451_("wake_radius");
        this.trigger = SpawnerSetup.Trigger.byId(data.m_128461_("trigger"));

        // A missing timer means stopped (-1), so such a spawner never counts down or reacts to
        // pulses.
        this.timer = data.m_128425_("timer", 3) ? data.m_128451_("timer") : -1;
        this.misses = nbt.m_128451_(MISSES);
        this.powered = nbt.m_128471_(POWERED);
        this.sprung = nbt.m_128471_(SPRUNG);
        this.lingering = nbt.m_128471_(LINGERING);
        // wavesDone is not saved. It is rebuilt from waves, and must-break spawners always restart
        // as not done.
        this.wavesDone = this.waves <= 0 && !this.isMustBreak();

        this.register();
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);

        nbt.m_128365_("spots", SpawnSpot.writeAll(this.spots));
        nbt.m_128365_("mobs", SpawnerMob.writeAll(this.mobs));

        // Held arrivals are written ahead of the queue, because the arrivals themselves are not
        // saved and come back only as queued mobs.
        List<SpawnerMob> waiting = new ArrayList<>(this.arrivals.heldMobs());
        waiting.addAll(this.queue);
        if (!waiting.isEmpty()) {
            nbt.m_128365_(QUEUE, SpawnerMob.writeAll(waiting));
        }

        this.saveTemplateTags(nbt);
        // The style writes into the top-level tag, from which SpawnerStyle.Settings.read restores
        // it on load.
        this.style.write(nbt);

        nbt.m_128359_("group", this.group);
        nbt.m_128405_("attempts", this.attempts);
        // Optional flags and counts are written only when set; on load, missing keys read back as
        // false or 0.
        if (this.fixedAttempts) {
            nbt.m_128379_("fixed_attempts", true);
        }

        nbt.m_128405_("waves", this.waves);
        nbt.m_128405_("pause", this.pause);
        nbt.m_128405_("wake_radius", this.wakeRadius);
        nbt.m_128359_("trigger", this.trigger.id());

        // Always written, so a stopped timer of -1 survives a reload instead of taking a default.
        nbt.m_128405_("timer", this.timer);
        if (this.misses > 0) {
            nbt.m_128405_(MISSES, this.misses);
        }

        if (this.powered) {
            nbt.m_128379_(POWERED, true);
        }

        if (this.sprung) {
            nbt.m_128379_(SPRUNG, true);
        }

        if (this.lingering) {
            nbt.m_128379_(LINGERING, true);
        }
    }
}
