/*
 * Holds an ordered list of child tasks, links each to this node as its parent when added, and is
 * complete when every child reports complete. Every read clears the list and rebuilds it through
 * add, so deserialized children get their parent link back. Each form writes the base task data
 * first, then the children through the TASK adapter: a count followed by each child in bits, and a
 * "children" list in NBT and JSON.
 */
package selnenor.vault.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A task made of child tasks; it is complete when all of them are.
 */
public class NodeTask extends Task {
    protected final List<Task> children = new ArrayList<>();

    /**
     * Sets the parent before adding and returns this for chaining. Adding the same task twice
     * lists it twice.
     */
    public NodeTask add(Task child) {
        child.parent = this;
        this.children.add(child);
        return this;
    }

    public Task getChild(int index) {
        return this.children.get(index);
    }

    @Override
    public Iterable<Task> getChildren() {
        return this.children;
    }

    /**
     * An empty node counts as complete, because the loop never reaches a false return.
     */
    @Override
    public boolean isCompleted() {
        for (Task child : this.children) {
            if (!child.isCompleted()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The count comes first so that readBits knows how many children to read back.
        Adapters.INT_SEGMENTED_3.writeBits(this.children.size(), buffer);
        this.children.forEach(child -> Adapters.TASK.writeBits(child, buffer));
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.children.clear();
        // A child that the adapter reads as empty is skipped, so the list can end up shorter than
        // the count; the loop still runs size times.
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int i = 0; i < size; i++) {
            Adapters.TASK.readBits(buffer).ifPresent(this::add);
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            ListTag list = new ListTag();
            // Children that the adapter cannot write are left out, so a later read yields fewer
            // children.
            this.children.forEach(child -> Adapters.TASK.writeNbt(child).ifPresent(list::add));
            nbt.m_128365_("children", list);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.children.clear();
        // A missing or non-list "children" key leaves the node with no children.
        if (nbt.m_128423_("children") instanceof ListTag list) {
            for (Tag tag : list) {
                Adapters.TASK.readNbt(tag).ifPresent(this::add);
            }
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            JsonArray array = new JsonArray();
            this.children.forEach(child -> Adapters.TASK.writeJson(child).ifPresent(array::add));
            json.add("children", array);
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.children.clear();
        if (json.get("children") instanceof JsonArray array) {
            for (JsonElement element : array) {
                Adapters.TASK.readJson(element).ifPresent(this::add);
            }
        }
    }
}
