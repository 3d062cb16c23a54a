/*
 * Saves and loads a container's child skills as a list, sending each through the skill adapter so
 * its type id comes along and the matching subclass is rebuilt on reading. Reading does not fail
 * on a bad entry: entries the adapter cannot read are dropped, so the list can come back shorter
 * than it was written.
 */
package selnenor.vault.skill.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Reads and writes a list of child skills in each form, each with its type id.
 */
final class ContainerSkillSupport {

    private ContainerSkillSupport() {
    }

    static void writeBits(List<? extends Skill> skills, BitBuffer buffer) {
        // The count goes first so readBits knows how many skills follow.
        Adapters.INT_SEGMENTED_7.writeBits(skills.size(), buffer);

        for (Skill skill : skills) {
            Adapters.SKILL.writeBits(skill, buffer);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Skill> List<T> readBits(BitBuffer buffer) {
        int size = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        List<T> skills = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            // The cast to T is unchecked, so a skill of the wrong type is only noticed where the
            // list is used.
            Adapters.SKILL.readBits(buffer).ifPresent(skill -> skills.add((T) skill));
        }

        return skills;
    }

    static void writeNbt(List<? extends Skill> skills, CompoundTag nbt, String key) {
        ListTag list = new ListTag();

        for (Skill skill : skills) {
            Adapters.SKILL.writeNbt(skill).ifPresent(list::add);
        }

        // An empty list is still written, so the key is present even when there are no children.
        nbt.m_128365_(key, list);
    }

    @SuppressWarnings("unchecked")
    static <T extends Skill> List<T> readNbt(CompoundTag nbt, String key) {
        List<T> skills = new ArrayList<>();
        // Only compound entries under the key are taken.
        ListTag list = nbt.m_128437_(key, Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size(); i++) {
            Adapters.SKILL.readNbt(list.m_128728_(i)).ifPresent(skill -> skills.add((T) skill));
        }

        return skills;
    }

    static void writeJson(List<? extends Skill> skills, JsonObject json, String key) {
        JsonArray array = new JsonArray();

        for (Skill skill : skills) {
            Adapters.SKILL.writeJson(skill).ifPresent(array::add);
        }

        json.add(key, array);
    }

    @SuppressWarnings("unchecked")
    static <T extends Skill> List<T> readJson(JsonObject json, String key) {
        List<T> skills = new ArrayList<>();

        // A missing key or a value that is not an array gives an empty list, not an error.
        if (json.has(key) && json.get(key).isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray(key)) {
                Adapters.SKILL.readJson(element).ifPresent(skill -> skills.add((T) skill));
            }
        }

        return skills;
    }
}
