package selnenor.vault.greed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Generated;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Common superclass for all Greed skill tree nodes.
 *
 * Each node represents one unlockable perk in the Greed system.
 * A node without prerequisites is a root node.
 */
public abstract class GreedNode extends Skill {

    // The prerequisite node IDs — empty means this is a root node.
    protected List<String> parentIds = new ArrayList<>();

    // Tier number this node sits at in the tree.
    protected int tier = 0;

    // ---- Parent logic ----

    // Replaces all prerequisites with a copy of the given list (null = none).
    public void setParentIds(List<String> parentIds) {
        this.parentIds = parentIds != null ? new ArrayList<>(parentIds) : new ArrayList<>();
    }

    // Convenience setters/getters for the single-parent case.

    // Replaces all prerequisites with a single one.
    public void setParentId(String parentId) {
        this.parentIds = new ArrayList<>();
        if (parentId != null && !parentId.isEmpty()) {
            this.parentIds.add(parentId);
        }
    }

    // Adds one more prerequisite, ignoring empty and duplicate IDs.
    public void addParentId(String parentId) {
        if (parentId != null && !parentId.isEmpty() && !this.parentIds.contains(parentId)) {
            this.parentIds.add(parentId);
        }
    }

    public String getParentId() {
        return parentIds.isEmpty() ? null : parentIds.get(0);
    }

    public boolean isRoot() { return parentIds.isEmpty(); }

    public boolean hasParent(String nodeId) {
        return parentIds.contains(nodeId);
    }

    // ---- Lifecycle hooks --------------------------------------------------------------------

    /** Called server-side when this node is unlocked. Apply effects here. */
    public abstract void onUnlock(ServerPlayer player);

    /** Called server-side when this node is removed. Clean up effects here. */
    public abstract void onRemove(ServerPlayer player);

    /**
     * Re-applies this node's effects.
     * Default callback falls back to onUnlock; override in subclasses if needed.
     */
    public void onRebuild(ServerPlayer player) {
        onUnlock(player);
    }

    // ---- Skill lifecycle (bridges to Greed hooks) ----------------------------------------

    @Override
    public void onAdd(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(this::onUnlock);
    }

    @Override
    public void onRemove(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(this::onRemove);
    }

    // ---- IAdaptable serialisation ------------------------------------------------------------

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Serialise parentIds list first, then tier.
        Adapters.INT.writeBits(this.parentIds.size(), buffer);
        for (String parentId : this.parentIds) {
            Adapters.UTF_8.writeBits(parentId, buffer);
        }
        Adapters.INT.writeBits(this.tier, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        int size = Adapters.INT.readBits(buffer).orElse(0);
        this.parentIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Adapters.UTF_8.readBits(buffer).ifPresent(this.parentIds::add);
        }
        this.tier = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            if (!this.parentIds.isEmpty()) {
                ListTag parents = new ListTag();
                for (String pid : this.parentIds) {
                    parents.add(StringTag.m_129297_(pid));
                }
                nbt.m_128365_("parents", parents);
            }
            Adapters.INT.writeNbt(this.tier).ifPresent(tag -> nbt.m_128365_("tier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.parentIds = new ArrayList<>();
        // 9 = list tag, 8 = string tag; older saves store a single "parent" string instead
        if (nbt.m_128425_("parents", 9)) {
            ListTag parents = nbt.m_128437_("parents", 8);
            for (int i = 0; i < parents.size(); i++) {
                this.parentIds.add(parents.m_128778_(i));
            }
        } else {
            Adapters.UTF_8.readNbt(nbt.m_128423_("parent")).ifPresent(this.parentIds::add);
        }
        this.tier = Adapters.INT.readNbt(nbt.m_128423_("tier")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            if (this.parentIds.size() == 1) {
                Adapters.UTF_8.writeJson(this.parentIds.get(0)).ifPresent(tag -> json.add("parent", tag));
            } else if (this.parentIds.size() > 1) {
                JsonArray parents = new JsonArray();
                for (String pid : this.parentIds) {
                    parents.add(pid);
                }
                json.add("parents", parents);
            }
            Adapters.INT.writeJson(this.tier).ifPresent(tag -> json.add("tier", tag));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.parentIds = new ArrayList<>();
        if (json.has("parents") && json.get("parents").isJsonArray()) {
            JsonArray parents = json.getAsJsonArray("parents");
            for (JsonElement e : parents) {
                this.parentIds.add(e.getAsString());
            }
        } else if (json.has("parent")) {
            Adapters.UTF_8.readJson(json.get("parent")).ifPresent(this.parentIds::add);
        }
        this.tier = Adapters.INT.readJson(json.get("tier")).orElse(0);
    }

    @Generated
    public List<String> getParentIds() { return this.parentIds; }

    @Generated
    public void setTier(int tier) { this.tier = tier; }

    @Generated
    public int getTier() { return this.tier; }
}
