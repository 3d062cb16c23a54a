package selnenor.vault.world.theme;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.generator.theme.ClassicVaultTheme;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Climate-district assignment for vaults whose world theme has an atmosphere series: rooms are grouped into
 * jittered Voronoi districts (in room units), and each district gets one biome theme drawn from the series
 * members. The district of room (0,0) wears the atmosphere theme itself when it is a member.
 */
public final class ThemeDistricts {

	/** Mean district spacing in room units. */
	private static final double DISTRICT_SPACING_IN_ROOMS = 2.45;
	/** Salt for the district seed-point jitter. */
	private static final long DISTRICT_SALT = 25214903917L;
	/** Salt for picking a district's biome. */
	private static final long BIOME_SALT = 0x2545F4914F6CDD1DL;

	private ThemeDistricts() {
	}

	/**
	 * The room pool (for rooms) or tunnel pool (for tunnels) of the district biome at {@code pos}; empty for other
	 * piece types or when no district biome applies.
	 */
	public static Optional<TemplatePool> poolAt(Vault vault, VaultLayout.PieceType type, RegionPos pos, int roomUnit) {
		if (type != VaultLayout.PieceType.ROOM && type != VaultLayout.PieceType.TUNNEL_X
				&& type != VaultLayout.PieceType.TUNNEL_Z) return Optional.empty();
		return biomeAt(vault, pos, roomUnit).flatMap(biome -> classicTheme(vault, biome))
				.map(theme -> type == VaultLayout.PieceType.ROOM ? theme.getRooms() : theme.getTunnels())
				.map(pool -> pool.get(vault.get(Vault.VERSION)));
	}

	/**
	 * The district biome at {@code pos}, drawn from the members of the world theme's atmosphere series. Empty when
	 * there is no such series, it has fewer than two members, or {@code roomUnit} is not positive. A missing seed
	 * counts as 0.
	 */
	public static Optional<ResourceLocation> biomeAt(Vault vault, RegionPos pos, int roomUnit) {
		Optional<ThemeSeries> series = vault.getOptional(Vault.WORLD)
				.map(world -> world.get(WorldManager.THEME))
				.flatMap(ThemeSeries::ofAtmosphere);
		// Fewer than two members leaves nothing to vary. Non-positive roomUnit is rejected before
		// floorDiv, which would throw on zero.
		if (series.isEmpty() || series.get().members().size() < 2 || roomUnit <= 0) {
			return Optional.empty();
		}
		long seed = vault.getOptional(Vault.SEED).orElse(0L);
		// floorDiv rounds toward negative infinity: x = -1 with roomUnit 3 gives room -1, not 0.
		int rx = Math.floorDiv(pos.m_123341_(), roomUnit);
		int rz = Math.floorDiv(pos.m_123343_(), roomUnit);
		return Optional.of(biomeOfDistrict(series.get(), seed, districtOf(seed, rx, rz)));
	}

	/** World-block {@link #biomeAt} (grid generators with a classic infinite layout only). */
	public static Optional<ResourceLocation> biomeAtBlock(Vault vault, BlockPos worldPos) {
		Optional<GridGenerator> grid = vault.getOptional(Vault.WORLD)
				.map(world -> world.get(WorldManager.GENERATOR))
				.filter(GridGenerator.class::isInstance)
				.map(GridGenerator.class::cast);
		if (grid.isEmpty() || !(grid.get().get(GridGenerator.LAYOUT) instanceof ClassicInfiniteLayout layout)) {
			return Optional.empty();
		}
		RegionPos pos = RegionPos.ofBlockPos(worldPos, grid.get().get(GridGenerator.CELL_X), grid.get().get(GridGenerator.CELL_Z));
		return biomeAt(vault, pos, layout.getRoomUnit());
	}

	/** Whether {@code worldPos} lies in a {@code biome} district; where no district biome applies, whether
	 * {@code biome} is the world theme. */
	public static boolean isThemeAt(Vault vault, BlockPos worldPos, ResourceLocation biome) {
		ResourceLocation base = vault.getOptional(Vault.WORLD)
				.map(world -> world.get(WorldManager.THEME)).orElse(null);
		return biomeAtBlock(vault, worldPos).map(biome::equals).orElseGet(() -> biome.equals(base));
	}

	/** The registered classic theme for {@code biome} at the vault's version; empty for null, unknown or
	 * non-classic themes. */
	public static Optional<ClassicVaultTheme> classicTheme(Vault vault, @Nullable ResourceLocation biome) {
		if (biome == null) {
			return Optional.empty();
		}
		ThemeKey key = selnenor.vault.core.vault.VaultRegistry.THEME.getKey(biome);
		Version version = vault.get(Vault.VERSION);
		Theme resolved = key == null ? null : key.get(version);
		return resolved instanceof ClassicVaultTheme classic ? Optional.of(classic) : Optional.empty();
	}

	// --- districts ---

	/** {@code members[floorMod(mix(seed ^ BIOME_SALT, district), n)]}, except the district of room (0,0)
	 * ({@link #districtOf}) wears the atmosphere theme when it is one of the members. */
	private static ResourceLocation biomeOfDistrict(ThemeSeries series, long seed, long district) {
		java.util.List<ResourceLocation> members = series.members();
		// Compares districts, so every room sharing room (0,0)'s district gets the atmosphere, not
		// only that room.
		if (district == districtOf(seed, 0, 0) && members.contains(series.atmosphere())) {
			return series.atmosphere();
		}
		// floorMod keeps the index in [0, n) when the mixed hash is negative.
		int index = (int) Math.floorMod(mix(seed ^ BIOME_SALT, district), (long) members.size());
		return members.get(index);
	}

	/** The Voronoi district cell (stable long key) whose jittered seed point is nearest room (rx, rz). */
	private static long districtOf(long seed, int rx, int rz) {
		// Math.floor keeps negative rooms in negative cells: rx = -1 gives cell -1, rx = 5 gives
		// floor(2.04) = 2.
		int dx = (int) Math.floor(rx / DISTRICT_SPACING_IN_ROOMS);
		int dz = (int) Math.floor(rz / DISTRICT_SPACING_IN_ROOMS);
		long best = 0;
		double bestDist = Double.MAX_VALUE;
		// Only the 3x3 cells around the room's own cell are checked for the nearest seed point.
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				int cellX = dx + i;
				int cellZ = dz + j;
				long cell = cellKey(cellX, cellZ);
				long h = mix(seed ^ DISTRICT_SALT, cell);
				// Jitter is [0,1) of a cell, under 2.45 rooms. X uses hash bits 0-15 and z uses
				// bits 32-47, so both come from one hash.
				double sx = (cellX + unit(h)) * DISTRICT_SPACING_IN_ROOMS;
				double sz = (cellZ + unit(h >>> 32)) * DISTRICT_SPACING_IN_ROOMS;
				double d = (sx - rx) * (sx - rx) + (sz - rz) * (sz - rz);
				// Strict less-than keeps the earlier cell in scan order when two seed points are
				// equally near.
				if (d < bestDist) {
					bestDist = d;
					best = cell;
				}
			}
		}
		return best;
	}

	private static long cellKey(int cx, int cz) {
		// Masking stops a negative cz's sign bits from overwriting the high half: cellKey(0, -1)
		// is 0x00000000FFFFFFFF, not -1. Each (cx, cz) pair gives a distinct key.
		return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
	}

	/** Deterministic uniform [0,1) from the low 16 bits of a hash. */
	private static double unit(long hash) {
		// Low bits 0x8000 give 0.5; the maximum 0xFFFF gives 65535/65536, so 1.0 is never reached.
		return (hash & 0xFFFFL) / 65536.0;
	}

	/** splitmix-style 64-bit mix. */
	private static long mix(long seed, long value) {
		long z = seed + value * 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}
}
