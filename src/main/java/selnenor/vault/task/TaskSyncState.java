/*
 * Hashes task trees into a 64-bit value by feeding each piece of state, in a fixed order, through
 * mix. The hash method hashes one task; hashTaskMap hashes a map of tasks, ordering entries by the
 * string form of their keys. appendTask walks the tree recursively, adding type-specific state
 * through the append helpers. Those helpers sort maps and sets first, so hash-map iteration order
 * cannot change the result. One identity-based seen set is shared across the whole walk.
 */
package selnenor.vault.task;

import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.util.TaskProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Deterministic semantic hash of a task tree, computed from its state in a
 * stable order so that two trees with the same state hash the same.
 */
public final class TaskSyncState {
    /**
     * Seed and multiplier for the XOR-then-multiply step in mix.
     */
    private static final long OFFSET = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    private TaskSyncState() {
    }

    public static long hash(Task task) {
        // The seen set compares tasks by reference, so two distinct but equal tasks are both
        // hashed in full.
        return appendTask(OFFSET, task, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    public static <K> long hashTaskMap(Map<K, ? extends Task> tasks) {
        long hash = mix(OFFSET, tasks.size());
        List<Map.Entry<K, ? extends Task>> entries = new ArrayList<>(tasks.entrySet());
        // The sort is stable, so keys with the same string form keep the map's iteration order.
        entries.sort(Comparator.comparing(entry -> String.valueOf(entry.getKey())));

        // Shared by all entries, so a task held under two keys is hashed in full only under the
        // key that sorts first.
        Set<Task> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<K, ? extends Task> entry : entries) {
            hash = appendString(hash, String.valueOf(entry.getKey()));
            hash = appendTask(hash, entry.getValue(), seen);
        }

        return hash;
    }

    private static long appendTask(long hash, Task task, Set<Task> seen) {
        if (task == null) {
            return mix(hash, 0L);
        }

        // Class name and id are mixed before the seen check, so a repeated reference still records
        // which task it is.
        hash = appendString(hash, task.getClass().getName());
        hash = appendString(hash, task.getId());
        if (!seen.add(task)) {
            // Marker 1 ends recursion at a task already visited, which stops cycles from looping
            // forever.
            return mix(hash, 1L);
        }

        hash = mix(hash, task.isCompleted() ? 1L : 0L);

        boolean includeChildren = true;
        boolean configuredPopulated = true;
        // An unpopulated configured task hashes only its populated flag and the plain state flags;
        // its children and bingo state are skipped.
        if (task instanceof ConfiguredTask<?>) {
            configuredPopulated = ((ConfiguredTask<?>) task).isPopulated();
            hash = mix(hash, configuredPopulated ? 1L : 0L);
            includeChildren = configuredPopulated;
        }

        if (task instanceof OperableTask) {
            hash = mix(hash, ((OperableTask) task).isOperating() ? 1L : 0L);
        }

        if (task instanceof ProgressConfiguredTask<?, ?>) {
            TaskCounter<?, ?> counter = ((ProgressConfiguredTask<?, ?>) task).getCounter();
            if (counter != null) {
                hash = mix(hash, counter.isPopulated() ? 1L : 0L);
                hash = mix(hash, counter.isCompleted() ? 1L : 0L);
                TaskProgress progress = ((ProgressConfiguredTask<?, ?>) task).getProgress();
                hash = appendNumber(hash, progress.getCurrent());
                hash = appendNumber(hash, progress.getTarget());
            } else {
                // With no counter, two null numbers each mix a 0 marker in place of current and
                // target progress.
                hash = appendNumber(hash, null);
                hash = appendNumber(hash, null);
            }
        }

        if (task instanceof TimedTask) {
            hash = mix(hash, ((TimedTask) task).getElapsed());
            hash = mix(hash, ((TimedTask) task).getDuration());
        }

        if (task instanceof VaultTimedTask) {
            hash = mix(hash, ((VaultTimedTask) task).getElapsed());
            hash = mix(hash, ((VaultTimedTask) task).getDuration());
        }

        if (configuredPopulated && task instanceof BingoTask) {
            hash = appendBingoTask(hash, (BingoTask) task);
        }

        if (task instanceof ChaosTask) {
            hash = mix(hash, ((ChaosTask) task).getCompletedCount());
            hash = mix(hash, ((ChaosTask) task).getRequiredCompletions());
            hash = mix(hash, ((ChaosTask) task).getCurrentTaskTotalTicks());
            hash = mix(hash, ((ChaosTask) task).isCurrentTaskMystery() ? 1L : 0L);
        }

        if (task instanceof GodAltarTask) {
            hash = mix(hash, ((GodAltarTask) task).isExpired() ? 1L : 0L);
            // String.valueOf turns a null god or altar UUID into the text "null", not the 0 marker
            // used for null strings.
            hash = appendString(hash, String.valueOf(((GodAltarTask) task).getGod()));
            hash = appendString(hash, String.valueOf(((GodAltarTask) task).getAltarUuid()));
        }

        if (task instanceof PlayerVaultLevelTask) {
            hash = mix(hash, ((PlayerVaultLevelTask) task).getMinimumLevel());
        }

        if (task instanceof SingleVaultTask) {
            hash = appendSingleVaultTask(hash, (SingleVaultTask) task, seen);
        }

        if (task instanceof PlayerDividedTask) {
            hash = appendPlayerDividedTask(hash, (PlayerDividedTask) task, seen);
        }

        // The child count is mixed after the children. For example, children A and B add both
        // subtrees, then 2.
        if (includeChildren) {
            int childCount = 0;
            for (Task child : task.getChildren()) {
                hash = appendTask(hash, child, seen);
                childCount++;
            }
            hash = mix(hash, childCount);
        }

        return hash;
    }

    private static long appendBingoTask(long hash, BingoTask task) {
        hash = mix(hash, task.getWidth());
        hash = mix(hash, task.getHeight());
        hash = mix(hash, task.getCompletedBingos());

        // Every cell's completion flag is mixed in index order. For example, a 3 by 3 board mixes
        // a count of 9, then nine flags for indices 0 to 8.
        int count = task.getWidth() * task.getHeight();
        hash = mix(hash, count);
        for (int index = 0; index < count; index++) {
            hash = mix(hash, task.isCompleted(index) ? 1L : 0L);
        }

        List<Map.Entry<UUID, Integer>> selected = new ArrayList<>(task.getSelectedBingoIndices().entrySet());
        // Selections are sorted by player UUID so the order players picked cells does not matter.
        selected.sort(Map.Entry.comparingByKey());
        hash = mix(hash, selected.size());
        for (Map.Entry<UUID, Integer> entry : selected) {
            hash = appendString(hash, entry.getKey().toString());
            hash = mix(hash, entry.getValue());
        }

        return hash;
    }

    private static long appendSingleVaultTask(long hash, SingleVaultTask task, Set<Task> seen) {
        List<Map.Entry<UUID, SingleVaultTask.VaultHolder>> holders =
                new ArrayList<>(task.getVaultHolders().entrySet());
        holders.sort(Map.Entry.comparingByKey());

        hash = mix(hash, holders.size());
        for (Map.Entry<UUID, SingleVaultTask.VaultHolder> entry : holders) {
            hash = appendString(hash, entry.getKey().toString());
            hash = appendUuidSet(hash, entry.getValue().getUuids());
            // Each holder's children are hashed here without a child count, unlike the per-player
            // lists below.
            for (Task child : entry.getValue().getChildren()) {
                hash = appendTask(hash, child, seen);
            }
        }

        return hash;
    }

    private static long appendPlayerDividedTask(long hash, PlayerDividedTask task, Set<Task> seen) {
        List<Map.Entry<UUID, List<Task>>> entries = new ArrayList<>(task.getRuntimeTasks().entrySet());
        entries.sort(Map.Entry.comparingByKey());

        hash = mix(hash, entries.size());
        for (Map.Entry<UUID, List<Task>> entry : entries) {
            hash = appendString(hash, entry.getKey().toString());
            // Each player's list size is mixed before its tasks so list boundaries are part of the
            // hash.
            hash = mix(hash, entry.getValue().size());
            for (Task child : entry.getValue()) {
                hash = appendTask(hash, child, seen);
            }
        }

        return hash;
    }

    private static long appendUuidSet(long hash, Set<UUID> uuids) {
        List<UUID> sorted = new ArrayList<>(uuids);
        sorted.sort(Comparator.naturalOrder());

        hash = mix(hash, sorted.size());
        for (UUID uuid : sorted) {
            hash = appendString(hash, uuid.toString());
        }

        return hash;
    }

    private static long appendNumber(long hash, Number number) {
        if (number == null) {
            return mix(hash, 0L);
        }

        // The class name prefix keeps Integer 5 and Long 5 distinct. Floats and doubles use their
        // bit pattern, so 0.5 is not truncated to 0 by longValue.
        hash = appendString(hash, number.getClass().getName());
        if (number instanceof Float || number instanceof Double) {
            return mix(hash, Double.doubleToLongBits(number.doubleValue()));
        }

        return mix(hash, number.longValue());
    }

    private static long appendString(long hash, String value) {
        if (value == null) {
            return mix(hash, 0L);
        }

        // The length comes first, then each char. For example, "ab" mixes 2, then 97, then 98.
        hash = mix(hash, value.length());
        for (int index = 0; index < value.length(); index++) {
            hash = mix(hash, value.charAt(index));
        }
        return hash;
    }

    private static long mix(long hash, long value) {
        // XOR then multiply. The multiplication wraps on overflow as plain long arithmetic.
        hash ^= value;
        return hash * PRIME;
    }
}
