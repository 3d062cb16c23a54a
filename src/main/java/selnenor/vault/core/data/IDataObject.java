package selnenor.vault.core.data;

import selnenor.vault.core.IVersion;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.GenericFieldKey;
import selnenor.vault.core.data.key.VersionedKey;
import selnenor.vault.core.data.key.registry.KeyIndexResolver;
import selnenor.vault.core.data.key.registry.KeyRegistry;
import selnenor.vault.core.data.sync.context.RegistryIndexContext;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.data.sync.handler.SyncHandler;
import selnenor.vault.core.net.BitBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * An object made of keyed fields. Each field's key says, per data version, how its value is
 * written and when it is synced; the object's registry (getFields) lists its keys. A field with a
 * Void key holds no value and only marks presence (set(key) / has(key)).
 *
 * <p>In bits, a sync writes how many fields follow, then each field as its index (among the
 * registry's keys of the data version, or in the id list of the resolver the context holds for
 * the registry) and its part. A full write has the present fields with their values. A diff has
 * the changed fields, each with a presence bit and, when present, the value. A diff tree has the
 * changed fields and the nested compounds that were kept but changed inside: a true flag and the
 * field as in a diff, or a false flag and the compound's own diff tree.
 */
public abstract class IDataObject<D extends IDataObject<D, R, V>, R extends KeyRegistry<?, ?, V>, V extends Enum<V> & IVersion<V>>
        implements ICompound<D> {

    protected static final SyncHandler.Target DISK = SyncHandler.DISK;
    protected static final SyncHandler.Target CLIENT = SyncHandler.CLIENT;

    private final Map<GenericFieldKey<?, ?, V>, Object> values = new HashMap<>();
    private final Set<GenericFieldKey<?, ?, V>> changed = new HashSet<>();

    public abstract R getFields();

    @SuppressWarnings("unchecked")
    protected D self() {
        return (D) this;
    }

    @SuppressWarnings("unchecked")
    private List<GenericFieldKey<?, Object, V>> keys(V version) {
        return (List<GenericFieldKey<?, Object, V>>) (List<?>) this.getFields().getKeys(version);
    }

    public synchronized boolean has(GenericFieldKey<?, ?, V> key) {
        return this.values.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(GenericFieldKey<?, T, V> key) {
        return (T) this.values.get(key);
    }

    public <T> T getOr(GenericFieldKey<?, T, V> key, T defaultValue) {
        return this.has(key) ? this.get(key) : defaultValue;
    }

    public <T> Optional<T> getOptional(GenericFieldKey<?, T, V> key) {
        return Optional.ofNullable(this.get(key));
    }

    public synchronized <T> D set(GenericFieldKey<?, T, V> key, T value) {
        // Null clears a field that holds values; only presence flags are set with null.
        if (value == null && key.getLatest() != null && !key.getLatest().isFlag()) {
            return this.remove(key);
        }

        this.values.put(key, value);
        this.changed.add(key);
        return this.self();
    }

    /**
     * Marks a presence field (a Void key) as set.
     */
    public D set(GenericFieldKey<?, Void, V> key) {
        return this.set(key, null);
    }

    /** Sets the value only when the condition holds for it. */
    public <T> D setIf(GenericFieldKey<?, T, V> key, T value, java.util.function.Predicate<? super T> condition) {
        return condition.test(value) ? this.set(key, value) : this.self();
    }

    public <T> D setIfAbsent(GenericFieldKey<?, T, V> key, Supplier<T> value) {
        if (!this.has(key)) {
            this.set(key, value.get());
        }

        return this.self();
    }

    public synchronized D remove(GenericFieldKey<?, ?, V> key) {
        if (this.values.containsKey(key)) {
            this.values.remove(key);
            this.changed.add(key);
        }

        return this.self();
    }

    /**
     * Marks a field changed after its value was changed in place, so the next diff carries it.
     */
    public synchronized D markDirty(GenericFieldKey<?, ?, V> key) {
        this.changed.add(key);
        return this.self();
    }

    /**
     * Replaces the value with the operator's result; an absent value is left alone.
     */
    public <T> D modify(GenericFieldKey<?, T, V> key, UnaryOperator<T> operator) {
        return this.modifyIfPresent(key, operator);
    }

    /**
     * Replaces a present value with the operator's result (callers may also change it inside and
     * hand the same object back); an absent value is left alone.
     */
    public <T> D modifyIfPresent(GenericFieldKey<?, T, V> key, UnaryOperator<T> operator) {
        if (this.has(key)) {
            this.set(key, operator.apply(this.get(key)));
        }

        return this.self();
    }

    public <T> D ifPresent(GenericFieldKey<?, T, V> key, Consumer<T> action) {
        if (this.has(key)) {
            action.accept(this.get(key));
        }

        return this.self();
    }

    public <T, U> U map(GenericFieldKey<?, T, V> key, Function<T, U> mapper, U defaultValue) {
        return this.has(key) ? mapper.apply(this.get(key)) : defaultValue;
    }

    public synchronized boolean isEmpty() {
        return this.values.isEmpty();
    }

    private boolean canSync(GenericFieldKey<?, Object, V> key, SyncContext context) {
        return this.values.containsKey(key) && key.canSync(this.values.get(key), context);
    }

    private boolean isChanged(GenericFieldKey<?, Object, V> key, SyncContext context) {
        return this.changed.contains(key) && (!this.values.containsKey(key) || key.canSync(this.values.get(key), context));
    }

    private boolean isNestedDirty(GenericFieldKey<?, Object, V> key, SyncContext context) {
        return this.canSync(key, context) && this.values.get(key) instanceof ICompound<?> compound && compound.isDirty(context);
    }

    /**
     * The resolver the context holds for this object's registry, if any. With one, field indices
     * follow its id list (as saved with the data) instead of the registry's order for the version.
     */
    @SuppressWarnings("unchecked")
    private KeyIndexResolver<V> resolver(SyncContext context) {
        return context instanceof RegistryIndexContext<?> indices ? ((RegistryIndexContext<V>) indices).getResolver(this.getFields()) : null;
    }

    private int indexOf(GenericFieldKey<?, Object, V> key, V version, KeyIndexResolver<V> resolver) {
        return resolver != null ? resolver.getIndex(key.getId()) : this.getFields().getIndex(key, version);
    }

    @SuppressWarnings("unchecked")
    private GenericFieldKey<?, Object, V> keyAt(int index, V version, KeyIndexResolver<V> resolver) {
        VersionedKey<?, ?, V> key = resolver != null ? resolver.getKey(index) : this.getFields().getKey(index, version);

        if (!(key instanceof GenericFieldKey<?, ?, ?>) || !key.supports(version)) {
            throw new IllegalStateException("No field at index " + index + " of " + this.getClass().getSimpleName() + " in version " + version);
        }

        return (GenericFieldKey<?, Object, V>) key;
    }

    /**
     * Writes the count of the given fields, then each field's index followed by what the writer
     * puts for it. Fields without an index in the context's layout are left out.
     */
    private void writeFields(List<GenericFieldKey<?, Object, V>> fields, BitBuffer buffer, SyncContext context, FieldWriter<V> writer) {
        V version = context.getVersion();
        KeyIndexResolver<V> resolver = this.resolver(context);
        List<GenericFieldKey<?, Object, V>> indexed = new ArrayList<>(fields.size());
        List<Integer> indices = new ArrayList<>(fields.size());

        for (GenericFieldKey<?, Object, V> key : fields) {
            int index = this.indexOf(key, version, resolver);

            if (index >= 0) {
                indexed.add(key);
                indices.add(index);
            }
        }

        Adapters.INT_SEGMENTED_3.writeBits(indexed.size(), buffer);

        for (int i = 0; i < indexed.size(); i++) {
            Adapters.INT_SEGMENTED_7.writeBits(indices.get(i), buffer);
            writer.write(indexed.get(i), version, buffer, context);
        }
    }

    /**
     * Reads what writeFields wrote, handing each field to the reader. Returns the fields read.
     */
    private Set<GenericFieldKey<?, Object, V>> readFields(BitBuffer buffer, SyncContext context, FieldWriter<V> reader) {
        V version = context.getVersion();
        KeyIndexResolver<V> resolver = this.resolver(context);
        int count = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        Set<GenericFieldKey<?, Object, V>> read = new HashSet<>();

        for (int i = 0; i < count; i++) {
            GenericFieldKey<?, Object, V> key = this.keyAt(Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow(), version, resolver);
            reader.write(key, version, buffer, context);
            read.add(key);
        }

        return read;
    }

    private void writeValue(GenericFieldKey<?, Object, V> key, V version, BitBuffer buffer, SyncContext context) {
        boolean present = this.canSync(key, context);
        buffer.writeBoolean(present);

        if (present) {
            key.writeValue(version, buffer, context, this.values.get(key));
        }
    }

    private void readValue(GenericFieldKey<?, Object, V> key, V version, BitBuffer buffer, SyncContext context) {
        if (buffer.readBoolean()) {
            this.values.put(key, key.readValue(version, buffer, context));
        } else {
            this.values.remove(key);
        }
    }

    @Override
    public synchronized D write(BitBuffer buffer, SyncContext context) {
        List<GenericFieldKey<?, Object, V>> present = new ArrayList<>();

        for (GenericFieldKey<?, Object, V> key : this.keys(context.getVersion())) {
            if (this.canSync(key, context)) {
                present.add(key);
            }
        }

        this.writeFields(present, buffer, context, (key, version, bits, ctx) -> key.writeValue(version, bits, ctx, this.values.get(key)));
        return this.self();
    }

    /**
     * Replaces the fields of the data version with the ones read; fields not in the data are
     * removed.
     */
    @Override
    public synchronized D read(BitBuffer buffer, SyncContext context) {
        Set<GenericFieldKey<?, Object, V>> read = this.readFields(buffer, context,
                (key, version, bits, ctx) -> this.values.put(key, key.readValue(version, bits, ctx)));

        for (GenericFieldKey<?, Object, V> key : this.keys(context.getVersion())) {
            if (!read.contains(key)) {
                this.values.remove(key);
            }
        }

        return this.self();
    }

    @Override
    public synchronized D writeDiff(BitBuffer buffer, SyncContext context) {
        List<GenericFieldKey<?, Object, V>> changed = new ArrayList<>();

        for (GenericFieldKey<?, Object, V> key : this.keys(context.getVersion())) {
            if (this.isChanged(key, context)) {
                changed.add(key);
            }
        }

        this.writeFields(changed, buffer, context, this::writeValue);
        return this.self();
    }

    @Override
    public synchronized D readDiff(BitBuffer buffer, SyncContext context) {
        this.readFields(buffer, context, this::readValue);
        return this.self();
    }

    /**
     * Like writeDiff, but a nested compound that was kept and changed inside is written as its own
     * diff tree after a false flag; a replaced field is written after a true flag.
     */
    @Override
    public synchronized D writeDiffTree(BitBuffer buffer, SyncContext context) {
        List<GenericFieldKey<?, Object, V>> touched = new ArrayList<>();

        for (GenericFieldKey<?, Object, V> key : this.keys(context.getVersion())) {
            if (this.isChanged(key, context) || this.isNestedDirty(key, context)) {
                touched.add(key);
            }
        }

        this.writeFields(touched, buffer, context, (key, version, bits, ctx) -> {
            boolean replaced = this.isChanged(key, ctx);
            bits.writeBoolean(replaced);

            if (replaced) {
                this.writeValue(key, version, bits, ctx);
            } else {
                ((ICompound<?>) this.values.get(key)).writeDiffTree(bits, ctx);
            }
        });

        return this.self();
    }

    @Override
    public synchronized D readDiffTree(BitBuffer buffer, SyncContext context) {
        this.readFields(buffer, context, (key, version, bits, ctx) -> {
            if (bits.readBoolean()) {
                this.readValue(key, version, bits, ctx);
            } else if (this.values.get(key) instanceof ICompound<?> compound) {
                compound.readDiffTree(bits, ctx);
            } else {
                throw new IllegalStateException("Nested diff for " + key + " without a compound to apply it to");
            }
        });

        return this.self();
    }

    @Override
    public synchronized boolean isDirty(SyncContext context) {
        for (GenericFieldKey<?, Object, V> key : this.keys(context.getVersion())) {
            if (this.isChanged(key, context)) {
                return true;
            }

            if (this.isNestedDirty(key, context)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized void resetDiff() {
        this.changed.clear();

        for (Object value : this.values.values()) {
            if (value instanceof ICompound<?> compound) {
                compound.resetDiff();
            }
        }
    }

    /**
     * The path of the first field (through nested compounds) that makes this object dirty, such
     * as "the_vault:clock.the_vault:time"; a changed field is reported by its own id.
     */
    synchronized Optional<String> findDirtyTreeReason(SyncContext context, Set<ICompound<?>> seen) {
        seen.add(this);

        for (GenericFieldKey<?, Object, V> key : this.keys(context.getVersion())) {
            if (this.isChanged(key, context)) {
                return Optional.of(key.getId().toString());
            }

            if (this.canSync(key, context) && this.values.get(key) instanceof ICompound<?> compound) {
                Optional<String> reason = DirtyDebug.findDirtyTreeReason(compound, context, seen);

                if (reason.isPresent()) {
                    return Optional.of(DirtyDebug.join(key.getId().toString(), reason.get()));
                }
            }
        }

        return Optional.empty();
    }

    @FunctionalInterface
    private interface FieldWriter<V extends Enum<V> & IVersion<V>> {
        void write(GenericFieldKey<?, Object, V> key, V version, BitBuffer buffer, SyncContext context);
    }
}
