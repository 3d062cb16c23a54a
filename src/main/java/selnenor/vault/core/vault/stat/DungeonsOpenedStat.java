/*
 * Counts dungeon doors opened, grouped by difficulty name and then by door type. onOpen increments
 * the count for the door block's type, and getTotal sums every count across difficulties. Each
 * difficulty's map encodes as its size followed by type and count pairs.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.block.DungeonDoorBlock;
import selnenor.vault.block.entity.DungeonDoorTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.DirectAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class DungeonsOpenedStat extends DataMap<DungeonsOpenedStat, String, Map<DungeonDoorBlock.Type, Integer>> {
	public DungeonsOpenedStat() {
		super(
		    new HashMap<>(),
            new DirectAdapter<>(
                (value, buf, ctx) -> buf.writeString(value),
                (buf, ctx) -> Optional.ofNullable(buf.readString())
            ),
			new DirectAdapter<>(
				(dim, buf, ctx) -> {
					// A null map writes size 0, so it reads back as an empty map.
					if (dim == null) {
						buf.writeInt(0);
					} else {
						buf.writeInt(dim.size());
						for (Map.Entry<DungeonDoorBlock.Type, Integer> entry : dim.entrySet()) {
							buf.writeString(entry.getKey().m_7912_());
							buf.writeInt(entry.getValue());
						}
					}
				},
				(buf, ctx) -> {
					int size = buf.readInt();
					Map<DungeonDoorBlock.Type, Integer> dim = new HashMap<>();
					for (int i = 0; i < size; i++) {
						// Each pair is read in the order written: a type string resolved by
						// fromString, then its count.
						DungeonDoorBlock.Type key = DungeonDoorBlock.Type.fromString(buf.readString());
						int value = buf.readInt();
						dim.put(key, value);
					}

					return Optional.of(dim);
				}
			)
		);
	}

	public void onOpen(DungeonDoorTileEntity.Difficulty difficulty, BlockState state, Player player) {
		// States whose block is not a DungeonDoorBlock are ignored, so the TYPE property read
		// below exists on the state.
		if (!(state.m_60734_() instanceof DungeonDoorBlock)) {
			return;
		}

		if (!this.containsKey(difficulty.name)) {
			this.put(difficulty.name, new HashMap<>());
		}

		// The first open of a type stores 1 and each later one adds 1; two opens of one type under
		// one difficulty give 2.
		this.get(difficulty.name).compute(state.m_61143_(DungeonDoorBlock.TYPE), (t, i) -> i == null ? 1 : i + 1);
	}

	public int getTotal() {
		// Returns 0 when nothing has been opened.
		return this.values().stream().flatMap(s -> s.values().stream()).reduce(0, Integer::sum);
	}

	public static class Entry extends DataObject<DungeonsOpenedStat.Entry> {
		public static final FieldRegistry FIELDS = new FieldRegistry();
		/**
		 * Stored by enum name and only to disk, unlike the ordinal, client-synced fields elsewhere
		 * in this package.
		 */
		public static final FieldKey<DungeonDoorBlock.Type> DUNGEON_TYPE = FieldKey.of("dungeon_type", DungeonDoorBlock.Type.class)
		    .with(Version.v1_0, Adapters.ofEnum(DungeonDoorBlock.Type.class, EnumAdapter.Mode.NAME), DISK.all())
		    .register(FIELDS);

		@Override
		public FieldRegistry getFields() {
			return FIELDS;
		}
	}
}
