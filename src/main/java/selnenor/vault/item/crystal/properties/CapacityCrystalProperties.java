/*
 * Extends the crystal properties with an optional volume and a current size, and derives from them
 * the room left and a coloured capacity line for a tooltip. Both fields travel through NBT and
 * JSON after the superclass's own data. A missing volume means no limit, so no capacity and no
 * line are produced.
 */
package selnenor.vault.item.crystal.properties;

import com.google.gson.JsonObject;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

/**
 * Crystal properties with a capacity: a volume the crystal can hold (none for no limit) and the
 * size of what it already holds.
 */
public class CapacityCrystalProperties extends CrystalProperties {
    @Nullable
    private Integer volume;
    private int size;

    public Optional<Integer> getVolume() {
        return Optional.ofNullable(this.volume);
    }

    public CapacityCrystalProperties setVolume(@Nullable Integer volume) {
        this.volume = volume;
        return this;
    }

    public int getSize() {
        return this.size;
    }

    public CapacityCrystalProperties setSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * Room left; empty without a volume.
     */
    public Optional<Integer> getCapacity() {
        // Clamped at zero: volume 10 with size 12 gives 0, not -2.
        return this.getVolume().map(volume -> Math.max(0, volume - this.size));
    }

    /**
     * Green while there is room, yellow when nearly full, red when full.
     */
    public static int getCapacityColor(int size, int volume) {
        // A zero or negative volume counts as full, even at size 0.
        if (volume <= 0 || size >= volume) {
            return 0xFF5555;
        }
        // Counts as nearly full once size reaches three quarters of the volume: for volume 10,
        // size 8 gives 32 >= 30 and the middle colour, while size 7 gives 28 < 30 and the room
        // colour.
        return size * 4 >= volume * 3 ? 0xFFFF55 : 0x55FF55;
    }

    public Optional<Component> getCapacityLine() {
        return this.getVolume().map(volume -> new TextComponent("Capacity: ")
                .m_7220_(new TextComponent(this.size + "/" + volume).m_130948_(Style.f_131099_.m_178520_(getCapacityColor(this.size, volume)))));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Adds to the superclass's tag; if that returns empty, neither field is written.
        return super.writeNbt().map(nbt -> {
            if (this.volume != null) {
                nbt.m_128405_("volume", this.volume);
            }
            nbt.m_128405_("size", this.size);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing volume reads back as null, so an unlimited crystal stays unlimited.
        this.volume = nbt.m_128441_("volume") ? nbt.m_128451_("volume") : null;
        this.size = nbt.m_128451_("size");
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            if (this.volume != null) {
                json.addProperty("volume", this.volume);
            }
            json.addProperty("size", this.size);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.volume = json.has("volume") ? json.get("volume").getAsInt() : null;
        this.size = json.has("size") ? json.get("size").getAsInt() : 0;
    }
}
