/*
 * Wraps a backing map so that lookups pass straight through and every change raises one changed
 * flag, including removals and value edits made through its key, value and entry views. A full
 * write is the entry count followed by each key and value through their own adapters. A diff sends
 * the flag and, when it is set, the whole map. A diff tree of an unchanged map sends the count of
 * dirty compound values, then each such value's key followed by that value's nested diff tree.
 * isDirty, resetDiff and the debug reason also descend into the compound values.
 */
package selnenor.vault.core.data;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * A map field whose keys and values are written through their own adapters. Any change to the map
 * marks it changed as a whole; a diff then carries the whole map. In a diff tree, a map that was
 * not changed itself passes on the diff trees of its nested compound values, by key.
 */
public abstract class DataMap<S extends DataMap<S, K, V>, K, V> implements Map<K, V>, ICompound<S> {

    private final Map<K, V> delegate;
    private final IBitAdapter<K, ?> keyAdapter;
    private final IBitAdapter<V, ?> valueAdapter;
    /**
     * Raised by put, putAll, clear, a remove of a present key, and by removals or setValue through
     * the views; a change made inside a value does not raise it.
     */
    private boolean changed;

    protected DataMap(Map<K, V> delegate, IBitAdapter<K, ?> keyAdapter, IBitAdapter<V, ?> valueAdapter) {
        this.delegate = delegate;
        this.keyAdapter = keyAdapter;
        this.valueAdapter = valueAdapter;
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return this.delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return this.delegate.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return this.delegate.get(key);
    }

    @Override
    public V put(K key, V value) {
        this.changed = true;
        return this.delegate.put(key, value);
    }

    @Override
    public V remove(Object key) {
        // Removing an absent key leaves the map as it was, so only a present key marks it changed;
        // for example, remove on an empty map keeps it clean.
        if (this.delegate.containsKey(key)) {
            this.changed = true;
        }

        return this.delegate.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        this.changed = true;
        this.delegate.putAll(map);
    }

    @Override
    public void clear() {
        this.changed = true;
        this.delegate.clear();
    }

    /**
     * Each call builds a new view that reads through to the backing map. The views have no add, so
     * AbstractCollection's add throws UnsupportedOperationException.
     */
    @Override
    public Set<K> keySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<K> iterator() {
                return DataMap.this.viewIterator(Entry::getKey);
            }

            @Override
            public int size() {
                return DataMap.this.delegate.size();
            }
        };
    }

    @Override
    public Collection<V> values() {
        return new AbstractCollection<>() {
            @Override
            public Iterator<V> iterator() {
                return DataMap.this.viewIterator(Entry::getValue);
            }

            @Override
            public int size() {
                return DataMap.this.delegate.size();
            }
        };
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                // Each entry is wrapped so that setValue marks the map changed and writes through
                // to the backing entry. The wrapper's own copy is updated first, so a later
                // getValue on the wrapper agrees with the map.
                return DataMap.this.viewIterator((Entry<K, V> entry) -> new AbstractMap.SimpleEntry<K, V>(entry) {
                    @Override
                    public V setValue(V value) {
                        DataMap.this.changed = true;
                        super.setValue(value);
                        // The backing entry's setValue returns the old value, and that becomes
                        // this call's result.
                        return entry.setValue(value);
                    }
                });
            }

            @Override
            public int size() {
                return DataMap.this.delegate.size();
            }
        };
    }

    /**
     * Walks the map for its views; a removal through the views marks the map changed.
     */
    private <T> Iterator<T> viewIterator(Function<Entry<K, V>, T> view) {
        Iterator<Entry<K, V>> entries = this.delegate.entrySet().iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public T next() {
                return view.apply(entries.next());
            }

            @Override
            public void remove() {
                // The removal goes through the backing iterator, so iteration that is still
                // running stays valid; for example, keySet().removeIf(...) marks the map changed.
                entries.remove();
                DataMap.this.changed = true;
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void writeKey(K key, BitBuffer buffer, SyncContext context) {
        ((IBitAdapter) this.keyAdapter).writeBits(key, buffer, context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void writeValue(V value, BitBuffer buffer, SyncContext context) {
        ((IBitAdapter) this.valueAdapter).writeBits(value, buffer, context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Optional<K> readKey(BitBuffer buffer, SyncContext context) {
        return ((IBitAdapter) this.keyAdapter).readBits(buffer, context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Optional<V> readValue(BitBuffer buffer, SyncContext context) {
        return ((IBitAdapter) this.valueAdapter).readBits(buffer, context);
    }

    @Override
    public S write(BitBuffer buffer, SyncContext context) {
        // The count goes first so that read knows how many key-value pairs follow.
        Adapters.INT_SEGMENTED_3.writeBits(this.delegate.size(), buffer);

        for (Entry<K, V> entry : this.delegate.entrySet()) {
            this.writeKey(entry.getKey(), buffer, context);
            this.writeValue(entry.getValue(), buffer, context);
        }

        return this.self();
    }

    @Override
    public S read(BitBuffer buffer, SyncContext context) {
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        // Clearing the backing map directly keeps a read from marking the map changed.
        this.delegate.clear();

        for (int i = 0; i < size; i++) {
            Optional<K> key = this.readKey(buffer, context);
            // The value is read even when the key came back empty, so key and value reads stay
            // paired. A pair missing either part is dropped, so the map can hold fewer entries
            // than the count, and a repeated key keeps its last value.
            Optional<V> value = this.readValue(buffer, context);

            if (key.isPresent() && value.isPresent()) {
                this.delegate.put(key.get(), value.get());
            }
        }

        return this.self();
    }

    @Override
    public S writeDiff(BitBuffer buffer, SyncContext context) {
        buffer.writeBoolean(this.changed);

        if (this.changed) {
            this.write(buffer, context);
        }

        return this.self();
    }

    @Override
    public S readDiff(BitBuffer buffer, SyncContext context) {
        if (buffer.readBoolean()) {
            this.read(buffer, context);
        }

        return this.self();
    }

    @Override
    public S writeDiffTree(BitBuffer buffer, SyncContext context) {
        // The flag bit tells the reader whether a full map or the keyed nested diffs follow.
        buffer.writeBoolean(this.changed);

        if (this.changed) {
            return this.write(buffer, context);
        }

        // Dirty values are counted in a first pass because the count must come before the keyed
        // entries. The second pass applies the same test to the same map, so it writes exactly
        // that many entries.
        int dirty = 0;

        for (V value : this.delegate.values()) {
            if (value instanceof ICompound<?> compound && compound.isDirty(context)) {
                dirty++;
            }
        }

        Adapters.INT_SEGMENTED_3.writeBits(dirty, buffer);

        for (Entry<K, V> entry : this.delegate.entrySet()) {
            if (entry.getValue() instanceof ICompound<?> compound && compound.isDirty(context)) {
                // The key is written so that the reader can find the matching value in its own
                // map; for example, two dirty values give the count 2, then key, tree, key, tree.
                this.writeKey(entry.getKey(), buffer, context);
                compound.writeDiffTree(buffer, context);
            }
        }

        return this.self();
    }

    @Override
    public S readDiffTree(BitBuffer buffer, SyncContext context) {
        if (buffer.readBoolean()) {
            return this.read(buffer, context);
        }

        int dirty = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();

        for (int i = 0; i < dirty; i++) {
            // A key for which the adapter yields nothing throws here, because the nested bits that
            // follow could not be placed.
            K key = this.readKey(buffer, context).orElseThrow();

            // A key missing on the reader's side, or one bound to a value that is not a compound,
            // throws, because the nested diff tree has nowhere to go.
            if (!(this.delegate.get(key) instanceof ICompound<?> compound)) {
                throw new IllegalStateException("Nested diff for map key " + key + " without a compound to apply it to");
            }

            compound.readDiffTree(buffer, context);
        }

        return this.self();
    }

    @Override
    public boolean isDirty(SyncContext context) {
        if (this.changed) {
            return true;
        }

        for (V value : this.delegate.values()) {
            if (value instanceof ICompound<?> compound && compound.isDirty(context)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void resetDiff() {
        this.changed = false;

        // Compound values are reset too, so no change recorded below the map survives.
        for (V value : this.delegate.values()) {
            if (value instanceof ICompound<?> compound) {
                compound.resetDiff();
            }
        }
    }

    /**
     * Empty text when the map itself changed, else the key of the first dirty value followed by
     * that value's own reason.
     */
    Optional<String> findDirtyTreeReason(SyncContext context, Set<ICompound<?>> seen) {
        // A present but empty text marks the map itself as the dirty spot.
        if (this.changed) {
            return Optional.of("");
        }

        for (Entry<K, V> entry : this.delegate.entrySet()) {
            if (entry.getValue() instanceof ICompound<?> compound) {
                Optional<String> reason = DirtyDebug.findDirtyTreeReason(compound, context, seen);

                if (reason.isPresent()) {
                    // The key's toString forms the path part; for example, a dirty value under key
                    // "a" with reason "x" yields the join of "[a]" and "x".
                    return Optional.of(DirtyDebug.join("[" + entry.getKey() + "]", reason.get()));
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing go by the backing map's entries, so a DataMap equals any Map with
        // the same entries, whatever its changed flag or adapters.
        return other instanceof Map<?, ?> map && this.delegate.equals(map);
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }
}
