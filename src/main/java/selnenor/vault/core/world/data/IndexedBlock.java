/*
 * Objects that store an int registry index and return it.
 */
package selnenor.vault.core.world.data;

public interface IndexedBlock {
    void copyRegistryIndex(int registryIndex);

    int getRegistryIndex();
}
