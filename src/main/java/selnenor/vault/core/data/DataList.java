/*
 * Wraps a backing list so that reads pass straight through and every change to the list raises one
 * changed flag. A full write is the element count followed by each element through the adapter. A
 * diff sends the flag and, when it is set, the whole list. A diff tree of an unchanged list
 * instead sends one dirty bit per element, each followed by the nested diff tree of a dirty
 * compound element. isDirty, resetDiff and the debug reason also walk the compound elements, so
 * the list is dirty when it or any compound element is.
 */
package selnenor.vault.core.data;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;

import java.util.AbstractList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A list field whose elements are written through one adapter. Any change to the list marks it
 * changed as a whole; a diff then carries the whole list. In a diff tree, a list that was not
 * changed itself passes on the diff trees of its nested compound elements.
 */
public abstract class DataList<S extends DataList<S, E>, E> extends AbstractList<E> implements ICompound<S> {

    private final List<E> delegate;
    private final IBitAdapter<E, ?> adapter;
    /**
     * Raised by set, add, remove and clear. AbstractList routes its other mutators and its
     * iterators' removals through these, so any edit to the list's structure raises it, but an
     * edit inside an element does not.
     */
    private boolean changed;

    protected DataList(List<E> delegate, IBitAdapter<E, ?> adapter) {
        this.delegate = delegate;
        this.adapter = adapter;
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    @Override
    public E get(int index) {
        return this.delegate.get(index);
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public E set(int index, E element) {
        this.changed = true;
        return this.delegate.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        this.changed = true;
        this.delegate.add(index, element);
    }

    @Override
    public E remove(int index) {
        this.changed = true;
        return this.delegate.remove(index);
    }

    @Override
    public void clear() {
        this.changed = true;
        this.delegate.clear();
    }

    /**
     * The raw cast lets the element reach an adapter whose second type parameter is not known
     * here.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void writeElement(E element, BitBuffer buffer, SyncContext context) {
        ((IBitAdapter) this.adapter).writeBits(element, buffer, context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Optional<E> readElement(BitBuffer buffer, SyncContext context) {
        return ((IBitAdapter) this.adapter).readBits(buffer, context);
    }

    @Override
    public S write(BitBuffer buffer, SyncContext context) {
        // The count goes first so that read knows how many elements follow.
        Adapters.INT_SEGMENTED_3.writeBits(this.delegate.size(), buffer);

        for (E element : this.delegate) {
            this.writeElement(element, buffer, context);
        }

        return this.self();
    }

    @Override
    public S read(BitBuffer buffer, SyncContext context) {
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        // Clearing the backing list directly, and not through clear(), keeps a read from marking
        // the list changed.
        this.delegate.clear();

        for (int i = 0; i < size; i++) {
            // An element for which the adapter yields nothing is dropped, so the list can come out
            // shorter than the written count; for example, a count of 3 with one empty read leaves
            // 2 elements.
            this.readElement(buffer, context).ifPresent(this.delegate::add);
        }

        return this.self();
    }

    @Override
    public S writeDiff(BitBuffer buffer, SyncContext context) {
        // One bit says whether the full list follows; when it is false, the diff is that single
        // bit.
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
        buffer.writeBoolean(this.changed);

        // A changed list is resent whole, with its nested elements inside it, so no per-element
        // bits follow.
        if (this.changed) {
            return this.write(buffer, context);
        }

        // Exactly one bit is written per element, so the reader's list must have the same length
        // and order for its loop to stay in step.
        for (E element : this.delegate) {
            boolean dirty = element instanceof ICompound<?> compound && compound.isDirty(context);
            buffer.writeBoolean(dirty);

            if (dirty) {
                ((ICompound<?>) element).writeDiffTree(buffer, context);
            }
        }

        return this.self();
    }

    @Override
    public S readDiffTree(BitBuffer buffer, SyncContext context) {
        if (buffer.readBoolean()) {
            return this.read(buffer, context);
        }

        // Mirrors writeDiffTree element by element; a true bit on an element that is not a
        // compound means the two sides' lists differ, and it throws.
        for (E element : this.delegate) {
            if (buffer.readBoolean()) {
                if (!(element instanceof ICompound<?> compound)) {
                    throw new IllegalStateException("Nested diff for a list element that is no compound");
                }

                compound.readDiffTree(buffer, context);
            }
        }

        return this.self();
    }

    @Override
    public boolean isDirty(SyncContext context) {
        if (this.changed) {
            return true;
        }

        for (E element : this.delegate) {
            if (element instanceof ICompound<?> compound && compound.isDirty(context)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void resetDiff() {
        this.changed = false;

        // Nested compounds are reset too, so isDirty stays false until the next change.
        for (E element : this.delegate) {
            if (element instanceof ICompound<?> compound) {
                compound.resetDiff();
            }
        }
    }

    /**
     * Empty text when the list itself changed, else the index of the first dirty element followed
     * by that element's own reason.
     */
    Optional<String> findDirtyTreeReason(SyncContext context, Set<ICompound<?>> seen) {
        // A present but empty text marks the list itself as the dirty spot, and the caller adds
        // the path above it.
        if (this.changed) {
            return Optional.of("");
        }

        for (int i = 0; i < this.delegate.size(); i++) {
            if (this.delegate.get(i) instanceof ICompound<?> compound) {
                Optional<String> reason = DirtyDebug.findDirtyTreeReason(compound, context, seen);

                if (reason.isPresent()) {
                    // For example, a dirty element at index 2 whose reason is "x" gives the join
                    // of "[2]" and "x".
                    return Optional.of(DirtyDebug.join("[" + i + "]", reason.get()));
                }
            }
        }

        return Optional.empty();
    }
}
