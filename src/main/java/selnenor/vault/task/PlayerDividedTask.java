/*
 * Keeps, for each player UUID, a private copy of the node's children and drives each copy with a
 * context whose source names only that player. onAttach creates copies for source players that
 * have none and attaches every copy. onTick ticks only the copies of players still in the source,
 * and onDetach detaches the node before every copy. runtimeTasks is a LinkedHashMap, so players
 * are visited and serialized in the order they were first added. The bit and NBT forms add the
 * per-player copies after the node's template.
 */
package selnenor.vault.task;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.task.source.EntityTaskSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Every player of the source does the template tasks on their own: each gets a copy that counts
 * only their actions. The task is done when each player who took part has finished their copy.
 */
public class PlayerDividedTask extends NodeTask {
    /**
     * Shared by attach, tick, detach and serialization; entries are never removed except when a
     * read clears the map.
     */
    private final Map<UUID, List<Task>> runtimeTasks = new LinkedHashMap<>();

    /** Each player's own copy of the template (the node's children), by player. */
    public Map<UUID, List<Task>> getRuntimeTasks() {
        return this.runtimeTasks;
    }

    @Override
    public boolean isCompleted() {
        // An empty map means not done, so the task cannot complete before any player has attached.
        // A player with an empty list counts as done, because allMatch is true on an empty stream.
        return !this.runtimeTasks.isEmpty() && this.runtimeTasks.values().stream()
                .allMatch(tasks -> tasks.stream().allMatch(TaskTargets::isFullyCompleted));
    }

    @Override
    public void onAttach(TaskContext context) {
        // Without an EntityTaskSource no copies are made or attached.
        if (!(context.getSource() instanceof EntityTaskSource source)) {
            return;
        }
        for (UUID uuid : source.getUuids()) {
            // computeIfAbsent keeps existing copies, so attaching again resumes a player's
            // progress instead of restarting it.
            List<Task> tasks = this.runtimeTasks.computeIfAbsent(uuid, id -> {
                List<Task> copies = new ArrayList<>();
                for (Task template : this.children) {
                    Task copy = template.copy();
                    copy.parent = this;
                    copies.add(copy);
                }
                return copies;
            });
            // Each player gets a fresh EntityTaskSource holding only their UUID, seeded by one
            // nextLong from the shared source's random, so their copies react to that player only.
            TaskContext own = context.copy().setSource(EntityTaskSource.ofUuids(
                    JavaRandom.ofInternal(source.getRandom().nextLong()), uuid));
            for (Task task : tasks) {
                // The parent is set before onAttach, so a copy that checks isOperating looks at
                // this node.
                task.parent = this;
                task.onAttach(own);
            }
        }
    }

    @Override
    public void onTick(TaskContext context) {
        if (!(context.getSource() instanceof EntityTaskSource source)) {
            return;
        }
        this.runtimeTasks.forEach((uuid, tasks) -> {
            // Players who have left the source keep their copies and progress but are not ticked;
            // each player who is ticked draws one more nextLong.
            if (source.getUuids().contains(uuid)) {
                TaskContext own = context.copy().setSource(EntityTaskSource.ofUuids(
                        JavaRandom.ofInternal(source.getRandom().nextLong()), uuid));
                tasks.forEach(task -> task.onTick(own));
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The node itself detaches first, then every player's copies in map order.
        this.runtimeTasks.values().forEach(tasks -> tasks.forEach(Task::onDetach));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // Layout: player count, then for each player the UUID, the task count and the tasks;
        // readBits depends on this exact order.
        Adapters.INT_SEGMENTED_3.writeBits(this.runtimeTasks.size(), buffer);
        this.runtimeTasks.forEach((uuid, tasks) -> {
            Adapters.UUID.writeBits(uuid, buffer);
            Adapters.INT_SEGMENTED_3.writeBits(tasks.size(), buffer);
            tasks.forEach(task -> Adapters.TASK.writeBits(task, buffer));
        });
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.runtimeTasks.clear();
        int players = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int i = 0; i < players; i++) {
            // Unlike NodeTask, a missing UUID or task here throws instead of being skipped.
            UUID uuid = Adapters.UUID.readBits(buffer).orElseThrow();
            List<Task> tasks = new ArrayList<>();
            int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            for (int j = 0; j < size; j++) {
                Task task = Adapters.TASK.readBits(buffer).orElseThrow();
                task.parent = this;
                tasks.add(task);
            }
            this.runtimeTasks.put(uuid, tasks);
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            CompoundTag players = new CompoundTag();
            this.runtimeTasks.forEach((uuid, tasks) -> {
                ListTag list = new ListTag();
                tasks.forEach(task -> Adapters.TASK.writeNbt(task).ifPresent(list::add));
                players.m_128365_(uuid.toString(), list);
            });
            nbt.m_128365_("runtime", players);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.runtimeTasks.clear();
        // Keys are the UUID strings that writeNbt stores; a key that is not a valid UUID makes
        // UUID.fromString throw.
        CompoundTag players = nbt.m_128469_("runtime");
        for (String key : players.m_128431_()) {
            List<Task> tasks = new ArrayList<>();
            if (players.m_128423_(key) instanceof ListTag list) {
                for (Tag tag : list) {
                    Adapters.TASK.readNbt(tag).ifPresent(task -> {
                        task.parent = this;
                        tasks.add(task);
                    });
                }
            }
            this.runtimeTasks.put(UUID.fromString(key), tasks);
        }
    }
}
