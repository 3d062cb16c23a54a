/*
 * Declares one boolean check that implementers answer for a given world zone.
 */
package selnenor.vault.block.base;

import selnenor.vault.core.world.storage.WorldZone;

public interface IAllowZone {
    boolean isAllowed(WorldZone zone);
}
