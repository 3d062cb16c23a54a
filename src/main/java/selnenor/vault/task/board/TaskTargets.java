package selnenor.vault.task.board;

import selnenor.vault.task.FinishVaultTask;
import selnenor.vault.task.MultiVaultTask;
import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.SingleVaultTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.VaultTimedTask;
import selnenor.vault.task.counter.SlidingTimedTargetTaskCounter;
import selnenor.vault.task.counter.TargetTaskCounter;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.util.IProgressTask;
import selnenor.vault.task.util.TaskProgress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

/**
 * Helpers reading/mutating task targets, progress, and durations from a {@link Task} template. Every walk
 * over a <em>template</em> also descends {@link SingleVaultTask#getTemplateChildren()}.
 */
public final class TaskTargets {

    /**
     * Converts the seconds given to lockDurationSeconds into ticks, e.g. 30 s becomes 600 ticks.
     */
    private static final long TICKS_PER_SECOND = 20L;

    private TaskTargets() {}

    /** Pins the count target of every target-counted task to {@code target}. */
    public static void lockCountTarget(Task template, int target) {
        // Also reaches template children, so targets inside a SingleVaultTask's template are
        // pinned too.
        forEachInTemplate(template, task -> {
            if (task instanceof ProgressConfiguredTask<?, ?> progressive
                    && progressive.getCounter() instanceof TargetTaskCounter<?, ?> counter) {
                counter.getConfig().lockTargetTo(target);
            }
        });
    }

    /** Pins every vault-timing window ({@link VaultTimedTask}) of the tree to {@code seconds}. */
    public static void lockDurationSeconds(Task template, int seconds) {
        forEachInTemplate(template, task -> {
            if (task instanceof VaultTimedTask timed) {
                // seconds is widened to long before multiplying, so large values don't overflow
                // int, e.g. 90 s becomes 1800 ticks.
                timed.setDuration(seconds * TICKS_PER_SECOND);
            }
        });
    }

    /**
     * The vault-time window (in ticks) of a task tree: the first vault-timing window found, or 0 when
     * there's no vault-timed window.
     */
    public static long findDurationTicks(Task template) {
        // The lambda can't assign a local, so a list holds the result; the isEmpty check keeps
        // only the first hit in walk order.
        List<Long> found = new ArrayList<>();
        forEachInTemplate(template, task -> {
            if (found.isEmpty() && task instanceof VaultTimedTask timed) {
                found.add(timed.getDuration());
            }
        });
        return found.isEmpty() ? 0L : found.get(0);
    }

    /** The objective keys of every {@link FinishVaultTask} found in the tree, empty if none. */
    public static Set<String> findFinishObjectiveKeys(Task template) {
        // Keys from several FinishVaultTasks merge here and duplicates collapse; order is not
        // kept.
        Set<String> keys = new HashSet<>();
        forEachInTemplate(template, task -> {
            if (task instanceof FinishVaultTask finish) {
                keys.addAll(finish.getConfig().getObjectiveKeys());
            }
        });
        return keys;
    }

    /** The constant count target of the first target-counted task found, empty if none exists. */
    public static OptionalInt findConstantCountTarget(Task template) {
        List<Integer> found = new ArrayList<>();
        forEachInTemplate(template, task -> {
            if (found.isEmpty() && task instanceof ProgressConfiguredTask<?, ?> progressive
                    && progressive.getCounter() instanceof TargetTaskCounter<?, ?> counter) {
                // A target-counted task without a constant target adds nothing, so a later one can
                // still supply the value.
                counter.getConfig().getConstantTarget().ifPresent(found::add);
            }
        });
        return found.isEmpty() ? OptionalInt.empty() : OptionalInt.of(found.get(0));
    }

    /**
     * Restores every sliding timed window that was lost in the first tree from the matching window of the
     * second tree, paired by index. Returns false without changes when both trees don't expose the same
     * number of timed windows; otherwise whether any window was restored.
     */
    public static boolean restoreLostTimedWindows(Task task, Task template) {
        // Index pairing only lines up because both trees are walked in the same order by
        // forEachInTemplate.
        List<SlidingTimedTargetTaskCounter.Config<?, ?>> liveWindows = timedWindowConfigs(task);
        List<SlidingTimedTargetTaskCounter.Config<?, ?>> templateWindows = timedWindowConfigs(template);
        // With different counts the index pairing can't be trusted, so neither tree is touched.
        if (liveWindows.size() != templateWindows.size()) {
            return false;
        }
        boolean rolledBack = false;
        for (int i = 0; i < liveWindows.size(); i++) {
            SlidingTimedTargetTaskCounter.Config<?, ?> live = liveWindows.get(i);
            SlidingTimedTargetTaskCounter.Config<?, ?> fresh = templateWindows.get(i);
            // A window is restored only when the template's own copy still has its window.
            if (live.hasLostWindow() && !fresh.hasLostWindow()) {
                live.restoreWindowFrom(fresh);
                rolledBack = true;
            }
        }
        return rolledBack;
    }

    /** All {@link SlidingTimedTargetTaskCounter} configs of a task tree, in depth-first order, for {@link #restoreLostTimedWindows} to pair index-by-index. */
    private static List<SlidingTimedTargetTaskCounter.Config<?, ?>> timedWindowConfigs(Task root) {
        List<SlidingTimedTargetTaskCounter.Config<?, ?>> configs = new ArrayList<>();
        forEachInTemplate(root, task -> {
            if (task instanceof ProgressConfiguredTask<?, ?> progressive
                    && progressive.getCounter() instanceof SlidingTimedTargetTaskCounter<?, ?> timed) {
                configs.add(timed.getConfig());
            }
        });
        return configs;
    }

    /** True if the task and every one of its descendants is completed (recursive "done"). */
    public static boolean isFullyCompleted(Task task) {
        // A task that isn't completed fails at once; descendants are only checked under completed
        // parents. Template children are not consulted.
        if (!task.isCompleted()) {
            return false;
        }
        for (Task child : task.getChildren()) {
            if (!isFullyCompleted(child)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shown progress of the task itself or of its first progress-bearing descendant, or empty if the
     * task has no progress anywhere.
     */
    public static Optional<TaskProgress> findProgress(Task task) {
        // The task's own progress wins over any descendant's.
        if (task instanceof IProgressTask progressive) {
            return Optional.of(shownProgressOf(progressive));
        }
        // The loop returns on its first element; an empty result falls through to empty.
        for (IProgressTask progressive : task.getSelfAndDescendants(IProgressTask.class)) {
            return Optional.of(shownProgressOf(progressive));
        }
        return Optional.empty();
    }

    /** One progress bar part: its label, its current value clamped to the target, and its target (at least 1). */
    public record ProgressPart(String label, int current, int target) {}

    /**
     * The progress parts of every {@link ProgressConfiguredTask} in a tree, descending a
     * {@link SingleVaultTask}'s progress children instead of its plain children.
     */
    public static List<ProgressPart> findProgressParts(Task root) {
        List<ProgressPart> parts = new ArrayList<>();
        collectProgressParts(root, parts);
        return parts;
    }

    private static void collectProgressParts(Task task, List<ProgressPart> parts) {
        if (task instanceof ProgressConfiguredTask<?, ?> progressive) {
            TaskProgress progress = progressive.getProgress();
            // A target of 0 or less counts as unset and falls back to the counter's constant
            // target, or 1 without one.
            int rawTarget = progress.getTarget().intValue();
            if (rawTarget <= 0
                    && progressive.getCounter() instanceof TargetTaskCounter<?, ?> counter) {
                rawTarget = counter.getConfig().getConstantTarget().orElse(1);
            }
            // Example: raw target 0 with no constant gives 1; current 7 against target 5 shows 5;
            // current -2 shows 0.
            final int target = Math.max(1, rawTarget);
            parts.add(new ProgressPart(task.getId() == null ? "Progress" : task.getId(),
                    Math.max(0, Math.min(target, progress.getCurrent().intValue())), target));
        }
        // A SingleVaultTask contributes its progress children here, never its plain children.
        for (Task child : task instanceof SingleVaultTask single ? single.getProgressChildren() : task.getChildren()) {
            collectProgressParts(child, parts);
        }
    }

    /**
     * Carries progress into a replacement tree node-for-node where the trees are the same shape,
     * value-copying ONLY plain constant-target INT counters without conditions. A class or multi mode
     * mismatch cuts the copy at that node.
     */
    public static void copyCompatibleProgress(Task old, Task rolled) {
        // A class mismatch or any SingleVaultTask stops the copy for this node and its whole
        // subtree.
        if (old.getClass() != rolled.getClass() || old instanceof SingleVaultTask) {
            return;
        }
        if (old instanceof MultiVaultTask) {
            // A MultiVaultTask that writes no NBT throws here instead of being skipped.
            CompoundTag oldMode = old.writeNbt().orElseThrow();
            CompoundTag rolledMode = rolled.writeNbt().orElseThrow();
            if (!oldMode.m_128461_("mode").equals(rolledMode.m_128461_("mode"))) {
                return;
            }
        }
        if (old instanceof ProgressConfiguredTask<?, ?> oldProgressive
                && rolled instanceof ProgressConfiguredTask<?, ?> rolledProgressive) {
            // Only an exact TargetTaskCounter qualifies; subclasses such as the sliding timed
            // counter fail the getClass test. Any return before the child loop also skips every
            // descendant.
            if (!oldProgressive.getConfig().writeNbt().equals(rolledProgressive.getConfig().writeNbt())
                    || oldProgressive.getCondition() != null
                    || rolledProgressive.getCondition() != null
                    || oldProgressive.getCounter().getClass() != TargetTaskCounter.class
                    || rolledProgressive.getCounter().getClass() != TargetTaskCounter.class
                    || oldProgressive.getCounter().getGroup() != TaskCounter.Group.INT
                    || rolledProgressive.getCounter().getGroup() != TaskCounter.Group.INT) {
                return;
            }
            var oldCounter = (TargetTaskCounter<?, ?>) oldProgressive.getCounter();
            var rolledCounter = (TargetTaskCounter<?, ?>) rolledProgressive.getCounter();
            // Predicates are compared by reference, not by value.
            if (oldCounter.getConfig().getPredicate() != rolledCounter.getConfig().getPredicate()) {
                return;
            }
            java.util.OptionalInt constantTarget = rolledCounter.getConfig().getConstantTarget();
            if (!oldCounter.isPopulated() || constantTarget.isEmpty()) {
                return;
            }
            // The tag has the counter's own NBT shape. current is floored at 0 but not capped, so
            // an old 12 against a new target of 10 stays 12.
            CompoundTag progress = new CompoundTag();
            progress.m_128365_("config", rolledCounter.getConfig().writeNbt().orElseThrow());
            progress.m_128405_("current",
                    Math.max(0, oldCounter.getProgress().getCurrent().intValue()));
            // target and baseTarget both take the rolled constant target, e.g. 10, whatever the
            // old target was.
            progress.m_128405_("target", constantTarget.getAsInt());
            progress.m_128405_("baseTarget", constantTarget.getAsInt());
            rolledCounter.readNbt(progress);
        }
        List<Task> oldChildren = old.streamChildren().toList();
        List<Task> rolledChildren = rolled.streamChildren().toList();
        // Children pair by index up to the shorter list; extra children on either side are left as
        // they are.
        for (int i = 0; i < Math.min(oldChildren.size(), rolledChildren.size()); i++) {
            copyCompatibleProgress(oldChildren.get(i), rolledChildren.get(i));
        }
    }

    /**
     * The progress a task SHOWS: a {@link SingleVaultTask}'s live progress, anything else its plain progress.
     */
    private static TaskProgress shownProgressOf(IProgressTask progressive) {
        if (progressive instanceof SingleVaultTask single) {
            return single.getLiveProgress();
        }
        return progressive.getProgress();
    }

    /**
     * Walks the template tree, descending {@link SingleVaultTask#getTemplateChildren()} as well as
     * {@link Task#getChildren()}, and fires {@code action} on every visited task.
     */
    private static void forEachInTemplate(Task root, Consumer<Task> action) {
        // The ArrayList is a LIFO stack, so deep trees don't recurse. Template children are pushed
        // before plain children, so plain children are visited first, last child first. There is
        // no visited set, so a task reached twice is acted on twice.
        List<Task> stack = new ArrayList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            Task task = stack.remove(stack.size() - 1);
            action.accept(task);
            if (task instanceof SingleVaultTask single) {
                stack.addAll(single.getTemplateChildren());
            }
            for (Task child : task.getChildren()) {
                stack.add(child);
            }
        }
    }
}
