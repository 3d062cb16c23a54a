package selnenor.vault.skill.base;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A node of a skill tree: an id, a display name and a parent. Containers (trees, tiered,
 * specialized and grouped skills) hold other skills and hand them up through
 * {@link #getSubSkills()}, so lookups and visits reach every skill under a root.
 */
public abstract class Skill implements ISerializable<CompoundTag, JsonObject> {

    @Nullable
    protected String id;
    @Nullable
    protected String name;
    @Nullable
    private Skill parent;

    protected Skill() {
    }

    protected Skill(@Nullable String id, @Nullable String name) {
        this.id = id;
        this.name = name;
    }

    @Nullable
    public String getId() {
        return this.id;
    }

    public Skill setId(@Nullable String id) {
        this.id = id;
        return this;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public Skill setName(@Nullable String name) {
        this.name = name;
        return this;
    }

    @Nullable
    public Skill getParent() {
        return this.parent;
    }

    public void setParent(@Nullable Skill parent) {
        this.parent = parent;
    }

    /**
     * Whether the skill is in effect. A plain skill is whenever it is in a tree; learnable skills
     * only once learned.
     */
    public boolean isUnlocked() {
        return true;
    }

    /**
     * Called when the skill comes into effect for the context's source.
     */
    public void onAdd(SkillContext context) {
    }

    /**
     * Called when the skill stops being in effect for the context's source.
     */
    public void onRemove(SkillContext context) {
    }

    /**
     * The skills this one holds directly; none for a plain skill.
     */
    protected List<? extends Skill> getSubSkills() {
        return List.of();
    }

    /**
     * Folds the function over this skill and then each ancestor up to the root, starting from the
     * given value.
     */
    public <T> T up(BiFunction<Skill, T, T> function, T value) {
        T result = function.apply(this, value);
        return this.parent == null ? result : this.parent.up(function, result);
    }

    public boolean hasParentOfType(Class<?> type) {
        for (Skill current = this.parent; current != null; current = current.parent) {
            if (type.isInstance(current)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Visits this skill and everything under it that is of the given type, parents before children.
     */
    public <T> void iterate(Class<T> type, Consumer<T> action) {
        if (type.isInstance(this)) {
            action.accept(type.cast(this));
        }

        for (Skill child : new ArrayList<>(this.getSubSkills())) {
            child.iterate(type, action);
        }
    }

    /**
     * This skill and everything under it of the given type that passes the filter.
     */
    public <T> List<T> getAll(Class<T> type, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        this.iterate(type, skill -> {
            if (filter.test(skill)) {
                result.add(skill);
            }
        });
        return result;
    }

    /**
     * The first skill with the id, this one or under it.
     */
    public Optional<Skill> getForId(@Nullable String id) {
        if (id == null) {
            return Optional.empty();
        }

        if (id.equals(this.id)) {
            return Optional.of(this);
        }

        for (Skill child : this.getSubSkills()) {
            Optional<Skill> found = child.getForId(id);

            if (found.isPresent()) {
                return found;
            }
        }

        return Optional.empty();
    }

    /**
     * Makes this skill the parent of its sub-skills, all the way down.
     */
    protected void linkChildren() {
        for (Skill child : this.getSubSkills()) {
            child.setParent(this);
            child.linkChildren();
        }
    }

    /**
     * A deep copy, made through the bit form so every subclass's state comes along. The copy has
     * no parent.
     */
    @SuppressWarnings("unchecked")
    public <T extends Skill> T copy() {
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        Adapters.SKILL.writeBits(this, buffer);
        ArrayBitBuffer read = ArrayBitBuffer.backing(buffer.toLongArray(), 0);
        return (T) Adapters.SKILL.readBits(read).orElseThrow();
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        Adapters.UTF_8.asNullable().writeBits(this.id, buffer);
        Adapters.UTF_8.asNullable().writeBits(this.name, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.id = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        this.name = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.UTF_8.writeNbt(this.id).ifPresent(tag -> nbt.m_128365_("id", tag));
        Adapters.UTF_8.writeNbt(this.name).ifPresent(tag -> nbt.m_128365_("name", tag));
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.id = Adapters.UTF_8.readNbt(nbt.m_128423_("id")).orElse(null);
        this.name = Adapters.UTF_8.readNbt(nbt.m_128423_("name")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        Adapters.UTF_8.writeJson(this.id).ifPresent(element -> json.add("id", element));
        Adapters.UTF_8.writeJson(this.name).ifPresent(element -> json.add("name", element));
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        this.id = Adapters.UTF_8.readJson(json.get("id")).orElse(null);
        this.name = Adapters.UTF_8.readJson(json.get("name")).orElse(null);
    }

    /**
     * Reads and writes any skill with its type id.
     */
    public static class Adapter extends TypeSupplierAdapter<Skill> {
        public Adapter() {
            super("type", false);
            SkillTypes.registerAll(this);
        }
    }
}
