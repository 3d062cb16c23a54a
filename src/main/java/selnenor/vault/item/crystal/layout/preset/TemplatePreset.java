/*
 * Base of the region presets: each subclass names a piece type and adds its own fields to the
 * empty tag written here. ADAPTER picks the subclass from a "type" field, mapping "pool",
 * "pool_key" and "room_type" to their classes.
 */
package selnenor.vault.item.crystal.layout.preset;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.world.generator.layout.VaultLayout;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * What one region of a preset vault holds: its piece type, and where its templates come from.
 */
public abstract class TemplatePreset implements ISerializable<CompoundTag, JsonObject> {
    /**
     * Piece types are stored by constant name; subclasses use this adapter for their "piece" field
     * and treat an unread value as null.
     */
    protected static final EnumAdapter<VaultLayout.PieceType> PIECE = Adapters.ofEnum(VaultLayout.PieceType.class, EnumAdapter.Mode.NAME).asNullable();

    public static final Adapter ADAPTER = new Adapter();

    public abstract VaultLayout.PieceType getPiece();

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Subclasses add their fields by mapping over this tag from super.writeNbt.
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }

    public static class Adapter extends TypeSupplierAdapter<TemplatePreset> {
        public Adapter() {
            // Each preset's registered name is written under "type" and used to pick the class
            // when reading.
            super("type", true);
            this.register("pool", PoolTemplatePreset.class, PoolTemplatePreset::new);
            this.register("pool_key", PoolKeyTemplatePreset.class, PoolKeyTemplatePreset::new);
            this.register("room_type", RoomTypeTemplatePreset.class, RoomTypeTemplatePreset::new);
        }
    }
}
