/*
 * Finds a text reason why a tree of compounds is dirty for a sync context. Data objects, lists and
 * maps each walk their own children, and all of them share one identity-based seen set.
 */
package selnenor.vault.core.data;

import selnenor.vault.core.data.sync.context.SyncContext;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;

public final class DirtyDebug {

    private DirtyDebug() {
    }

    public static Optional<String> findDirtyTreeReason(ICompound<?> compound, SyncContext context) {
        return findDirtyTreeReason(compound, context, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    static Optional<String> findDirtyTreeReason(ICompound<?> compound, SyncContext context, Set<ICompound<?>> seen) {
        // Identity rather than equals means each instance is visited once, so a compound that is
        // reached again, including through a cycle, reports no reason.
        if (!seen.add(compound)) {
            return Optional.empty();
        } else if (compound instanceof IDataObject<?,?,?> dataObject) {
            return dataObject.findDirtyTreeReason(context, seen);
        } else if (compound instanceof DataList<?,?> dataList) {
            return dataList.findDirtyTreeReason(context, seen);
        } else if (compound instanceof DataMap<?,?,?> dataMap) {
            return dataMap.findDirtyTreeReason(context, seen);
        } else {
            // Any other compound is a leaf and reports only its simple class name.
            return compound.isDirty(context)
                ? Optional.of(compound.getClass().getSimpleName())
                : Optional.empty();
        }
    }

    static String join(String parent, String child) {
        // An empty child keeps the parent path, so "a" with "" gives "a" and "a" with "b" gives
        // "a.b".
        return child.isEmpty() ? parent : parent + "." + child;
    }
}
