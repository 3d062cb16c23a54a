/*
 * Describes one discovered vault room: its id, the discovery context, and completed and failed
 * flags, all registered from v1_61 for disk and client sync. DetailedRoomStat creates entries with
 * the two-argument constructor and decodes them through the no-argument one.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;

import net.minecraft.resources.ResourceLocation;

public class DetailedRoomEntry extends DataObject<DetailedRoomEntry> {
	public static final FieldRegistry FIELDS = new FieldRegistry();

	public static final FieldKey<ResourceLocation> ID = FieldKey.of("id", ResourceLocation.class)
		.with(Version.v1_61, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	/**
	 * The context is encoded by ordinal, so changing the order of DiscoverVaultRoomEvent.Context
	 * constants alters how saved entries read back.
	 */
	public static final FieldKey<DiscoverVaultRoomEvent.Context> CONTEXT = FieldKey.of("context", DiscoverVaultRoomEvent.Context.class)
		.with(Version.v1_61, Adapters.ofEnum(DiscoverVaultRoomEvent.Context.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Boolean> COMPLETED = FieldKey.of("completed", Boolean.class)
		.with(Version.v1_61, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public static final FieldKey<Boolean> FAILED = FieldKey.of("failed", Boolean.class)
		.with(Version.v1_61, Adapters.BOOLEAN, DISK.all().or(CLIENT.all()))
		.register(FIELDS);

	public DetailedRoomEntry() {}

	/**
	 * Both flags are set to false here, so a newly recorded room has all four fields from the
	 * start.
	 */
	public DetailedRoomEntry(ResourceLocation id, DiscoverVaultRoomEvent.Context context) {
		this.set(ID, id);
		this.set(CONTEXT, context);
		this.set(COMPLETED, false);
		this.set(FAILED, false);
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}
}
