/*
 * Holds a barrel's loot record: a chest type and an optional rarity, both stored as enum ordinals
 * for disk and client sync. List serializes many records as compounds. Instances come from ofLoot
 * or, when decoding, from the private constructor.
 */
package selnenor.vault.core.vault.stat;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.util.VaultRarity;

import java.util.ArrayList;
import java.util.Objects;

public class BarrelStats extends DataObject<BarrelStats> {
	public static final FieldRegistry FIELDS = new FieldRegistry();
	/**
	 * Ordinal encoding ties stored values to enum declaration order, so reordering or inserting
	 * VaultChestType constants changes what saved data decodes to.
	 */
	public static final FieldKey<VaultChestType> TYPE = FieldKey.of("type", VaultChestType.class)
	    .with(Version.v1_45, Adapters.ofEnum(VaultChestType.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
	    .register(FIELDS);
	public static final FieldKey<VaultRarity> RARITY = FieldKey.of("rarity", VaultRarity.class)
	    .with(Version.v1_45, Adapters.ofEnum(VaultRarity.class, EnumAdapter.Mode.ORDINAL), DISK.all().or(CLIENT.all()))
	    .register(FIELDS);

	private BarrelStats() {}

	/**
	 * A null rarity leaves RARITY unset rather than stored, so readers should check for the field
	 * before using it.
	 */
	public static BarrelStats ofLoot(VaultChestType type, VaultRarity rarity) {
		return new BarrelStats()
			.set(TYPE, type)
			.setIf(RARITY, rarity, Objects::nonNull);
	}

	@Override
	public FieldRegistry getFields() {
		return FIELDS;
	}

	public static class List extends DataList<List, BarrelStats> {
		public List() {
			super(new ArrayList<>(), CompoundAdapter.of(BarrelStats::new));
		}
	}
}
