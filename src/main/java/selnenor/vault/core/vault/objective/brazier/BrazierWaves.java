/*
 * Summons the mob waves of a monolith brazier and advances them each tick. spawnWave builds a
 * WaveMix of weighted theme mob pools for the clamped vault level and difficulty. It creates each
 * mob, finds it a spot with a ring search or a wider fallback, tags it, and hands it to the tile's
 * HordeWave as a rising mob. tickWave only ticks that stored wave, with settings that turn off
 * streamed spawns, bursts, caps, leashing and enrage. Mobs therefore enter the wave only through
 * spawnWave, and the wave state lives on the tile between calls.
 */
package selnenor.vault.core.vault.objective.brazier;

import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.config.MonolithConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.NaturalSpawner;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultDifficultyLock;
import selnenor.vault.core.vault.wave.HordeWave;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.boss.MobSpawningUtils;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.theme.ThemeMobGroups;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns and ticks the mob waves of a lit brazier. Mobs are weighted from the theme mob groups
 * configured for the vault's difficulty, or taken from the vault's natural spawner when no group
 * has a pool.
 */
public final class BrazierWaves {

	/** Tags every mob summoned by a brazier wave. */
	public static final String BRAZIER_MOB_TAG = "the_vault_brazier_mob";

	/** The vault level is clamped to this before building the mob pools. */
	private static final int MAX_VAULT_LEVEL_FOR_POOLS = 100;
	// Vertical search band around the brazier for the regular ring search.
	private static final int FEET_ABOVE_BRAZIER = 1;
	private static final int FEET_BELOW_BRAZIER = 2;
	// Vertical search band of the widened fallback search.
	private static final int WIDENED_FEET_ABOVE_BRAZIER = 2;
	private static final int WIDENED_FEET_BELOW_BRAZIER = 4;
	// The widened search starts one block outside the ring radius.
	private static final int OUTSIDE_RING_MARGIN = 1;

	/**
	 * Shared spawn descriptor passed with every rising mob; its action string also appears in the
	 * WaveHost.createMob error message.
	 */
	private static final HordeWave.Spawn BRAZIER_SPAWN = new HordeWave.Spawn("brazier", 0);

	// Wave settings: mobs are added ready made, so the wave never streams, caps or enrages.
	private static final float NO_STREAMED_SPAWNS = 0;
	private static final int NO_BURST = 1;
	private static final int NO_ALIVE_CAP = Integer.MAX_VALUE;
	private static final double NO_LEASH_RADIUS = Double.MAX_VALUE;
	private static final int NEVER_STUCK_SECONDS = Integer.MAX_VALUE;
	private static final int NO_ENRAGE = 0;
	private static final float NO_GATE_HALF_WIDTH = 0;

	private BrazierWaves() {
	}

	/**
	 * Summons up to {@code mobCount} mobs around the brazier, each rising at its own spot through the
	 * tile's wave. Returns how many mobs were summoned.
	 */
	public static int spawnWave(VirtualWorld world, Vault vault, MonolithTileEntity tile, BlockPos brazierPos,
								int mobCount, Consumer<Mob> extraTags) {
		// A vault at level 130 builds its pools as level 100, and a negative level becomes 0; the
		// same clamped level feeds the natural spawner fallback in createMob.
		int level = Mth.m_14045_(vault.get(Vault.LEVEL).get(), 0, MAX_VAULT_LEVEL_FOR_POOLS);
		VaultDifficulty difficulty = VaultDifficultyLock.of(vault);
		// The mix is built once per call, so every mob of this wave draws from the same pools at
		// this brazier position.
		WaveMix mix = WaveMix.of(vault, brazierPos, level, difficulty);
		// Seeded from the current nano time, so two waves differ even for identical vault state;
		// this one source drives both mob choice and placement.
		RandomSource random = JavaRandom.ofNanoTime();
		MonolithConfig config = ModConfigs.MONOLITH;
		// Ring distances are rounded from the config, e.g. 4.6 and 12.4 give a 5 to 12 search. The
		// widened fallback starts one block past the ring radius and is capped at 12: a radius of
		// 7.3 gives 9 to 12, while any radius above 10 gives 12 to 12.
		SpawnPlacement.Search ring = new SpawnPlacement.Search(
				(int) Math.round(config.getWaveSpawnMinDistance()),
				(int) Math.round(config.getWaveSpawnMaxDistance()), 1, 2, null);
		// a wider fallback search, used when the regular ring finds no spot.
		SpawnPlacement.Search widened = new SpawnPlacement.Search(
				Math.min(12, (int) Math.ceil(config.getRingRadius()) + OUTSIDE_RING_MARGIN), 12,
				WIDENED_FEET_ABOVE_BRAZIER, WIDENED_FEET_BELOW_BRAZIER, null);
		// Players are read once and passed to every placement search of this wave.
		List<ServerPlayer> players = world.m_6907_();
		// One host serves all rising mobs of this call; it holds only the vault.
		WaveHost host = new WaveHost(vault);
		int spawned = 0;
		// mobCount is an upper bound: a mob that cannot be created or placed is dropped, not
		// retried, and a zero or negative mobCount spawns nothing.
		for (int i = 0; i < mobCount; i++) {
			Optional<Mob> created = createMob(world, mix, level, random);
			if (created.isEmpty()) {
				continue;
			}
			Mob mob = created.get();
			// no spot means the mob is skipped; only mobs that actually spawned are counted.
			Optional<Vec3> standAt = SpawnPlacement.searchSpreadOrNear(world, mob, brazierPos, ring, widened,
					players, random);
			if (standAt.isEmpty()) {
				continue;
			}
			// The brazier tag and drop settings are applied before the caller's extraTags run, so
			// caller tags land on top of them.
			MobSpawningUtils.prepareEventSpawn(world, mob, standAt.get(), prepared -> {
				markAsBrazierMob(prepared);
				extraTags.accept(prepared);
			});
			// From here the mob is held by the tile's wave, which later tickWave calls advance.
			tile.getWave().addRisingMob(world, host, BRAZIER_SPAWN, mob, standAt.get(), 20);
			spawned++;
		}
		// The tile is only touched when at least one mob was added, so a wave that placed nothing
		// leaves it as it was.
		if (spawned > 0) {
			tile.m_6596_();
		}
		return spawned;
	}

	/**
	 * Advances the tile's wave by one tick. Nothing spawns here; mobs are only added through
	 * {@link #spawnWave}.
	 */
	public static void tickWave(VirtualWorld world, Vault vault, MonolithTileEntity tile, BlockPos brazierPos) {
		HordeWave wave = tile.getWave();
		// A cleared wave is neither ticked nor followed by the tile call below.
		if (wave.isCleared()) {
			return;
		}
		// The wave is centred on the middle of the brazier block: a brazier at (10, 64, -3) passes
		// 10.5 and -2.5 for the horizontal coordinates and then 64 for the height, in that order.
		HordeWave.Settings settings = new HordeWave.Settings(
				NO_STREAMED_SPAWNS, NO_BURST, NO_ALIVE_CAP,
				20,
				brazierPos.m_123341_() + 0.5, brazierPos.m_123343_() + 0.5, brazierPos.m_123342_(),
				NO_LEASH_RADIUS, NEVER_STUCK_SECONDS, NO_ENRAGE, NO_GATE_HALF_WIDTH);
		// A fresh host and empty lists are passed every tick; the host keeps no state beyond the
		// vault, so nothing is lost between ticks.
		wave.tick(world, new WaveHost(vault), settings, List.of(), List.of(), JavaRandom.ofNanoTime());
		tile.m_6596_();
	}

	/** Whether {@code entity} was summoned by a brazier wave. */
	public static boolean isBrazierMob(Entity entity) {
		// Checks only the tag that markAsBrazierMob adds.
		return entity.m_19880_().contains(BRAZIER_MOB_TAG);
	}

	private static void markAsBrazierMob(Mob mob) {
		// tagged, and made drop nothing of its own.
		mob.m_20049_("soul_shards");
		mob.m_20049_("no_drops");
		// This is the tag isBrazierMob looks for.
		mob.m_20049_(BRAZIER_MOB_TAG);
		mob.m_21530_();
	}

	/**
	 * Creates one wave mob: from a weighted theme mob group pool, or, when the mix has no groups,
	 * from the vault's natural spawner at the same level. Yields nothing if no mob could be made.
	 */
	private static Optional<Mob> createMob(VirtualWorld world, WaveMix mix, int level, RandomSource random) {
		// A group is only weighted when WaveMix.of also stored its non-empty pool, so the map
		// lookup below finds a pool for any drawn group.
		if (!mix.groupWeights().isEmpty()) {
			// Each step may come up empty: no weighted pick, no entity from the pool, or a created
			// entity that is not a Mob. Any of these makes spawnWave skip this mob.
			return mix.groupWeights().getRandom(random)
					.map(mix.poolsByGroup()::get)
					.flatMap(pool -> pool.getRandom(random))
					.flatMap(chosen -> ThemeMobGroups.create(chosen, world))
					.filter(Mob.class::isInstance)
					.map(Mob.class::cast);
		}
		// The natural spawner gets its own Random seeded from the shared source, so its draws
		// still follow the wave's random stream; a null result or a non-Mob entity yields empty.
		return Optional.ofNullable(NaturalSpawner.createMob(world, level,
				new Random(random.nextLong())))
				.filter(Mob.class::isInstance)
				.map(Mob.class::cast);
	}

	/** The wave host for brazier waves: mobs are added ready made, so it never creates any. */
	private record WaveHost(Vault vault) implements HordeWave.Host {
		/**
		 * Throws if the wave asks the host to create a mob; brazier waves pass their mobs in
		 * through addRisingMob and run with zero streamed spawns.
		 */
		@Override
		public Optional<Mob> createMob(ServerLevel level, HordeWave.Spawn spawn) {
			throw new IllegalStateException(
					"Brazier waves add their mobs ready made, the wave never creates one (" + spawn.action() + ")");
		}

		@Override
		public void onMobAdded(ServerLevel level, Mob mob, HordeWave.Spawn spawn) {
			// Mobs reported as added are scaled to this vault through EntityScaler.
			EntityScaler.scale(this.vault, mob);
		}

		@Override
		public void onMobEnraged(ServerLevel level, Mob mob) {
		}

		@Override
		public List<ServerPlayer> targets() {
			return List.of();
		}
	}

	/**
	 * The weighted mob mix of a wave, drawn from the theme mob group pools at the brazier. Groups
	 * with an empty pool or no weight are left out. The group weights come from
	 * {@link selnenor.vault.config.MonolithConfig}.
	 */
	public record WaveMix(WeightedList<String> groupWeights, Map<String, WeightedList<PartialEntity>> poolsByGroup) {
		/**
		 * Example: config weights {a=3, b=0, c=2}, where c's predicate cannot be parsed and a's
		 * pool is non-empty, give a mix holding only a with weight 3. A mix left empty makes
		 * createMob fall back to the natural spawner.
		 */
		private static WaveMix of(Vault vault, BlockPos brazierPos, int level, VaultDifficulty difficulty) {
			WeightedList<String> groupWeights = new WeightedList<>();
			Map<String, WeightedList<PartialEntity>> poolsByGroup = new HashMap<>();
			// A group whose predicate cannot be parsed is left out without any error.
			ModConfigs.MONOLITH.waveMobGroupsFor(difficulty).forEach((group, weight) ->
					EntityPredicate.of(group, false)
							.map(predicate -> ThemeMobGroups.spawnPool(vault, brazierPos, level, predicate))
							.filter(pool -> !pool.isEmpty() && weight.intValue() > 0)
							.ifPresent(pool -> {
								// Weight and pool are stored together, which keeps the two
								// collections in step.
								groupWeights.add(group, weight);
								poolsByGroup.put(group, pool);
							}));
			return new WaveMix(groupWeights, poolsByGroup);
		}
	}
}
