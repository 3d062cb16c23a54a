/*
 * Maps region positions to template presets in insertion order. The map is saved as a list of
 * position and preset pairs, and each preset goes through TemplatePreset.ADAPTER so its concrete
 * kind is kept. Reading clears the map and skips any pair whose position or preset cannot be read.
 * The nested Adapter wraps a SerializableAdapter that builds new instances and only accepts a
 * compound tag or a JSON object, so a whole preset can be stored as bits, NBT or JSON.
 */
package selnenor.vault.item.crystal.layout.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.util.RegionPos;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A vault laid out piece by piece: the template preset of every region, by region coordinates.
 */
public class StructurePreset implements ISerializable<CompoundTag, JsonObject> {
    /**
     * LinkedHashMap keeps insertion order, so the written list follows the order regions were put;
     * putting a position again replaces its preset and keeps its place.
     */
    private final Map<RegionPos, TemplatePreset> presets = new LinkedHashMap<>();

    /**
     * Returns this so puts can be chained.
     */
    public StructurePreset put(RegionPos pos, TemplatePreset preset) {
        this.presets.put(pos, preset);
        return this;
    }

    public StructurePreset remove(RegionPos pos) {
        this.presets.remove(pos);
        return this;
    }

    public boolean contains(RegionPos pos) {
        return this.presets.containsKey(pos);
    }

    /**
     * Returns the live map: changes made through it change the preset.
     */
    public Map<RegionPos, TemplatePreset> getAll() {
        return this.presets;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();
        this.presets.forEach((pos, preset) -> {
            CompoundTag entry = new CompoundTag();
            // If either adapter writes nothing, the entry is still added without that key, and
            // reading then skips it.
            Adapters.REGION_POS.writeNbt(pos).ifPresent(tag -> entry.m_128365_("pos", tag));
            TemplatePreset.ADAPTER.writeNbt(preset).ifPresent(tag -> entry.m_128365_("preset", tag));
            list.add(entry);
        });
        nbt.m_128365_("presets", list);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.presets.clear();
        ListTag list = nbt.m_128437_("presets", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            Optional<RegionPos> pos = Adapters.REGION_POS.readNbt(entry.m_128423_("pos"));
            Optional<TemplatePreset> preset = TemplatePreset.ADAPTER.readNbt(entry.m_128423_("preset"));
            // Both parts must read; an entry missing either one is dropped without notice.
            if (pos.isPresent() && preset.isPresent()) {
                this.presets.put(pos.get(), preset.get());
            }
        }
    }

    /**
     * Reads and writes a whole preset in every form.
     */
    public static class Adapter implements ISimpleAdapter<StructurePreset, Tag, JsonElement> {
        /**
         * Each preset read is first created with the no-argument constructor.
         */
        private final SerializableAdapter<StructurePreset, CompoundTag, JsonObject> delegate = new SerializableAdapter<>(StructurePreset::new, true);

        @Override
        public void writeBits(@Nullable StructurePreset value, BitBuffer buffer) {
            this.delegate.writeBits(value, buffer);
        }

        @Override
        public Optional<StructurePreset> readBits(BitBuffer buffer) {
            return this.delegate.readBits(buffer);
        }

        @Override
        public Optional<Tag> writeNbt(@Nullable StructurePreset value) {
            // The map only widens the compound result to Tag.
            return this.delegate.writeNbt(value).map(tag -> tag);
        }

        @Override
        public Optional<StructurePreset> readNbt(@Nullable Tag nbt) {
            // Anything other than a compound, null included, reads as empty.
            return nbt instanceof CompoundTag compound ? this.delegate.readNbt(compound) : Optional.empty();
        }

        @Override
        public Optional<JsonElement> writeJson(@Nullable StructurePreset value) {
            return this.delegate.writeJson(value).map(json -> json);
        }

        @Override
        public Optional<StructurePreset> readJson(@Nullable JsonElement json) {
            // Likewise, JSON that is not an object, null included, reads as empty.
            return json instanceof JsonObject object ? this.delegate.readJson(object) : Optional.empty();
        }
    }
}
