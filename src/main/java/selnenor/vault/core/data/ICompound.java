package selnenor.vault.core.data;

import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;

/**
 * Data that syncs itself as a whole (write/read), as the changes since the last resetDiff
 * (writeDiff/readDiff), or as those changes plus the changes inside nested compounds
 * (writeDiffTree/readDiffTree). Each read must be given the bits of the matching write. The
 * methods return the compound itself.
 */
public interface ICompound<T> {

    T write(BitBuffer buffer, SyncContext context);

    T read(BitBuffer buffer, SyncContext context);

    T writeDiff(BitBuffer buffer, SyncContext context);

    T readDiff(BitBuffer buffer, SyncContext context);

    T writeDiffTree(BitBuffer buffer, SyncContext context);

    T readDiffTree(BitBuffer buffer, SyncContext context);

    /**
     * Whether a diff for the context would carry anything.
     */
    boolean isDirty(SyncContext context);

    /**
     * Forgets the changes recorded so far, here and in nested compounds.
     */
    void resetDiff();
}
