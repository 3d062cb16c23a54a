/*
 * Keeps one sealed interior box per server level, weakly keyed so an unreferenced level can drop
 * out, plus one client dimension and box set from outside. Each seal gets a new id, and
 * isCurrentSeal tells an id holder whether a later seal or unseal replaced it. canWalkThrough uses
 * the client or server record, chosen by the level's f_46443_ flag.
 */
package selnenor.vault.core.vault.objective.greed;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Tracks the sealed interior of a greed-seal room: per level on the server and per dimension on the
 * client. A player may walk through the room's walls only while not fully inside the sealed interior.
 */
public final class GreedSealedRoom {
    private static final Map<Level, SealedInterior> SERVER_SEALED_INTERIORS = new WeakHashMap<>();
    /**
     * One counter for all levels, starting at 1, so a stale id does not match a newer seal.
     */
    private static long nextSealId = 1L;
    @Nullable
    private static ResourceKey<Level> clientSealedDimension;
    @Nullable
    private static AABB clientSealedInterior;

    private GreedSealedRoom() {
    }

    public static AABB toInterior(AABB roomBounds) {
        return roomBounds.m_165897_(1.0D, 0.0D, 1.0D);
    }

    public static long seal(Level level, AABB interior) {
        // Replaces any earlier record for the level, so ids handed out before stop being current.
        long sealId = nextSealId++;
        SERVER_SEALED_INTERIORS.put(level, new SealedInterior(sealId, interior));
        return sealId;
    }

    public static void keepSealed(Level level, AABB interior) {
        SealedInterior current = SERVER_SEALED_INTERIORS.get(level);
        // An equal box keeps the current id; a changed box gets the next one.
        if (current == null || !current.interior().equals(interior)) {
            seal(level, interior);
        }
    }

    public static boolean isCurrentSeal(Level level, long sealId) {
        SealedInterior current = SERVER_SEALED_INTERIORS.get(level);
        return current != null && current.sealId() == sealId;
    }

    public static void unseal(Level level) {
        SERVER_SEALED_INTERIORS.remove(level);
    }

    public static void setClientSealedInterior(@Nullable ResourceKey<Level> dimension, @Nullable AABB interior) {
        clientSealedDimension = dimension;
        clientSealedInterior = interior;
    }

    public static boolean canWalkThrough(Player player) {
        // With no seal known for this level the result is false, so walls stay solid.
        return getInterior(player.f_19853_)
                .map(interior -> !isFullyInside(player.m_142469_(), interior))
                .orElse(false);
    }

    private static Optional<AABB> getInterior(Level level) {
        if (level.f_46443_) {
            // A null stored dimension never equals the level's key, so no interior is found.
            return level.m_46472_().equals(clientSealedDimension)
                    ? Optional.ofNullable(clientSealedInterior)
                    : Optional.empty();
        }

        return Optional.ofNullable(SERVER_SEALED_INTERIORS.get(level))
                .map(SealedInterior::interior);
    }

    private static boolean isFullyInside(AABB box, AABB interior) {
        // Comparisons are inclusive, so a box touching the interior's limits still counts as fully
        // inside.
        return box.f_82288_ >= interior.f_82288_
                && box.f_82291_ <= interior.f_82291_
                && box.f_82290_ >= interior.f_82290_
                && box.f_82293_ <= interior.f_82293_;
    }

    private record SealedInterior(long sealId, AABB interior) {
    }
}
