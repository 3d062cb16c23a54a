/*
 * readWithFallback runs a caller's read up to twice and signals the active pass to the helper
 * methods through two thread-local flags, so the read itself takes no extra parameters.
 * requireSavedIndexInsideCurrentTypes acts only in the first pass. retiredIdsOf returns retired
 * ids only in the second pass, and currentIndexOf maps a saved index to a current one using those
 * ids. Every flag change is undone in a finally block, so nested calls and exceptions restore the
 * previous state.
 */
package selnenor.vault.core.data.adapter.vault;

import selnenor.vault.core.data.key.registry.KeyRegistry;
import selnenor.vault.core.vault.VaultRegistry;

import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads saved objective type indices, first against the current objective types only and, if that
 * fails, again with the ids of retired addon objective types merged into the sorted type table.
 */
public final class RetiredAddonObjectiveLayout {
    /**
     * Kept in any order; currentIndexOf sorts them before merging.
     */
    private static final List<ResourceLocation> RETIRED_ADDON_OBJECTIVE_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("vhcompanions", "sus")
    );

    /**
     * ThreadLocal keeps a pass running on one thread from changing how reads on another thread
     * behave.
     */
    private static final ThreadLocal<Boolean> READING_WITH_RETIRED_OBJECTIVE_TYPES = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> READING_WITH_CURRENT_OBJECTIVE_TYPES_STRICTLY = ThreadLocal.withInitial(() -> false);

    private RetiredAddonObjectiveLayout() {
    }

    public static <T> T readWithFallback(Supplier<T> read) {
        try {
            // Any RuntimeException in the strict pass triggers the retry, not only the index
            // check.
            return readWithCurrentObjectiveTypesStrictly(read);
        } catch (RuntimeException currentLayoutFailure) {
            boolean wasReadingWithRetired = READING_WITH_RETIRED_OBJECTIVE_TYPES.get();
            // By now the strict flag has already been restored, so during the retry indices past
            // the current table are allowed and resolved through currentIndexOf.
            READING_WITH_RETIRED_OBJECTIVE_TYPES.set(true);

            try {
                // Replay the whole read: a retired index shifts every entry behind it.
                return read.get();
            } catch (RuntimeException retiredLayoutFailure) {
                // Both layouts failed: rethrow the current-layout failure with the other attached.
                currentLayoutFailure.addSuppressed(retiredLayoutFailure);
                throw currentLayoutFailure;
            } finally {
                READING_WITH_RETIRED_OBJECTIVE_TYPES.set(wasReadingWithRetired);
            }
        }
    }

    private static <T> T readWithCurrentObjectiveTypesStrictly(Supplier<T> read) {
        boolean wasReadingStrictly = READING_WITH_CURRENT_OBJECTIVE_TYPES_STRICTLY.get();
        READING_WITH_CURRENT_OBJECTIVE_TYPES_STRICTLY.set(true);

        try {
            return read.get();
        } finally {
            READING_WITH_CURRENT_OBJECTIVE_TYPES_STRICTLY.set(wasReadingStrictly);
        }
    }

    /**
     * Strict pass: rejects a saved objective type index that lies past the current type table.
     */
    static void requireSavedIndexInsideCurrentTypes(KeyRegistry<?, ?, ?> registry, int savedIndex, int currentSize) {
        // Reads outside readWithFallback, and registries other than VaultRegistry.OBJECTIVE, are
        // never checked.
        if (
                READING_WITH_CURRENT_OBJECTIVE_TYPES_STRICTLY.get()
                        && registry == VaultRegistry.OBJECTIVE
                        && savedIndex >= currentSize
        ) {
            throw new IllegalStateException(
                    "Saved objective type index " + savedIndex + " is past the " + currentSize
                            + " objective types of its version"
            );
        }
    }

    static List<ResourceLocation> retiredIdsOf(KeyRegistry<?, ?, ?> registry) {
        // An empty list makes currentIndexOf return savedIndex unchanged when it is below
        // currentSize, and throw otherwise.
        return (READING_WITH_RETIRED_OBJECTIVE_TYPES.get() && registry == VaultRegistry.OBJECTIVE)
                ? RETIRED_ADDON_OBJECTIVE_IDS
                : List.of();
    }

    /**
     * currentIdAt must give the current ids in ascending order for the merge to rebuild the saved
     * table. When a retired id equals a current one, the current id is taken first, since only a
     * strictly smaller retired id comes first.
     */
    static int currentIndexOf(int savedIndex, int currentSize, IntFunction<ResourceLocation> currentIdAt, List<ResourceLocation> retiredIds) {
        List<ResourceLocation> sortedRetiredIds = retiredIds.stream().sorted().toList();
        int currentPosition = 0;
        int retiredPosition = 0;

        // Example: current ids [a, c, d] and retired [b], so the saved table was [a, b, c, d]. For
        // savedIndex 2, position 0 takes a (current goes to 1), position 1 takes b (retired goes
        // to 1), and position 2 returns 1, the index of c. For savedIndex 1, b comes first and the
        // method throws.
        for (int savedPosition = 0; savedPosition <= savedIndex; savedPosition++) {
            boolean retiredComesFirst = retiredPosition < sortedRetiredIds.size()
                    && (currentPosition >= currentSize
                        || sortedRetiredIds.get(retiredPosition).compareTo(currentIdAt.apply(currentPosition)) < 0);

            if (savedPosition == savedIndex) {
                if (retiredComesFirst || currentPosition >= currentSize) {
                    throw new IllegalStateException(
                            "Saved data holds an objective type of a retired addon at index " + savedIndex
                    );
                }

                return currentPosition;
            }

            if (retiredComesFirst) {
                retiredPosition++;
            } else {
                currentPosition++;
            }
        }

        // Reached only for a negative savedIndex, since every non-negative index returns or throws
        // inside the loop.
        throw new IllegalStateException("Saved objective type index " + savedIndex + " is out of range");
    }
}
