/*
 * Keeps a template list and a map from vault ID to VaultHolder; each holder has its own fresh copy
 * of the template and the source players seen in that vault. onAttach reads the vault ID from the
 * context, finds or makes its holder, records the players and attaches the copies. currentVault
 * then selects the holder that getChildren and the progress methods read, until onDetach clears
 * it. onTick latches completed once every copy in the current holder is fully done; nothing here
 * unsets it except a JSON read. Bits and NBT carry the latch, the template and every holder.
 */
package selnenor.vault.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.util.IProgressTask;
import selnenor.vault.task.util.TaskProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Its template tasks must all be done within one vault. Each vault a source player runs gets its
 * own fresh copy of the template (a {@link VaultHolder}); the task is done, for good, once the
 * copy of any one vault is done.
 */
public class SingleVaultTask<T extends Task> extends Task implements IProgressTask {
    /**
     * The templates are never attached themselves; only their copies are.
     */
    private final List<T> templateChildren = new ArrayList<>();
    /**
     * LinkedHashMap keeps holders in the order their vaults were first attached, and serialization
     * follows that order.
     */
    private final Map<UUID, VaultHolder> vaultHolders = new LinkedHashMap<>();
    /**
     * Set only while the task is attached inside a vault that has an ID; null otherwise.
     */
    private UUID currentVault;
    /**
     * A latch: onTick sets it and only readJson resets it.
     */
    private boolean completed;

    public SingleVaultTask<T> addTemplate(T task) {
        this.templateChildren.add(task);
        return this;
    }

    public List<T> getTemplateChildren() {
        return this.templateChildren;
    }

    public Map<UUID, VaultHolder> getVaultHolders() {
        return this.vaultHolders;
    }

    @Override
    public boolean isCompleted() {
        return this.completed;
    }

    /** The copy of the vault the task is attached in, if any. */
    @Override
    public Iterable<Task> getChildren() {
        VaultHolder holder = this.currentVault == null ? null : this.vaultHolders.get(this.currentVault);
        // Outside a vault, or when no holder exists for the ID, the task has no children.
        return holder == null ? Collections.emptyList() : holder.getChildren();
    }

    /** The tasks whose progress is shown: the live vault's copy, else the template. */
    public List<Task> getProgressChildren() {
        VaultHolder holder = this.currentVault == null ? null : this.vaultHolders.get(this.currentVault);
        // The template list is copied, so callers cannot change templateChildren through it.
        return holder != null ? holder.getChildren() : new ArrayList<>(this.templateChildren);
    }

    /** The progress in the vault the task is attached in, or nothing done yet outside a vault. */
    public TaskProgress getLiveProgress() {
        // Only the first child that yields progress is used; the children after it are ignored.
        for (Task child : this.getProgressChildren()) {
            Optional<TaskProgress> progress = TaskTargets.findProgress(child);
            if (progress.isPresent()) {
                // Outside a vault and not yet completed, the target is kept but nothing is shown
                // done; for example, a template with target 20 reads 0/20.
                return this.currentVault == null && !this.completed
                        ? new TaskProgress(0, progress.get().getTarget()) : progress.get();
            }
        }
        // When no child has progress, completion is shown as 1/1 or 0/1.
        return new TaskProgress(this.completed ? 1 : 0, 1);
    }

    /** The best progress any single vault has reached. */
    @Override
    public TaskProgress getProgress() {
        TaskProgress best = null;
        for (VaultHolder holder : this.vaultHolders.values()) {
            for (Task child : holder.getChildren()) {
                Optional<TaskProgress> progress = TaskTargets.findProgress(child);
                // Compares by percent, not by count. For example, vault A at 12/20 (60%) loses to
                // vault B at 3/4 (75%). A tie keeps the earlier vault.
                if (progress.isPresent() && (best == null || progress.get().getPercent() > best.getPercent())) {
                    best = progress.get();
                }
                // Only the first child with progress in each holder is compared.
                if (progress.isPresent()) {
                    break;
                }
            }
        }
        if (best != null) {
            return best;
        }
        // No holder has any progress, so the first template with progress gives its target with
        // nothing done.
        for (Task child : this.templateChildren) {
            Optional<TaskProgress> progress = TaskTargets.findProgress(child);
            if (progress.isPresent()) {
                return new TaskProgress(0, progress.get().getTarget());
            }
        }
        return new TaskProgress(this.completed ? 1 : 0, 1);
    }

    @Override
    public void onAttach(TaskContext context) {
        Vault vault = context.getVault();
        // A context without a vault or vault ID clears currentVault and attaches nothing. Earlier
        // holders keep their state but are no longer driven.
        if (vault == null || !vault.has(Vault.ID)) {
            this.currentVault = null;
            return;
        }
        this.currentVault = vault.get(Vault.ID);
        // Entering the same vault again resumes its copies, while a new vault ID starts from fresh
        // copies of the template.
        VaultHolder holder = this.vaultHolders.computeIfAbsent(this.currentVault, id -> {
            VaultHolder created = new VaultHolder();
            for (T template : this.templateChildren) {
                Task copy = template.copy();
                copy.parent = this;
                created.children.add(copy);
            }
            return created;
        });
        if (context.getSource() instanceof EntityTaskSource source) {
            // Players accumulate across attaches, and the set drops repeats.
            holder.uuids.addAll(source.getUuids());
        }
        for (Task child : holder.children) {
            child.parent = this;
            // Copies share this task's context as it is, unlike PlayerDividedTask, which narrows
            // the source per player.
            child.onAttach(context);
        }
    }

    @Override
    public void onTick(TaskContext context) {
        super.onTick(context);
        if (!this.completed && this.currentVault != null) {
            VaultHolder holder = this.vaultHolders.get(this.currentVault);
            // An empty holder never completes the task. Once completed is true, the outer check
            // stops testing, so it stays true even if the copies later fall back.
            this.completed = holder != null && !holder.children.isEmpty()
                    && holder.children.stream().allMatch(TaskTargets::isFullyCompleted);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Holders are kept; only the link to the live holder is dropped, so getChildren becomes
        // empty.
        this.currentVault = null;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Layout: the latch, the template count and templates, the holder count, and for each
        // holder its ID, player count, players, child count and children; readBits reads in the
        // same order.
        Adapters.BOOLEAN.writeBits(this.completed, buffer);
        Adapters.INT_SEGMENTED_3.writeBits(this.templateChildren.size(), buffer);
        this.templateChildren.forEach(task -> Adapters.TASK.writeBits(task, buffer));
        Adapters.INT_SEGMENTED_3.writeBits(this.vaultHolders.size(), buffer);
        this.vaultHolders.forEach((id, holder) -> {
            Adapters.UUID.writeBits(id, buffer);
            Adapters.INT_SEGMENTED_3.writeBits(holder.uuids.size(), buffer);
            holder.uuids.forEach(uuid -> Adapters.UUID.writeBits(uuid, buffer));
            Adapters.INT_SEGMENTED_3.writeBits(holder.children.size(), buffer);
            holder.children.forEach(task -> Adapters.TASK.writeBits(task, buffer));
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.completed = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
        this.templateChildren.clear();
        int templates = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int i = 0; i < templates; i++) {
            // Templates are read without a parent link; only the holder copies are linked to this
            // task.
            this.templateChildren.add((T) Adapters.TASK.readBits(buffer).orElseThrow());
        }
        this.vaultHolders.clear();
        int holders = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int i = 0; i < holders; i++) {
            UUID id = Adapters.UUID.readBits(buffer).orElseThrow();
            VaultHolder holder = new VaultHolder();
            int uuids = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            for (int j = 0; j < uuids; j++) {
                holder.uuids.add(Adapters.UUID.readBits(buffer).orElseThrow());
            }
            int children = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            for (int j = 0; j < children; j++) {
                Task child = Adapters.TASK.readBits(buffer).orElseThrow();
                child.parent = this;
                holder.children.add(child);
            }
            this.vaultHolders.put(id, holder);
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            nbt.m_128379_("completed", this.completed);
            ListTag templates = new ListTag();
            this.templateChildren.forEach(task -> Adapters.TASK.writeNbt(task).ifPresent(templates::add));
            nbt.m_128365_("template", templates);
            CompoundTag holders = new CompoundTag();
            this.vaultHolders.forEach((id, holder) -> {
                CompoundTag entry = new CompoundTag();
                ListTag uuids = new ListTag();
                holder.uuids.forEach(uuid -> Adapters.UUID.writeNbt(uuid).ifPresent(uuids::add));
                entry.m_128365_("uuids", uuids);
                ListTag children = new ListTag();
                holder.children.forEach(task -> Adapters.TASK.writeNbt(task).ifPresent(children::add));
                entry.m_128365_("children", children);
                holders.m_128365_(id.toString(), entry);
            });
            nbt.m_128365_("vaults", holders);
            return nbt;
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing key reads as false.
        this.completed = nbt.m_128471_("completed");
        this.templateChildren.clear();
        if (nbt.m_128423_("template") instanceof ListTag templates) {
            for (Tag tag : templates) {
                Adapters.TASK.readNbt(tag).ifPresent(task -> this.templateChildren.add((T) task));
            }
        }
        this.vaultHolders.clear();
        // Each key is a vault UUID string. An entry missing "uuids" or "children" yields an empty
        // set or list.
        CompoundTag holders = nbt.m_128469_("vaults");
        for (String key : holders.m_128431_()) {
            CompoundTag entry = holders.m_128469_(key);
            VaultHolder holder = new VaultHolder();
            if (entry.m_128423_("uuids") instanceof ListTag uuids) {
                for (Tag tag : uuids) {
                    Adapters.UUID.readNbt(tag).ifPresent(holder.uuids::add);
                }
            }
            if (entry.m_128423_("children") instanceof ListTag children) {
                for (Tag tag : children) {
                    Adapters.TASK.readNbt(tag).ifPresent(child -> {
                        child.parent = this;
                        holder.children.add(child);
                    });
                }
            }
            this.vaultHolders.put(UUID.fromString(key), holder);
        }
    }

    /** The JSON form is the definition: the template tasks. */
    @Override
    public Optional<JsonObject> writeJson() {
        // Holders and the latch are left out, so a JSON round trip loses all per-vault progress.
        return super.writeJson().map(json -> {
            JsonArray template = new JsonArray();
            this.templateChildren.forEach(task -> Adapters.TASK.writeJson(task).ifPresent(template::add));
            json.add("template", template);
            return json;
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.templateChildren.clear();
        // Reading a definition drops every vault copy and the latch, so the task starts over.
        this.vaultHolders.clear();
        this.completed = false;
        if (json.get("template") instanceof JsonArray template) {
            for (JsonElement element : template) {
                Adapters.TASK.readJson(element).ifPresent(task -> this.templateChildren.add((T) task));
            }
        }
    }

    /** One vault's copy of the template and the players who ran it there. */
    public static class VaultHolder {
        /**
         * Keeps first-seen order and ignores repeat attaches by the same player.
         */
        private final Set<UUID> uuids = new LinkedHashSet<>();
        private final List<Task> children = new ArrayList<>();

        public Set<UUID> getUuids() {
            return this.uuids;
        }

        public List<Task> getChildren() {
            return this.children;
        }
    }
}
