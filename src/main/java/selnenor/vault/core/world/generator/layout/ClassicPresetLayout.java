/*
 * Places a fixed structure from the PRESET field, which maps regions to template presets;
 * computeType and getTemplatePool both find a region's entry through getPreset. The entry's piece
 * type decides what the region holds, and its kind decides the pool. When the entry names no pool
 * that resolves, the inherited pool choice is used. KEY builds the layout with PRESET unset, and
 * every region is then empty.
 */
package selnenor.vault.core.world.generator.layout;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.item.crystal.layout.preset.PoolKeyTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.PoolTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.RoomTypeTemplatePreset;
import selnenor.vault.item.crystal.layout.preset.StructurePreset;
import selnenor.vault.item.crystal.layout.preset.TemplatePreset;

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * A vault whose pieces are all given by a structure preset: each preset region holds its piece,
 * drawn from the preset's pool (or the pool of its room type); every other region is empty.
 */
public class ClassicPresetLayout extends ClassicInfiniteLayout {

    public static final SupplierKey<GridLayout> KEY = SupplierKey.of("classic_preset", GridLayout.class)
            .with(Version.v1_0, (Supplier<GridLayout>) ClassicPresetLayout::new);

    public static final FieldRegistry FIELDS = ClassicInfiniteLayout.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<StructurePreset> PRESET = FieldKey.of("preset", StructurePreset.class)
            .with(Version.v1_0, Adapters.STRUCTURE_PRESET, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ClassicPresetLayout() {
    }

    public ClassicPresetLayout(int tunnelSpan, StructurePreset preset) {
        super(tunnelSpan);
        this.set(PRESET, preset);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public SupplierKey<GridLayout> getKey() {
        return KEY;
    }

    @Nullable
    private TemplatePreset getPreset(RegionPos region) {
        if (!this.has(PRESET)) {
            return null;
        }

        // Scans every entry instead of looking the region up, matching on m_123341_ and m_123343_
        // alone, so a key that differs from the region in other fields still matches. When several
        // entries match, the first in the map's iteration order wins. Each call costs time linear
        // in the number of preset regions.
        for (Map.Entry<RegionPos, TemplatePreset> entry : this.get(PRESET).getAll().entrySet()) {
            if (entry.getKey().m_123341_() == region.m_123341_() && entry.getKey().m_123343_() == region.m_123343_()) {
                return entry.getValue();
            }
        }

        return null;
    }

    @Override
    protected PieceType computeType(Vault vault, RegionPos region) {
        TemplatePreset preset = this.getPreset(region);
        // No entry means no piece, even at the grid origin, so a start exists only where the
        // preset gives one.
        return preset == null ? PieceType.NONE : preset.getPiece();
    }

    @Override
    public TemplatePool getTemplatePool(PieceType type, Vault vault, RegionPos region, RandomSource random) {
        TemplatePreset preset = this.getPreset(region);
        Version version = vault.get(Vault.VERSION);

        // Checks go from most to least specific: a pool carried by the preset is returned as it
        // is, a pool key is resolved for the vault's version, and only then is a room type looked
        // up.
        if (preset instanceof PoolTemplatePreset pool) {
            return pool.getPool();
        }

        if (preset instanceof PoolKeyTemplatePreset poolKey && poolKey.getPoolKey() != null) {
            return poolKey.getPoolKey().get(version);
        }

        if (preset instanceof RoomTypeTemplatePreset roomType) {
            // Locale.ROOT keeps the id independent of the system locale; a type named OMEGA looks
            // up "vault/rooms/omega".
            TemplatePoolKey key = VaultRegistry.TEMPLATE_POOL.getKey(VaultMod.id("vault/rooms/" + roomType.getRoomType().name().toLowerCase(Locale.ROOT)));

            if (key != null && key.get(version) != null) {
                return key.get(version);
            }
        }

        // Reached with no entry, a pool-key preset without a key, a room type whose pool is
        // unregistered or empty for this version, or any other preset kind.
        return super.getTemplatePool(type, vault, region, random);
    }
}
