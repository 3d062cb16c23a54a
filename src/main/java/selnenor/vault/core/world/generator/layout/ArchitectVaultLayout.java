/*
 * Places the architect's chosen rooms on the classic endless grid in a seed-shuffled order,
 * following the positions Spiral.indexOf numbers from the vault's facing. For a ROOM piece,
 * getTemplatePool maps the region to a room-unit grid point, looks up its spiral position and
 * takes that entry from the shuffled pool list. Other pieces, and rooms past the end of the list,
 * use the inherited classic pools.
 */
package selnenor.vault.core.world.generator.layout;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * The classic endless grid holding the rooms an architect chose: they lie one after another along a
 * square spiral out from the start, in an order shuffled by the vault's seed; the rooms past them are
 * the classic grid's.
 */
public class ArchitectVaultLayout extends ClassicInfiniteLayout {

    public static final SupplierKey<GridLayout> KEY = SupplierKey.of("architect", GridLayout.class)
            .with(Version.v1_0, (Supplier<GridLayout>) ArchitectVaultLayout::new);

    public static final FieldRegistry FIELDS = ClassicInfiniteLayout.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<ArchitectRoomEntry.List> ROOM_ENTRIES = FieldKey.of("room_entries", ArchitectRoomEntry.List.class)
            .with(Version.v1_0, CompoundAdapter.of(ArchitectRoomEntry.List::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ArchitectVaultLayout() {
        // Starts with an empty entry list, so a new layout has a list to flatten.
        this.set(ROOM_ENTRIES, new ArchitectRoomEntry.List());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public SupplierKey<GridLayout> getKey() {
        return KEY;
    }

    public int getSpiralIndex(int x, int z, Direction facing, Rotation rotation) {
        return Spiral.indexOf(x, z, facing, rotation);
    }

    /**
     * The pool of a room type: common rooms use the layout's room pool, other types the pool named
     * after them ("vault/rooms/omega", "vault/rooms/challenge").
     */
    @Nullable
    public TemplatePoolKey getTypePool(ArchitectRoomEntry.Type type) {
        // A COMMON type without a ROOM_POOL falls through to the lookup by name,
        // "vault/rooms/common"; a name the registry lacks gives null, and flatten then skips those
        // rooms.
        if (type == ArchitectRoomEntry.Type.COMMON && this.has(ROOM_POOL)) {
            return this.get(ROOM_POOL);
        }

        return VaultRegistry.TEMPLATE_POOL.getKey(VaultMod.id("vault/rooms/" + type.name().toLowerCase(Locale.ROOT)));
    }

    protected List<TemplatePoolKey> getShuffledPools(Vault vault) {
        List<TemplatePoolKey> pools = this.get(ROOM_ENTRIES).flatten(this);
        // Seeding with the vault seed gives the same order on every call for the same seed and
        // entries, so each room keeps its pool even though the list is rebuilt on each lookup.
        Collections.shuffle(pools, new Random(vault.get(Vault.SEED)));
        return pools;
    }

    @Override
    public TemplatePool getTemplatePool(PieceType type, Vault vault, RegionPos region, RandomSource random) {
        if (type != PieceType.ROOM) {
            return super.getTemplatePool(type, vault, region, random);
        }

        int unit = this.getRoomUnit();
        // floorDiv rounds toward negative infinity, so with a TUNNEL_SPAN of 2 (unit 3), region x
        // 4 maps to grid x 1 and region x -1 maps to grid x -1.
        int index = this.getSpiralIndex(Math.floorDiv(region.m_123341_(), unit), Math.floorDiv(region.m_123343_(), unit),
                vault.get(Vault.WORLD).get(WorldManager.FACING), Rotation.CLOCKWISE_90) - 1;
        List<TemplatePoolKey> pools = this.getShuffledPools(vault);

        // Subtracting one makes spiral index 1 take the first shuffled pool; an index below that,
        // or past the end of the list, gets the classic room.
        if (index < 0 || index >= pools.size()) {
            return super.getTemplatePool(type, vault, region, random);
        }

        return pools.get(index).get(vault.get(Vault.VERSION));
    }
}
