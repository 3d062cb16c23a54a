/*
 * Runs a raid room's mob horde. Gate and perch offsets are stored relative to the manager's
 * position. startWave expands the room spawner's entries into single spawns: ground spawns are
 * shuffled and fed through opened gates, and elevated spawns are placed on perches with staggered
 * delays. tick, called after startWave, advances the gates and the HordeWave; once the queue is
 * exhausted it closes the gates and marks stragglers. RoomHost later turns each spawn's action
 * string back into an index into the spawner list, so that list must keep its order between the
 * start of a wave and its ticks.
 */
package selnenor.vault.core.vault.challenge.raid;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.wave.HordeGates;
import selnenor.vault.core.vault.wave.HordeWave;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.entity.entity.MobGatewayEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class RaidRoomHorde {
	/**
	 * A spawn entry whose getSpawner() equals this name is placed on a perch instead of coming
	 * through a gate.
	 */
	private static final String PERCH_GROUP = "elevated";

	private static final float GATE_HALF_WIDTH = 1.5F;
	/**
	 * Largest offset in blocks, on each horizontal axis, from a perch block's centre; it is also
	 * passed into the wave settings.
	 */
	private static final double PERCH_SPREAD = 1.5;

	/**
	 * Each startWave opens exactly this many gates.
	 */
	private static final int OPEN_GATES_PER_WAVE = 1;
	private static final int BURST = 1;
	private static final int NO_ENRAGE = 0;

	/**
	 * These defaults are both the initial values and the fallbacks read uses when a key is
	 * missing.
	 */
	private static final float DEFAULT_SPAWNS_PER_SECOND = 1.5F;
	private static final int DEFAULT_ALIVE_CAP = 12;
	private static final int DEFAULT_RISE_TICKS = 20;
	private static final int DEFAULT_GLOW_TICKS = 40;
	private static final int DEFAULT_PERCH_STAGGER_TICKS = 20;
	private static final int DEFAULT_STUCK_SECONDS = 15;
	private static final float DEFAULT_LEASH_RADIUS = 33;
	private static final double DEFAULT_GATE_SAFE_RADIUS = 6;
	private static final int DEFAULT_DROP_RADIUS = 9;
	private static final int DEFAULT_LAST_GLOW_COUNT = 3;

	/**
	 * The check runs every 20 ticks and the effect lasts 40 ticks, so a mob that keeps qualifying
	 * is covered without a gap.
	 */
	private static final int GLOW_CHECK_TICKS = 20;
	private static final int LAST_MOB_GLOW_TICKS = 40;

	/**
	 * NBT keys; renaming one makes saved rooms fall back to the default for that value.
	 */
	private static final String GATES = "gates";
	private static final String PERCHES = "perches";
	private static final String SPAWNS_PER_SECOND = "spawns_per_second";
	private static final String ALIVE_CAP = "alive_cap";
	private static final String RISE_TICKS = "rise_ticks";
	private static final String GLOW_TICKS = "glow_ticks";
	private static final String PERCH_STAGGER_TICKS = "perch_stagger_ticks";
	private static final String STUCK_SECONDS = "stuck_seconds";
	private static final String LEASH_RADIUS = "leash_radius";
	private static final String GATE_SAFE_RADIUS = "gate_safe_radius";
	private static final String DROP_RADIUS = "drop_radius";
	private static final String LAST_GLOW_COUNT = "last_glow_count";
	private static final String WAVE = "wave";
	private static final String GATE_STATE = "gate_state";

	/**
	 * Offsets are relative to manager.pos, and the room counts as configured only if it has at
	 * least one gate offset.
	 */
	private final List<BlockPos> gateOffsets = new ArrayList<>();
	private final List<BlockPos> perchOffsets = new ArrayList<>();

	private float spawnsPerSecond = DEFAULT_SPAWNS_PER_SECOND;
	private int aliveCap = DEFAULT_ALIVE_CAP;
	private int riseTicks = DEFAULT_RISE_TICKS;
	private int glowTicks = DEFAULT_GLOW_TICKS;
	private int perchStaggerTicks = DEFAULT_PERCH_STAGGER_TICKS;
	private int stuckSeconds = DEFAULT_STUCK_SECONDS;
	private float leashRadius = DEFAULT_LEASH_RADIUS;
	private double gateSafeRadius = DEFAULT_GATE_SAFE_RADIUS;
	private int dropRadius = DEFAULT_DROP_RADIUS;
	private int lastGlowCount = DEFAULT_LAST_GLOW_COUNT;

	/**
	 * Built on the first startWave and then reused, so later waves keep the same gates; read
	 * replaces it.
	 */
	private HordeGates gates = new HordeGates();
	private HordeWave wave = new HordeWave();

	public boolean isConfigured() {
		return !this.gateOffsets.isEmpty();
	}

	public int getDropRadius() {
		return this.dropRadius;
	}

	public void startWave(ServerLevel level, RaidChallengeManager manager, RandomSource random) {
		BlockPos centre = manager.pos;

		// An empty gate set also covers one restored from NBT before any gates were built.
		if (this.gates.isEmpty()) {
			this.gates = new HordeGates(this.gateOffsets.stream().map(centre::m_141952_).toList());
		}

		List<HordeWave.Spawn> ground = new ArrayList<>();
		List<HordeWave.Spawn> perched = new ArrayList<>();

		List<RaidSpawner.Spawn> spawns = manager.getSpawner().getSpawns();

		for (int index = 0; index < spawns.size(); index++) {
			RaidSpawner.Spawn spawn = spawns.get(index);

			// A skipped entry still uses up its index, so the index strings of later entries still
			// match the spawner list.
			if (spawn.getEntity() == null || spawn.getCount() <= 0) {
				continue;
			}

			// Elevated entries fall back to gates when the room has no perches.
			boolean onPerch = PERCH_GROUP.equals(spawn.getSpawner()) && !this.perchOffsets.isEmpty();

			// Each copy becomes its own spawn named by the entry index, e.g. entry 2 with count 3
			// adds three spawns "2".
			for (int copy = 0; copy < spawn.getCount(); copy++) {
				(onPerch ? perched : ground).add(new HordeWave.Spawn(String.valueOf(index), onPerch ? 8 : 0));
			}
		}

		// Only ground spawns are shuffled, so entries mix at the gates; perch order follows the
		// spawner list.
		shuffle(ground, random);

		this.wave.start(ground);
		this.gates.open(OPEN_GATES_PER_WAVE, manager.getOnlinePlayers(level), this.gateSafeRadius, this.glowTicks, level.m_46467_(), random);

		/*
		 * Elevated mobs are placed round-robin on the perches, starting at a
		 * random one, and are added to the roster with a staggered delay.
		 */
		int firstPerch = random.nextInt(Math.max(1, this.perchOffsets.size()));

		// perched is non-empty only when perches exist, so the modulo never divides by zero; with
		// 3 perches and firstPerch 2 the mobs go to perches 2, 0, 1, 2.
		for (int index = 0; index < perched.size(); index++) {
			BlockPos perch = centre.m_141952_(this.perchOffsets.get((firstPerch + index) % this.perchOffsets.size()));

			// The mob stands one block above the perch block, near its centre.
			Vec3 standAt = new Vec3(
				perch.m_123341_() + 0.5 + spread(random),
				perch.m_123342_() + 1,
				perch.m_123343_() + 0.5 + spread(random)
			);

			// Delays rise per mob: with the defaults, 40, 60, 80 ticks and so on.
			this.wave.addToRoster(perched.get(index), standAt, this.glowTicks + index * this.perchStaggerTicks);
		}
	}

	public void tick(ServerLevel level, RaidChallengeManager manager, RandomSource random) {
		BlockPos centre = manager.pos;

		this.gates.tick(level, level.m_46467_(), GATE_HALF_WIDTH, MobGatewayEntity.Look.BLOOD);

		// Settings are rebuilt each tick from the current fields, with x and z at the centre
		// block's middle and y on its base.
		HordeWave.Settings settings = new HordeWave.Settings(
			this.spawnsPerSecond,
			BURST,
			this.aliveCap,
			this.riseTicks,
			centre.m_123341_() + 0.5,
			centre.m_123343_() + 0.5,
			centre.m_123342_(),
			this.leashRadius,
			this.stuckSeconds,
			NO_ENRAGE,
			PERCH_SPREAD
		);

		// Spawning uses only open gate floors, while all floors are passed as well.
		this.wave.tick(level, new RoomHost(manager, level), settings, this.gates.openFloors(), this.gates.allFloors(), random);

		// This repeats on every later tick, so closeAll must tolerate gates that are already
		// closed.
		if (this.wave.isQueueExhausted()) {
			this.gates.closeAll();
			this.markLastMobs(level);
		}
	}

	/*
	 * Once nothing is coming and only a few mobs are left alive, they are
	 * made to glow so players can find them.
	 */
	private void markLastMobs(ServerLevel level) {
		if (level.m_46467_() % GLOW_CHECK_TICKS != 0) {
			return;
		}

		// Default example: 4 alive gives no glow and 3 alive gives glow, and only when nothing is
		// still coming.
		if (this.wave.coming() > 0 || this.wave.alive() > this.lastGlowCount) {
			return;
		}

		// Amplifier 0, neither ambient nor showing particles, reapplied on each qualifying check.
		this.wave.forEachAlive(level, (mob, spawn) -> mob.m_7292_(new MobEffectInstance(MobEffects.f_19619_, LAST_MOB_GLOW_TICKS, 0, false, false)));
	}

	public boolean isCleared() {
		return this.wave.isCleared();
	}

	public int roster() {
		return this.wave.roster();
	}

	public int killed() {
		return this.wave.killed();
	}

	public int alive() {
		return this.wave.alive();
	}

	public int coming() {
		return this.wave.coming();
	}

	public void onDeath(LivingEntity entity) {
		this.wave.onDeath(entity);
	}

	/**
	 * Unlike the close in tick, this also discards the gate entities.
	 */
	public void closeGates() {
		this.gates.closeAll();
		this.gates.discardEntities();
	}

	/**
	 * Fraction of the roster not yet killed, e.g. roster 10 with 4 killed gives 0.6; an empty
	 * roster gives 0.
	 */
	public double remainingShare() {
		int roster = this.wave.roster();

		if (roster <= 0) {
			return 0;
		}

		return (roster - this.wave.killed()) / (double) roster;
	}

	public CompoundTag write() {
		CompoundTag nbt = new CompoundTag();

		nbt.m_128365_(GATES, writeOffsets(this.gateOffsets));
		nbt.m_128365_(PERCHES, writeOffsets(this.perchOffsets));
		nbt.m_128350_(SPAWNS_PER_SECOND, this.spawnsPerSecond);
		nbt.m_128405_(ALIVE_CAP, this.aliveCap);
		nbt.m_128405_(RISE_TICKS, this.riseTicks);
		nbt.m_128405_(GLOW_TICKS, this.glowTicks);
		nbt.m_128405_(PERCH_STAGGER_TICKS, this.perchStaggerTicks);
		nbt.m_128405_(STUCK_SECONDS, this.stuckSeconds);
		nbt.m_128350_(LEASH_RADIUS, this.leashRadius);
		nbt.m_128347_(GATE_SAFE_RADIUS, this.gateSafeRadius);
		nbt.m_128405_(DROP_RADIUS, this.dropRadius);
		nbt.m_128405_(LAST_GLOW_COUNT, this.lastGlowCount);

		// Live wave and gate state is saved with the configuration, so a reload resumes mid-wave.
		nbt.m_128365_(WAVE, this.wave.write());
		nbt.m_128365_(GATE_STATE, this.gates.write());

		return nbt;
	}

	public void read(CompoundTag nbt) {
		// Both offset lists are cleared and refilled, never merged with what was there before.
		readOffsets(nbt.m_128423_(GATES), this.gateOffsets);
		readOffsets(nbt.m_128423_(PERCHES), this.perchOffsets);

		this.spawnsPerSecond = nbt.m_128441_(SPAWNS_PER_SECOND) ? nbt.m_128457_(SPAWNS_PER_SECOND) : DEFAULT_SPAWNS_PER_SECOND;
		this.aliveCap = nbt.m_128441_(ALIVE_CAP) ? nbt.m_128451_(ALIVE_CAP) : DEFAULT_ALIVE_CAP;
		this.riseTicks = nbt.m_128441_(RISE_TICKS) ? nbt.m_128451_(RISE_TICKS) : DEFAULT_RISE_TICKS;
		this.glowTicks = nbt.m_128441_(GLOW_TICKS) ? nbt.m_128451_(GLOW_TICKS) : DEFAULT_GLOW_TICKS;
		this.perchStaggerTicks = nbt.m_128441_(PERCH_STAGGER_TICKS) ? nbt.m_128451_(PERCH_STAGGER_TICKS) : DEFAULT_PERCH_STAGGER_TICKS;
		this.stuckSeconds = nbt.m_128441_(STUCK_SECONDS) ? nbt.m_128451_(STUCK_SECONDS) : DEFAULT_STUCK_SECONDS;
		this.leashRadius = nbt.m_128441_(LEASH_RADIUS) ? nbt.m_128457_(LEASH_RADIUS) : DEFAULT_LEASH_RADIUS;
		this.gateSafeRadius = nbt.m_128441_(GATE_SAFE_RADIUS) ? nbt.m_128459_(GATE_SAFE_RADIUS) : DEFAULT_GATE_SAFE_RADIUS;
		this.dropRadius = nbt.m_128441_(DROP_RADIUS) ? nbt.m_128451_(DROP_RADIUS) : DEFAULT_DROP_RADIUS;
		this.lastGlowCount = nbt.m_128441_(LAST_GLOW_COUNT) ? nbt.m_128451_(LAST_GLOW_COUNT) : DEFAULT_LAST_GLOW_COUNT;

		// A missing wave or gate state resets to empty, so the gates are rebuilt on the next
		// startWave.
		this.wave = nbt.m_128441_(WAVE) ? HordeWave.read(nbt.m_128469_(WAVE)) : new HordeWave();
		this.gates = nbt.m_128441_(GATE_STATE) ? HordeGates.read(nbt.m_128469_(GATE_STATE)) : new HordeGates();
	}

	private static ListTag writeOffsets(List<BlockPos> offsets) {
		ListTag list = new ListTag();

		// Offsets the adapter cannot write are dropped, so a read after a write can return fewer
		// of them.
		offsets.forEach(offset -> Adapters.BLOCK_POS.writeNbt(offset).ifPresent(list::add));

		return list;
	}

	private static void readOffsets(Tag tag, List<BlockPos> target) {
		target.clear();

		// A missing or non-list tag leaves the list empty, but an unreadable entry throws.
		if (!(tag instanceof ListTag list)) {
			return;
		}

		for (Tag each : list) {
			target.add(Adapters.BLOCK_POS.readNbt(each)
				.orElseThrow(() -> new IllegalStateException("raid room horde offset " + each + " is not a block position")));
		}
	}

	private static double spread(RandomSource random) {
		// The result lies in [-1.5, 1.5).
		return (random.nextDouble() * 2 - 1) * PERCH_SPREAD;
	}

	private static <T> void shuffle(List<T> list, RandomSource random) {
		// Fisher–Yates shuffle driven by the room's RandomSource, so the order depends only on
		// that source.
		for (int index = list.size() - 1; index > 0; index--) {
			int swap = random.nextInt(index + 1);

			// set returns the old value, so this single line swaps the two elements.
			list.set(index, list.set(swap, list.get(index)));
		}
	}

	/*
	 * Creates the room's mobs from its spawn entries, applying each entry's
	 * stored entity data to the new mob.
	 */
	private record RoomHost(RaidChallengeManager manager, ServerLevel level) implements HordeWave.Host {
		@Override
		public Optional<Mob> createMob(ServerLevel level, HordeWave.Spawn spawn) {
			List<RaidSpawner.Spawn> spawns = this.manager.getSpawner().getSpawns();
			// Integer.parseInt throws if the action is not a number.
			int index = Integer.parseInt(spawn.action());

			// This throws when the spawner list has shrunk since the wave was built.
			if (index < 0 || index >= spawns.size()) {
				throw new IllegalStateException("raid room wave names spawn " + index + " but the room has " + spawns.size());
			}

			PartialEntity partial = spawns.get(index).getEntity();
			ResourceLocation id = partial.getId();
			EntityType<?> type = id == null ? null : ForgeRegistries.ENTITIES.getValue(id);

			// A missing id and an unregistered id both end here.
			if (type == null) {
				throw new IllegalStateException("raid room spawn names an unknown entity " + id);
			}

			Entity entity = type.m_20615_(level);

			// A type that is not a Mob gives no mob, and the wave is left to handle the empty
			// result.
			if (entity instanceof Mob mob) {
				// The entry's stored data is loaded onto the new mob only when asWhole yields it.
				partial.getNbt().asWhole().ifPresent(mob::m_20258_);
				return Optional.of(mob);
			}

			return Optional.empty();
		}

		@Override
		public void onMobAdded(ServerLevel level, Mob mob, HordeWave.Spawn spawn) {
			// Every challenge action sees each mob as it joins, so their effects apply to horde
			// mobs too.
			for (ChallengeAction<?> action : this.manager.getActions()) {
				action.onSummonMob(mob);
			}
		}

		/**
		 * Left empty, since tick passes NO_ENRAGE.
		 */
		@Override
		public void onMobEnraged(ServerLevel level, Mob mob) {
		}

		@Override
		public List<ServerPlayer> targets() {
			// Recomputed on each call: the level's online players, filtered by m_6084_.
			return this.manager.getOnlinePlayers(this.level).stream().filter(LivingEntity::m_6084_).toList();
		}
	}
}
