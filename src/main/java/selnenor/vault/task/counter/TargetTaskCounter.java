/*
 * Holds current, target and baseTarget as values of the group's type. Populating resets current to
 * the identity, rolls baseTarget from the config with the source's random and copies it to target.
 * onAdd accumulates through the group, and completion applies the config predicate to current and
 * target, but only once populated. The static helpers walk a task tree and rescale every
 * TargetTaskCounter under a ProgressConfiguredTask, either folding a multiplier into the config
 * before population or scaling the values after it. The bit and NBT forms carry the config and,
 * once populated, the three values; JSON carries only the config.
 */
package selnenor.vault.task.counter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.util.TaskProgress;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;

/**
 * Counts up from the group's identity towards a rolled target. The target a task was rolled with
 * is kept as the base target; party and multiplier scaling set the target from it.
 */
public class TargetTaskCounter<T, C> extends TaskCounter<T, C> {
    /**
     * Stores predicates by enum name.
     */
    private static final EnumAdapter<TaskCounterPredicate> PREDICATE = Adapters.ofEnum(TaskCounterPredicate.class, EnumAdapter.Mode.NAME);

    /**
     * Progress so far.
     */
    protected T current;
    /**
     * The value the predicate compares current with, after any party or multiplier scaling.
     */
    protected T target;
    /**
     * The rolled target before party scaling. Party scaling always starts from this value, so it
     * does not compound.
     */
    protected T baseTarget;

    public TargetTaskCounter(Config config, Group group) {
        super(config, group);
        // All three values hold the identity until the counter is populated.
        this.current = group.getIdentity();
        this.target = group.getIdentity();
        this.baseTarget = group.getIdentity();
    }

    @Override
    public Config getConfig() {
        return (Config) this.config;
    }

    public T getCurrent() {
        return this.current;
    }

    public T getTarget() {
        return this.target;
    }

    public T getBaseTarget() {
        return this.baseTarget;
    }

    public void setCurrent(Number current) {
        // group.cast turns any Number into the group's value type.
        this.current = this.group.cast(current);
    }

    public void setTarget(Number target) {
        this.target = this.group.cast(target);
    }

    public void setBaseTarget(Number baseTarget) {
        this.baseTarget = this.group.cast(baseTarget);
    }

    @Override
    protected void onPopulate(TaskContext context) {
        this.current = this.group.getIdentity();
        // Needs a context with a source, because the roll draws on the source's random.
        this.baseTarget = this.group.cast(this.getConfig().rollTarget(context.getSource().getRandom()));
        this.target = this.baseTarget;
    }

    @Override
    public void onAdd(T value, TaskContext context) {
        // Nothing caps current, so it can go past the target.
        this.current = this.group.add(this.current, value);
    }

    @Override
    public void onReset(TaskContext context) {
        // Only progress is cleared; the targets stay as they are.
        this.current = this.group.getIdentity();
    }

    @Override
    public boolean isCompleted() {
        // An unpopulated counter is never complete, even if the predicate would already pass on
        // the identity values.
        return this.isPopulated() && this.getConfig().predicate.test(this.current, this.target, this.group);
    }

    @Override
    public TaskProgress getProgress() {
        // Assumes the group's values are Numbers.
        return new TaskProgress((Number) this.current, (Number) this.target);
    }

    /** Multiplies the base target (and so the target) of every target counter in the tree. */
    public static void applyTargetMultiplierToAll(Task task, float multiplier) {
        // Covers this task and all its descendants, but only ProgressConfiguredTask nodes whose
        // counter is a TargetTaskCounter.
        task.streamSelfAndDescendants().forEach(child -> {
            if (child instanceof ProgressConfiguredTask<?, ?> progressive
                    && progressive.getCounter() instanceof TargetTaskCounter<?, ?> counter) {
                counter.applyTargetMultiplier(multiplier);
            }
        });
    }

    /**
     * Sets the target of every target counter in the tree from its base target, raised by the
     * configured party share for each player beyond the first.
     */
    public static void scaleTargetsForParty(Task task, int additionalPlayers, TaskContext context) {
        // The same as scaling with a multiplier of 1.
        scaleTargetsForParty(task, additionalPlayers, 1.0F, context);
    }

    /** As {@link #scaleTargetsForParty(Task, int, TaskContext)}, the result then multiplied by {@code multiplier}. */
    public static void scaleTargetsForParty(Task task, int additionalPlayers, float multiplier, TaskContext context) {
        task.streamSelfAndDescendants().forEach(child -> {
            if (child instanceof ProgressConfiguredTask<?, ?> progressive
                    && progressive.getCounter() instanceof TargetTaskCounter<?, ?> counter) {
                // populate runs first, so a counter not yet populated has a base target to scale
                // from.
                counter.populate(context);
                counter.scaleForParty(additionalPlayers, multiplier);
            }
        });
    }

    private void applyTargetMultiplier(float multiplier) {
        // Before population the multiplier is folded into the config and applied later by
        // rollTarget. Calls compound: 2 and then 1.5 leave 3.
        if (!this.isPopulated()) {
            this.getConfig().multiplier *= multiplier;
            return;
        }
        // Scaled targets never drop below one.
        this.baseTarget = this.group.cast(Math.max(1.0, ((Number) this.baseTarget).doubleValue() * multiplier));
        // The target is scaled directly rather than rebuilt from the base, so it keeps any party
        // scaling. A base of 10 and a target of 15 become 20 and 30 with a multiplier of 2.
        this.target = this.group.cast(Math.max(1.0, ((Number) this.target).doubleValue() * multiplier));
    }

    private void scaleForParty(int additionalPlayers, float multiplier) {
        double base = ((Number) this.baseTarget).doubleValue();
        // A base of 10, 2 extra players and a share of 0.5 give 10 × (1 + 1) × 1 = 20. A negative
        // player count is treated as 0.
        double scaled = base * (1.0 + Math.max(0, additionalPlayers) * this.getConfig().partyShare) * multiplier;
        this.target = this.group.cast(Math.max(1.0, scaled));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The values are only present once populated. readBits reads them only if isPopulated is
        // true after super.readBits, so the base must have restored the flag by then.
        if (this.isPopulated()) {
            this.group.<T>getAdapter().writeBits(this.current, buffer);
            this.group.<T>getAdapter().writeBits(this.target, buffer);
            this.group.<T>getAdapter().writeBits(this.baseTarget, buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        if (this.isPopulated()) {
            this.current = this.group.<T>getAdapter().readBits(buffer).orElseThrow();
            this.target = this.group.<T>getAdapter().readBits(buffer).orElseThrow();
            this.baseTarget = this.group.<T>getAdapter().readBits(buffer).orElseThrow();
        }
    }

    /** The config under "config"; "current", "target" and "baseTarget" once populated. */
    @Override
    public Optional<CompoundTag> writeNbt() {
        // Builds the tag itself instead of extending the base form, with the config nested under
        // "config".
        CompoundTag nbt = new CompoundTag();
        this.config.writeNbt().ifPresent(tag -> nbt.m_128365_("config", tag));
        if (this.isPopulated()) {
            this.group.<T>getAdapter().writeNbt(this.current).ifPresent(tag -> nbt.m_128365_("current", tag));
            this.group.<T>getAdapter().writeNbt(this.target).ifPresent(tag -> nbt.m_128365_("target", tag));
            this.group.<T>getAdapter().writeNbt(this.baseTarget).ifPresent(tag -> nbt.m_128365_("baseTarget", tag));
        }
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.config.readNbt(nbt.m_128469_("config"));
        // A counter is populated exactly when it carries a target.
        this.setPopulated(nbt.m_128441_("target"));
        if (this.isPopulated()) {
            // A missing current or target falls back to the identity.
            this.current = this.group.<T>getAdapter().readNbt(nbt.m_128423_("current")).orElse(this.group.getIdentity());
            this.target = this.group.<T>getAdapter().readNbt(nbt.m_128423_("target")).orElse(this.group.getIdentity());
            // A missing base target falls back to the target just read.
            this.baseTarget = this.group.<T>getAdapter().readNbt(nbt.m_128423_("baseTarget")).orElse(this.target);
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // The JSON form is only the definition, so no progress or rolled values appear in it.
        JsonObject json = new JsonObject();
        this.config.writeJson().ifPresent(value -> json.add("config", value));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // A "config" that is missing or not an object leaves the config unchanged.
        if (json.get("config") instanceof JsonObject config) {
            this.config.readJson(config);
        }
    }

    /**
     * The roll of the target, the comparison that completes the counter, the share of the base
     * target each extra party member adds, and a multiplier applied when the target is rolled.
     */
    public static class Config extends TaskCounter.Config {
        /**
         * Rolled on population to give the base target.
         */
        private IntRoll target;
        private TaskCounterPredicate predicate;
        /**
         * Defaults to 0, which makes party scaling change nothing but the multiplier.
         */
        private float partyShare;
        private float multiplier = 1.0F;

        public Config() {
            this(IntRoll.ofConstant(1), TaskCounterPredicate.GREATER_OR_EQUAL_TO);
        }

        public Config(IntRoll target, TaskCounterPredicate predicate) {
            this.target = target;
            this.predicate = predicate;
        }

        /** A target rolled from the roll, times the multiplier, at least one. */
        public double rollTarget(RandomSource random) {
            // A roll of 7 with a multiplier of 0.5 gives 3.5, which the group then casts. Any
            // result below 1 becomes 1.
            return Math.max(1.0, this.target.get(random) * (double) this.multiplier);
        }

        public TaskCounterPredicate getPredicate() {
            return this.predicate;
        }

        public void lockTargetTo(int target) {
            this.target = IntRoll.ofConstant(target);
            // The multiplier is reset so the locked value comes back unscaled from rollTarget and
            // getConstantTarget.
            this.multiplier = 1.0F;
        }

        public OptionalInt getConstantTarget() {
            // A count of 5 with a multiplier of 1.5 gives 7.5, which Math.round makes 8. At least
            // 1 is returned. A roll that is not constant gives an empty result.
            return this.target instanceof IntRoll.Constant constant
                    ? OptionalInt.of(Math.max(1, Math.round(constant.getCount() * this.multiplier)))
                    : OptionalInt.empty();
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            Adapters.INT_ROLL.writeBits(this.target, buffer);
            PREDICATE.writeBits(this.predicate, buffer);
            Adapters.FLOAT.writeBits(this.partyShare, buffer);
            Adapters.FLOAT.writeBits(this.multiplier, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            this.target = Adapters.INT_ROLL.readBits(buffer).orElseThrow();
            this.predicate = PREDICATE.readBits(buffer).orElseThrow();
            this.partyShare = Adapters.FLOAT.readBits(buffer).orElseThrow();
            this.multiplier = Adapters.FLOAT.readBits(buffer).orElseThrow();
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            Adapters.INT_ROLL.writeNbt(this.target).ifPresent(tag -> nbt.m_128365_("target", tag));
            PREDICATE.writeNbt(this.predicate).ifPresent(tag -> nbt.m_128365_("predicate", tag));
            nbt.m_128350_("partyShare", this.partyShare);
            nbt.m_128350_("multiplier", this.multiplier);
            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.target = Adapters.INT_ROLL.readNbt(nbt.m_128423_("target")).orElse(IntRoll.ofConstant(1));
            this.predicate = PREDICATE.readNbt(nbt.m_128423_("predicate")).orElse(TaskCounterPredicate.GREATER_OR_EQUAL_TO);
            this.partyShare = nbt.m_128457_("partyShare");
            // A multiplier of 1 is the fallback, matching the field default and the JSON reader.
            this.multiplier = nbt.m_128441_("multiplier") ? nbt.m_128457_("multiplier") : 1.0F;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();
            Adapters.INT_ROLL.writeJson(this.target).ifPresent(value -> json.add("target", value));
            PREDICATE.writeJson(this.predicate).ifPresent(value -> json.add("predicate", value));
            json.addProperty("partyShare", this.partyShare);
            // A multiplier of 1 is left out, since readJson's default brings it back.
            if (this.multiplier != 1.0F) {
                json.addProperty("multiplier", this.multiplier);
            }
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            this.target = Adapters.INT_ROLL.readJson(json.get("target")).orElse(IntRoll.ofConstant(1));
            this.predicate = PREDICATE.readJson(json.get("predicate")).orElse(TaskCounterPredicate.GREATER_OR_EQUAL_TO);
            JsonElement share = json.get("partyShare");
            // A missing "partyShare" gives 0, so party size has no effect.
            this.partyShare = share == null ? 0.0F : share.getAsFloat();
            JsonElement multiplier = json.get("multiplier");
            this.multiplier = multiplier == null ? 1.0F : multiplier.getAsFloat();
        }
    }
}
