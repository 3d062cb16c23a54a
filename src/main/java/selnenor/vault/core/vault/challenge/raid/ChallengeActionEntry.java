/*
 * Keeps one probability and a list of actions, and can write and read both in three forms, bits,
 * NBT and JSON, with the same defaults on read: probability 1.0 when absent and an action list
 * cleared before refilling. copy reuses the bit form to build an independent instance of the same
 * runtime class.
 */
package selnenor.vault.core.vault.challenge.raid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * One line of a room's offer: the actions it gives, offered with the probability (a roll below it
 * keeps the line).
 */
public class ChallengeActionEntry implements ISerializable<CompoundTag, JsonObject> {
    /**
     * 1.0 is also the value each read falls back to when the probability is absent.
     */
    protected float probability = 1.0F;
    protected final List<ChallengeAction<?>> actions = new ArrayList<>();

    public ChallengeActionEntry() {
    }

    public float getProbability() {
        return this.probability;
    }

    public List<ChallengeAction<?>> getActions() {
        // The live list, not a copy: changes made through it change this entry.
        return this.actions;
    }

    /**
     * Fixes the rolled values of the actions.
     */
    public void onPopulate(RandomSource random) {
        // Changes the actions in place, so callers that must keep the authored values run it on a
        // copy, as the elite room's deal does.
        this.actions.forEach(action -> action.onPopulate(random));
    }

    /**
     * A deep copy (through the bit form), so the authored entry stays as it is.
     */
    @SuppressWarnings("unchecked")
    public <T extends ChallengeActionEntry> T copy() {
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        this.writeBits(buffer);
        // Rewinding to the start lets readBits read what was just written.
        buffer.setPosition(0);

        try {
            // Needs a no-argument constructor on the runtime class; if it is missing or not
            // reachable, the reflective failure is wrapped below. The cast is unchecked, so a T
            // that does not match the runtime class fails only at the caller.
            T copy = (T) this.getClass().getDeclaredConstructor().newInstance();
            copy.readBits(buffer);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + this.getClass().getName(), e);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.FLOAT.writeBits(this.probability, buffer);
        // The count comes before the actions so readBits knows how many to read.
        Adapters.INT_SEGMENTED_3.writeBits(this.actions.size(), buffer);
        this.actions.forEach(action -> Adapters.CHALLENGE_ACTION.writeBits(action, buffer));
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.probability = Adapters.FLOAT.readBits(buffer).orElse(1.0F);
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
        this.actions.clear();

        for (int i = 0; i < size; i++) {
            // An action that cannot be read is skipped, so the list can come out shorter than the
            // stored count.
            Adapters.CHALLENGE_ACTION.readBits(buffer).ifPresent(this.actions::add);
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128350_("probability", this.probability);
        ListTag list = new ListTag();
        this.actions.forEach(action -> Adapters.CHALLENGE_ACTION.writeNbt(action).ifPresent(list::add));
        nbt.m_128365_("actions", list);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Without the key the entry is always kept.
        this.probability = nbt.m_128441_("probability") ? nbt.m_128457_("probability") : 1.0F;
        this.actions.clear();

        if (nbt.m_128423_("actions") instanceof ListTag list) {
            for (Tag tag : list) {
                // Unreadable actions are skipped rather than failing the whole entry.
                Adapters.CHALLENGE_ACTION.readNbt(tag).ifPresent(this.actions::add);
            }
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("probability", this.probability);
        JsonArray array = new JsonArray();
        this.actions.forEach(action -> Adapters.CHALLENGE_ACTION.writeJson(action).ifPresent(array::add));
        json.add("actions", array);
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.probability = json.has("probability") ? json.get("probability").getAsFloat() : 1.0F;
        this.actions.clear();

        // A missing or non-array "actions" value leaves the list empty.
        if (json.get("actions") instanceof JsonArray array) {
            for (JsonElement element : array) {
                Adapters.CHALLENGE_ACTION.readJson(element).ifPresent(this.actions::add);
            }
        }
    }
}
