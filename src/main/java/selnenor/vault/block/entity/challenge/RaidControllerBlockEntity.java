/*
 * Configures a raid challenge controller block and turns its stored layout into a fresh
 * RaidChallengeManager on demand. The fields hold the zone, groups of proxy positions with their
 * action entries, spawner blocks, a wave-count roll, start actions, a horde tag and completion
 * entries. Loading NBT fills these fields, and createManager hands them to a new manager. Save and
 * load mirror each other key for key, so a field added to one needs the same key handled in the
 * other.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.raid.RaidActionEntry;
import selnenor.vault.core.vault.challenge.raid.RaidChallengeManager;
import selnenor.vault.core.vault.challenge.raid.RaidSpawner;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

public class RaidControllerBlockEntity extends ChallengeControllerBlockEntity<RaidChallengeManager> {
	private BlockCuboid zone;
	/**
	 * Each key is a group of proxy positions sharing one entry list. LinkedHashMap keeps the
	 * groups in insertion order, so saving writes them in the order they were loaded.
	 */
	private final Map<List<BlockPos>, List<RaidActionEntry>> proxies;
	private final List<RaidSpawner.Block> spawners;
	private IntRoll waves;
	private final List<ChallengeAction<?>> actions;
	private CompoundTag horde;
	private final List<RaidActionEntry> completion;

	public RaidControllerBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlocks.RAID_CONTROLLER_TILE_ENTITY, pos, state);
		this.setRenderer(0xCC0000, 0xCC0000, 0xCC0000);
		this.zone = null;
		this.proxies = new LinkedHashMap<>();
		this.spawners = new ArrayList<>();
		// The default of two waves holds only for a freshly placed block. A load without a
		// readable "waves" key replaces it with a constant -1.
		this.waves = IntRoll.ofConstant(2);
		this.actions = new ArrayList<>();
		this.horde = new CompoundTag();
		this.completion = new ArrayList<>();
	}

	@Override
	public RaidChallengeManager createManager() {
		ChunkRandom random = ChunkRandom.any();
		// The seed comes from the vault seed (0 when no vault is found for this level), two
		// coordinates of this block and a fixed constant. The same vault and position therefore
		// always roll the same wave count.
		random.setDecoratorSeed(ServerVaults.get(this.f_58857_).map(vault -> vault.get(Vault.SEED)).orElse(0L), this.m_58899_().m_123341_(), this.m_58899_().m_123343_(), 329045113);

		RaidChallengeManager manager = new RaidChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
		// Flattens each group so every position in a key list maps to the same entries list
		// object. A group of three positions yields three manager entries.
		this.proxies.forEach((positions, entries) -> positions.forEach(position -> manager.getProxies().put(position, entries)));
		manager.setZone(this.zone);
		manager.getSpawner().getBlocks().addAll(this.spawners);
		// The wave target is rolled once per manager.
		manager.getSpawner().setTarget(this.waves.get(random));
		manager.addActions(this.actions);
		manager.getHorde().read(this.horde);
		manager.addCompletionEntries(this.completion);
		return manager;
	}

	public static ArrayAdapter<ChallengeAction<?>> ACTIONS = Adapters.ofArray(ChallengeAction[]::new, Adapters.CHALLENGE_ACTION);
	public static ArrayAdapter<RaidActionEntry> ENTRIES = Adapters.ofArray(RaidActionEntry[]::new, Adapters.of(RaidActionEntry::new, false));

	@Override
	protected void m_183515_(CompoundTag nbt) {
		super.m_183515_(nbt);

		// When writeNbt returns empty, as for a null zone, the "zone" key is omitted, and load
		// turns the missing key back into null.
		Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));

		ListTag proxies = new ListTag();
		this.proxies.forEach((pos, entries) -> {
			CompoundTag entry = new CompoundTag();

			// A one-position group is written as a bare position tag and any other group as a
			// list. Load tells the two apart by the list's element type.
			if (pos.size() == 1) {
				Adapters.BLOCK_POS.writeNbt(pos.get(0)).ifPresent(tag -> entry.m_128365_("pos", tag));
			} else {
				ListTag positions = new ListTag();

				for (BlockPos blockPos : pos) {
					Adapters.BLOCK_POS.writeNbt(blockPos).ifPresent(positions::add);
				}

				entry.m_128365_("pos", positions);
			}

			ENTRIES.writeNbt(entries.toArray(new RaidActionEntry[0])).ifPresent(tag -> entry.m_128365_("entries", tag));
			proxies.add(entry);
		});

		nbt.m_128365_("proxies", proxies);

		ListTag spawners = new ListTag();
		for (RaidSpawner.Block spawner : this.spawners) {
			spawner.writeNbt().ifPresent(spawners::add);
		}
		nbt.m_128365_("spawners", spawners);

		Adapters.INT_ROLL.writeNbt(this.waves).ifPresent(roll -> nbt.m_128365_("waves", roll));
		ACTIONS.writeNbt(this.actions.toArray(new ChallengeAction[0])).ifPresent(tag -> nbt.m_128365_("actions", tag));
		// The horde and completion keys are skipped when empty. Load reads a missing horde as an
		// empty compound and a missing completion as no entries.
		if (!this.horde.m_128456_()) {
			nbt.m_128365_("horde", this.horde.m_6426_());
		}
		if (!this.completion.isEmpty()) {
			ENTRIES.writeNbt(this.completion.toArray(new RaidActionEntry[0])).ifPresent(tag -> nbt.m_128365_("completion", tag));
		}
	}

	@Override
	public void m_142466_(CompoundTag nbt) {
		super.m_142466_(nbt);

		this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);

		// Type 10 keeps only compound elements. A missing or differently typed "proxies" key reads
		// as an empty list.
		ListTag proxies = nbt.m_128437_("proxies", 10);
		this.proxies.clear();
		for (int i = 0; i < proxies.size(); i++) {
			CompoundTag entry = proxies.m_128728_(i);

			List<BlockPos> positions = new ArrayList<>();

			// Only a list of lists or longs is read as several positions. Anything else is passed
			// to the adapter as a single position.
			if (entry.m_128423_("pos") instanceof ListTag list && (list.m_7264_() == 9 || list.m_7264_() == 4)) {
				for (Tag tag : list) {
					Adapters.BLOCK_POS.readNbt(tag).ifPresent(positions::add);
				}
			} else {
				Adapters.BLOCK_POS.readNbt(entry.m_128423_("pos")).ifPresent(positions::add);
			}

			// orElseThrow makes a proxy entry without readable "entries" abort the whole load
			// instead of keeping a group with no actions.
			this.proxies.put(positions, Arrays.stream(ENTRIES.readNbt(entry.m_128423_("entries")).orElseThrow()).collect(Collectors.toList()));
		}

		ListTag blocks = nbt.m_128437_("spawners", 10);
		this.spawners.clear();
		for (int i = 0; i < blocks.size(); i++) {
			RaidSpawner.Block block = new RaidSpawner.Block();
			block.readNbt(blocks.m_128728_(i));
			this.spawners.add(block);
		}

		this.waves = Adapters.INT_ROLL.readNbt(nbt.m_128423_("waves")).orElse(IntRoll.ofConstant(-1));
		this.actions.clear();
		ACTIONS.readNbt(nbt.m_128423_("actions")).ifPresent(actions -> this.actions.addAll(Arrays.asList(actions)));
		this.horde = nbt.m_128469_("horde").m_6426_();
		this.completion.clear();
		ENTRIES.readNbt(nbt.m_128423_("completion")).ifPresent(entries -> this.completion.addAll(Arrays.asList(entries)));
	}
}
