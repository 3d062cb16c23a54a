/*
 * Lets an entity carry the id of the player whose break caused it.
 */
package selnenor.vault.item.magnet;

import java.util.UUID;

import javax.annotation.Nullable;

/** Implemented by entities that remember which player caused them. */
public interface MagnetRubbishCauseHolder {

    @Nullable
    UUID getMagnetRubbishBreakerId();

    void setMagnetRubbishBreakerId(UUID breakerId);
}
