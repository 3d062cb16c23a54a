/*
 * Builds task trees: each node reports its children through getChildren, which is empty by
 * default, and onAttach, onTick and onDetach recurse down through them. onAttach sets each child's
 * parent link before attaching the child, so hasActiveChildren can walk up the chain towards the
 * root. The id and renderer are written in bits, NBT and JSON forms, and the subclasses shown here
 * call these methods first and then append their own fields. copy writes a task through the TASK
 * adapter and reads it back. The nested Adapter maps type names to task classes and constructors.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.renderer.TaskRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.nbt.CompoundTag;

/**
 * A node of a task tree. A task has an optional id, a parent link set while it is held by another
 * task, and an optional renderer. Events are listened to from {@link #onAttach} until
 * {@link #onDetach}.
 */
public abstract class Task implements ISerializable<CompoundTag, JsonObject> {
    /**
     * May be null. In the bit form it goes through a nullable adapter, and in NBT and JSON it is
     * left out when null.
     */
    protected String id;
    /**
     * Only a holding task's onAttach sets this. A task that was never attached keeps null, so
     * hasActiveChildren treats it as a root.
     */
    protected Task parent;
    /**
     * May be null, and then rendering and scrolling do nothing.
     */
    protected TaskRenderer<?, ?> renderer;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Task getParent() {
        return this.parent;
    }

    public TaskRenderer<?, ?> getRenderer() {
        return this.renderer;
    }

    public void setRenderer(TaskRenderer<?, ?> renderer) {
        this.renderer = renderer;
    }

    public abstract boolean isCompleted();

    /** Draws this task through its renderer, if it has one whose context the given one is. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onRender(Object context) {
        // The raw cast lets this task and an untyped context reach a renderer whose type
        // parameters are unknown here.
        if (this.renderer != null) {
            ((TaskRenderer) this.renderer).onRender(this, context);
        }
    }

    /** Hands a scroll to the renderer; returns whether it was used. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean onMouseScrolled(double delta, Object context) {
        // With no renderer the && short-circuits before the cast, and the scroll is reported as
        // unused.
        return this.renderer != null && ((TaskRenderer) this.renderer).onMouseScrolled(this, delta, context);
    }

    /**
     * Whether the children of this task may make progress. A task is active while its own parent is.
     */
    public boolean hasActiveChildren() {
        // Walks up the parent chain. The base class answers true at the root, so an override
        // returning false anywhere above stops progress for every task below it.
        return this.parent == null || this.parent.hasActiveChildren();
    }

    public Iterable<Task> getChildren() {
        // Leaf by default. Every traversal method here builds on this, so a container that
        // overrides it is traversed, attached, ticked and detached through it.
        return Collections.emptyList();
    }

    /**
     * Looks at direct children only and builds a new list on each call.
     */
    public <T> List<T> getChildren(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Task child : this.getChildren()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
        }
        return result;
    }

    public Stream<Task> streamChildren() {
        // Wraps the iterable in a sequential stream.
        return StreamSupport.stream(this.getChildren().spliterator(), false);
    }

    /**
     * Goes one level deep: this task first, then its direct children.
     */
    public List<Task> getSelfAndChildren() {
        List<Task> result = new ArrayList<>();
        result.add(this);
        this.getChildren().forEach(result::add);
        return result;
    }

    /** This task, then its descendants depth-first. */
    public Stream<Task> streamSelfAndDescendants() {
        // Pre-order through the recursive flatMap. For A with children B (whose child is D) and C,
        // the order is A, B, D, C.
        return Stream.concat(Stream.of(this), this.streamChildren().flatMap(Task::streamSelfAndDescendants));
    }

    public <T> List<T> getSelfAndDescendants(Class<T> type) {
        // Stream.toList gives an unmodifiable list.
        return this.streamSelfAndDescendants().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * The parent link is set before the child's own onAttach, so the child and its subtree already
     * see it while they attach.
     */
    public void onAttach(TaskContext context) {
        for (Task child : this.getChildren()) {
            child.parent = this;
            child.onAttach(context);
        }
    }

    /**
     * Children tick first. TimedTask relies on this, because it calls super before checking
     * completion.
     */
    public void onTick(TaskContext context) {
        for (Task child : this.getChildren()) {
            child.onTick(context);
        }
    }

    /**
     * Each node releases only its own event listeners and then hands the release down to its
     * children.
     */
    public void onDetach() {
        CommonEvents.release(this);

        for (Task child : this.getChildren()) {
            child.onDetach();
        }
    }

    /** Deep copy by a bit round trip through {@link Adapters#TASK}. */
    @SuppressWarnings("unchecked")
    public <T extends Task> T copy() {
        // Writes the whole tree into a fresh buffer, rewinds it and reads it back. Without the
        // rewind, the read would start at the end of the written data.
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        Adapters.TASK.writeBits(this, buffer);
        buffer.setPosition(0);
        // The cast is unchecked, so asking for the wrong T fails at the caller's assignment.
        // orElseThrow fails if the adapter yields no task.
        return (T) Adapters.TASK.readBits(buffer).orElseThrow();
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The field order, id and then renderer, must match readBits.
        Adapters.UTF_8.asNullable().writeBits(this.id, buffer);
        TaskRenderer.ADAPTER.writeBits(this.renderer, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads in the order writeBits wrote. A null id comes back as null.
        this.id = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        this.renderer = TaskRenderer.ADAPTER.readBits(buffer).orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        // When the id is null no id entry is written.
        if (this.id != null) {
            Adapters.UTF_8.writeNbt(this.id).ifPresent(tag -> nbt.m_128365_("id", tag));
        }
        TaskRenderer.ADAPTER.writeNbt(this.renderer).ifPresent(tag -> nbt.m_128365_("renderer", tag));
        // Always returns a present tag, even when both entries are left out.
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Falls back to null whenever the adapter yields nothing.
        this.id = Adapters.UTF_8.readNbt(nbt.m_128423_("id")).orElse(null);
        this.renderer = TaskRenderer.ADAPTER.readNbt(nbt.m_128423_("renderer")).orElse(null);
    }

    /** The JSON form is the task's definition: its id and renderer; subclasses add their own. */
    @Override
    public Optional<JsonObject> writeJson() {
        // The JSON form holds only definition fields. The id is added only when it is set.
        JsonObject json = new JsonObject();
        if (this.id != null) {
            json.addProperty("id", this.id);
        }
        TaskRenderer.ADAPTER.writeJson(this.renderer).ifPresent(value -> json.add("renderer", value));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        // A missing "id" key gives null, and getAsString needs a primitive value.
        this.id = json.has("id") ? json.get("id").getAsString() : null;
        this.renderer = TaskRenderer.ADAPTER.readJson(json.get("renderer")).orElse(null);
    }

    /**
     * Ties each type name to a task class and a constructor, so the supplier-based adapter can
     * rebuild the right subclass from a stored type.
     */
    public static class Adapter extends TypeSupplierAdapter<Task> {
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Adapter() {
            super("type", true);
            this.register("node", NodeTask.class, NodeTask::new);
            this.register("timed", TimedTask.class, TimedTask::new);
            this.register("vault_timed", VaultTimedTask.class, VaultTimedTask::new);
            this.register("single_vault", (Class) SingleVaultTask.class, SingleVaultTask::new);
            this.register("multi_vault", MultiVaultTask.class, MultiVaultTask::new);
            this.register("player_divided", PlayerDividedTask.class, PlayerDividedTask::new);
            this.register("player_vault_level", PlayerVaultLevelTask.class, PlayerVaultLevelTask::new);
            this.register("bingo", BingoTask.class, BingoTask::new);
            this.register("chaos", ChaosTask.class, ChaosTask::new);
            this.register("greed", GreedTask.class, GreedTask::new);
            this.register("god_altar", GodAltarTask.class, GodAltarTask::new);
            this.register("bingo_bust_vault", BingoBustVaultTask.class, BingoBustVaultTask::new);
            this.register("take_no_damage", TakeNoDamageTask.class, TakeNoDamageTask::new);
            this.register("deal_no_damage", DealNoDamageTask.class, DealNoDamageTask::new);
            this.register("use_no_mana", UseNoManaTask.class, UseNoManaTask::new);
            this.register("kill_entity", KillEntityTask.class, KillEntityTask::new);
            this.register("mine_block", MineBlockTask.class, MineBlockTask::new);
            this.register("interact_block", InteractBlockTask.class, InteractBlockTask::new);
            this.register("collection", CollectionTask.class, CollectionTask::new);
            this.register("anvil", AnvilTask.class, AnvilTask::new);
            this.register("black_market_trade", BlackMarketTradeTask.class, BlackMarketTradeTask::new);
            this.register("clear_spawners", ClearSpawnersTask.class, ClearSpawnersTask::new);
            this.register("complete_bounty", CompleteBountyTask.class, CompleteBountyTask::new);
            this.register("complete_challenge_room", CompleteChallengeRoomTask.class, CompleteChallengeRoomTask::new);
            this.register("elapsed_seconds", ElapsedSecondsTask.class, ElapsedSecondsTask::new);
            this.register("find_item", FindItemTask.class, FindItemTask::new);
            this.register("find_vault_room", FindVaultRoomTask.class, FindVaultRoomTask::new);
            this.register("finish_vault", FinishVaultTask.class, FinishVaultTask::new);
            this.register("greed_rush", GreedRushTask.class, GreedRushTask::new);
        }
    }
}
