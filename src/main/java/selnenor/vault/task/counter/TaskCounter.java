/*
 * Tracks progress toward a task's goal in numbers of one Group. The settings live in a Config.
 * populate runs onPopulate once, guarded by the populated flag, and then onAdd and onTick feed
 * values in while isCompleted and getProgress read the result. Group does the number work
 * (rounding, summing and comparing through doubles), so counters stay generic over the value type.
 * The populated flag is saved beside the config in both the bit and NBT forms, so a counter read
 * back with the flag set skips onPopulate. Adapter rebuilds the two concrete counter kinds from a
 * type id, each bound to the adapter's group.
 */
package selnenor.vault.task.counter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.util.TaskProgress;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Counts the progress of a task. Values are numbers of one {@link Group}; a counter is populated
 * (its target rolled) once, when its task is first attached. {@code T} is the value type and
 * {@code C} the type of the counter's settings.
 */
public abstract class TaskCounter<T, C> implements ISerializable<CompoundTag, JsonObject> {
    /**
     * Settings the counter was built from; they are nested in the counter's own data, first in the
     * bit stream and under "config" in NBT.
     */
    protected Config config;
    /**
     * Decides the arithmetic for the value type; Adapter passes its own group to every counter it
     * creates.
     */
    protected Group group;
    /**
     * Starts false and becomes true once populate has run, or when saved data restores it.
     */
    private boolean populated;

    protected TaskCounter(Config config, Group group) {
        this.config = config;
        this.group = group;
    }

    /**
     * Builds an integer counter from a target roll and a comparison; the target itself is rolled
     * later, in populate.
     */
    public static TargetTaskCounter<Integer, TargetTaskCounter.Config> ofTargetInt(IntRoll target, TaskCounterPredicate predicate) {
        return new TargetTaskCounter<>(new TargetTaskCounter.Config(target, predicate), Group.INT);
    }

    public Config getConfig() {
        return this.config;
    }

    public Group getGroup() {
        return this.group;
    }

    public boolean isPopulated() {
        return this.populated;
    }

    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    /** Rolls what the counter needs; does nothing once populated. */
    public void populate(TaskContext context) {
        if (!this.populated) {
            // The flag is set only after onPopulate returns, so if onPopulate throws, the next
            // populate call tries again.
            this.onPopulate(context);
            this.populated = true;
        }
    }

    /**
     * Hook where subclasses roll their targets; the base does nothing.
     */
    protected void onPopulate(TaskContext context) {}

    public abstract void onAdd(T value, TaskContext context);

    public void onTick(TaskContext context) {}

    /** Puts the progress back to where it started; the rolled target stays. */
    public abstract void onReset(TaskContext context);

    public abstract boolean isCompleted();

    public abstract TaskProgress getProgress();

    @Override
    public void writeBits(BitBuffer buffer) {
        // Config bits come before the flag, and readBits reads them in the same order; changing
        // one side alone misaligns the stream.
        this.config.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.populated, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.config.readBits(buffer);
        // orElseThrow makes the read fail when no flag can be read from the buffer.
        this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // The config goes in only when it produces a tag; the base Config always does, so a
        // counter without settings stores an empty compound.
        this.config.writeNbt().ifPresent(tag -> nbt.m_128365_("config", tag));
        nbt.m_128379_("populated", this.populated);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.config.readNbt(nbt.m_128469_("config"));
        this.populated = nbt.m_128471_("populated");
    }

    /** The kinds of numbers counters count in. */
    public enum Group {
        /**
         * Rounds half up to a whole int: 2.5 gives 3 and 2.4 gives 2.
         */
        INT(Adapters.INT, 0) {
            @Override
            public Number of(double value) {
                return (int) Math.round(value);
            }
        },
        /**
         * Rounds like INT but keeps the result as a long.
         */
        LONG(Adapters.LONG, 0L) {
            @Override
            public Number of(double value) {
                return Math.round(value);
            }
        },
        /**
         * Narrows to float without rounding to a whole number.
         */
        FLOAT(Adapters.FLOAT, 0.0F) {
            @Override
            public Number of(double value) {
                return (float) value;
            }
        },
        DOUBLE(Adapters.DOUBLE, 0.0D) {
            @Override
            public Number of(double value) {
                return value;
            }
        };

        /**
         * Reads and writes a single number of this group's type.
         */
        private final ISimpleAdapter<? extends Number, Tag, JsonElement> adapter;
        /**
         * Zero in the group's boxed type, the starting point for sums.
         */
        private final Number identity;

        Group(ISimpleAdapter<? extends Number, Tag, JsonElement> adapter, Number identity) {
            this.adapter = adapter;
            this.identity = identity;
        }

        /** A number of this group's type, rounded where the type is whole. */
        public abstract Number of(double value);

        /**
         * The caller chooses V, and it must be the group's boxed type (Integer for INT and so on),
         * or the unchecked cast fails later where the value is used.
         */
        @SuppressWarnings("unchecked")
        public <V> V getIdentity() {
            return (V) this.identity;
        }

        /**
         * Sums as doubles and converts back through of, so INT rounds: 3 + 4 gives 7.0 and then 7.
         */
        @SuppressWarnings("unchecked")
        public <V> V add(V a, V b) {
            return (V) this.of(((Number) a).doubleValue() + ((Number) b).doubleValue());
        }

        /**
         * Converts any Number to this group's type; for example, INT turns 2.6 into 3.
         */
        @SuppressWarnings("unchecked")
        public <V> V cast(Number value) {
            return (V) this.of(value.doubleValue());
        }

        /**
         * Compares as doubles, so values of different boxed types can still be compared, with
         * Double.compare's sign convention.
         */
        public <V> int compare(V a, V b) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }

        /**
         * An unchecked narrowing of the stored adapter to the caller's V, which must match the
         * group's type.
         */
        @SuppressWarnings("unchecked")
        public <V> ISimpleAdapter<V, Tag, JsonElement> getAdapter() {
            return (ISimpleAdapter<V, Tag, JsonElement>) this.adapter;
        }
    }

    /** Settings a counter is made from. */
    public abstract static class Config implements ISerializable<CompoundTag, JsonObject> {
        @Override
        public void writeBits(BitBuffer buffer) {}

        @Override
        public void readBits(BitBuffer buffer) {}

        @Override
        public Optional<CompoundTag> writeNbt() {
            // A counter without settings still stores this empty compound under "config".
            return Optional.of(new CompoundTag());
        }

        @Override
        public void readNbt(CompoundTag nbt) {}

        @Override
        public Optional<JsonObject> writeJson() {
            return Optional.of(new JsonObject());
        }

        @Override
        public void readJson(JsonObject json) {}
    }

    /** Reads and writes the counters whose values are of one group, by type id. */
    public static class Adapter<T> extends TypeSupplierAdapter<TaskCounter<T, ?>> {
        /**
         * Shared adapters for the int and float groups.
         */
        public static final Adapter<Integer> INT = new Adapter<>(Group.INT);
        public static final Adapter<Float> FLOAT = new Adapter<>(Group.FLOAT);

        @SuppressWarnings({"unchecked", "rawtypes"})
        public Adapter(Group group) {
            super("type", true);
            // The raw casts let generic counter classes and their suppliers register under the
            // adapter's element type; each supplier makes a counter with empty settings, bound to
            // this adapter's group.
            this.register("target", (Class) TargetTaskCounter.class,
                    (Supplier) () -> new TargetTaskCounter<>(new TargetTaskCounter.Config(), group));
            this.register("sliding_timed_target", (Class) SlidingTimedTargetTaskCounter.class,
                    (Supplier) () -> new SlidingTimedTargetTaskCounter<>(new SlidingTimedTargetTaskCounter.Config(), group));
        }
    }
}
