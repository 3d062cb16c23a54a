/*
 * Grants a list of gear attributes, each an attribute id paired with a boolean or numeric value,
 * and exposes them through GearAttributeSkill. getGearAttributes looks each id up in
 * VaultGearAttributeRegistry and builds instances, skipping ids that are not registered and values
 * the attribute rejects. Unlock and removal add or remove these modifiers for the player, then
 * request a delayed attribute snapshot refresh. The entries follow the parent's data in bit, NBT
 * and JSON form, and every value is written as a boolean or a double, so an integer comes back as
 * a Double.
 */
package selnenor.vault.greed.node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.greed.GreedNode;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.talent.GearAttributeSkill;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class GearAttributeGreedNode extends GreedNode implements GearAttributeSkill {

    /**
     * Each value must be a Boolean or a Number, since every writer casts anything that is not
     * Boolean to Number.
     */
    @Getter @Setter
    protected List<GearAttributeEntry> entries = new ArrayList<>();

    public GearAttributeGreedNode() {

    }

    /**
     * Appends in place and returns this so calls can be chained; the value's type is not checked
     * here.
     */
    public GearAttributeGreedNode addEntry(ResourceLocation attributeId, Object value) {
        this.entries.add(new GearAttributeEntry(attributeId, value));
        return this;
    }

    @Override
    public Stream<VaultGearAttributeInstance<?>> getGearAttributes(SkillContext context) {
        List<VaultGearAttributeInstance<?>> instances = new ArrayList<>();

        for (GearAttributeEntry entry : this.entries) {
            // An id with no registered attribute gives null, and that entry is skipped instead of
            // failing the whole list.
            VaultGearAttribute<?> attr = VaultGearAttributeRegistry.getAttribute(entry.attributeId);

            if (attr != null) {
                try {
                    // When the value does not fit the attribute's type, cast throws
                    // ClassCastException and only this entry is dropped.
                    instances.add(VaultGearAttributeInstance.cast(attr, entry.value));
                } catch (ClassCastException ignore) {}
            }
        }

        return instances.stream();
    }

    @Override
    public void onUnlock(ServerPlayer player) {
        // Adds the modifiers through the GearAttributeSkill hook before the refresh, so the
        // snapshot that is taken includes them.
        this.onAddModifiers(SkillContext.of(player));
        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
    }

    @Override
    public void onRemove(ServerPlayer player) {
        // Same order as unlock: modifiers come off first, then the snapshot is refreshed without
        // them.
        this.onRemoveModifiers(SkillContext.of(player));
        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The count comes first so readBits knows how many entries follow. Each entry is its id, a
        // flag for the value kind, then a boolean or a double; e.g. [(a, true), (b, 2)] writes 2,
        // a, true, true, b, false, 2.0.
        Adapters.INT.writeBits(this.entries.size(), buffer);

        for (GearAttributeEntry entry : this.entries) {
            Adapters.IDENTIFIER.writeBits(entry.attributeId, buffer);
            boolean isBoolean = entry.value instanceof Boolean;
            Adapters.BOOLEAN.writeBits(isBoolean, buffer);
            if (isBoolean) {
                Adapters.BOOLEAN.writeBits((Boolean) entry.value, buffer);
            } else {
                Adapters.DOUBLE.writeBits(((Number) entry.value).doubleValue(), buffer);
            }
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A missing count reads as 0 and gives an empty list.
        int size = Adapters.INT.readBits(buffer).orElse(0);
        this.entries = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            ResourceLocation attrId = Adapters.IDENTIFIER.readBits(buffer).orElse(null);
            boolean isBoolean = Adapters.BOOLEAN.readBits(buffer).orElse(false);
            Object value;
            if (isBoolean) {
                value = Adapters.BOOLEAN.readBits(buffer).orElse(false);
            } else {
                value = Adapters.DOUBLE.readBits(buffer).orElse(0.0);
            }

            // An entry whose id could not be read has still had its flag and value consumed, so
            // later entries stay aligned; it is just not added.
            if (attrId != null) {
                this.entries.add(new GearAttributeEntry(attrId, value));
            }
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ListTag list = new ListTag();

            for (GearAttributeEntry entry : this.entries) {
                CompoundTag entryTag = new CompoundTag();
                Adapters.IDENTIFIER.writeNbt(entry.attributeId).ifPresent(attributeTag -> entryTag.m_128365_("attribute", attributeTag));

                Object rawValue = entry.value;

                // Booleans go under boolValue and numbers under value, so readNbt tells the two
                // kinds apart by which key is present.
                if (rawValue instanceof Boolean boolVal) {
                    entryTag.m_128379_("boolValue", boolVal);
                } else {
                    entryTag.m_128347_("value", ((Number) entry.value).doubleValue());
                }

                list.add(entryTag);
            }

            nbt.m_128365_("entries", list);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.entries = new ArrayList<>();
        ListTag list = nbt.m_128437_("entries", 10);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);

            ResourceLocation attrId = Adapters.IDENTIFIER.readNbt(entryTag.m_128423_("attribute")).orElse(null);

            Object value;
            // Without a boolValue key the numeric key is read, so every restored entry holds a
            // Boolean or a Double.
            if (entryTag.m_128441_("boolValue")) {
                value = entryTag.m_128471_("boolValue");
            } else {
                value = entryTag.m_128459_("value");
            }

            if (attrId != null) {
                this.entries.add(new GearAttributeEntry(attrId, value));
            }
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            JsonArray array = new JsonArray();

            for (GearAttributeEntry entry : this.entries) {
                JsonObject entryJson = new JsonObject();
                Adapters.IDENTIFIER.writeJson(entry.attributeId).ifPresent(element -> entryJson.add("attribute", element));
                Object rawValue = entry.value;

                if (rawValue instanceof Boolean boolVal) {
                    // JSON uses the single key value for both kinds; readJson tells them apart by
                    // whether the primitive is boolean.
                    entryJson.addProperty("value", boolVal);
                } else {
                    entryJson.addProperty("value", ((Number) entry.value).doubleValue());
                }

                array.add(entryJson);
            }

            json.add("entries", array);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.entries = new ArrayList<>();

        // A missing or non-array entries key leaves the list empty.
        if (json.has("entries") && json.get("entries").isJsonArray()) {
            JsonArray array = json.getAsJsonArray("entries");

            for (JsonElement element : array) {
                JsonObject entryJson = element.getAsJsonObject();
                ResourceLocation attrId = Adapters.IDENTIFIER.readJson(entryJson.get("attribute")).orElse(null);
                Object value;

                if (entryJson.has("value") && entryJson.get("value").getAsJsonPrimitive().isBoolean()) {
                    value = entryJson.get("value").getAsBoolean();
                } else {
                    // A numeric value becomes a Double, and a missing value key becomes 0.0.
                    value = entryJson.has("value") ? entryJson.get("value").getAsDouble() : 0.0;
                }

                if (attrId != null) {
                    this.entries.add(new GearAttributeEntry(attrId, value));
                }
            }
        }
    }

    /**
     * A mutable pair of attribute id and raw value, shared by reference with the list that holds
     * it.
     */
    public static class GearAttributeEntry {
        public ResourceLocation attributeId;
        public Object value;

        public GearAttributeEntry(ResourceLocation attributeId, Object value) {
            this.attributeId = attributeId;
            this.value = value;
        }
    }
}
