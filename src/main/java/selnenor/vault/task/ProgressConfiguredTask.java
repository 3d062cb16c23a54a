/*
 * Uses a TaskCounter as the source of progress and completion and passes the task lifecycle
 * through it. On attach the counter is populated before the superclass attaches; on tick it
 * advances before the superclass ticks; a reset is handed straight to it. The counter may be null:
 * each method checks, giving null progress and no completion. counterAdapter, fixed at
 * construction, writes and reads the counter after the superclass data in bits, NBT and JSON.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.condition.TaskCondition;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.util.IProgressTask;
import selnenor.vault.task.util.TaskProgress;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * A configured task that completes when its counter does. Subclasses feed the counter from the
 * events they listen to; an optional condition tells whether the task can be done at all in the
 * context (for example, whether the vault can generate the rooms it asks for).
 */
public abstract class ProgressConfiguredTask<T, C extends ConfiguredTask.Config> extends ConfiguredTask<C>
        implements IProgressTask, ResettingTask {
    protected TaskCounter<T, ?> counter;
    protected TaskCondition<?> condition;
    /**
     * Fixed per subclass (KillEntityTask and MineBlockTask pass INT), so a read always produces a
     * counter of value type T.
     */
    private final TaskCounter.Adapter<T> counterAdapter;

    protected ProgressConfiguredTask(C config, TaskCounter.Adapter<T> counterAdapter) {
        super(config);
        this.counterAdapter = counterAdapter;
    }

    protected ProgressConfiguredTask(C config, TaskCounter<T, ?> counter, TaskCounter.Adapter<T> counterAdapter) {
        super(config);
        this.counter = counter;
        this.counterAdapter = counterAdapter;
    }

    public TaskCounter<T, ?> getCounter() {
        return this.counter;
    }

    public TaskCondition<?> getCondition() {
        return this.condition;
    }

    @Override
    public TaskProgress getProgress() {
        // Returns null rather than an empty progress when there is no counter, so callers must
        // check.
        return this.counter == null ? null : this.counter.getProgress();
    }

    @Override
    public boolean isCompleted() {
        return this.counter != null && this.counter.isCompleted();
    }

    @Override
    public void onAttach(TaskContext context) {
        if (this.counter != null) {
            // The counter receives the attach context before super.onAttach runs.
            this.counter.populate(context);
        }
        super.onAttach(context);
    }

    @Override
    public void onTick(TaskContext context) {
        if (this.counter != null) {
            // The counter advances before the superclass's tick logic.
            this.counter.onTick(context);
        }
        super.onTick(context);
    }

    @Override
    public void onReset(TaskContext context) {
        if (this.counter != null) {
            // With no counter, a reset does nothing.
            this.counter.onReset(context);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        this.counterAdapter.writeBits(this.counter, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A counter that cannot be read leaves the task with none, which makes it incomplete
        // rather than failing.
        this.counter = this.counterAdapter.readBits(buffer).orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            this.counterAdapter.writeNbt(this.counter).ifPresent(tag -> nbt.m_128365_("counter", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // A missing "counter" key likewise gives a null counter.
        this.counter = this.counterAdapter.readNbt(nbt.m_128423_("counter")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            this.counterAdapter.writeJson(this.counter).ifPresent(value -> json.add("counter", value));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Also null when the JSON has no "counter" entry.
        this.counter = this.counterAdapter.readJson(json.get("counter")).orElse(null);
    }
}
