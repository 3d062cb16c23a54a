/*
 * Describes a template preset that pairs an optional layout piece type with an architect room
 * type. Both values travel through the three serialized forms the base preset uses: a bit buffer,
 * an NBT compound and a JSON object. Each read and write delegates to the parent first, then
 * handles piece and roomType in that fixed order, with both enums encoded by name.
 */
package selnenor.vault.item.crystal.layout.preset;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.core.world.generator.layout.VaultLayout;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class RoomTypeTemplatePreset extends TemplatePreset {
    /**
     * The nullable variant lets an absent piece come back as null instead of failing; the room
     * type adapter has no such wrapper.
     */
    private static final EnumAdapter<VaultLayout.PieceType> PIECE_ADAPTER = Adapters.ofEnum(VaultLayout.PieceType.class, EnumAdapter.Mode.NAME).asNullable();
    private static final EnumAdapter<ArchitectRoomEntry.Type> ROOM_TYPE_ADAPTER = Adapters.ofEnum(ArchitectRoomEntry.Type.class, EnumAdapter.Mode.NAME);

    private VaultLayout.PieceType piece;
    private ArchitectRoomEntry.Type roomType;

    public RoomTypeTemplatePreset() {

    }

    public RoomTypeTemplatePreset(VaultLayout.PieceType piece, ArchitectRoomEntry.Type roomType) {
        this.piece = piece;
        this.roomType = roomType;
    }

    public VaultLayout.PieceType getPiece() {
        return piece;
    }

    public ArchitectRoomEntry.Type getRoomType() {
        return this.roomType;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        // Must stay in step with readBits: parent bits, then piece, then roomType. The buffer has
        // no keys to realign on.
        PIECE_ADAPTER.writeBits(this.piece, buffer);
        ROOM_TYPE_ADAPTER.writeBits(this.roomType, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);

        this.piece = PIECE_ADAPTER.readBits(buffer).orElse(null);
        // An absent room type in the bit stream makes orElseThrow raise NoSuchElementException,
        // while the NBT and JSON readers fall back to null.
        this.roomType = ROOM_TYPE_ADAPTER.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Fields are added only when the parent yields a compound. An empty Optional from super
        // stays empty and neither key is written; writeJson follows the same rule.
        return super.writeNbt().map(nbt -> {
            PIECE_ADAPTER.writeNbt(this.piece).ifPresent(tag -> nbt.m_128365_("piece", tag));
            ROOM_TYPE_ADAPTER.writeNbt(this.roomType).ifPresent(tag -> nbt.m_128365_("roomType", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        this.piece = PIECE_ADAPTER.readNbt(nbt.m_128423_("piece")).orElse(null);
        this.roomType = ROOM_TYPE_ADAPTER.readNbt(nbt.m_128423_("roomType")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            PIECE_ADAPTER.writeJson(this.piece).ifPresent(tag -> json.add("piece", tag));
            ROOM_TYPE_ADAPTER.writeJson(this.roomType).ifPresent(tag -> json.add("roomType", tag));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        // An empty adapter result sets the field to null rather than keeping its earlier value.
        this.piece = PIECE_ADAPTER.readJson(json.get("piece")).orElse(null);
        this.roomType = ROOM_TYPE_ADAPTER.readJson(json.get("roomType")).orElse(null);
    }
}
